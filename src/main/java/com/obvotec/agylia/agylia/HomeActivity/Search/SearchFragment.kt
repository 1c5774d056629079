/*
 * Searches the Realm catalogue and, when no text is entered, lets the user browse it by type and
 * by category. When the view is created, it reads every catalogue item with an id and builds two
 * sorted lists: the distinct friendly types, and the category names that at least one item uses.
 * Each list gets a label at its head. Typing text schedules a delayed, case-insensitive lookup
 * that shows up to 40 matching items in place of the type and category lists. Clearing the text,
 * closing the search or losing focus brings the two lists back. The listeners use list views and
 * adaptors that are assigned later in onViewCreated.
 */
package com.obvotec.agylia.agylia.HomeActivity.Search

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.R

import io.realm.Case
import io.realm.RealmResults

class SearchFragment : Fragment() {

    companion object {
        /**
         * The arguments Bundle is empty and nothing in this fragment reads it.
         */
        fun newInstance(): SearchFragment {
            val fragment = SearchFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    internal lateinit var itemSearchList: RecyclerView
    internal lateinit var typeListView: RecyclerView
    internal lateinit var categoryListView: RecyclerView

    var lastClickTime: Long = 0


    internal lateinit var categoryAdaptor: DefaultListAdaptor
    internal lateinit var itemListAdaptor: ItemListAdaptor
    internal lateinit var typeAdaptor: DefaultListAdaptor
    private var searchView: SearchView? = null
    /**
     * Holds distinct friendly types in sorted order with the "Types" label at index 0. Each
     * restore of the browse lists builds a new adaptor over this same list.
     */
    internal var typesStrings = ArrayList<String>()
    internal var categoryStrings = ArrayList<String>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.fragment_search, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Both lists are reset so that a recreated view does not append to the entries of an
        // earlier one.
        typesStrings = ArrayList()
        categoryStrings = ArrayList()


        val realmDB = (activity as BaseActivity).realmDB
        val results = ArrayList<CatalogueItem>()
        // Copies the Realm results into a plain list, so the loops below iterate an ArrayList
        // rather than the live results.
        realmDB!!.realm.where(CatalogueItem::class.java).isNotNull("id").findAll().sort("type")?.let { results.addAll(it) }

        //fill types
        for (item in results) {
            val friendlyType = item.friendlyType
            // Keeps each type once. For example, items typed A, B, A yield [A, B].
            if (!typesStrings.contains(friendlyType)) {
                // An item whose friendlyType is null throws here.
                typesStrings.add(friendlyType!!)
            }
        }


        // The list is sorted first and the label is inserted afterwards, so "Types" stays on top
        // whatever the type names are.
        typesStrings.sort()
        typesStrings.add(0, "Types")


        //categories
        val categories = realmDB.getCategories()
        // A category is kept only if some item's categories contain its id. For example, with
        // categories X (id 1) and Y (id 2) and one item whose categories are [2], only Y is added.
        // An item with no categories never runs the inner check.
        for (index in 0 until categories.size) {
            val category = categories[index]
            for (catalogueItem in results) {
                val itemCategories = catalogueItem.categories
                for (category1 in itemCategories)
                    if (catalogueItem.categories.contains(category.id)) {
                        if (!categoryStrings.contains(category.name!!))
                            categoryStrings.add(category.name!!)
                        // The list is sorted after each check, so it is in order before the label
                        // goes in.
                        categoryStrings.sort()
                    }
            }
        }

        // Like the types, the label is added after sorting so it sits at index 0.
        categoryStrings.add(0, "Categories")


        searchView = view.findViewById(R.id.search_txt)

        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {

                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {

                Log.i("onQueryTextChange", newText)


                if (newText.isNotEmpty()) {

                    // Each non-empty change posts its own lookup 100 ms later; one whose text is
                    // no longer the query, or that comes after the screen was left, does nothing.
                    Handler(Looper.getMainLooper()).postDelayed(
                            object : Runnable {
                                override fun run() {
                                    // Drops this lookup if the fragment is no longer added or the
                                    // query has changed since it was posted. For example, typing
                                    // "ab" quickly posts lookups for "a" and "ab", and only the
                                    // "ab" one runs.
                                    if (!isAdded || searchView!!.query.toString() != newText) return

                                    val realmDB = (activity as BaseActivity).realmDB

                                    // Matches newText anywhere in xAll, ignoring case, and returns
                                    // at most 40 items.
                                    val results = realmDB!!.realm.where(CatalogueItem::class.java).contains("xAll", newText, Case.INSENSITIVE).limit(40).findAll()

                                    // With zero matches the "no results" row is shown.
                                    if (results!!.size > 0) {
                                        populateResults(results, results.size)
                                    } else {
                                        itemSearchList.adapter = NoItemListAdaptor(context as BaseActivity)
                                    }
                                }

                            }, 100
                    )


                } else {

                    // With empty text, the results list is emptied and the type and category lists
                    // are rebuilt from the stored strings.
                    itemListAdaptor = ItemListAdaptor(ArrayList(), context as BaseActivity, SearchType.TYPE)

                    itemSearchList.adapter = itemListAdaptor
                    itemListAdaptor.notifyDataSetChanged()

                    categoryAdaptor = DefaultListAdaptor(categoryStrings, activity as BaseActivity, SearchType.CATEGORY)

                    typeAdaptor = DefaultListAdaptor(typesStrings, activity as BaseActivity, SearchType.TYPE)

                    typeListView.adapter = typeAdaptor
                    categoryListView.adapter = categoryAdaptor

                }

                // Returning true marks the change as handled by this listener.
                return true
            }
        })

        // Closing the search clears the results and restores both browse lists. Returning false
        // leaves the SearchView's own close behaviour in place.
        searchView!!.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {

                itemListAdaptor = ItemListAdaptor(ArrayList(), this@SearchFragment.context!!, SearchType.TYPE)

                itemSearchList.adapter = itemListAdaptor
                itemListAdaptor.notifyDataSetChanged()

                categoryAdaptor = DefaultListAdaptor(categoryStrings, activity as BaseActivity, SearchType.CATEGORY)

                typeAdaptor = DefaultListAdaptor(typesStrings, activity as BaseActivity, SearchType.TYPE)

                typeListView.adapter = typeAdaptor
                categoryListView.adapter = categoryAdaptor

                return false
            }
        })


        searchView!!.setOnFocusChangeListener(object : View.OnFocusChangeListener {

            override fun onFocusChange(v: View, hasFocus: Boolean) {

                // Losing focus restores the type and category lists but leaves any shown item
                // results untouched.
                if (!hasFocus) {

                    categoryAdaptor = DefaultListAdaptor(categoryStrings, activity as BaseActivity, SearchType.CATEGORY)

                    typeAdaptor = DefaultListAdaptor(typesStrings, activity as BaseActivity, SearchType.TYPE)

                    typeListView.adapter = typeAdaptor
                    categoryListView.adapter = categoryAdaptor
                }


            }
        })

        val itemManager = LinearLayoutManager(context)
        val categoryManager = LinearLayoutManager(context)
        val typeManager = LinearLayoutManager(context)


        itemSearchList = view.findViewById(R.id.item_search_list)
        // Nested scrolling is turned off on each of the three lists.
        itemSearchList.isNestedScrollingEnabled = false

        typeListView = view.findViewById(R.id.type_search_list)
        typeListView.isNestedScrollingEnabled = false

        categoryListView = view.findViewById(R.id.categorie_search_list)
        categoryListView.isNestedScrollingEnabled = false



        itemSearchList.layoutManager = itemManager
        categoryListView.layoutManager = categoryManager
        typeListView.layoutManager = typeManager


        // Both lists are shown from the start, before any query is entered.
        typeAdaptor = DefaultListAdaptor(typesStrings, activity as BaseActivity, SearchType.TYPE)
        categoryAdaptor = DefaultListAdaptor(categoryStrings, activity as BaseActivity, SearchType.CATEGORY)

        typeListView.adapter = typeAdaptor
        categoryListView.adapter = categoryAdaptor

        typeAdaptor.notifyDataSetChanged()
        categoryAdaptor.notifyDataSetChanged()

        // A tap anywhere on the search view expands it, not only on its icon.
        searchView!!.setOnClickListener { searchView!!.onActionViewExpanded() }


        // translations
        val titleView = view.findViewById<TextView>(R.id.title)
        // The title text from the layout is used as the key passed to translateString.
        titleView.text = (getActivity() as BaseActivity).translateString(titleView.getText().toString())

    }


     /**
      * Shows the matches by copying them into a plain list for the item adaptor. It empties the
      * type and category lists with blank adaptors, so only results are visible.
      */
     fun populateResults(results: RealmResults<CatalogueItem>, size: Int) {

        val catalogueList = ArrayList<CatalogueItem>()

        catalogueList.addAll(results)

         categoryAdaptor = DefaultListAdaptor(ArrayList(), activity as BaseActivity, SearchType.CATEGORY)
         typeAdaptor = DefaultListAdaptor(ArrayList(), activity as BaseActivity, SearchType.TYPE)

         typeListView.adapter = typeAdaptor
         categoryListView.adapter = categoryAdaptor

         itemListAdaptor = ItemListAdaptor(catalogueList, context as BaseActivity, SearchType.TYPE)

         itemSearchList.adapter = itemListAdaptor

    }

}
