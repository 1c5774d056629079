/*
 * Shows stored notifications as RecyclerView rows of message and date, styled by whether each one
 * has been read. Tapping a row sets its read flag inside a Realm transaction and saves it through
 * the activity's realmDB. It then greys the row, opens the linked item when contentRef is
 * non-empty, and cancels the system notification with the same id. Click handling casts context to
 * BaseActivity, and to HomeActivity when a contentRef is present, so the adapter must be created
 * with such an activity.
 */
package com.obvotec.agylia.agylia.HomeActivity.NotificationFragment

import android.app.NotificationManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.StoredNotification
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R

import io.realm.Realm

import java.util.ArrayList

class NotificationListAdaptor(private val notifications: ArrayList<StoredNotification>, private val context: Context) : RecyclerView.Adapter<NotificationListAdaptor.ViewHolder>() {

    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var parent: View = view
        val textView: TextView = view.findViewById(R.id.notification_txt)
        val dateView: TextView = view.findViewById(R.id.date_txt)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationListAdaptor.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.notification_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textView.text = notifications[position].message
        holder.dateView.text = notifications[position].date
        // Unread rows get a black message and a primary-coloured date, and read rows are grey.
        // Both branches set both colours, so a recycled holder never keeps the previous item's
        // styling.
        if(!notifications[position].read){
            holder.textView.setTextColor(0xFF000000.toInt())
            holder.dateView.setTextColor(context.resources.getColor(R.color.colorPrimary))
        }
        else{
            holder.textView.setTextColor(context.resources.getColor(R.color.materialGrey400))
            holder.dateView.setTextColor(context.resources.getColor(R.color.materialGrey400))
        }
        // Drawables are cleared for items with an empty contentRef and set back, as in the
        // layout, for the rest.
        if(notifications[position].contentRef.isEmpty()){
            holder.dateView.setCompoundDrawables(null, null, null, null)
        } else {
            holder.dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0)
        }
        holder.parent.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                // The flag change runs inside a Realm write transaction, and the same object is
                // then handed to storeNotification.
                val realmDB = (context as BaseActivity).realmDB!!
                realmDB.realm.executeTransaction(object:Realm.Transaction{
                    override fun execute(realm: Realm) {
                        notifications[position].read = true
                    }
                })
                realmDB.storeNotification(notifications[position])
                // Sets the read colours on the holder directly instead of rebinding the row, so
                // they match the read branch of onBindViewHolder.
                holder.textView.setTextColor(context.resources.getColor(R.color.materialGrey400))
                holder.dateView.setTextColor(context.resources.getColor(R.color.materialGrey400))
                if(notifications[position].contentRef.isNotEmpty()){
                    (context as HomeActivity).openItemFromNotification(notifications[position].contentRef)
                }
                val notificationManager = (context as BaseActivity).applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Cancelling by the stored id removes the matching status-bar notification if it
                // is still shown.
                notificationManager.cancel(notifications[position].id)
            }
        })
    }
}
