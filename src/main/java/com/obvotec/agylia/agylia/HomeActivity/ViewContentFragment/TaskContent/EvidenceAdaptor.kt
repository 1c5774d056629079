/*
 * Lists a task's evidence files as rows and adds one last "Remove all" row. Tapping a file asks
 * CloudContentService for its URL with this adaptor as the callback, and foundTaskEvidenceURL then
 * builds a web address and opens it through the HomeActivity controller. Tapping the last row
 * sends one delete request per attachment; the shown list is not changed here afterwards. The
 * context must be a HomeActivity.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.NotificationFragment.AttachmentAdaptor
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.Service.CloudContent.ContentRequestResponse
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.DeleteEvidenceBody
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EvidenceAdaptor(itemId: String, attachments: List<Attachment>, context: Context) :
    AttachmentAdaptor(itemId, attachments, context), CloudContentCallback {
    override fun getItemCount(): Int {
        // One row more than the attachments: with 3 files, positions 0 to 2 show files and
        // position 3 is "Remove all".
        return attachments.size + 1
    }

    override fun onBindViewHolder(holder: AttachmentAdaptor.ViewHolder, position: Int) {
        if (position < attachments.size) {
            holder.textView!!.text = attachments[position].filename
            holder.parent.setOnClickListener {
                val baseActivity = context as BaseActivity
                val contentService = CloudContentService(baseActivity.agyliaApplication)
                // The result comes back asynchronously in foundTaskEvidenceURL of this same
                // adaptor.
                contentService.fetchTaskEvidenceURL(attachments[position], itemId, this)
            }
        } else {
            holder.textView!!.text = "Remove all"
            holder.textView.setTextColor(Color.RED)
            holder.parent.setOnClickListener {
                val context = context as HomeActivity
                val papiEndpoint = PAPIEndpoint(context.application as AgyliaApplication)
                val profile = context.userProfileFromRealm!!
                // With no attachments the loop sends nothing, though the row still appears.
                for (attachment in attachments) {
                    // Requests go out together without waiting for each other, each naming the
                    // item, the user's ref and one file's launchPath; their replies may come in
                    // any order and only log.
                    papiEndpoint.deleteTaskEvidence(
                        DeleteEvidenceBody(
                            itemId,
                            profile.ref,
                            attachment.launchPath
                        ), object : Callback<Void> {
                            override fun onResponse(
                                call: Call<Void?>,
                                response: Response<Void?>
                            ) {
                                if (response.isSuccessful) {
                                    Log.e("Task API", "Submitting successful")
                                }
                            }

                            override fun onFailure(call: Call<Void?>, t: Throwable) {
                                Log.e("Task API", "Error submitting")
                            }
                        })
                }
            }
        }
    }

    override fun foundItemDownloadUrl(
        item: CatalogueItem,
        requestResponse: ContentRequestResponse
    ) {
        TODO("Not yet implemented")
    }

    override fun foundTaskEvidenceURL(
        attachment: Attachment,
        name: String,
        url: String,
        host: String,
        requestResponse: ContentRequestResponse
    ) {
        val homeActivity = context as HomeActivity
        val webUrl = ("https://"
                + requestResponse.hosts[0] + "/" +
                host + "/" +
                requestResponse.ref + (homeActivity.application as AgyliaApplication).userProfileService.userUID + "/"
                + attachment.launchPath
                + "?access_token=" + requestResponse.token
                + "&bypass_rewrite=true")
        // The filename is passed along with the URL for the controller to open.
        homeActivity.controller.openWebfile(webUrl, attachment.filename)
    }

    override fun publishProgress(progress: Int) {
        TODO("Not yet implemented")
    }

    override fun downloadStopped() {
        TODO("Not yet implemented")
    }

    override fun foundAttachmentDownloadUrl(
        name: String,
        url: String,
        requestResponse: ContentRequestResponse
    ) {
    }

    /**
     * Holds a row's root as parent and its attachment_name_txt view.
     */
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var parent: View = view
        val textView: TextView = view.findViewById(R.id.attachment_name_txt)
    }
}
