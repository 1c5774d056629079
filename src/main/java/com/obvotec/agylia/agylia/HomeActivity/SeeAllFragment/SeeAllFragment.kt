package com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextView
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Category
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeViewModel
import com.obvotec.agylia.agylia.R

import java.util.Collections
import java.util.Comparator

//This fragment powers the category and type browser,
//and the see all option for the main page rows.
//It takes an input string and builds a list view based on the results.
//Home rows with sort options are sorted before they are shown.
class SeeAllFragment : Fragment() {
    private var searchTerm: String? = null/* category name, type name or home row index */
    private var searchType: Int = 0      /* find items by type, category or home row */
    private var mListener: OnFragmentInteractionListener? = null
    private var viewModel: HomeViewModel? = null

    //create modified time comparator
    var modifiedComparator: Comparator<HomeItemEntry> = object:Comparator<HomeItemEntry>{
        // Orders entries oldest modifiedDate first, and a null entry throws. Equal times return 0,
        // so Collections.sort, which is stable, keeps their earlier relative order.
        override fun compare(firstItem: HomeItemEntry?, secondItem: HomeItemEntry?): Int {
            val firstDate= firstItem!!.modifiedDate
            val secondDate =secondItem!!.modifiedDate
            if (firstDate.time < secondDate.time) {
                return -1
            } else if (firstDate.time == secondDate.time) {
                return 0
            } else {
                return 1
            }      }
    }

    //create priority comparator (orders by priorityOrder, lowest first)
    var priorityComparator: Comparator<HomeItemEntry> = object:Comparator<HomeItemEntry>{
        override fun compare(firstItem: HomeItemEntry?, secondItem: HomeItemEntry?): Int {

            val firstPriority= firstItem!!.priorityOrder
            val secondPriority =secondItem!!.priorityOrder

            if (firstPriority < secondPriority) {
                return -1
            } else if (firstPriority == secondPriority) {
                return 0
            } else {
                return 1
            }
        }    }

