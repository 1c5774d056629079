/*
 * Shows one catalogue event, loaded from the local Realm database by an id in the fragment
 * arguments, with its sessions and a button to register interest. After the first bind, a change
 * listener on the Realm query rebinds the screen whenever the stored item changes. Because of
 * that, the network callbacks only ask the catalogue service to refresh and leave the redraw to
 * the listener. The pendingRequest flag is shared by registerInterest and onPerformEnrolAction:
 * each sets it and rebinds before sending, which disables the button, and each callback clears it.
 * Tapping a session goes through tapSession, then an EnrolActionDialogFragment, then back into
 * onPerformEnrolAction, while a separate attachments request controls the attachment button and
 * bottom sheet.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentBottomSheet
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Session
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint
import com.squareup.picasso.Picasso

import io.realm.RealmResults
import io.realm.Sort

import java.util.Date

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.noties.markwon.Markwon

/**
 * Implements the dialog's listener interface so a confirmed enrol or cancel choice comes back to
 * this fragment as onPerformEnrolAction.
 */
class EventItemFragment : Fragment(), EnrolActionDialogFragment.EnrolActionDialogListener {

    private lateinit var titleTextView: TextView
    private lateinit var headingImageView: ImageView
    private lateinit var descriptionTextView: TextView
    private lateinit var registerInterestButton : Button
    private lateinit var itemsRecyclerView: RecyclerView
    /**
     * True while a register-interest or enrolment request is in flight; bindItem combines it with
     * AND into the button's enabled state.
     */
    private var pendingRequest = false
    /**
     * Becomes null if the query result empties after creation, in which case bindItem leaves the
     * views as they were.
     */
    var item: CatalogueItem? = null
    /**
     * Kept as a field so the same live result that carries the change listener can have it removed
     * in onDestroyView.
     */
    private lateinit var itemQuery: RealmResults<CatalogueItem>
    private lateinit var sessionsAdapter: EventSessionsAdapter
    // create variable from attachment bottom sheet class
    var attachmentBottomSheet: AttachmentBottomSheet? = null

    companion object {
        /**
         * The value under this key is read with getSerializable and cast to String, so callers
         * must store the id as a String.
         */
        private const val CATALOGUE_ITEM_KEY = "catalogueItemId"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // create object of AttachmentBottomSheet class
        attachmentBottomSheet = AttachmentBottomSheet()

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        titleTextView = view.findViewById<TextView>(R.id.title_txt)
        headingImageView = view.findViewById<ImageView>(R.id.expandedImage)
        descriptionTextView = view.findViewById<TextView>(R.id.description_txt)
        registerInterestButton = view.findViewById<Button>(R.id.button_event_register_interest)

        itemsRecyclerView = view.findViewById<RecyclerView>(R.id.sessions_list)
        itemsRecyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        itemsRecyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        // The toolbar's navigation icon acts like the system back button.
        toolbar.setNavigationOnClickListener { activity!!.onBackPressed() }

        val activity = activity as BaseActivity
        val realmDB = activity.realmDB
        // Throws if the fragment was created without arguments or without a String under the item
        // key.
        val itemId = arguments!!.getSerializable(CATALOGUE_ITEM_KEY) as String
        itemQuery = realmDB!!.getCatalogueItemQuery(itemId)
        // get(0) requires an item with this id to be stored already, otherwise it throws before
        // anything is bound.
        item = realmDB.getCatalogueItemQuery(itemId).get(0)
        bindItem()
        // Realm calls this on every change to the matching items; firstOrNull turns a deleted item
        // into null instead of throwing.
        itemQuery.addChangeListener { results, _ ->
            item = results.firstOrNull()
            bindItem()
        }

        // call attachment function after views have been set and id loaded
        lookForAttachment()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, a later database change would rebind into views that no longer exist.
        itemQuery.removeAllChangeListeners()
    }

