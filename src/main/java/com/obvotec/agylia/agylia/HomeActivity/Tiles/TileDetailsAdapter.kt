/*
 * Shows a list of catalogue entries as cards in a RecyclerView, one card per entry, in list order.
 * onCreateViewHolder inflates the card layout and hands each holder the same fragment and tile.
 * onBindViewHolder passes the entry at each position to bindItem, which fills in the image, title
 * and description. Each view gets a transition name built from the entry's ref, so a
 * shared-element transition can pair it with a view using the same name. Cards respond to taps
 * only when the fragment is a TileDetailFragment, which then receives the entry and its image
 * view.
 */
package com.obvotec.agylia.agylia.HomeActivity.Tiles

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.R
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso

class TileDetailsAdapter (val fragment: Fragment?, val homeTile: HomeTile, val items: List<HomeItemEntry>): RecyclerView.Adapter<TileDetailsAdapter.ViewHolder>() {

    var context: BaseActivity? = null

    class ViewHolder(val view: View, val homeTile: HomeTile, val fragment: Fragment?): RecyclerView.ViewHolder(view) {
        fun bindItem(item: HomeItemEntry){
            // Picasso scales the image to 200 by 150 and center-crops it, so it fills that box and
            // the overflow is trimmed.
            Picasso.get().load(item.image).resize(200, 150).centerCrop().into(itemView.findViewById(R.id.titleImage) as ImageView)

            (itemView.findViewById(R.id.titleImage) as ImageView).transitionName="image-${item.ref}"

            // The cut is written back into the entry itself, so a 100-character title stays at 64
            // characters on every later bind and wherever else this entry object is used.
            if (item.title.length > 64) {
                item.title = item.title.removeRange(64, item.title.length)
            }

            (itemView.findViewById(R.id.titleText) as TextView).text = item.title
            (itemView.findViewById(R.id.titleText) as TextView).maxLines = 4
            (itemView.findViewById(R.id.titleText) as TextView).transitionName="title-${item.ref}"
            (itemView.findViewById(R.id.descriptionText) as TextView).transitionName="detail-${item.ref}"
            (itemView.findViewById(R.id.descriptionText) as TextView).ellipsize = TextUtils.TruncateAt.END

            /* Cut description if too long */
            (itemView.findViewById(R.id.titleText) as TextView).post { // runs after layout, so the title's line count is known
                // Like the title, the detail is shortened in the entry itself, to 270 characters.
                if (item.detail.length > 270) {
                    item.detail = item.detail.removeRange(270, item.detail.length)
                }

                (itemView.findViewById(R.id.descriptionText) as TextView).maxLines =
                    4 - (itemView.findViewById(R.id.titleText) as TextView).lineCount

                // Description gets the lines the title leaves out of 4, e.g. a 3-line title leaves
                // 1, and the text is then cleared.
                if ((itemView.findViewById(R.id.descriptionText) as TextView).maxLines > 1){
                    (itemView.findViewById(R.id.descriptionText) as TextView).text = item.detail
                } else {
                    (itemView.findViewById(R.id.descriptionText) as TextView).text = ""
                }
                // The click listener is set inside the posted block, so a card only becomes
                // tappable after its layout pass has run.
                if (fragment is TileDetailFragment){
                    if (itemView.findViewById<MaterialCardView>(R.id.outerCard) != null) {
                        (itemView.findViewById(R.id.outerCard) as MaterialCardView).isClickable = true
                    }

                    (itemView.findViewById(R.id.outerCard) as MaterialCardView).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            fragment.tapItem(item, itemView.findViewById<ImageView>(R.id.titleImage))
                        }
                    })
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The view is inflated with attachToRoot false, because RecyclerView attaches it itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_tile_details_entry, parent, false)
        return ViewHolder(view, homeTile, fragment)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(items[position])
    }

    override fun getItemCount(): Int {
        // The size is read from items on each call, so the adapter's length always follows the
        // list it was given.
        return items.size
    }
}
