/*
 * Lists an item's attachments by filename and opens one when it is tapped. A tap builds a
 * CloudContentService and asks it for that attachment's URL, passing the filename, launch path,
 * itemId and this adapter as callback. The reply arrives in foundAttachmentDownloadUrl, which
 * hands the URL and name to the HomeActivity controller to open. The context is cast to
 * BaseActivity on tap and to HomeActivity on reply.
 */
package com.obvotec.agylia.agylia.HomeActivity.NotificationFragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.Service.CloudContent.ContentRequestResponse

open class AttachmentAdaptor(val itemId: String, val attachments: List<Attachment>, val context: Context) : RecyclerView.Adapter<AttachmentAdaptor.ViewHolder>(), CloudContentCallback {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.attachment_item_layout, parent, false)
        return  ViewHolder(view!!)
    }

    override fun getItemCount(): Int {
       return attachments.count()
    }

    /**
     * parent is the same root view as view, so the whole row takes the click.
     */
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var parent: View  = view
        val textView: TextView? = view.findViewById(R.id.attachment_name_txt)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // textView is nullable but forced, so the row layout must contain attachment_name_txt.
        holder.textView!!.text = attachments[position].filename
        holder.parent.setOnClickListener {
            // A new service is made on each tap, built from the application reached through the
            // BaseActivity context.
            val cloudContentService = CloudContentService((context as BaseActivity).agyliaApplication)
            // Passing this makes the adapter receive the lookup result through its
            // CloudContentCallback methods.
            cloudContentService.fetchAttachmentURL(attachments[position].filename, attachments[position].launchPath, itemId, this)
        }
    }

    override fun foundItemDownloadUrl(item: CatalogueItem, requestResponse: ContentRequestResponse) {
        TODO("Not yet implemented")

    }

    /**
     * Reply to fetchAttachmentURL: the resolved url and the name go straight to the controller,
     * which opens the file.
     */
    override fun foundAttachmentDownloadUrl(name: String, url: String, requestResponse: ContentRequestResponse) {
        (context as HomeActivity).controller.openWebfile(url, name)

    }

    override fun foundTaskEvidenceURL(attachment: Attachment, name: String, url: String, host: String, requestResponse: ContentRequestResponse) {
        TODO("Not yet implemented")
    }

    override fun publishProgress(progress: Int) {
        TODO("Not yet implemented")
    }

    override fun downloadStopped() {
        TODO("Not yet implemented")
    }


}
