/*
 * Shows home tiles in a vertical RecyclerView and handles taps on them according to the URI scheme
 * of each tile's action string. Tile data comes from a HomeViewModel scoped to the activity, and
 * TilesAdapter receives this fragment so it can call back into it. hasBeenPressed lets only one
 * tap act until onResume clears it. Pulling to refresh runs startSync, which asks CatalogueService
 * for a catalogue update, has the model rebuild its rows on success, and then stops the refresh
 * spinner.
 */
package com.obvotec.agylia.agylia.HomeActivity.Tiles

import android.net.Uri
import android.os.Bundle
import android.transition.TransitionInflater
import android.transition.TransitionSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.navigation.fragment.FragmentNavigator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeViewModel
import com.obvotec.agylia.agylia.LoginFlow.LoginController
import com.obvotec.agylia.agylia.R

class TileFragment: Fragment() {

    /**
     * Set only by a tapItem branch that actually acts, and cleared in onResume, so further taps do
     * nothing until the fragment is resumed again.
     */
    var hasBeenPressed = false

    lateinit var model: HomeViewModel

    lateinit var adapter: TilesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activity scope means every fragment of the same activity gets this same HomeViewModel
        // instance; with no activity attached, onCreate throws.
        activity?.let { model = ViewModelProviders.of(it).get(HomeViewModel::class.java) } ?: throw Exception("Invalid activity")
        sharedElementEnterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.move)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = layoutInflater.inflate(R.layout.fragment_tiles, container, false)
        // tapItem casts exitTransition to TransitionSet, so the inflated exit transition has to be
        // a set and has to be assigned before any tap arrives.
        exitTransition = TransitionInflater.from(context).inflateTransition(R.transition.exit_tile_details_transition)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Returning to this fragment makes the tiles tappable again.
        hasBeenPressed = false

        val act = activity as HomeActivity
        // With no tiles to show, the fragment sends navigation to the home destination instead.
        if (!act.hasTiles) {
            act.navController?.navigate(R.id.home_fragment_nav)
        }
        if (act.forceUpdateUser) {
            model = ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
            model.updateRows()
            // Clearing the flag stops later resumes from rebuilding the rows again.
            act.forceUpdateUser = false // Ensure rows are updated only once
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // The layout manager is attached here, and the adapter is attached later in populateTiles.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        val application = activity!!.application as AgyliaApplication
        application.userProfileService.isSignedIn()
        // Tiles are read once when the view is created, and the adapter is built from that list.
        model.getTiles().let { items ->
            Log.d("ITEMS", items.size.toString())
            populateTiles(items)
        }
    }

    /**
     * Each call builds a new adapter that replaces the previous one, and it also binds
     * pull-to-refresh to startSync.
     */
    fun populateTiles(tiles: List<HomeTile>) {
        val mainActivity = activity as BaseActivity
        adapter = TilesAdapter(tiles, this, mainActivity)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener { this.startSync() }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    /**
     * Offers the login dialog when no one is signed in, and the sign-out dialog otherwise.
     */
    fun tapUser() {
        val application = activity!!.application as AgyliaApplication
        if (!application.userProfileService.isSignedIn()) {
            val act = activity as HomeActivity
            act.loginController.showLoginDialog(false)
        } else {
            val act = activity as HomeActivity
            act.loginController.showSignOutDialog()
        }
    }

    /**
     * The tile at position is looked up again in the model, and its action is parsed as a URI. The
     * scheme then picks a branch, and an action with no scheme or an unknown scheme runs nothing.
     * For example, a "playlist" tile at position 3 names its shared elements "text-3", "area-3"
     * and "image-3".
     */
    fun tapItem(position: Int, titleImage: ImageView?, titleView: TextView, areaView: TextView) {
        if (!hasBeenPressed) {
            val mainActivity = context as HomeActivity
            val action = model.getTiles()[position].action
            val url = Uri.parse(action)
            val scheme = url.scheme
            if (scheme != null) {
                when (scheme) {
                    "playlist" -> {
                        hasBeenPressed = true
                        val trans = exitTransition as TransitionSet
                        // The title is left out of the exit animation so that it travels only as a
                        // shared element into the detail screen.
                        trans.excludeTarget(titleView, true)

                        val extras = FragmentNavigator.Extras.Builder()
                                .addSharedElement(titleView, "text-$position")
                                .addSharedElement(areaView, "area-$position")
                        if (titleImage != null)
                            extras.addSharedElement(titleImage, "image-$position")
                        val fragmentView = requireView()
                        Log.v("HERE HERE", position.toString())
                        // The detail fragment receives only the tile position, under the key
                        // "tilePosition".
                        Navigation.findNavController(fragmentView).navigate(R.id.action_tile_fragment_nav_to_tileDetailFragment, bundleOf("tilePosition" to position), null, extras.build())
                    }
                    "command" -> {
                        hasBeenPressed = true
                        val loginController = LoginController(activity as BaseActivity)
                        // The command comes from the "name" query parameter and is lowercased, so
                        // "showUser" matches "showuser". A missing parameter throws, and an
                        // unknown name still sets the flag but runs nothing.
                        val cmd = url.getQueryParameter("name")!!
                        when (cmd.toLowerCase()) {
                            "showuser" -> loginController.showLoginDialog(false)
                            "showregistration" -> loginController.showRegisterFromTile()
                        }
                    }
                    "link" -> {
                        hasBeenPressed = true
                        // The whole action string is passed on, not just its parsed parts.
                        mainActivity.controller.performAction(action)
                    }
                    "playlistitem" -> {
                        // Any other host, or an entry not found, leaves the flag clear and runs no
                        // action.
                        if (url.host == "static") {
                            val playlistName = url.path!!.substring(1)
                            val entryId = url.getQueryParameter("name")
                            val row = model.buildRowForPlaylistName(playlistName)
                            if (row != null) {
                                val entry = row.entries.find { it.ref == entryId }
                                if (entry != null) {
                                    hasBeenPressed = true
                                    mainActivity.controller.performAction(entry.action)
                                }
                            }
                        }
                    }
                }
            }
            (exitTransition as TransitionSet).excludeTarget(titleView, true)

        }

    }

    fun startSync(){
        Log.i("HomeViewFragment", "onRefresh called from SwipeRefreshLayout")
        val application = activity!!.application as AgyliaApplication
        // The update runs asynchronously, and its callback may arrive after this fragment has lost
        // its view or its activity.
        application.catalogueService.updateCatalogue(object : CatalogueService.UpdateCatalogueCallback {
            override fun onUpdateComplete(success: Boolean) {
                // A fragment detached before the reply has no activity, and nothing to update.
                if (activity == null) return
                if (success) {
                    model = ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
                    model.updateRows()
                }

                // By the time the reply arrives the view may already be destroyed, and requireView
                // would then throw, so the view is checked first.
                if (view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                }
            }
        })

        val act = activity as HomeActivity
        // The user info check starts right after the catalogue update is requested, without
        // waiting for its result.
        act.controller.checkUserInfo(checkedUserInfo())
    }

    // No-op; its result is handed to checkUserInfo
    fun checkedUserInfo() {}
}
