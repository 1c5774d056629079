/*
 * Backs a search list of plain strings where row 0 is a heading and every later row is a tappable
 * entry. getItemViewType gives position 0 type 0 and all others type 1, and onCreateViewHolder
 * inflates the title or text layout to match. onBindViewHolder casts context to HomeActivity,
 * translates and themes each entry, and makes a tap open the See All screen filtered by
 * searchType.
 */
package com.obvotec.agylia.agylia.HomeActivity.Search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment.SeeAllFragment
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.ColorParsing

import java.util.ArrayList

class DefaultListAdaptor(private val searchItems: ArrayList<String>, private val context: Context, private val searchType: SearchType) :
    RecyclerView.Adapter<DefaultListAdaptor.ViewHolder>() {



    class ViewHolder(v: View) : RecyclerView.ViewHolder(v){
        var searchText: TextView
        init {
            searchText = v.findViewById(R.id.item_txt)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view : View? =null
        // Only types 0 and 1 inflate a view, so any other type leaves view null and the !! throws.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.search_item_title_layout,parent,false)
        }
        if (viewType == 1) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.search_item_text_layout,parent,false)
        }
        return ViewHolder(view!!)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        //Handle different themes
        val theme = (context as HomeActivity).agyliaApplication.getAppTheme()
        // Without an app theme primaryColor stays null, and entries keep the layout's text colour.
        var primaryColor : String? = null
        if(theme!=null) {
            primaryColor = theme.primaryColor
        }

        holder.searchText.text = searchItems[position]

        // The heading row only gets its text, with no translation, colour or click listener.
        if (position >0){

            holder.searchText.text = searchItems[position]
            context.translateView(holder.searchText)
            if(primaryColor!=null) {
                holder.searchText.setTextColor(ColorParsing.ParseRGBA(primaryColor))
            }

            // Open the results for the selected category or type
            holder.searchText.setOnClickListener {
                // CATEGORY and TYPE each open See All with the matching SeeAllFragment mode, and
                // any other searchType does nothing on tap.
                if(searchType== SearchType.CATEGORY){
                    context.controller.goToSeeAllSelected(searchItems[position], SeeAllFragment.CATEGORYSEARCH)
                }
                if(searchType== SearchType.TYPE){
                    context.controller.goToSeeAllSelected(searchItems[position], SeeAllFragment.TYPESEARCH)
                }

            }


        }
    }

    override fun getItemCount():Int = searchItems.size

    override fun getItemViewType(position: Int): Int {
        // Position 0 is always the heading, whatever the list contents.
        if (position == 0) return 0
        return 1
    }

}
