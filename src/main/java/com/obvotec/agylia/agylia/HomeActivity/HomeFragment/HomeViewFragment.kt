package com.obvotec.agylia.agylia.HomeActivity.HomeFragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.StartUpActivity.StartupActivity
import com.obvotec.agylia.agylia.Util.ColorParsing

/**
 * Home screen list: one row per configured home item, rebuilt from the shared HomeViewModel
 * whenever its rows change.
 */
class HomeViewFragment : Fragment() {

    private var viewModel: HomeViewModel? = null
    internal var mAdapter: HomeItemAdaptor? = null
    internal var playListView: RecyclerView? = null
    internal var homeItemRows: List<HomeItemRow> = ArrayList()
    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
    internal var isSignedIn = false

    internal lateinit var homeRowsObserver: Observer<List<HomeItemRow>>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.home_fragment_layout, container, false)
    }

    companion object {
        fun newInstance(): HomeViewFragment {
            return HomeViewFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so this fragment shares one model with the host; rows are
        // rebuilt on every creation.
        viewModel = ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
        viewModel!!.updateRows()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing this makes a catalogue callback that finishes after destruction skip its
        // rebuild.
        viewModel = null

        playListView?.adapter = null

        mAdapter = null
        playListView = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Get the agylia application
        val app = activity?.application as AgyliaApplication

        // Get the current app theme configuration
        val appTheme = app.getAppTheme()

        //if the data is not in place, then this app is in an invalid state. It's
        // better to catch this here than to try an fail later.
        if (appTheme == null) {
            //launch the StartupActivity instead
            startActivity(Intent(activity, StartupActivity::class.java))
            // Returns before the list, adapter and observer are wired, so nothing renders while
            // StartupActivity takes over.
            return
        }

        // Parse the RGBA color
        val primaryColor = appTheme.primaryColor
        // Converts the theme's RGBA string into a packed colour Int for the adapter.
        val themeColor: Int = ColorParsing.ParseRGBA(primaryColor!!)

        // Get the user profile service
        val userProfileService = (activity!!.application as AgyliaApplication).userProfileService

        // Bool flagging if the user is signed in
        isSignedIn = userProfileService.isSignedIn()

        // Set the list view for the fragment
        playListView = this.view!!.findViewById(R.id.home_item_list)
        val linearLayoutManager = LinearLayoutManager(context)
        playListView!!.layoutManager = linearLayoutManager
        // setup the swipe up refresh layout
        swipeRefreshLayout = this.view!!.findViewById<View>(R.id.swipe_refresh) as SwipeRefreshLayout
        // A pull-down gesture triggers a full catalogue sync.
        swipeRefreshLayout.setOnRefreshListener { startSync() }

        // Set the adaptor for the item list
        mAdapter = HomeItemAdaptor(homeItemRows, context!!, this, isSignedIn, themeColor)
        playListView!!.adapter = mAdapter

        homeRowsObserver = object : Observer<List<HomeItemRow>> {
            override fun onChanged(rows: List<HomeItemRow>?) {
                mAdapter!!.setHomeItems(rows!!)
            }
        }

        // Tied to the view lifecycle so the observer is dropped with the view, not with the
        // fragment.
        viewModel!!.rows.observe(viewLifecycleOwner, homeRowsObserver)
    }

    /**
     * isSignedIn is captured in onViewCreated, so this picks login or sign-out by the state at
     * that time.
     */
    fun onClickUser(){
        if(!isSignedIn){
            val homeActivity = activity as HomeActivity
            homeActivity.loginController.showLoginDialog(false)
        }
        else{
            val homeActivity = activity as HomeActivity
            homeActivity.loginController.showSignOutDialog()
        }
    }

    fun startSync() {
        Log.i("HomeViewFragment", "onRefresh called from SwipeRefreshLayout")

        // Update catalogue and rerender when done
        val app = activity!!.application as AgyliaApplication
        // Rows are rebuilt only after a successful update while the fragment still holds its
        // model; the spinner is stopped either way.
        app.catalogueService.updateCatalogue(object: CatalogueService.UpdateCatalogueCallback {
            override fun onUpdateComplete(success: Boolean) {
                if(success && viewModel != null) {
                    viewModel = ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
                    viewModel!!.updateRows()
                }
                swipeRefreshLayout.isRefreshing = false
            }
        })

        // refresh the list, then check the user info
        val homeActivity = activity as HomeActivity
        val controller = homeActivity.controller
        // Runs at once, not after the catalogue update, redrawing the current rows.
        fetchedUserProfile()
        controller.checkUserInfo(Unit)

    }

    fun fetchedUserProfile(){
        mAdapter!!.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()

        // if the activity asks for a forced user update, rebuild the rows
        val homeActivity = activity as HomeActivity
        if(homeActivity.forceUpdateUser) {
            viewModel = ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
            viewModel!!.updateRows()
            // One-shot flag: cleared so later resumes don't rebuild again.
            homeActivity.forceUpdateUser = false
        }
    }
}
