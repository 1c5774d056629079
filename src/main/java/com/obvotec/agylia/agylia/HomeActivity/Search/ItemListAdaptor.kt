package com.obvotec.agylia.agylia.HomeActivity.Search

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.squareup.picasso.Picasso

/**
 * Binds catalogue items to grid rows. The context must be a HomeActivity, because openItem casts
 * it to one when a row is tapped.
 */
class ItemListAdaptor(private val searchItems: ArrayList<CatalogueItem>, private val context: Context, private val searchType: SearchType) : RecyclerView.Adapter<ItemListAdaptor.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    //runs when we need a new item holder
    //inflates the row layout from xml
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.grid_item_layout, parent, false)
        return ViewHolder(view)
    }

    //runs for each item on screen, with its unique holder
    //assigns values to rows based on their holders
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contentTitle = holder.contentTitle
        val contentDescription = holder.contentDescription
        val contentType = holder.contentType
        val contentImage = holder.contentImage
        contentTitle.text = searchItems[position].name
        contentDescription.text = searchItems[position].description
        // The description gets whatever is left of four lines after the title. For example, a
        // two-line title leaves two lines for the description. Runs after layout, so the new
        // title's line count is known.
        contentTitle.post { contentDescription.maxLines = 4 -contentTitle.lineCount }
        contentType.text = searchItems[position].type
        //use picasso to fetch the cached image for that item url
        //only fetches for the certain imageview size
        Picasso.get()
            .load(searchItems[position].thumbnailUrl)
            .resize(200, 150).centerCrop(Gravity.CENTER)
            .into(contentImage)
        //set a click listener for the row to open the item
        holder.contentView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Looks the item up by the position this row was bound with.
                openItem(searchItems[position])
            }
        })
    }

    //how many items we need to display
    override fun getItemCount(): Int {
        // One row per item, so an empty list shows no rows at all.
        return searchItems.size
    }

    //holds the layout pointers for inflater
    @Suppress("RemoveRedundantQualifierName")
    class ViewHolder (val contentView: View) : RecyclerView.ViewHolder(contentView){
        /**
         * The child views are looked up once per holder, so binding a recycled row does not search
         * the layout again.
         */
        val contentTitle = contentView.findViewById<TextView>(R.id.content_title)
        val contentDescription = contentView.findViewById<TextView>(R.id.content_description)
        val contentType = contentView.findViewById<TextView>(R.id.content_type)
        val contentImage = contentView.findViewById<ImageView>(R.id.content_image)
    }

    /**
     * Any context that is not a HomeActivity throws ClassCastException here.
     */
    fun openItem(item: CatalogueItem){
        (context as HomeActivity).controller.viewContent(item, true)
    }
}
