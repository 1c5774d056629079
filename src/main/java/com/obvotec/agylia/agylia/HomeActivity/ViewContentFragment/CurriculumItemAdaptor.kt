/*
 * Binds catalogue items into curriculum rows, each showing a title, a description, a thumbnail and
 * a download icon or progress bar that reflects the item's download state. Every position uses the
 * same inflated layout. Tapping the icon queues a download in the application's download manager
 * or starts a delete task for a downloaded file. Tapping an unlocked row asks the HomeActivity
 * controller to view the item, while locked rows are greyed out and may show a dialog. lockContent
 * marks all items locked and rebinds every row, and the context must be a HomeActivity for row
 * taps to work.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Entire
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.DeleteFileTask
import com.obvotec.agylia.agylia.Util.DownloadState
import com.squareup.picasso.Picasso

class CurriculumItemAdaptor(
        private val items: ArrayList<CatalogueItem>,
        private val entries: ArrayList<Entire>,
        private val context: BaseActivity
) : RecyclerView.Adapter<CurriculumItemAdaptor.ViewHolder>() {

    /**
     * Set to this adapter on every bind, so it is already non-null when a download icon click
     * handler attached during binding dereferences it.
     */
    private var curriculumItemAdaptor: CurriculumItemAdaptor? = null
    private val ITEM = 1
    private val MEDIA = 2
    private var EMPTY_ITEM: Int = 0

    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

        var itemTitle: TextView = view.findViewById(R.id.titleText)
        var itemDescription: TextView = view.findViewById(R.id.descriptionText)
        var imageView: ImageView = view.findViewById(R.id.titleImage)
        var downloadIcon: ImageView = view.findViewById(R.id.download_btn)
        var downloadBar: ProgressBar = view.findViewById(R.id.download_progressbar)
        // The layout's colours, which an unlocked row gets back after showing a locked one.
        val titleColors = itemTitle.textColors
        val descriptionColors = itemDescription.textColors
    }

    /**
     * viewType is ignored, so all rows share one layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurriculumItemAdaptor.ViewHolder {
        // create a new view
        val inflater = LayoutInflater.from(parent.context)

        val view = inflater
                .inflate(R.layout.new_curriculim_item_layout, parent, false)

        return ViewHolder(view)
    }

    /**
     * Mutates the items in place, then rebinds every visible row so each one takes the locked
     * styling branch.
     */
    fun lockContent() {
        for (item in items) {
            item.isLocked = true
        }
        this.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        curriculumItemAdaptor = this

        val item = items.get(position)

        val imageView = holder.imageView
        val downloadIcon = holder.downloadIcon
        val downloadBar = holder.downloadBar
        val itemTitle = holder.itemTitle
        val itemDescription = holder.itemDescription


        if (items[position].friendlyType == "Audio") {
            // get color
            (context as HomeActivity)
                    .agyliaApplication
                    .getAppTheme()
                    ?.primaryColor

        }

        // Limit the description to the lines the title leaves free
        holder.itemTitle.post(Runnable {
            // The runnable is posted so it runs after the title set later in this bind has been
            // laid out and lineCount is current. For example, a 1-line title leaves 3 description
            // lines, and 4 lines leave 0. A 5-line title would give -1, so it is clamped to 0.
            if ((4 - holder.itemTitle.lineCount) >= 0) {
                holder.itemDescription.maxLines =
                        (4 - holder.itemTitle.lineCount)
            } else {
                holder.itemDescription.maxLines = 0
            }
        })

        // Items that cannot be downloaded hide both the icon and the bar, so a recycled row shows
        // neither.
        if (item.canDownload()) {

            // The state must be non-null for downloadable items, or the `!!` throws during
            // binding.
            val downloadState = items[position].getDownloadStateEnum()!!
            if (downloadState == DownloadState.DOWNLOADED) {
                downloadBar.visibility = View.INVISIBLE
                downloadIcon.background = context.resources.getDrawable(R.drawable.ic_cloud_done)
                downloadIcon.visibility = View.VISIBLE
            } else if (items[position].getDownloadStateEnum() == DownloadState.QUEUED) {
                downloadIcon.background = context.resources.getDrawable(R.drawable.ic_cloud_queue_24px)
                downloadBar.visibility = View.INVISIBLE
                downloadIcon.visibility = View.VISIBLE

            } else if (downloadState == DownloadState.PROCESSING || downloadState == DownloadState.DOWNLOADING) {
                downloadIcon.background = context.resources.getDrawable(R.drawable.ic_cloud_circle)
                downloadIcon.visibility = View.INVISIBLE
                downloadBar.visibility = View.VISIBLE
            } else {

                // Every other state, including DEFAULT, shows the download icon.
                downloadIcon.background = context.resources.getDrawable(R.drawable.ic_cloud_download)
                downloadBar.visibility = View.INVISIBLE
                downloadIcon.visibility = View.VISIBLE
            }


        } else {
            downloadIcon.visibility = View.INVISIBLE
            downloadBar.visibility = View.INVISIBLE
        }


        // The state is read again at click time, not taken from the bind. Only DEFAULT starts a
        // download and only DOWNLOADED deletes; queued or in-progress items ignore the tap.
        downloadIcon.setOnClickListener {

            val downloadState = item.getDownloadStateEnum()!!

            if (downloadState == DownloadState.DEFAULT) {
                context.agyliaApplication
                        .downloadManager
                        .addDownloadTask(item, false)

                curriculumItemAdaptor!!.notifyItemChanged(0)
            } else if (downloadState == DownloadState.DOWNLOADED) {
                // The task receives both the file location and the item.
                DeleteFileTask(context).execute(item.getDownloadLocation(context), item)
            }

        }


        // Locked rows are greyed and the download icon is dimmed to 25% opacity. The locked dialog
        // is attached only when the completion state is not "Not enrolled"; otherwise a tap does
        // nothing.
        if (items.get(position).isLocked) {

            itemTitle.setTextColor(context.resources.getColor(R.color.materialGrey300, null))
            itemDescription.setTextColor(context.resources.getColor(R.color.materialGrey300, null))
            imageView.setColorFilter(context.resources.getColor(R.color.materialGrey300TRANS, null))
            downloadIcon.alpha = 0.25f

            if (items.get(position).completionState != "Not enrolled") {
                holder.view.setOnClickListener {
                    showLockedDialog()
                }
            } else {
                holder.view.setOnClickListener(null)
            }

        } else {
            // A recycled holder may still carry the grey colours of a locked row, so the colours
            // captured from the layout are put back along with the image filter and icon opacity.
            itemTitle.setTextColor(holder.titleColors)
            itemDescription.setTextColor(holder.descriptionColors)
            imageView.clearColorFilter()
            downloadIcon.alpha = 1f
            holder.view.setOnClickListener {
                val activity = context as HomeActivity
                val controller = activity.controller
                // Opens the item at the position captured when this row was bound.
                controller.viewContent(items.get(position), true)
            }
        }

        itemTitle.setText(items.get(position).name)

        if (itemDescription.getText() != items.get(position)) {
            itemDescription.setText(items.get(position).description)
        }


        // Loads the thumbnail resized to 200x150 and centre-cropped. A new request into the same
        // ImageView replaces the one left over from the row's previous binding.
        Picasso.get()
                .load(items.get(position).thumbnailUrl)
                .resize(200, 150)
                .centerCrop()
                .into(imageView)


    }

    override fun getItemCount() = items.size

    /**
     * The dialog can be dismissed with OK, with Back or by tapping outside it.
     */
    private fun showLockedDialog() {

        val alertDialog = AlertDialog.Builder(context)

        alertDialog.setTitle("Locked")
        alertDialog.setMessage("You must first complete the previous item")
        alertDialog.setCancelable(true)
        alertDialog.setPositiveButton(

                "OK"
        ) { dialog, _ -> dialog.cancel() }

        val alert = alertDialog.create()
        alert.show()
    }

}