    private fun bindItem() {
        if (item == null) return

        titleTextView.text = item?.name

        Picasso.get()
                .load(item?.thumbnailUrl).fit().centerCrop()
                .into(headingImageView)

        // Renders the description as Markdown; when the description is null, the text view keeps
        // its previous content.
        val markdown = Markwon.create(context!!)
        if (item?.description != null) {
            markdown.setMarkdown(descriptionTextView, item?.description!!)
        }

        // Keeps sessions that end now or later, plus attended or attending ones of any date,
        // newest start first. For example, a session that ended yesterday stays only if its status
        // is attended or attending.
        val sessions = item?.sessions?.where()?.greaterThanOrEqualTo("endDate", Date())
            ?.or()?.equalTo("status", Session.SESSIONSTATE_ATTENDED)
            ?.or()?.equalTo("status", Session.SESSIONSTATE_ATTENDING)
            ?.sort("startDate", Sort.DESCENDING)
            ?.findAll()
            ?.toList()
        // A new adapter is built on every bind; an item without a session list gets an empty one.
        sessionsAdapter = EventSessionsAdapter(this, sessions ?:  ArrayList())
        itemsRecyclerView.adapter = sessionsAdapter

        // The nullable String equals gives false for a null status, so a missing status falls to
        // the else branch.
        if (item?.enrolmentStatus.equals(CatalogueItem.ENROLMENT_PENDING_ADMIN)) {
            registerInterestButton.isEnabled = false
            registerInterestButton.setText(R.string.interest_registered)
            registerInterestButton.setBackgroundColor(((activity as HomeActivity).resources.getColor(R.color.materialGrey300)))
            registerInterestButton.setTextColor(Color.BLACK)
            registerInterestButton.setOnClickListener(null)
        } else {
            // Outside the pending-admin state, the button is enabled only for a signed-in user.
            registerInterestButton.isEnabled = (activity?.application as AgyliaApplication).userProfileService.isSignedIn()
            registerInterestButton.setText(R.string.register_interest)
            registerInterestButton.setOnClickListener { registerInterest() }
        }
        (activity as BaseActivity).apply {
            // Applied after both branches, so an in-flight request disables the button whatever
            // the enrolment state.
            registerInterestButton.isEnabled = registerInterestButton.isEnabled && !pendingRequest
            translateView(registerInterestButton)
        }
    }

    private fun registerInterest() {
        // Setting the flag and rebinding before the call disables the button at once, so a second
        // tap cannot send a duplicate request.
        pendingRequest = true
        bindItem()

        val application = (activity as BaseActivity).agyliaApplication
        val papiEndpoint = PAPIEndpoint(application)
        papiEndpoint.RegisterInterest(application.userProfileService.userUID, item!!.id, object : Callback<Void> {
            override fun onResponse(call: Call<Void?>?, response: Response<Void?>?) {
                // Retrofit calls onResponse for any HTTP reply, error codes included; there is no
                // rebind here, so the button returns only when the query listener fires.
                pendingRequest = false
                application.catalogueService.updateCatalogue(null)
            }

            // Failure clears the flag and rebinds, which re-enables the button, while the view is
            // there.
            override fun onFailure(call: Call<Void?>?, t: Throwable?) {
                pendingRequest = false
                if (view != null) bindItem()
            }
        })
    }

    fun tapSession(sessionId: String) {
        // Ignores taps on ids that are no longer in this item's sessions.
        val session = item?.sessions?.where()?.equalTo("id", sessionId)?.findFirst() ?: return
        val application = activity?.application as AgyliaApplication
        if (!application.userProfileService.isSignedIn()) {
            return
        }

        // Any of these blocks the tap: no self-enrolment, attendance already recorded, no free
        // seats, a start or enrolment deadline already past, or a cancellation deadline past for
        // an attending session. The date getters must be non-null whenever evaluation reaches
        // them.
        if (item?.enrolmentMode == CatalogueItem.ENROLMENT_MODE_NO_SELF_ENROLMENT ||
                session.getStatus() == Session.SESSIONSTATE_ATTENDED ||
                session.getStatus() == Session.SESSIONSTATE_NOT_ATTENDED ||
                session.getAvailableSeats() == 0 ||
                session.getStartDate()!!.before(Date()) ||
                session.getEnrolmentDeadline()!!.before(Date()) ||
                (session.getStatus() == Session.SESSIONSTATE_ATTENDING && session.getCancellationDeadline()!!.before(Date()))) {
            return
        }

        // Toggles the action: not enrolled leads to enrol, and any other enrolment value leads to
        // cancelling.
        val enrolmentAction = if (session.getEnrolment() == CatalogueItem.ENROLMENT_NOT_ENROLLED) CatalogueItem.ENROLMENT_ENROLLED else CatalogueItem.ENROLMENT_NOT_ENROLLED
        val dialog = EnrolActionDialogFragment()
        val args = Bundle()
        args.putString("sessionId", sessionId)
        args.putString("actionKey", enrolmentAction)
        if (enrolmentAction == CatalogueItem.ENROLMENT_ENROLLED) {
            args.putString("message", context?.getString(R.string.enrol_message))
            args.putString("positiveAction", context?.getString(R.string.enrol))
        } else {
            args.putString("message", context?.getString(R.string.cancel_enrolment_message))
            args.putString("positiveAction", context?.getString(R.string.cancel_enrolment))
        }
        dialog.arguments = args
        // Lets the dialog find this fragment to deliver the confirmed sessionId and action.
        dialog.setTargetFragment(this, 0)
        dialog.show(fragmentManager!!, "EnrolActionDialogFragment")
    }

