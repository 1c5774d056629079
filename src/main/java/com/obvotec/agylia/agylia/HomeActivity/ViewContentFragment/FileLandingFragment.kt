/*
 * Shows the landing page for one catalogue item, whose key arrives in the fragment arguments from
 * newInstance. onCreateView loads the item from the activity's Realm database. onViewCreated fills
 * in title, thumbnail, markdown description and completion status, then lets enrollmentState pick
 * the open button's label and action and updateDownloadState pick the download icon. Between
 * onStart and onStop, a Realm query on the same key refreshes the status text and a local
 * broadcast receiver refreshes the download icon for this item. Enrolment, unenrolment and
 * attachment lookups go through PAPIEndpoint callbacks that change the button and attachment views
 * when the reply arrives.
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
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentBottomSheet
import com.obvotec.agylia.agylia.CustomUi.UiUpdateCallback
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint
import com.obvotec.agylia.agylia.Util.DeleteFileTask
import com.obvotec.agylia.agylia.Util.DownloadManager
import com.obvotec.agylia.agylia.Util.DownloadState
import com.squareup.picasso.Picasso

import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.io.File

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.noties.markwon.Markwon

/**
 * Implements UiUpdateCallback so a caller can push a new status string through returnStringValue.
 */
class FileLandingFragment : Fragment(), UiUpdateCallback {
    /**
     * Created fresh in each onStart and unregistered in onStop, so each registration has a
     * matching removal.
     */
    internal lateinit var progressUpdateReceiver: BroadcastReceiver
    /**
     * Live Realm result for this item's key; it is set in onStart, which onStop relies on when it
     * removes the listeners.
     */
    private var catalogueItemQuery: RealmResults<CatalogueItem>? = null
    var openBtn: TextView? = null

    /**
     * Loaded in onCreateView; most methods dereference it with !!, so they must run after that.
     */
    internal var item: CatalogueItem? = null
    private var bottomSheet: Void? = null

    var attachmentBottomSheet: AttachmentBottomSheet? = null
    /**
     * Cleared by enrollmentState for a not-enrolled learner in a mode that needs enrolment; while
     * false, updateDownloadState only hides the download icon.
     */
    var btnCanShow:Boolean =true

