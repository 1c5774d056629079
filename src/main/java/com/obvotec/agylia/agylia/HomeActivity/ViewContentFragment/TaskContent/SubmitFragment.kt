/*
 * A fragment that shows a task's submission text and lets the user save a draft, submit it, or
 * cancel a pending submission through PAPIEndpoint. onViewCreated fills the text field from the
 * task evidence, wires the save and files buttons, and then calls showCancelButton, which sets up
 * the submit button for the current completion state. Each request body is built from the item id,
 * the signed-in user's ref and the field's current text. Local task state changes only after a
 * successful reply, which is then reported to taskFragment through setStatusText. After that,
 * showCancelButton runs again so the button label and its listener match the new state.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.EvidenceBottomSheet
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskLandingFragment
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.CancelTaskBody
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.SetTaskBody
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * item supplies the id sent with every request, taskItem holds the task state and evidence that
 * are read and changed here, and taskFragment receives status updates and holds the evidence
 * bottom sheet.
 */
class SubmitFragment constructor(var item : CatalogueItem, var taskItem: TaskItem, var taskFragment: TaskLandingFragment) : Fragment() {

    private val ARG_OBJECT = "object"
    private val PICKFILE_RESULT_CODE = 1
    /**
     * Set in onViewCreated and read with !! by every click handler, so those handlers depend on
     * onViewCreated having run first.
     */
    var editText : TextView? = null




    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?  {
        return inflater.inflate(R.layout.submit_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        editText = view.findViewById(R.id.msg_txt)
        // In progress shows the current text, otherwise the latest history entry
        var response = ""

        if (taskItem.task!!.completionState == "In progress") {
            response = taskItem.evidence!!.submissionText!!.text
        } else {
            // For any state other than "In progress" with an empty history, response stays the
            // empty string and the field shows nothing.
            if (taskItem.evidence!!.submissionText!!.history.size > 0) {
                // The newest entry is the last one, so for [a, b, c] the field shows c.
                response = taskItem.evidence!!.submissionText!!.history.last().text
            }
        }

        editText!!.text = response
        // The text under review is locked, but the cancel request below still sends whatever this
        // field holds.
        if (taskItem.task!!.completionState == "Pending Approval") {
            editText!!.isEnabled = false
        }

        requireView().findViewById<TextView>(R.id.save_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {


                // Grey text marks a save in flight; both callbacks set it back to colorPrimary.
                // The button stays enabled during this time, so only its colour changes.
                var colour = getContext()?.getResources()?.getColor(R.color.materialGrey300)
                requireView().findViewById<TextView>(R.id.save_btn).setTextColor(colour!!)


                // Rest - save text




                var ref = item.id
                var userRef = (activity as BaseActivity).userProfileFromRealm!!.ref
                var msg = editText!!.text.toString()
                // Save and submit send the same SetTaskBody shape and differ only in the last
                // argument, "Save" or "Submit".
                var setBody = SetTaskBody(ref,userRef ,msg,"Save")

                var endpoint = PAPIEndpoint((activity!!.application as AgyliaApplication))
                (activity as HomeActivity).closekeyboardWindow()
                endpoint.SetTask(setBody,object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        // The page may have been left before the reply came.
                        if (getView() == null) return
                        if (response.isSuccessful) {
                            Log.e("Task API","Submitting successful")
                            // The local task state changes only once the server has the text, so
                            // setStatusText shows the saved state.
                            taskItem.task!!.save()
                            taskFragment.setStatusText(taskItem.task!!.completionState)
                            // Reapplies the submit button setup for whatever state save() left the
                            // task in.
                            showCancelButton()
                        }

                        // Runs whether or not the reply was successful, so a rejected save also
                        // restores the button colour.
                        colour = getContext()?.getResources()?.getColor(R.color.colorPrimary)
                        requireView().findViewById<TextView>(R.id.save_btn).setTextColor(colour!!)
                    }
                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        Log.e("Task API","Error submitting")
                        // The failure is logged before the view check, so it is recorded even when
                        // the page has already been left.
                        if (getView() == null) return

                        colour = getContext()?.getResources()?.getColor(R.color.colorPrimary)
                        requireView().findViewById<TextView>(R.id.save_btn).setTextColor(colour!!)
                    }

                })
            }
        })

        requireView().findViewById<TextView>(R.id.files_btn).setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            // toList turns the attachments into a plain List for populateAdaptor.
            var attachmentList = taskItem.evidence!!.attachments.toList()

            // A new sheet is set on each click, and the next two lines reach it through
            // taskFragment.attachmentBottomSheet with !!, so setBottomSheet has to leave it there.
            taskFragment.setBottomSheet(EvidenceBottomSheet())
            taskFragment.attachmentBottomSheet!!.populateAdaptor(attachmentList,item.id)
            taskFragment.attachmentBottomSheet!!.show((activity as BaseActivity).supportFragmentManager, "ModalBottomSheet");
        }

    })

        // Configures the submit button for the state the task had when the view was created.
        showCancelButton()


    }


    // called after a response from a file action
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        intent?.data?.let { returnUri ->
            returnUri.path?.let { path ->
            }
        }}





    /**
     * First undoes the grey, disabled look that a submit click applies, then branches on
     * completionState. Each call replaces the click listener, so the same button cancels while the
     * state is "Pending Approval" and submits in every other state.
     */
    fun showCancelButton () {
        requireView().findViewById<TextView>(R.id.sub_btn).setBackgroundResource(R.drawable.rounded_button)
        requireView().findViewById<TextView>(R.id.sub_btn).isEnabled = true

        if(taskItem.task!!.completionState == "Pending Approval") {
            requireView().findViewById<TextView>(R.id.sub_btn).text = "Cancel"
            // Save is greyed and disabled while the task is pending, which matches the locked text
            // field from onViewCreated.
            requireView().findViewById<TextView>(R.id.save_btn).setTextColor(requireContext().getColor(R.color.materialGrey300))
            requireView().findViewById<TextView>(R.id.save_btn).isEnabled = false



            requireView().findViewById<TextView>(R.id.sub_btn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {


                    var ref = item.id
                    var userRef = (activity as BaseActivity).userProfileFromRealm!!.ref
                    var msg = editText!!.text.toString()
                    // Same body fields as save and submit, with the action "CancelSubmission".
                    var cancelBody = CancelTaskBody(ref,userRef ,msg,"CancelSubmission")

                    var endpoint = PAPIEndpoint((activity!!.application as AgyliaApplication))
                    endpoint.CancelTask(cancelBody,object : Callback<Void> {
                        override fun onResponse(call: Call<Void>, response: Response<Void>) {
                            // view is the fragment's view, so a reply that arrives after the page
                            // is gone changes nothing.
                            if (view == null) return
                            if (response.isSuccessful) {
                                Log.e("Task API","cancelling successful")
                                // The local cancel happens only after the server accepts it. On
                                // any other outcome the label stays "Cancel".
                                taskItem.task!!.cancel()
                                taskFragment.setStatusText(taskItem.task!!.completionState)
                                showCancelButton()
                            }
                        }

                        // Only logs, because the cancel path never disables the button and there
                        // is nothing to restore.
                        override fun onFailure(call: Call<Void>, t: Throwable) {
                            Log.e("Task API","Error cancelling")
                        }
                    })
                }

            })

        } else {

            requireView().findViewById<TextView>(R.id.sub_btn).text = "Submit"
            // Reverses the pending branch, so a cancelled task gets a visible, coloured, enabled
            // Save button again.
            requireView().findViewById<TextView>(R.id.save_btn).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.save_btn).setTextColor(requireContext().getColor(R.color.colorPrimary))
            requireView().findViewById<TextView>(R.id.save_btn).isEnabled = true
            requireView().findViewById<TextView>(R.id.sub_btn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    (activity as HomeActivity).closekeyboardWindow()

                    // Rest - submit
                    var ref = item.id

                    var userRef = (activity as BaseActivity).userProfileFromRealm!!.ref
                    var msg = editText!!.text.toString()
                    var setBody = SetTaskBody(ref,userRef ,msg,"Submit")

                    var endpoint = PAPIEndpoint((activity!!.application as AgyliaApplication))
                    // Blocks repeat submits. Each reply re-enables the button through
                    // showCancelButton.
                    requireView().findViewById<TextView>(R.id.sub_btn).setBackgroundResource(R.drawable.grey_rounded_button)
                    requireView().findViewById<TextView>(R.id.sub_btn).isEnabled = false
                    endpoint.SetTask(setBody,object : Callback<Void> {
                        override fun onResponse(call: Call<Void>, response: Response<Void>) {
                            if (view == null) return
                            if (response.isSuccessful) {
                                Log.e("Task API","Submitting successful")
                                // Submit changes the local state once the server has it, so the
                                // button flips to Cancel.
                                taskItem.task!!.submit()
                                    taskFragment.setStatusText(taskItem.task!!.completionState)
                            }
                            // Runs on any reply, successful or not, and re-enables the button. On
                            // an unsuccessful status the state is unchanged, so the button stays
                            // "Submit".
                            showCancelButton()
                        }

                        override fun onFailure(call: Call<Void>, t: Throwable) {
                            Log.e("Task API","Error submitting")
                            // The check must come before showCancelButton, because requireView
                            // throws once the fragment's view is gone.
                            if (view == null) return
                            showCancelButton()
                        }
                    })
                }

            })



        }

    }
}
