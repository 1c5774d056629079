/*
 * Feeds a fixed list of catalogue entries into a RecyclerView grid, one cell per entry.
 * onCreateViewHolder inflates the grid cell layout and passes the fragment to each holder.
 * onBindViewHolder finds the entry by position, and the holder fills in the image, title,
 * description and type, then sends taps back to the fragment's tapItem. Holders are recycled, so
 * bindItem resets every view and the click listener for each new entry.
 */
package com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.R
import com.squareup.picasso.Picasso

class SeeAllItemsAdaptor(
                         val fragment: SeeAllFragment,
                         val items: List<HomeItemEntry>
) : RecyclerView.Adapter<SeeAllItemsAdaptor.ViewHolder>()  {

    var context : BaseActivity? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.grid_item_layout, parent, false)

        return ViewHolder(view, fragment)
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position runs from 0 to items.size - 1 because getItemCount returns the list size; the
        // list is read as given, so any change to it must be followed by an adapter notify call.
        val item = items[position]
        holder.bindItem(item)
    }
    override fun getItemCount(): Int = items.size
    class ViewHolder(val view: View, val fragment: SeeAllFragment) : RecyclerView.ViewHolder(view) {
        /**
         * The views are looked up once per holder, not on every bind.
         */
        private val imageView: ImageView = view.findViewById(R.id.content_image)
        private val titleView: TextView = view.findViewById(R.id.content_title)
        private val description: TextView = view.findViewById(R.id.content_description)
        private val contentType: TextView = view.findViewById(R.id.content_type)
        fun bindItem(item: HomeItemEntry) {
            val imageUrl : String = item.image
            // Picasso loads the image asynchronously, scales it to 200 by 150, crops the centre to
            // fill that box, and sets it on the image view when it is ready.
            Picasso.get()
                    .load(imageUrl)
                    .resize(200, 150)
                    .centerCrop()
                    .into(imageView)
            titleView.text = item.title
            description.text = item.detail
            // The description gets what is left of five lines after the title's current line
            // count; for example, a 2-line title leaves 3.
            description.maxLines = 5 - titleView.lineCount
            contentType.text = item.type
            // Posted so that it runs after the title has been laid out with its new text, when
            // lineCount matches what is shown.
            titleView.post(object: Runnable {
                override fun run() {
                    var lines = titleView.lineCount
                    when (lines) {
                        3 -> { titleView.maxLines = 2 }
                        2 -> { titleView.maxLines = 3 }
                        1 -> { titleView.maxLines = 4 }
                    }
                }
            })
            // The listener captures this bind's item, so a recycled holder opens the entry it
            // currently shows.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    fragment.tapItem(item)
                }
            })
        }
    }
}
