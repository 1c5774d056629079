/*
 * Shows the notifications stored in Realm, in the reverse of the order fetchNotifications returns
 * them, and keeps the list current while the view exists. onViewCreated attaches a change listener
 * to the Realm results and builds the RecyclerView and adapter over one shared list. onResume and
 * the listener both refill that list in place and tell the adapter to redraw. The screen title is
 * passed through the activity's translation before it is shown.
 */
package com.obvotec.agylia.agylia.HomeActivity.NotificationFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.StoredNotification
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.RealmDB

import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.util.ArrayList

class NotificationFragment : Fragment() {

    internal var mAdapter: NotificationListAdaptor? = null
    /**
     * The adapter holds this same instance, so refreshes clear and refill it and never reassign
     * it.
     */
    private var notifications = ArrayList<StoredNotification>()
    var realmDB: RealmDB? = null
    /**
     * Set in onViewCreated and kept in a field so the change listener stays attached to a live
     * results object.
     */
    lateinit var storedNotifications: RealmResults<StoredNotification>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
   }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onResume() {
        super.onResume()

        // A fresh RealmDB is made on each resume, replacing the one from onViewCreated; the
        // adapter may still be null here, hence the safe call.
        realmDB = RealmDB(context!!)
        notifications.clear()
        notifications.addAll(realmDB!!.fetchNotifications())
        // Reversing flips the fetched order: stored A, B, C are shown as C, B, A.
        notifications.reverse()


        mAdapter?.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        realmDB = RealmDB(context!!)
        storedNotifications = realmDB!!.notificationsRealmResult()
        storedNotifications.addChangeListener(object : RealmChangeListener<RealmResults<StoredNotification>> {
            // The listener ignores results and fetches again, so it produces the same order as
            // onResume.
            override fun onChange(results: RealmResults<StoredNotification>) {
                notifications.clear()
                notifications.addAll(realmDB!!.fetchNotifications())
                notifications.reverse()

                mAdapter?.notifyDataSetChanged()


            }

        })

        val recyclerView = view.findViewById<RecyclerView>(R.id.notification_list)
        var mLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = mLayoutManager
        // The divider uses the layout manager's orientation, which is vertical by default.
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context,
                mLayoutManager.getOrientation()))
        // The adapter gets the shared list, so later refills appear without building a new
        // adapter.
        mAdapter = NotificationListAdaptor(notifications, context!!)
        recyclerView.setAdapter(mAdapter)

        val viewById = view.findViewById<TextView>(R.id.title)
        // The title text from the layout is used as the key for translation, so the activity must
        // be a BaseActivity.
        viewById.text = (activity as BaseActivity).translateString(viewById.text.toString())


    }


}
