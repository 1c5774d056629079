/*
 * Shows the stored catalogue items as a live list, with each row giving the item's type, title,
 * description, thumbnail and download state. The base adapter reads rows from the Realm collection
 * through getItem, and onCreateViewHolder hands both listeners to every ViewHolder. A tap on a row
 * goes to the launch listener, and a tap on its download icon goes to the delete listener. Both
 * report the holder's adapter position at the moment of the click. bind resets every view that a
 * recycled row may still hold from its last item.
 */
package com.obvotec.agylia.agylia.ManageStorage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.DownloadState
import com.obvotec.agylia.agylia.Util.IRecyclerViewClickListener
import com.squareup.picasso.Picasso

import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

/**
 * The true flag makes the base adapter watch the collection and refresh rows when the Realm data
 * changes, so the list needs no manual notify calls.
 */
class ManageStoreListAdapter(
    items: OrderedRealmCollection<CatalogueItem>,
    private val launchItemListener: IRecyclerViewClickListener,
    private val deleteItemListener: IRecyclerViewClickListener
) : RealmRecyclerViewAdapter<CatalogueItem, ManageStoreListAdapter.ViewHolder>(items, true) {

    /**
     * context is used only to load the state drawables, and the listeners are wired once in init
     * rather than on each bind.
     */
    class ViewHolder(private val context: Context, private val mainView: View, openClickListener: IRecyclerViewClickListener, deleteClickListener:IRecyclerViewClickListener) :
        RecyclerView.ViewHolder(mainView) {

        var itemTitle: TextView = mainView.findViewById(R.id.content_title)
        var itemDescription: TextView = mainView.findViewById(R.id.content_description)
        var imageView: ImageView = mainView.findViewById(R.id.content_image)
        var mediaholder: View = mainView.findViewById(R.id.media_holder)
        var contentType: TextView = mainView.findViewById(R.id.content_type)
        var downloadIcon: ImageView = mainView.findViewById(R.id.download_btn)
        private val downloadBar: ProgressBar = mainView.findViewById(R.id.download_progressbar)

        /**
         * adapterPosition is read when the click happens, not when the holder is built, so a
         * recycled holder reports the item it currently shows.
         */
        init {
            mainView.setOnClickListener {
               openClickListener.onClick(mainView, adapterPosition)
            }
        // The download icon reports to the delete listener, and it passes the whole row view
        // rather than the icon.
        downloadIcon.setOnClickListener{
            deleteClickListener.onClick(mainView,adapterPosition)
        }
        }

        fun bind(item: CatalogueItem?) {

            // bind throws on a null item. Items of any type other than "Audio" get the media
            // holder hidden; an audio item shows it again on a recycled row.
            contentType.text = item!!.friendlyType
            if (item.friendlyType != "Audio") {
                mediaholder.visibility = View.INVISIBLE
            } else {
                mediaholder.visibility = View.VISIBLE
            }

            // lineCount is only known after layout, hence post. Title and description lines add up
            // to seven: a one-line title gives six description lines, and a four-line title gives
            // three. For any other count, maxLines keeps whatever the previous binding set.
            itemTitle.post {
                if (itemTitle.lineCount == 1) {
                    itemDescription.maxLines = 6
                } else if (itemTitle.lineCount == 2) {
                    itemDescription.maxLines = 5

                } else if (itemTitle.lineCount == 3) {
                    itemDescription.maxLines = 4
                } else if (itemTitle.lineCount == 4) {
                    itemDescription.maxLines = 3
                }
            }

            // Every branch sets the icon and the progress bar visibility, so a recycled row never
            // keeps another item's state. PROCESSING and DOWNLOADING swap the icon for the bar.
            // Any state not named here gets the plain download icon.
            val state = item.getDownloadStateEnum()
            if (state == DownloadState.DOWNLOADED) {
                downloadBar.visibility = View.INVISIBLE
                downloadIcon.background = context.resources.getDrawable(R.drawable.ic_cloud_done)
                downloadIcon.visibility = View.VISIBLE

            } else if (state == DownloadState.QUEUED) {
                downloadIcon.background = context.resources.getDrawable(R.drawable.ic_cloud_queue_24px)
                downloadBar.visibility = View.INVISIBLE
                downloadIcon.visibility = View.VISIBLE

            } else if (state == DownloadState.PROCESSING || state == DownloadState.DOWNLOADING) {
                downloadIcon.background = context.resources.getDrawable(R.drawable.ic_cloud_circle)
                downloadIcon.visibility = View.INVISIBLE
                downloadBar.visibility = View.VISIBLE

            } else {
                downloadIcon.background = context.resources.getDrawable(R.drawable.ic_cloud_download)
                downloadBar.visibility = View.INVISIBLE
                downloadIcon.visibility = View.VISIBLE

            }


            itemTitle.text = item.name
            if (itemDescription.text !== item.description) {
                itemDescription.text = item.description
            }

            // Each thumbnail is scaled and cropped to a fixed 200 by 150 before it goes into the
            // row's image view.
            Picasso.get().load(item.thumbnailUrl)
                .resize(200, 150).centerCrop()
                .into(imageView)

        }

    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself. parent.context is reused
     * as the holder's context.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ManageStoreListAdapter.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        return ManageStoreListAdapter.ViewHolder(
            parent.context, inflater.inflate(R.layout.curriculum_item_layout, parent, false),launchItemListener,deleteItemListener)
    }

    override fun onBindViewHolder(viewHolder: ManageStoreListAdapter.ViewHolder, position: Int) {

        viewHolder.bind(getItem(position))

    }


}
