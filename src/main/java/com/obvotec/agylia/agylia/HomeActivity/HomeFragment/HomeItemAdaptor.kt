/*
 * Drives the home screen's vertical list. Position 0 is a header showing the user's avatar, or a
 * tinted placeholder when logged out. Positions 1 to size each show one HomeItemRow as a title, a
 * see-all link and a horizontal list of its entries through ItemAdaptor. When logged out, a footer
 * with a log-in button follows at position size+1. The header and footer clicks go to
 * homeViewFragment.onClickUser, and see-all goes to HomeActivity.seeAll. homeItemsRows must be
 * non-null before the list counts or binds.
 */
package com.obvotec.agylia.agylia.HomeActivity.HomeFragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.UserService.AvatarService
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

/**
 * context is cast to BaseActivity when binding a logged-in header and to HomeActivity on a see-all
 * click, so it must be both in those cases.
 */
public class HomeItemAdaptor( //For list of categories and entries
        private var homeItemsRows: List<HomeItemRow>?,
        private val context: Context,
        private val homeViewFragment: HomeViewFragment,
        private val isLoggedIn: Boolean,
        private val primaryColor: Int)
    : RecyclerView.Adapter<HomeItemAdaptor.ViewHolder>() {

    /**
     * Swaps the row list and rebinds every position without diffing.
     */
    fun setHomeItems(homeItems: List<HomeItemRow>) {
        this.homeItemsRows = homeItems
        notifyDataSetChanged()
    }
    /**
     * The view type is the layout resource id itself, so onCreateViewHolder can inflate it
     * directly. With 3 rows, position 0 is the header, positions 1 to 3 are rows, and position 4
     * is the footer, which getItemCount only includes when logged out.
     */
    public override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            R.layout.home_list_header
        } else if (position == homeItemsRows!!.size+1) {//footer
            R.layout.home_list_footer
        } else {
            R.layout.home_grid_layout
        }

    }
    //Provide a reference to the views for each data item
    public class ViewHolder : RecyclerView.ViewHolder{
        /**
         * The lookups return null in layouts without those ids, so binding checks each one before
         * using it.
         */
        var rowView: View
        val recyclerView: RecyclerView?
        val textView: TextView?
        val seeAll: TextView?

        constructor(rowView: View): super(rowView) {
            this.rowView = rowView
            recyclerView = rowView.findViewById(R.id.home_item_list)
            textView = this.rowView.findViewById(R.id.playlist_title)
            seeAll = this.rowView.findViewById(R.id.see_all_txt)
        }

    }

    //called by the layout manager whenever it needs to create a new view (on start) or as views are scrolled off the screen
    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType is a layout id from getItemViewType.
        val v = LayoutInflater.from(parent.context)
                .inflate(viewType, parent, false)

        //return a view holder that has stored it
        return ViewHolder(v)
    }

    //Replace the contents of a view that has been scrolled off/ allow it to be re-used
    public override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Read later by the see-all click to get the configured items.
        val application = context.applicationContext as AgyliaApplication
        if(position == 0) { //first element (profile)
            val button = holder.itemView.findViewById<CircleImageView>(R.id.user_btn)
            if (isLoggedIn) {
                // Clears any image left on a recycled view before loading. The stored profile must
                // be non-null.
                button.setImageDrawable(null)

                //Load profile image
                val realmProfile = (context as BaseActivity).userProfileFromRealm
                val profileAvatarService = AvatarService()
                // The requested image size is the button's current height.
                val url = profileAvatarService.getProfileImageURL(realmProfile!!.email, button.height)
                Picasso.get().load(url).into(button);

            } else {
                // The placeholder icon is tinted with primaryColor.
                button.setBackgroundResource(R.drawable.ic_person_black_24dp)
                button.background.setTint(primaryColor)
            }
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    homeViewFragment.onClickUser()

                }
            })
        } else if (position == (homeItemsRows!!.size+1)) {//footer
            // Reached only when logged out, because only then does getItemCount include this
            // position.
            val loginBtn = holder.itemView.findViewById<TextView>(R.id.user_btn_txt)
            loginBtn.setTextColor(primaryColor)
            loginBtn.setText(R.string.log_in)
            loginBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    homeViewFragment.onClickUser()

                }
            })

        } else {//HOME ROW
            // Skips the header, so position 1 maps to row 0.
            val playlistIndex = position-1
            if (null != holder.textView) {
                holder.textView!!.text = homeItemsRows!!.get(playlistIndex).title
            }
            if (null != holder.seeAll) { //tint the see all
                holder.seeAll!!.setTextColor(primaryColor)
                holder.seeAll!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The activity opens only if a configured item has the same title as this
                        // row, and it gets the adapter's row index, not the config's index.
                        for (homeItem in application.applicationConfig!!.getItems()!!) {
                            if (homeItem.title == homeItemsRows!!.get(playlistIndex).title) {
                                (context as HomeActivity).seeAll(playlistIndex)
                                break
                            }
                        }

                    }
                })
            }
            // Empty rows are collapsed to 1px and GONE rather than removed, so positions still
            // match row indices. Recycled views need the else branch to restore WRAP_CONTENT and
            // VISIBLE.
            if (homeItemsRows!!.get(playlistIndex).entries.size == 0) {
                val param = holder.rowView.layoutParams as RecyclerView.LayoutParams
                param.height = 1
                holder.rowView.layoutParams = param
                holder.rowView.visibility = View.GONE
            } else {
                // Sorts the row's own entries in place on every bind.
                if (homeItemsRows!!.get(playlistIndex).sortType.size > 0) {
                    //SORT METHOD
                    homeItemsRows!!.get(playlistIndex).doSort()
                }
                val param = holder.rowView.layoutParams as RecyclerView.LayoutParams
                param.height = RecyclerView.LayoutParams.WRAP_CONTENT
                holder.rowView.layoutParams = param
                holder.rowView.visibility = View.VISIBLE
            }



            // A new layout manager and adapter are set on each bind, and the entries are copied so
            // ItemAdaptor gets its own list.
            val layoutManager = LinearLayoutManager(this.context, RecyclerView.HORIZONTAL, false)
            if (null != holder.recyclerView) {
                holder.recyclerView!!.setLayoutManager(layoutManager)
                var items = ArrayList<HomeItemEntry>()
                items.addAll(homeItemsRows!!.get(playlistIndex).entries)
                holder.recyclerView!!.setAdapter(ItemAdaptor(items, this.context))
            }
        }
    }

    /**
     * With 3 rows this is 4 when logged in and 5 when logged out.
     */
    public override fun getItemCount(): Int {
        return if (isLoggedIn) {
            homeItemsRows!!.size+1//List size plus header
        } else {
            homeItemsRows!!.size+2//List size plus header plus Footer
        }
    }

    companion object {
        private val TAG = "HomeItemAdapter"
    }
}