    /**
     * Without arguments, searchTerm stays null and searchType stays 0, which is TYPESEARCH.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            searchTerm = it.getString(ITEMS_ARG)
            searchType = it.getInt(ISSEARCH_ARG)
        }
        //if we are accessing row data we need to have a viewmodel
        viewModel = ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        //inflate the base view
        return inflater.inflate(R.layout.fragment_see_all, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        //find the pointers in the fragment
        val seeAllItems = view.findViewById<RecyclerView>(R.id.see_all_items)
        val sortHeader = view.findViewById<TranslatedTextView>(R.id.title)

        //get the realm db reference
        val realmDB = (activity as BaseActivity).realmDB
        //create a holder for items which match the search criteria
        var headerString =  searchTerm
        val searchItems = ArrayList<HomeItemEntry>()

        // For home rows, searchTerm is the row index as text. A non-numeric value throws
        // NumberFormatException, and an index outside the rows throws.
        if(searchType == HOME_ROW_VIEW) {
            //If we are displaying a horizontal row, then we'll need the home view model to create the rows
            val rows = viewModel!!.buildRows()
            //get the row connected to the id search term
            //we go through these to add properties
            val row = rows[Integer.valueOf(searchTerm!!)]
            // The header shows the row title instead of the raw index.
            headerString = row.title
            //this is for home rows with sort options
            if(row.sortType.isNotEmpty()){
                // Each sort key re-sorts row.entries in place, so the last key decides the final
                // order.
                for (sortIndex in 0 .. row.sortType.size -1){

                    val sort = row.sortType[sortIndex]?.key
                    val order = row.sortType[sortIndex]?.ascending
                    for(entry in 0 until row.entries.size){
                        Log.v("SORT", row.entries[entry].title)
                    }

                    // Only a key marked not ascending reverses its sorted list, as on the home row.
                    // The key must not be null, because sortLists throws on a null key.
                    sortLists(row.entries, sort, (order == "false").toString())
                }

            }

            //add the row items
            searchItems.addAll(row.entries)
        }
        //find the items belonging to the named category
        else if (searchType == CATEGORYSEARCH){
            // Matches category names exactly, and several categories may match.
            val sourceCat = realmDB!!.realm.where(Category::class.java)
                .equalTo("name", searchTerm)
                .findAll()

            //holders for our values so we can add them and reverse them
            val catList = ArrayList<Category>()
            val itemList = ArrayList<CatalogueItem>()

            // Items are sorted by name, then stable-sorted by priorityOrder, then reversed. The
            // result is highest priorityOrder first, with ties in descending name order. For
            // example, priorities 1 and 2 come out as 2, then 1.
            val realmResults = realmDB.realm.where(CatalogueItem::class.java).findAll().sort("name")
            val sortedList =realmResults.sortedWith(Comparator{ o1, o2 -> compareValues(o1.priorityOrder, o2.priorityOrder) } )

            catList.addAll(sourceCat)
            itemList.addAll(sortedList.reversed())


            // Categories form the outer loop, so an item in two matching categories is added
            // twice, grouped by category.
            for (i in 0 until catList.size){
                for(item in itemList){
                    if(item.categories.contains(catList[i].id)){
                        searchItems.add(item.ToHomeItemEntry())
                    }

                }

            }
        }
        //find the items whose friendly type matches the search term
        else if (searchType == TYPESEARCH){
            // Exact match on friendlyType, in alphabetical order by name.
            val searchItemsNonHome = realmDB!!.realm.where(CatalogueItem::class.java)
                .equalTo("friendlyType",searchTerm).findAll().sort("name")
            for (item in searchItemsNonHome){
                searchItems.add(item.ToHomeItemEntry())
            }

        }

        //set the text view with the search term, which could be a category name, type name or home row name
        sortHeader.text = headerString
        //translate the header text
        sortHeader.translate()
        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        seeAllItems.layoutManager = layoutManager
        // The adapter is given this fragment so that row taps reach tapItem.
        seeAllItems.adapter = SeeAllItemsAdaptor(this, searchItems)
        //Set the row dividers
        seeAllItems.addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL));

    }

    /**
     * The activity must be a HomeActivity. The action bar is hidden before the action runs.
     */
    fun tapItem (item: HomeItemEntry){
        //hide action bar to pick a different one
        (activity as HomeActivity).showActionBar(false)
        //tell the main activity to perform the element action

        (activity as HomeActivity).controller.performAction(item.action)

    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * Pairs with onStop: the action bar with an up button shows only while this fragment is
     * started.
     */
    override fun onStart() {
        super.onStart();
        //show the action bar with an up button
        (activity as HomeActivity).showActionBar(true)

        (activity as HomeActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStop() {
        super.onStop()
        //revert the action bar

        (activity as HomeActivity).showActionBar(false)
    }

    /**
     * itemsToFind is a type name, a category name, or a row index as text, depending on
     * searchType.
     */
    companion object {
        fun newInstance(itemsToFind: String,  searchType: Int) =
            SeeAllFragment().apply {
                arguments = Bundle().apply {
                    putString(ITEMS_ARG, itemsToFind)
                    putInt(ISSEARCH_ARG, searchType)

                }
            }
        /**
         * These codes are stored in the arguments and compared in onViewCreated, so they must stay
         * distinct.
         */
        val TYPESEARCH = 0
        var CATEGORYSEARCH = 1
            private set
        var HOME_ROW_VIEW = 2
            private set
        /**
         * Bundle keys shared by newInstance and onCreate.
         */
        var ITEMS_ARG = "query"
            private set
        var ISSEARCH_ARG = "searchType"
            private set
    }

    //Helper functions to sort given an string
    fun sortLists(items: ArrayList<HomeItemEntry>, sortBy: String?, order:String) {
        //sort the given list in place
        if(sortBy!! == "modified") {
            Collections.sort(items, modifiedComparator)

        }
        else if(sortBy=="priority"){
            Collections.sort(items, priorityComparator)
        }
        // Reversing an ascending sort gives descending order. With an unrecognised key, the list
        // is only reversed.
        if(order == "true"){
            items.reverse()
        }

    }

}
