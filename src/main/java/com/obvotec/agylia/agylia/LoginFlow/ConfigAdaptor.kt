/*
 * Backs a RecyclerView list of strings and shows each one as a button row. Each row's text is
 * translated through the loginController's activity. Tapping a row opens the "user-info" config
 * for that item through the loginController.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.R

class ConfigAdaptor(loginController: LoginController, items:ArrayList<String>) : RecyclerView.Adapter<ConfigAdaptor.ViewHolder>() {

    internal var items = ArrayList<String>()

   internal var loginController:LoginController

    init{
        this.loginController = loginController

        this.items = items
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {


        var itemTitle: TextView

        init {
            itemTitle = v.findViewById(R.id.item_txt)


        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.user_info_button_layout, parent, false);

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemTitle = holder.itemTitle

        //translate the title text once it has been set
        itemTitle.post(object: Runnable {
            // since its run at UI thread, here we are directly doing UI
            override fun run() {
                itemTitle.text = loginController.activity.translateString(itemTitle.text.toString())
            }
        })

        itemTitle.text = items[position]

        itemTitle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Uses the position captured at bind time, so the click opens whichever item was
                // bound to this row at that moment.
                loginController.openConfig("user-info",items[position])
            }

        })
    }

    override fun getItemCount(): Int {
        return this.items.size
    }
}
