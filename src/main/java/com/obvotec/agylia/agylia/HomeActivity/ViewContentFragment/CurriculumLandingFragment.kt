/*
 * Shows one curriculum from the local Realm catalogue: its title, status, thumbnail, markdown
 * description, ordered list of member items and an enrolment button. onViewCreated reads the item
 * by the key in the fragment arguments, sorts its entries by index, works out each member's locked
 * flag from its prerequisites and hands both lists to CurriculumItemAdaptor, then sets up the
 * button through enrollmentState. Between onStart and onStop, a Realm query on the same item keeps
 * the status label current, and a local broadcast receiver refreshes the row of any member whose
 * download status changes. enrol and cancelEnrolment call the PAPI endpoint and switch the button
 * between the two actions when the server accepts.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.UiUpdateCallback
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Entire
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint
import com.obvotec.agylia.agylia.Util.DownloadManager
import com.squareup.picasso.Picasso

import io.realm.RealmChangeListener
import io.realm.RealmResults

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.noties.markwon.Markwon

class CurriculumLandingFragment : Fragment(), UiUpdateCallback {
    private var itemList: RecyclerView? = null
    /**
     * Entries of the curriculum copied out of item.entries and sorted by index, so the order of
     * item.entries itself is left alone.
     */
    private var entries: ArrayList<Entire>? = null
    private var item: CatalogueItem? = null
    private var status: TextView? = null
    var openBtn: TextView? = null
    private var curriculumItemAdaptor: CurriculumItemAdaptor? = null
    /**
     * Single-row Realm query on this curriculum, kept so its change listener can be removed again
     * in onStop.
     */
    private var catalogueItemQuery: RealmResults<CatalogueItem>? = null
    internal lateinit var progressUpdateReceiver: BroadcastReceiver

    /**
     * Member items in entry order; position i here is row i in the adapter, because the adapter is
     * built from this same list.
     */
    internal lateinit var catalogueItems: ArrayList<CatalogueItem>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
            = inflater.inflate(R.layout.curriculum_content_fragment, container, false)

    override fun onStart() {
        super.onStart()
        // A new receiver is made on each start and unregistered in onStop, so registrations never
        // pile up. It relies on catalogueItems, which onViewCreated fills before onStart runs.
        progressUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.i(TAG, "onReceive: Received content update notification")
                val id = intent.getStringExtra("id")
                // -1 when the updated item is not part of this curriculum
                var index = -1

                // Linear search by id with case ignored; the first match wins, so for duplicate
                // ids only the earlier row is refreshed.
                for (i in 0 until catalogueItems.size) {
                    if (catalogueItems[i].id.equals(id, ignoreCase = true)) {
                        index = i
                        break
                    }
                }
                itemList!!.adapter!!.notifyItemChanged(index)
            }
        }
        val filter = IntentFilter()
        filter.addAction(DownloadManager.ItemStatusIntentAction)
        // The arguments must hold a String under CATALOGUE_ITEM_KEY, or this cast and the one in
        // onViewCreated fail.
        val catalogueItemId = arguments!!.getSerializable(CATALOGUE_ITEM_KEY) as String
        catalogueItemQuery = (activity as BaseActivity).realmDB!!.realm
                .where(CatalogueItem::class.java)
                .equalTo("primaryKey", catalogueItemId).limit(1).findAll()
        catalogueItemQuery!!.addChangeListener(catalogueItemChangeListener)
        LocalBroadcastManager.getInstance(activity!!.applicationContext)
                .registerReceiver(progressUpdateReceiver, filter)
    }

    override fun onStop() {
        super.onStop()
        // Pairs with addChangeListener in onStart. This removes every listener on the query, not
        // only catalogueItemChangeListener.
        catalogueItemQuery!!.removeAllChangeListeners()
        // Pairs with registerReceiver in onStart, on the same application context.
        LocalBroadcastManager.getInstance(activity!!.applicationContext)
                .unregisterReceiver(progressUpdateReceiver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val realmDb = (activity as BaseActivity).realmDB
        val itemId = arguments!!.getSerializable(CATALOGUE_ITEM_KEY) as String
        openBtn= view.findViewById(R.id.open_btn)
        item = realmDb!!.getBaseCatalogueItemViaKey(itemId)
        // A new list, so sorting below reorders only this fragment's copy.
        entries = java.util.ArrayList()
        entries!!.addAll(item!!.entries)
        // Ascending by index: entries with indexes 3, 1, 2 come out as 1, 2, 3, which sets the row
        // order.
        entries!!.sortWith(Comparator<Entire> { first, second -> first.index - second.index })
        catalogueItems = ArrayList()
        for (entry in entries!!) {
            val dbCatalogueItem = realmDb.getBaseCatalogueItemViaKey(entry.itemId)

            // Locked only when there are prerequisites and none of them is completed
            var locked = entry.prerequisiteIDs.size > 0
            // Example: prerequisites A (In progress) and B (Passed) give locked = false, because
            // one finished prerequisite is enough.
            if (entry.prerequisiteIDs.size > 0) {
                for (id in entry.prerequisiteIDs) {
                    val prerequisite = realmDb.getBaseCatalogueItemViaKey(id)
                    if (prerequisite!!.completionState == "Completed"
                            || prerequisite.completion == "Completed"
                            || prerequisite.completion == "Passed")
                        locked = false
                }
            }

            // The flag is stored on the item itself before the item joins the list handed to the
            // adapter.
            dbCatalogueItem!!.isLocked = locked
            catalogueItems.add(dbCatalogueItem)
        }
        itemList = view.findViewById(R.id.curriculumItemList)
        view.findViewById<TextView>(R.id.title_txt).setText(item!!.name)
        status = view.findViewById(R.id.status_txt)
        status!!.setText(item!!.completionState)
        (activity as BaseActivity).translateView(status!!)

        val thumbnail = view.findViewById<ImageView>(R.id.expandedImage)

        Picasso.get()
            .load(item!!.thumbnailUrl)
            .fit()
            .centerCrop()
            .into(thumbnail)
        val descriptionView = view.findViewById<TextView>(R.id.description_txt)
        // Markwon renders the description as markdown into the TextView instead of showing raw
        // markup.
        val markwon = Markwon.create(context!!)

        if (item?.description != null) {
            markwon.setMarkdown(descriptionView, getTenCharPerLineString(item!!.description!!))
        }
        val layoutManager = LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false)
        itemList!!.layoutManager = layoutManager
        // Made before enrollmentState runs below, because its branches call lockContent on this
        // adapter.
        curriculumItemAdaptor = CurriculumItemAdaptor(catalogueItems, entries!!, activity as BaseActivity)
        itemList!!.adapter = curriculumItemAdaptor!!
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)


        toolbar.setNavigationOnClickListener { activity!!.onBackPressed() }
        // mutate() gives this button its own drawable state, so the colour filter does not tint
        // other users of rounded_button.
        val shape = resources.getDrawable(R.drawable.rounded_button).mutate()

        // SRC_IN keeps the shape's outline and fills it with the theme's primary colour.
        shape.colorFilter = PorterDuffColorFilter((activity as HomeActivity).agyliaApplication.appTheme?.primaryColorr!!, PorterDuff.Mode.SRC_IN)
        openBtn!!.background=shape
        // The label already in the layout is passed in and comes back unchanged unless the
        // enrolment state calls for a different one.
        openBtn!!.text = enrollmentState(openBtn!!.text.toString())



    }

    /**
     * Runs whenever the stored curriculum changes. When the results are empty, the label keeps its
     * last text.
     */
    internal var catalogueItemChangeListener: RealmChangeListener<RealmResults<CatalogueItem>> = RealmChangeListener { element ->
        if (element.size > 0) {
            val dbCatalogueItem = element.first()
            status!!.text = dbCatalogueItem!!.completionState
            (activity as BaseActivity).translateView(status!!)
        }
    }

    /**
     * The text is cut into chunks of ten and the chunks are appended with nothing between them, so
     * the result equals the input: for 23 characters, two chunks of 10 and then the last 3.
     */
    fun getTenCharPerLineString(text: String): String{
        var rest = text
        var result:String = ""
        while (rest.length > 10){
            var chunk = rest.substring(0, 10)
            result += chunk
            rest = rest.substring(10, rest.length)
        }
        result += rest.substring(0, rest.length)
        return result
    }

    /**
     * Writes the given text straight into the status label, so the view must already be created.
     */
    override fun returnStringValue(value: String) {
        status!!.text = value
    }

    /**
     * Picks the button's action and label from the curriculum's enrolment mode and status. The
     * click listener set first, which opens the content, stays unless a branch below replaces it.
     */
    fun enrollmentState(current: String): String {
        var label:String= current;
        val enrolmentMode = item!!.enrolmentMode
        val enrolmentStatus = item!!.enrolmentStatus
        openBtn!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    (activity as HomeActivity).controller.openContent(item!!, true)
                }

        })
        // Modes that need no enrolment, or that enrol without asking the learner, hide the button;
        // the last two of these also enrol at once.
        when (enrolmentMode) {
            "NotRequired", "RequiredWithoutSelfEnrolment", "RequiredWithNoApproval" -> {
                openBtn!!.visibility= View.GONE
                if (enrolmentMode == "RequiredWithoutSelfEnrolment" ||
                        enrolmentMode == "RequiredWithNoApproval") {
                    enrol()
                }
            }
            else -> when (enrolmentStatus) {
                "NotEnrolled" -> {
                    curriculumItemAdaptor!!.lockContent()
                    openBtn!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            enrol()
                        }
                    })
                    label = "Enrol"
                }
                "Enrolled" -> {
                    openBtn!!.visibility=View.INVISIBLE
                }
                else -> {
                    curriculumItemAdaptor!!.lockContent()
                    openBtn!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            cancelEnrolment()
                        }
                    })
                    label = " Cancel enrolment"
                }
            }
        }
        return label
    }


    /**
     * The reply arrives on a Retrofit callback; only a successful response turns the button into
     * Cancel and asks the home activity to refresh the catalogue.
     */
    fun enrol(){
        val endpoint = PAPIEndpoint((activity as HomeActivity).agyliaApplication)
        // The entity id is "host:itemId:userRef". cancelEnrolment builds the same string, so both calls
        // name the same enrolment.
        val entityId = "${(activity as HomeActivity).agyliaApplication.applicationScope!!.getHost()}:${item!!.id}:${(activity as HomeActivity).agyliaApplication.userProfileInfo!!.ref}"
        endpoint.enrol(
                (activity as HomeActivity).agyliaApplication.userProfileInfo!!.username,
                entityId,
                object : Callback<Void> {
                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        // As with an unsuccessful reply, the button stays as it was.
                    }

                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        if (response.isSuccessful) {
                            openBtn!!.setText("Cancel")
                            openBtn!!.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    cancelEnrolment()
                                }
                            })
                            (activity as HomeActivity).backgroundCatalogueRefresh(false)
                        }
                    }

                }
        )
    }
    /**
     * Mirror of enrol: it sends the same entity id to unenrolLearner and, on success, turns the
     * button back into Enrol.
     */
    fun cancelEnrolment(){
        val endpoint = PAPIEndpoint((activity as HomeActivity).agyliaApplication)
        val entityId = "${(activity as HomeActivity).agyliaApplication.applicationScope!!.getHost()}:${item!!.id}:${(activity as HomeActivity).agyliaApplication.userProfileInfo!!.ref}"
        endpoint.unenrolLearner(
                (activity as HomeActivity).agyliaApplication.userProfileInfo!!.username,
                entityId,
                object : Callback<Void> {
                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        // As with an unsuccessful reply, the button stays as it was.
                    }

                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        if (response.isSuccessful) {
                            openBtn!!.setText("Enrol")
                            openBtn!!.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    enrol()
                                }
                            })
                            (activity as HomeActivity).backgroundCatalogueRefresh(false)
                        }
                    }

                }
        )
    }

    companion object {
        /**
         * Argument key under which the curriculum's id is stored; onStart and onViewCreated both
         * read it.
         */
        private var CATALOGUE_ITEM_KEY= "catalogueItemId"
        private var TAG = "CurriculumFragment"
    }
}
