package com.obvotec.agylia.agylia.HomeActivity.Tiles

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.UserService.AvatarService
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import kotlin.math.min

/**
 * This the adapter that populates the recycler view in the TileFragment.
 * Each position in the recyclerview will house a cardview.
 */
class TilesAdapter(private val items: List<HomeTile>,
                   val fragment: TileFragment,
                   var baseActivity: BaseActivity
) : RecyclerView.Adapter<TilesAdapter.CardViewHolder>() {

    // Give each card view a viewType (the inflated layout of the card), so the viewholder can
    // handle each card differently
    override fun getItemViewType(position: Int): Int {

        // Row 0 is always the header, so every tile sits one row below its index in items.
        if (position == 0) {
            return R.layout.home_list_header
        }
        else {
            // The layout resource ID doubles as the view type, so onCreateViewHolder can inflate
            // it directly.
            val item = items[position - 1]
            when(item.type){
                "detail-cell" -> return R.layout.viewholder_tile_details
                "title-cell" -> return R.layout.viewholder_tile_title
                "list-cell" -> return R.layout.viewholder_tile_list
            }
            // Any tile type other than the three listed stops binding with an exception.
            throw Exception("Unknown tile type: " + item.type)
        }
    }


    /**
     * First, inflate the xml layout depending on the viewType, then create a new view holder, passing in
     * this layout and this fragment.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        // viewType is a layout resource ID from getItemViewType, either the header or one of the
        // tile layouts.
        val view = LayoutInflater.from(parent.context)
            .inflate(viewType, parent, false)
        return CardViewHolder(view, fragment, this.baseActivity)
    }


    /**
     * Bind each view holder with the correct item in the recycler view
     */
    override fun onBindViewHolder(viewHolder: CardViewHolder, position: Int) {
        // The header row needs the sign-in state; tile rows do not use it.
        val isSignedIn = (fragment.context!!.applicationContext
                as AgyliaApplication).userProfileService.isSignedIn()


        //If this is the first position, set up the profile button
        if (position == 0) {
            val profileButton = viewHolder.itemView.findViewById(R.id.user_btn) as CircleImageView
            if (isSignedIn) {
                val realmProfile = baseActivity.userProfileFromRealm
                // The avatar is requested at the button's current height in pixels.
                val url = AvatarService().getProfileImageURL(realmProfile!!.email, profileButton.height)
                Picasso.get().load(url).fit().centerCrop().into(profileButton)
            }
            else {
                profileButton.setBackgroundResource(R.drawable.ic_person_black_24dp)
            }

            profileButton.setOnClickListener {
                this@TilesAdapter.fragment.tapUser()
            }
        }
        else if (position > 0){
            // bindItem receives the tile index, not the adapter position, so transition names and
            // tapItem use the same numbering as items.
            viewHolder.bindItem(position - 1, items[position - 1])
        }
    }

    /**
     * Return the number of tiles to be displayed
     */
    override fun getItemCount(): Int {
        // The extra row is the header.
        return items.size + 1
    }

    /**
     * The ViewHolder is an inflated cardview;
     * it must be able to bind any generic cardview item
     */
    class CardViewHolder(val view: View,
                         val fragment: TileFragment,
                         activity: BaseActivity) : RecyclerView.ViewHolder(view) {

        val agyliaApplication = activity.applicationContext as AgyliaApplication

        //translateText takes in a string in the English locale and outputs
        // the string as a corresponding translated value from the translation map
        fun translateText(text: String): String {

            // Keys are looked up in lower case. On a miss the English text is logged and returned
            // unchanged.
            if (agyliaApplication.translationMap.containsKey(text.toLowerCase())) {
                return agyliaApplication.translationMap.getValue(text.toLowerCase())
            }
            else {
                Log.v("TRANSLATION_MISSING", text)
            }
            return text
        }

        fun bindItem(position: Int, item: HomeTile) {

            //Restore transition names
            itemView.findViewById<MaterialCardView>(R.id.innerCard).transitionName = "card-$position"

            // Clips the card's contents, including the image, to the card's outline.
            itemView.findViewById<MaterialCardView>(R.id.innerCard).clipToOutline = true

            itemView.findViewById<TextView>(R.id.areaText).text = item.area
            itemView.findViewById<TextView>(R.id.areaText).transitionName = "area-$position"


            itemView.findViewById<TextView>(R.id.titleText).transitionName = "text-$position"
            itemView.findViewById<TextView>(R.id.titleText).text = item.title
            //Actually set the translation
            itemView.findViewById<TextView>(R.id.titleText).text = translateText(itemView.findViewById<TextView>(R.id.titleText).text.toString())
            itemView.findViewById<TextView>(R.id.areaText).text = translateText(itemView.findViewById<TextView>(R.id.areaText).text.toString())

            // Only some tile layouts contain a description view, so it is set only when present.
            if (itemView.findViewById<TextView>(R.id.descriptionText) != null) {
                itemView.findViewById<TextView>(R.id.descriptionText).text = item.detail
                itemView.findViewById<TextView>(R.id.descriptionText).text = translateText(itemView.findViewById<TextView>(R.id.descriptionText).text.toString())
            }

            //Truncate the text if too many lines
            itemView.findViewById<TextView>(R.id.titleText).post {
                if (itemView.findViewById<TextView>(R.id.descriptionText) != null) {
                    itemView.findViewById<TextView>(R.id.descriptionText).maxLines =
                            4 - itemView.findViewById<TextView>(R.id.titleText).lineCount
                }
            }

            //Set image
            if (itemView.findViewById<ImageView>(R.id.imageView) != null) {

                itemView.findViewById<ImageView>(R.id.imageView).transitionName =
                        "image-$position"
                if (item.image != null) {
                    Picasso.get().load(item.image!!.source)
                            .fit().centerCrop()
                            .placeholder(R.drawable.placeholder)
                            .error(R.drawable.placeholder)

                            .into(itemView.findViewById<ImageView>(R.id.imageView))
                } else {
                    // A recycled holder may still show, or still be loading, another tile's image.
                    Picasso.get().cancelRequest(itemView.findViewById<ImageView>(R.id.imageView))
                    itemView.findViewById<ImageView>(R.id.imageView).setImageDrawable(null)
                }
            }
            //Set the on click to be the current fragment
            itemView.findViewById<MaterialCardView>(R.id.innerCard).setOnClickListener {
                fragment.tapItem(
                    position,
                    itemView.findViewById<ImageView>(R.id.imageView),
                    itemView.findViewById<TextView>(R.id.titleText),
                    itemView.findViewById<TextView>(R.id.areaText)
                )
            }

            // List tiles show at most three entries from the model.
            if (item.type == "list-cell") {
                val cardItemsList = itemView.findViewById<LinearLayout>(R.id.cardItemsList)

                val allItems = fragment.model.getItemsForTile(item)
                val limitedItems = allItems.subList(0, min(3, allItems.size))

                // A recycled holder still holds the entries from its previous bind, so they are
                // cleared first.
                cardItemsList.removeAllViews()
                val inflater = LayoutInflater.from(fragment.context)
                for (it in limitedItems) {
                    // This local itemView hides the holder's itemView, so the lookups below search
                    // the entry view.
                    val itemView = inflater.inflate(R.layout.viewholder_tile_details_entry, cardItemsList, false)
                    cardItemsList.addView(itemView)

                    val titleText = itemView.findViewById<TextView>(R.id.titleText)
                    val descriptionText = itemView.findViewById<TextView>(R.id.descriptionText)
                    val titleImage = itemView.findViewById<ImageView>(R.id.titleImage)

                    titleText.text = it.title
                    descriptionText.text = it.detail
                    Picasso.get().load(it.image).resize(200, 150).centerCrop().into(titleImage)

                    titleText.post {
                        descriptionText.maxLines =  4 - titleText.lineCount
                    }


                    // A one-pixel full-width divider follows every entry, including the last.
                    var divider = View(fragment.context)
                    divider.setBackgroundColor(fragment.resources.getColor(R.color.tileListDivider))
                    divider.layoutParams = ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    cardItemsList.addView(divider)
                }

            }
        }
    }
}
