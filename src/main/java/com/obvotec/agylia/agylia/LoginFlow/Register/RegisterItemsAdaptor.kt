/*
 * RecyclerView adapter that shows each string in items as a row from register_item_button_layout;
 * tapping a row calls loginController.openConfig with "legal-info" and that row's text.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.LoginFlow.LoginController
import com.obvotec.agylia.agylia.R

class RegisterItemsAdaptor (loginController: LoginController, items : ArrayList<String>) :
    RecyclerView.Adapter<RegisterItemsAdaptor.ViewHolder>() {

    internal var loginController = loginController
    /**
     * The init block replaces this empty list with the caller's list itself, not a copy, so the
     * caller's later changes to it show here.
     */
    internal var items = ArrayList<String>()

    init {
        this.items = items
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.register_item_button_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listener reads items[position] when tapped, using the position captured at bind, so
        // the list must not change without a rebind.
        holder.itemTitle.setOnClickListener{loginController.openConfig("legal-info",items[position])}
        holder.itemTitle.text = items[position]

    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Looked up once per holder, so rebinding a recycled row reuses this view.
         */
        var itemTitle : TextView = v.findViewById(R.id.item_txt)

    }

}
