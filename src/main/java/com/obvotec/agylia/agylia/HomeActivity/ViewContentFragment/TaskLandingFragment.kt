/*
 * Shows a landing screen for one catalogue item handled as a task. It loads the item by key from
 * the activity's Realm database, fills in the title, thumbnail and completion status, then
 * requests the task from the remote endpoint and builds a tabbed pager from the reply. newInstance
 * stores the key in the arguments, onCreateView loads the item, and onViewCreated fills the views
 * and starts lookUpTask, whose success callback calls populatePager and setStatusText. Between
 * onStart and onStop, a Realm change listener and a local broadcast receiver stay registered, and
 * onResume opens the content once when the home activity's needsToOpen flag is set.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentBottomSheet
import com.obvotec.agylia.agylia.CustomUi.UiUpdateCallback
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent.TaskPagerAdaptor
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.GetTaskBody
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint
import com.obvotec.agylia.agylia.Util.DownloadManager
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso

import io.realm.RealmChangeListener
import io.realm.RealmResults

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements UiUpdateCallback and passes itself to the pager adaptor, so pages can push a status
 * string back through returnStringValue.
 */
class TaskLandingFragment : Fragment(), UiUpdateCallback {

    /**
     * Set in onCreateView; most later methods dereference it with !!, so it must be non-null from
     * then on.
     */
    private var item: CatalogueItem? = null
    private var taskItem: TaskItem? = null
    private var type: TextView? = null
    var status: TextView? = null
    private lateinit var taskPagerAdaptor: TaskPagerAdaptor
    private lateinit var viewPager: ViewPager
    var attachmentBottomSheet: AttachmentBottomSheet? = null
    /**
     * Kept in a field so onStop can detach the listener from the same results object.
     */
    private var catalogueItemQuery: RealmResults<CatalogueItem>? = null
    internal lateinit var progressUpdateReceiver: BroadcastReceiver

    /**
     * Realm calls this when the query results change; when at least one matching item exists, the
     * activity re-translates the status view.
     */
    internal var catalogueItemChangeListener =
            RealmChangeListener<RealmResults<CatalogueItem>> {
                if (it.size > 0) {
                    (activity as BaseActivity).translateView(status!!)
                }
            }

