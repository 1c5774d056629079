/*
 * Shows up to 30 home catalogue entries as cards with a title, a description and an image loaded
 * by Picasso, and can pad the list with blank placeholder cards. getItemCount sets the row count
 * from the app config. getItemViewType marks rows past the data as empty, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills only rows that have data. A tap passes
 * the entry's action to the HomeActivity controller.
 */
package com.obvotec.agylia.agylia.HomeActivity.HomeFragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.squareup.picasso.Picasso

import java.util.ArrayList

class ItemAdaptor(
    private val playlistItems: ArrayList<HomeItemEntry>,
    private val context: Context
) : RecyclerView.Adapter<ItemAdaptor.ViewHolder>() {

    private var EMPTY_ITEM = 0
    private val ITEM = 1
    private val MEDIA = 2

    /**
     * Any position at or past the data size is a placeholder; with 2 entries and shadow cards on,
     * positions 2 to 4 get EMPTY_ITEM.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position >= playlistItems.size) {
            true ->  EMPTY_ITEM
            else ->  ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemAdaptor.ViewHolder {

        var view: View? = null

        if (viewType == EMPTY_ITEM) {
            view =
                LayoutInflater.from(parent.context).inflate(R.layout.empty_item_layout, parent, false)
        }

        if (viewType == ITEM) {
            view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_layout, parent, false)
        }

        if (viewType == MEDIA){
            view =
                LayoutInflater.from(parent.context).inflate(R.layout.media_item_layout, parent, false)
        }


        // Only the three listed view types inflate a layout; any other type leaves view null and
        // the !! throws.
        return ViewHolder(view!!)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < playlistItems.size) {
            val playlistItem = playlistItems[position]

            // Text is only set when the inflated layout has both text views.
            if (holder.itemTitle != null && holder.itemDescription != null) {
                holder.itemTitle!!.text = playlistItem.title
                // lineCount is only known after layout, so the check is posted to run once the
                // title is measured; a shorter title leaves more lines for the description, e.g. a
                // two-line title allows three description lines.
                holder.itemTitle!!.post{
                    if (holder.itemTitle!!.lineCount == 1) {
                        holder.itemDescription!!.setMaxLines(4)
                    } else if (holder.itemTitle!!.lineCount == 2) {
                        holder.itemDescription!!.setMaxLines(3)
                    } else if (holder.itemTitle!!.lineCount == 3) {
                        holder.itemDescription!!.setMaxLines(2)
                    } else if (holder.itemTitle!!.maxLines == 4) {
                        holder.itemDescription!!.setMaxLines(1)
                    }
                }
                holder.itemDescription!!.text = playlistItem.detail



                //Load image from playlistItem.image
                Picasso.get()
                    .load(playlistItem.image)
                    .resize(200,150)
                    .centerCrop()
                    .into(holder.imageView)

                // The listener captures this row's entry, so a tap runs that entry's action; the
                // context must be a HomeActivity.
                holder.view.setOnClickListener {
                    (context as HomeActivity).controller.performAction(playlistItem.action)
                }
            }
        }
    }
    override fun getItemCount(): Int {

        // The context must be a BaseActivity, and the config must be loaded before the list is
        // laid out, since a null config throws here.
        val applicationConfig = (context as BaseActivity).agyliaApplication.applicationConfigg

        if (applicationConfig == null) {
            throw NullPointerException()
        } else {
            // With shadow cards the count is at least 5 and at most 30: 2 entries give 5 rows (3
            // placeholders), 12 give 12, 40 give 30; without them the size is only capped at 30.
            return if (applicationConfig.getShadowCards()) {
                Math.max(5, Math.min(playlistItems.size, 30))
            } else {
                Math.min(playlistItems.size, 30)
            }

        }
    }

    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val itemTitle: TextView? = view.findViewById(R.id.item_name)
        val itemDescription: TextView? = view.findViewById(R.id.item_description)
        /**
         * Non-null, so every inflated layout must contain an item_image view, while the two text
         * views may be missing.
         */
        val imageView: ImageView = view.findViewById(R.id.item_image)
    }

}