    override fun onPerformEnrolAction(sessionId: String, action: String) {
        // If the session vanished while the dialog was open, nothing is sent.
        val session = item?.sessions?.where()?.equalTo("id", sessionId)?.findFirst() ?: return
        pendingRequest = true
        bindItem()
        val application = (activity as BaseActivity).agyliaApplication
        val papiEndpoint = PAPIEndpoint(application)
        // The action string is the one chosen in tapSession and passed back unchanged by the
        // dialog.
        papiEndpoint.UpdateUserSessionEnrolment(application.userProfileService.userUID, sessionId, action, object : Callback<Void> {
            override fun onResponse(call: Call<Void?>?, response: Response<Void?>?) {
                pendingRequest = false
                application.catalogueService.updateCatalogue(null)
            }

            override fun onFailure(call: Call<Void?>?, t: Throwable?) {
                pendingRequest = false
                if (view != null) bindItem()
            }
        })
    }

    // function to look for attachments
    fun lookForAttachment() {
        // need to pull applications and create papi endpoint
        val application = (activity as HomeActivity).agyliaApplication
        val papiEndpoint = PAPIEndpoint(application)
        // call get attachments function with course id
        papiEndpoint.GetAttachments(item!!.id, object : Callback<List<Attachment>>{
            override fun onFailure(call: Call<List<Attachment>>, t: Throwable) {
                // The page may have been left before the reply came.
                if (view == null) return
                // if the request fails, hide button
                val attachmentButton = view!!.findViewById<TextView>(R.id.attachment_btn)
                attachmentButton.visibility = View.INVISIBLE
            }

            override fun onResponse(call: Call<List<Attachment>>, response: Response<List<Attachment>>) {
                if (view == null) return
                // if request succeeded, check response
                if (response.isSuccessful){
                    // if list is not empty, show button
                    if (!response.body()!!.isEmpty()){
                        // change attachment button visibility
                        val attachmentButton = view!!.findViewById<TextView>(R.id.attachment_btn)
                        attachmentButton.visibility = View.VISIBLE

                        // if attachment list is more than one, change text to attachments
                        if (response.body()!!.size > 1) {
                            // change button text to include # of attachments
                            val attachmentButton = view!!.findViewById<TextView>(R.id.attachment_btn)
                            // For example, three attachments read "3 attachments" and a single one
                            // reads "1 attachment".
                            attachmentButton.text = "${response.body()!!.size} attachments"
                        }
                        else{
                            // else, set button text to attachment
                            val attachmentButton = view!!.findViewById<TextView>(R.id.attachment_btn)
                            attachmentButton.text = "${response.body()!!.size} attachment"
                        }

                        // call adaptor method
                        attachmentBottomSheet!!.populateAdaptor(response.body()!!, item!!.id)

                        // add onclick to attachment button, to show attachments
                        view!!.findViewById<TextView>(R.id.attachment_btn).setOnClickListener {
                            // click on attachment to show attachments
                            attachmentBottomSheet!!.show(
                                (activity as BaseActivity).supportFragmentManager, "ModalBottomSheet"
                            )
                        }
                    }
                }
                else{
                    // if request was not successful, hide attachment button
                    val attachmentButton = view!!.findViewById<TextView>(R.id.attachment_btn)
                    // A failed HTTP status is handled the same way as a network failure.
                    attachmentButton.visibility = View.INVISIBLE

                }
            }
        })
    }

}