    override fun onStart() {
        super.onStart()
        // The key comes from newInstance; a fragment created without those arguments throws here.
        val catalogueItemId = arguments!!.getSerializable(CATALOGUE_ITEM_KEY) as String
        // limit(1) keeps the results to at most the one item with this primary key.
        catalogueItemQuery = (activity as BaseActivity).realmDB!!
                .realm.where(CatalogueItem::class.java)
                .equalTo("primaryKey", catalogueItemId).limit(1).findAll()
        catalogueItemQuery!!.addChangeListener(catalogueItemChangeListener)
        progressUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.i(TAG, "onReceive: Received content update notification")
                // Make sure the update is for this item:
                val targetId = intent.getStringExtra("id")
                // Broadcasts for other items are ignored; ids are compared case-insensitively.
                if (targetId.equals(item!!.id!!, ignoreCase = true)) {
                    intent.getIntExtra("progress", 0)
                }
            }
        }
        // Set up the intent filter for the progress update receiver:
        val filter = IntentFilter()
        filter.addAction(DownloadManager.ItemStatusIntentAction)
        // A new receiver is created on every onStart, and onStop unregisters it, so registrations
        // stay paired.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(progressUpdateReceiver, filter)
    }

    override fun onStop() {
        super.onStop()
        // This drops every listener on the query, not just catalogueItemChangeListener.
        catalogueItemQuery!!.removeAllChangeListeners()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(progressUpdateReceiver)
    }

    override fun onResume() {
        super.onResume()

        // The flag is cleared before opening, so coming back to this fragment does not open the
        // content a second time.
        if ((activity as HomeActivity).needsToOpen) {
            (activity as HomeActivity).needsToOpen = false
            item!!.itemStart((activity as BaseActivity).agyliaApplication)
            (activity as HomeActivity).controller.openContent(item!!, true)
        }

        // Re-reads completionState on every resume, so the status reflects progress made while the
        // content was open, then translates it.
        if (status != null && item != null) {
            status!!.setText(item!!.completionState)
            translate(status!!)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any Picasso load still pending under the tag set in onViewCreated.
        Picasso.get().cancelTag("LANDING_IMAGE")
    }

    companion object {
        private const val TAG = "FileLandingFragment"
        private const val CATALOGUE_ITEM_KEY = "catalogueItemId"

        /**
         * For example, newInstance("abc") stores "abc" under "catalogueItemId", and both onStart
         * and onCreateView read it back.
         */
        fun newInstance(itemKey: String): TaskLandingFragment {
            val fragment = TaskLandingFragment()
            val args = Bundle()
            args.putSerializable(CATALOGUE_ITEM_KEY, itemKey)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.task_content_fragment, container, false)

        val itemKey = arguments!!.getSerializable(CATALOGUE_ITEM_KEY) as String
        // If no item matches the key, item stays null and the !! dereferences later in the
        // lifecycle throw.
        item = (activity as BaseActivity).realmDB!!.getBaseCatalogueItemViaKey(itemKey)

        return rootView
    }

    fun setBottomSheet(bottomSheet: AttachmentBottomSheet) {
        attachmentBottomSheet = bottomSheet
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        Log.i(TAG, "onViewCreated: creating view for item " + item!!.id + " of type: " + item!!.type)

        (activity as HomeActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        status = rootView.findViewById(R.id.status_txt)

        val title = rootView.findViewById<TextView>(R.id.title_txt)

        title.text = item!!.name

        val imageView = rootView.findViewById<ImageView>(R.id.expandedImage)
        // The tag lets onDestroy cancel this request, and fit with centerCrop scales the thumbnail
        // to the image view's bounds.
        Picasso.get().load(item!!.thumbnailUrl).purgeable()
                .tag("LANDING_IMAGE")
                .fit()
                .centerCrop()
                .into(imageView)


        // Shows the raw, untranslated state here; onResume runs it through translate.
        status!!.text = item!!.completionState

        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity!!.onBackPressed()
            }
        })

        item!!.getDownloadFolder(activity!!)

        // Started only after the views are found, because the callback writes to status and to the
        // pager views.
        lookUpTask()

        val nestedScrollView = rootView.findViewById<NestedScrollView>(R.id.nest_scrollview)
        nestedScrollView.isFillViewport = true
    }

    /**
     * The adaptor uses childFragmentManager, so the pages are nested fragments. If the view is
     * gone when the reply arrives, view!! throws, and the exception is logged instead of
     * propagating.
     */
    fun populatePager(taskItem: TaskItem) {
        try {
            taskPagerAdaptor = TaskPagerAdaptor(
                    childFragmentManager,
                    item!!,
                    taskItem,
                    this
            )

            viewPager = view!!.findViewById(R.id.pager)
            val tabLayout = view!!.findViewById<TabLayout>(R.id.tab_layout)

            tabLayout.setupWithViewPager(viewPager)
            viewPager.adapter = taskPagerAdaptor

        } catch (e: Exception) {
            Log.e("TASK LANDING", "Pager can not be populated: " + e.message)
        }
    }

    fun lookUpTask() {
        // The request needs both the item id and the logged-in user's profile ref from Realm.
        val body = GetTaskBody(
                item!!.id,
                (activity as BaseActivity).userProfileFromRealm!!.ref
        )

        val apiEndpoint = PAPIEndpoint(activity!!.application as AgyliaApplication)
        apiEndpoint.getTask(body, object : Callback<TaskItem> {
            override fun onFailure(call: Call<TaskItem>, t: Throwable) {
                Log.v("TASK", t.message)
                t.toString()
            }

            override fun onResponse(call: Call<TaskItem>, response: Response<TaskItem>) {
                // Responses that are not successful fall through with no UI change.
                if (response.isSuccessful) {
                    Log.v("TASK", "GOT TASK")
                    val taskItem = response.body()
                    if (taskItem != null) {
                        populatePager(taskItem)
                    }

                    // The pager is built whenever a body arrives, but the status is updated only
                    // when the body carries a nested task.
                    val task = taskItem?.task ?: return

                    // This status text is set without passing it through translate.
                    setStatusText(task.completionState)
                }

            }
        })
    }

    fun setStatusText(value: String) {
        status!!.text = value
    }

    /**
     * Pages reach this through UiUpdateCallback; it has the same effect as setStatusText.
     */
    override fun returnStringValue(value: String) {
        status!!.text = value
    }

    fun translate(view: TextView) {

        val app = context!!.applicationContext as AgyliaApplication

        val transMap = app.translationMap

        // The current text is lowercased to form the lookup key. For example, "Completed" looks up
        // "completed"; if that key is absent, the text stays unchanged and is logged as missing.
        if (transMap.containsKey(view.text.toString().toLowerCase())) {
            view.text = transMap.getValue(view.text.toString().toLowerCase())
        } else {
            Log.v("TRANSLATION_MISSING", view.text.toString())
        }
    }
}