    override fun onStart() {
        super.onStart()
        // newInstance stored the key here, so the arguments must be present and hold a String.
        var id = arguments!!.getSerializable(CATALOGUE_ITEM_KEY) as String

        var realmDB = (activity as BaseActivity).realmDB
        // The query matches one primary key, and limit(1) keeps the result to at most one row.
        catalogueItemQuery = realmDB!!.realm.where<CatalogueItem>(CatalogueItem::class.java)
            .equalTo("primaryKey", id).limit(1).findAll()

        catalogueItemQuery!!.addChangeListener(catalogueItemChangeListener)

        // The intent's id is compared case-insensitively with the item id; a missing id extra is
        // null and never matches, because item.id is non-null here.
        progressUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.i(TAG, "onReceive: Received content update notification")
                val contentId = intent.getStringExtra("id")
                if (contentId.equals(item!!.id!!, true)) {
                    val downloadProgress = intent.getIntExtra("progress", 0)
                    // updateDownloadState picks the icon from the item's stored download state.
                    updateDownloadState(downloadProgress)

                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(DownloadManager.ItemStatusIntentAction)
        LocalBroadcastManager.getInstance(context!!).registerReceiver(progressUpdateReceiver, filter)
    }

    override fun onStop() {
        super.onStop()
        // Undoes both registrations made in onStart.
        catalogueItemQuery!!.removeAllChangeListeners()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(progressUpdateReceiver)
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before opening, so the content opens once per request rather than on
        // every later resume.
        if ((activity as HomeActivity).needsToOpen) {
            (activity as HomeActivity).needsToOpen = false;
            item!!.itemStart((activity as BaseActivity).agyliaApplication)
            (activity as HomeActivity).controller.openContent(item!!,true);

        }

        // status only exists after onViewCreated; the text is refreshed from the stored completion
        // state and then mapped through the translation map.
        if (status != null&&item!=null) {
           status!!.text=item!!.completionState;
            translate(status!!)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses the same tag as the thumbnail load in onViewCreated, so a pending load is
        // cancelled.
        Picasso.get().cancelTag("LANDING_IMAGE")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.file_content_fragment, container, false)

        var id = arguments!!.getSerializable(CATALOGUE_ITEM_KEY) as String
        var realmDB = (activity as BaseActivity).realmDB
        // Loaded here rather than in onStart because onViewCreated runs before onStart and already
        // needs the item.
        item = realmDB!!.getBaseCatalogueItemViaKey(id)

        // Created empty; lookForAttachment fills it when the attachment list arrives.
        attachmentBottomSheet=AttachmentBottomSheet()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.i(TAG, "onViewCreated: creating view for item ${item!!.id} of type: ${item!!.type}")

        (activity as HomeActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        openBtn= view.findViewById(R.id.open_btn)
        var attachmentBtn = view.findViewById(R.id.attachment_btn) as TextView
        var commentBtn = view.findViewById(R.id.comment_btn) as TextView
        downloadIcon = view.findViewById(R.id.download_btn)
        downloadBar = view.findViewById(R.id.download_progressbar)
        status=view.findViewById(R.id.status_txt)
        // A file with the original name in the app's files directory counts as downloaded. For
        // non-link items, updateDownloadState below replaces this background while btnCanShow is
        // true.
        if (
            File(activity!!.filesDir.absolutePath + "/" + item!!.originalFilename).exists()) {
            downloadIcon!!.background = resources.getDrawable(R.drawable.ic_cloud_done)
        }
        view.findViewById<TextView>(R.id.title_txt).text = item!!.name


        var theme = (activity as HomeActivity).agyliaApplication.appTheme;
        // The app theme and its primary colour must be set, or the !! throws.
        val primaryColor = theme?.primaryColorr!!
        commentBtn.setTextColor(primaryColor)

        // mutate gives this drawable its own state, so the colour filter does not tint other users
        // of the same resource.
        var openBtnShape = resources.getDrawable(R.drawable.rounded_button).mutate();

        openBtnShape.setColorFilter(PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN));

        openBtn!!.background = openBtnShape;


// Must follow the findViewById calls above, because enrollmentState writes to openBtn,
// downloadIcon and status.
openBtn!!.text=enrollmentState(openBtn!!.text.toString())

        val image = view.findViewById<ImageView>(R.id.expandedImage)
        Picasso.get().load(item!!.thumbnailUrl).purgeable().tag("LANDING_IMAGE").fit().centerCrop()
            .into(image)

        val markwon = Markwon.create(context!!);
        var desc = view.findViewById<TextView>(R.id.description_txt)

        if (item?.description!=null) {
            // The description is rendered as markdown after passing through the chunking method
            // below. If the description is null, the layout's text stays.
            markwon.setMarkdown(desc,getTenCharPerLineString(item!!.description!!));

        }



        // Runs after enrollmentState, so the completion state replaces any status text set there.
        status!!.text=item!!.completionState

        // Runs after enrollmentState, so btnCanShow is already decided when the icon's visibility
        // is recomputed.
        updateDownloadState(0)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { activity!!.onBackPressed() }
        var downloadPath = item!!.getDownloadFolder(activity!!)
        // Video items start with the icon hidden, though a later updateDownloadState call from the
        // receiver can show it again.
        if (item!!.friendlyType=="Video"){
            downloadIcon!!.visibility=View.INVISIBLE
        }

        downloadIcon!!.setOnClickListener {
            // Downloading needs either enrolment or one of the open modes accepted by canDownload.
            if (item!!.enrolmentStatus=="Enrolled"||canDownload()) {

                // Only DEFAULT starts a download and only DOWNLOADED deletes the file; taps in
                // queued or in-progress states do nothing.
                if (item!!.getDownloadStateEnum()!! == DownloadState.DEFAULT) {
                    (activity as BaseActivity).agyliaApplication.downloadManager.addDownloadTask(
                        item!!,
                        false
                    )
                    updateDownloadState(0);
                } else if (item!!.downloadState!!.equals(DownloadState.DOWNLOADED.toString())) {


                    // Removes the file from the item's download folder computed above.
                    DeleteFileTask(context!!).execute(downloadPath, item)


                }
            }
        }

        this.lookForAttachment();

    }


    fun canDownload():Boolean{
        // Same three open modes as the first branch of enrollmentState.
        if (item!!.enrolmentMode=="NotRequired"||item!!.enrolmentMode=="RequiredWithoutSelfEnrolment"||item!!.enrolmentMode=="RequiredWithNoApproval")
            return true
        else
            return false
    }

    /**
     * Sets openBtn's click action and the download icon's visibility as side effects, and returns
     * the label for openBtn. Example: status NotEnrolled with mode RequiredWithAdminApprover hides
     * both buttons and keeps the label; NotEnrolled with any other mode that needs enrolment
     * returns Enrol.
     */
    fun enrollmentState(current:String): String {
        val enrolmentMode = item!!.enrolmentMode
        val enrolmentStatus = item!!.enrolmentStatus

        // Default action for open modes and enrolled items: a learner not yet enrolled is enrolled
        // as the item opens. The branches below replace this listener in the other states.
        openBtn!!.setOnClickListener {
            if (item!!.enrolmentStatus == CatalogueItem.ENROLMENT_NOT_ENROLLED) enrol()
            (activity as HomeActivity).controller.openContent(item!!, true)
            (activity as HomeActivity).backgroundCatalogueRefresh(false)
        }
        // Hidden by default; only the open-mode and Enrolled branches show it again.
        downloadIcon!!.visibility=View.INVISIBLE

        // In these modes the default listener and label stay, whatever the status.
        if (enrolmentMode=="NotRequired"||enrolmentMode=="RequiredWithoutSelfEnrolment"||enrolmentMode=="RequiredWithNoApproval") {
            downloadIcon!!.visibility=View.VISIBLE
            return current;
        }

        if (enrolmentStatus == "NotEnrolled") {

            if (enrolmentMode=="RequiredWithAdminApprover") {

                downloadIcon!!.visibility = View.INVISIBLE
                openBtn!!.visibility=View.INVISIBLE
                btnCanShow=false
                return current
            }
            downloadIcon!!.visibility = View.INVISIBLE
            btnCanShow=false

            status!!.text="Pending approval"

            openBtn!!.setOnClickListener {
                enrol()
            }

            return  "Enrol"
        }

        // Enrolled keeps the default listener and label.
        if (enrolmentStatus=="Enrolled"){

            downloadIcon!!.visibility=View.VISIBLE
            return current

        }

        // Any status other than NotEnrolled and Enrolled, in a mode that needs enrolment, reaches
        // here and gets a cancel action.
        downloadIcon!!.visibility=View.INVISIBLE
        openBtn!!.setOnClickListener {
            cancelEnrolment()
        }

        return " Cancel enrolment"
    }


    fun enrol() {
        // Without a signed-in user no request is sent and nothing changes.
        if ((activity as HomeActivity).agyliaApplication.userProfileService.isSignedIn()) {

            val endpoint = PAPIEndpoint((activity as HomeActivity).agyliaApplication)
            // Scope is "host:itemId:userRef". cancelEnrolment builds the same string, so both calls
            // address the same enrolment.
            val appScopeString = (activity as HomeActivity).agyliaApplication.applicationScope!!.getHost() + ":" +
                    item!!.id + ":" + (activity as HomeActivity).agyliaApplication.userProfileInfo!!.ref
            endpoint.enrol(
                (activity as HomeActivity).agyliaApplication.userProfileInfo!!.username,
                appScopeString,
                object : Callback<Void> {
                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        // As with an unsuccessful reply, the button stays as it was.
                    }

                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        // The page may have been left before the reply came.
                        if (activity == null) return
                        if (response.isSuccessful) {
                            // After success the button switches to cancel, and a successful
                            // cancelEnrolment switches it back, so repeated taps alternate.
                            openBtn!!.text = ("Cancel");
                            openBtn!!.setOnClickListener {

                                cancelEnrolment()
                            }
                            (activity as HomeActivity).backgroundCatalogueRefresh(false)



                        }
                    }
                })

        }
    }
    /**
     * Needs applicationScope and userProfileInfo to be set, or the !! throws.
     */
    fun cancelEnrolment() {
        val endpoint = PAPIEndpoint((activity as HomeActivity).agyliaApplication)
        val appScopeString = (activity as HomeActivity).agyliaApplication.applicationScope!!.getHost() + ":" +

                item!!.id + ":" + (activity as HomeActivity).agyliaApplication.userProfileInfo!!.ref

        endpoint.unenrolLearner(
            (activity as HomeActivity).agyliaApplication.userProfileInfo!!.username,
            appScopeString,
            object : Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    // As with an unsuccessful reply, the button stays as it was.
                }

                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // Skips the update if the fragment was detached before the reply.
                    if (activity == null) return
                    if (response.isSuccessful) {
                        openBtn!!.text = ("Enrol");
                        openBtn!!.setOnClickListener {

                            enrol()
                        }
                        (activity as HomeActivity).backgroundCatalogueRefresh(false)

                    }
                }

            })
    }

    /**
     * Shows attachment_btn only when the server returns a non-empty list. An empty list leaves the
     * button as the layout set it, and a failure or unsuccessful reply hides it.
     */
    fun lookForAttachment(){

        val endpoint = PAPIEndpoint((activity as HomeActivity).agyliaApplication)



        endpoint.GetAttachments(item!!.id,object :  Callback<List<Attachment>> {
            override fun onFailure(call: Call<List<Attachment>>, t: Throwable) {
                // The safe calls make this do nothing once the view is gone.
                view?.findViewById<TextView>(R.id.attachment_btn)?.visibility=View.INVISIBLE
            }

            override fun onResponse(call: Call<List<Attachment>>, response: Response<List<Attachment>>) {

                // The page may have been left before the reply came.
                if (view == null) return
                if (response.isSuccessful) {


                    if (!response.body()!!.isEmpty()) {
                        view!!.findViewById<TextView>(R.id.attachment_btn).visibility=View.VISIBLE
               // Example: a list of 3 gives "3 attachments", and a list of 1 gives "1 attachment".
               if (response.body()!!.size>1) {
                   view!!.findViewById<TextView>(R.id.attachment_btn).text= response.body()!!.size.toString() + " " +"attachments"
               }
                        else{
                   view!!.findViewById<TextView>(R.id.attachment_btn).text= response.body()!!.size.toString() + " " +"attachment"

               }
                        // The sheet receives the list before the click listener that shows it is
                        // set.
                        attachmentBottomSheet!!.populateAdaptor(response.body()!!, item!!.id)

                        view!!.findViewById<TextView>(R.id.attachment_btn).setOnClickListener {
                            attachmentBottomSheet!!.show(
                                (activity as BaseActivity).supportFragmentManager,
                                "ModalBottomSheet"
                            )
                        }

                    }
                }
                else{

                    view!!.findViewById<TextView>(R.id.attachment_btn).visibility=View.INVISIBLE

                }
            }
        })



    }

    fun handleItemDeleted() {
        // Resetting to DEFAULT brings back the download icon and lets the next tap start a new
        // download.
        item!!.downloadState = DownloadState.DEFAULT.toString()
        updateDownloadState(0)
    }

    private var downloadIcon: ImageView? = null
    private var type: TextView? = null
    private var downloadBar: ProgressBar? = null
    private var status:TextView?=null

    /**
     * Picks the icon and progress bar from the item's stored download state. Link items hide the
     * icon; DOWNLOADED shows the done icon and QUEUED the queue icon. PROCESSING and DOWNLOADING
     * swap the icon for the progress bar, and any other state shows the download icon.
     */
    fun updateDownloadState(downloadProgress: Int) {

        if (btnCanShow){

        // The type is compared ignoring case; for link items the progress bar is left as it was.
        if (item!!.type!!.equals(CatalogueItem.TYPE_LINK, true)) {
            //if the type is a link
            downloadIcon!!.visibility = View.INVISIBLE

        } else if (item!!.getDownloadStateEnum()!!.equals(DownloadState.DOWNLOADED)) {
            //if the state is "Downloaded"
            downloadBar!!.visibility = View.INVISIBLE
            val icon = context!!.resources.getDrawable(R.drawable.ic_cloud_done)
            downloadIcon!!.background = icon
            downloadIcon!!.visibility = View.VISIBLE
        } else if (item!!.getDownloadStateEnum()!!.equals(DownloadState.QUEUED)) {
            //If the state is in "Queued "
            val icon = context!!.resources.getDrawable(R.drawable.ic_cloud_queue_24px)
            downloadIcon!!.background = icon
            downloadBar!!.visibility = View.INVISIBLE
            downloadIcon!!.visibility = View.VISIBLE
        } else if ( item!!.getDownloadStateEnum()!!.equals(DownloadState.PROCESSING) ||
            item!!.getDownloadStateEnum()!!.equals(DownloadState.DOWNLOADING)

        ) {

            val icon = context!!.resources.getDrawable(R.drawable.ic_cloud_circle)
            downloadIcon!!.background = icon
            downloadIcon!!.visibility = View.INVISIBLE
            downloadBar!!.visibility = View.VISIBLE
        }  else {
            val icon = context!!.resources.getDrawable(R.drawable.ic_cloud_download)
            downloadIcon!!.background = icon
            downloadBar!!.visibility = View.INVISIBLE
            downloadIcon!!.visibility = View.VISIBLE
        }
        } else{
            downloadIcon!!.visibility = View.INVISIBLE

        }
    }



    // Rebuilds the text from consecutive 60-character chunks
    fun getTenCharPerLineString(text: String): String {


        var rest = text
        var chunkLength=60;


        var result = ""

        // Example: a 130-character text yields two 60-character chunks, then the last 10
        // characters are appended. Chunks are joined with nothing between them. Text of 60
        // characters or fewer, including empty text, skips the loop.
        while (rest.length > chunkLength) {


            result =result+rest.substring( 0, chunkLength)

            rest = rest.substring(chunkLength)


        }
        result =result+rest.substring(0)



        return result;
    }

    /**
     * Callback from UiUpdateCallback; status must already be set by onViewCreated.
     */
    override fun returnStringValue(value: String) {
        status!!.text=value
    }

    fun translate(view:TextView) {
        val map: Map<String, String> =
            (context!!.applicationContext as AgyliaApplication).translationMap;
        // Keys are lower-case, so "Completed" is looked up as "completed". A missing key leaves
        // the text as it was and logs it.
        if (map.containsKey(view.text.toString().toLowerCase())) {

            view.text =
                map.getValue(view.text.toString().toLowerCase());
        } else {
            Log.v("TRANSLATION_MISSING", view.text.toString());
        }
    }

    companion object {
        /**
         * Stores the key as a Serializable; onStart and onCreateView read it back with a String
         * cast.
         */
        fun newInstance(
            itemKey: String
        ): FileLandingFragment {
            val fileContentFragment = FileLandingFragment()
            val args = Bundle()
            args.putSerializable(CATALOGUE_ITEM_KEY, itemKey)
            fileContentFragment.setArguments(args)
            return fileContentFragment
        }

        private val CATALOGUE_ITEM_KEY = "catalogueItemId"
        private val TAG = "FileLandingFragment"
    }
    /**
     * Attached in onStart to the one-row query. An empty result, as after the row is deleted,
     * leaves the status unchanged.
     */
    internal var catalogueItemChangeListener: RealmChangeListener<RealmResults<CatalogueItem>> = object: RealmChangeListener<RealmResults<CatalogueItem>> {
        override fun onChange(results: RealmResults<CatalogueItem>) {
            if (results.size > 0) {
                val item = results.first()
                // The text is mapped through the activity's translateView, not this fragment's
                // translate.
                status!!.text=item!!.completionState;
                (activity as BaseActivity).translateView(status!!)
            }

        }
    }
}
