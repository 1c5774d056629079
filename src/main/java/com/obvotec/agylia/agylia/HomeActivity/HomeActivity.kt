/*
 * Runs the app's home screen. It picks a layout, a bottom navigation menu and a start destination
 * from three things: the configured home tiles, whether the controller has a focused tile, and
 * whether the user is signed in. It keeps the menu items' enabled state, translated titles and
 * unread badge in step with connectivity and stored notifications. It also opens content named in
 * notification extras, checks for a store update and passes location permission results to the
 * profile field view holders. onCreate must build the controller and work out hasTiles before it
 * sets the layout and calls bottomNavSetup, because both depend on them.
 */
package com.obvotec.agylia.agylia.HomeActivity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.HomeTileSet
import com.obvotec.agylia.agylia.Data.StoredNotification
import com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment.SeeAllFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.VideoLandingFragment
import com.obvotec.agylia.agylia.LoginFlow.AuthLoginDialogFragment
import com.obvotec.agylia.agylia.LoginFlow.LoginController
import com.obvotec.agylia.agylia.LoginFlow.Register.EditProfileAdaptor
import com.obvotec.agylia.agylia.LoginFlow.Register.ProfileField
import com.obvotec.agylia.agylia.LoginFlow.Register.RegisterFieldsAdaptor
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Tincan.FocusedTinCanFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability

import io.realm.RealmChangeListener
import io.realm.RealmList
import io.realm.RealmResults

class HomeActivity : BaseActivity() {
    /**
     * Set in onCreate from the application; the activity throws at startup if it is missing.
     */
    var applicationConfig: ApplicationConfig? = null
    var tiles: RealmList<HomeTileSet>? = null
    var hasTiles: Boolean = false
    var locationManager: LocationManager? = null


    /**
     * These four are filled from outside before getUserLocation or a permission result runs. Both
     * of those paths use field!! and cast itemView to TextInputEditText, so field must be non-null
     * and itemView must be a TextInputEditText by then.
     */
    var field: ProfileField?= null
    var registerViewHolder: RegisterFieldsAdaptor.ViewHolder?= null
    var editViewHolder: EditProfileAdaptor.ViewHolder?= null
    var itemView: View?= null

    /**
     * Registered only between onResume and onPause. Each connectivity broadcast refreshes the
     * menu, and losing the network also jumps to the storage destination so offline content stays
     * reachable.
     */
    private val networkChangeReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("app", "Network connectivity change")
            updateMenuStates()

            if (!isNetworkAvailable()) {
                // If not connected. Go to download/delete fragment
                navController = Navigation.findNavController(this@HomeActivity, R.id.home_nav_fragment)
                navController?.navigate(R.id.manage_storage_nav)
            }
        }
    }

    /**
     * Assigned in onCreate. Keeping the results in a field keeps the query referenced for as long
     * as the activity lives, which the change listener attached to it relies on.
     */
    lateinit var storedNotifications: RealmResults<StoredNotification>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created first, because the focused-tile checks below and in bottomNavSetup go through
        // it.
        controller = HomeActivityController(this)

        applicationConfig = (application as AgyliaApplication).applicationConfigg
            ?: throw NullPointerException()

        // Keeps the config's tile list as it is, or null when the config has none.
        tiles = if (applicationConfig?.getTiles() != null) {
            applicationConfig?.getTiles()!!
        } else
            null

        // For example, three tiles with a "Home" tab gives true, while an empty list or a tab list
        // without "Home" gives false.
        hasTiles = tiles != null && (tiles?.size ?: 0) > 0 && applicationConfig!!.getTabs().contains("Home")
        val isUserLoggedIn: Boolean = (application as AgyliaApplication).userProfileService.isSignedIn()


        // The focus layout needs all three conditions. bottomNavSetup repeats the same test, so
        // the layout and the menu always match.
        if (hasTiles && controller.getFocusedTile() != null && isUserLoggedIn) {
            setContentView(R.layout.focus_home_activity_layout)
        } else {
            setContentView(R.layout.home_activity_layout)
        }
        // The action bar starts hidden; showActionBar toggles it later. The !! requires the theme
        // to provide an action bar.
        val actionBar = supportActionBar!!
        actionBar.setTitle(R.string.app_name)
        actionBar.hide()

        // Any change to stored notifications re-runs updateMenuStates, which keeps the unread
        // badge current.
        storedNotifications = realmDB?.notificationsRealmResult() ?: throw NullPointerException()
        storedNotifications.addChangeListener(object: RealmChangeListener<RealmResults<StoredNotification>> {
            override fun onChange(results: RealmResults<StoredNotification>) {
                updateMenuStates()
            }
        })

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        loginController = LoginController(this)
        // User data is touched only when online. A first start loads the fields and checks user
        // info, while a recreated activity only reloads userProfile. In both cases a missing theme
        // or application scope throws.
        if (isNetworkAvailable()) {
            if (savedInstanceState == null) {
                controller.getFields()
                val app = applicationContext as AgyliaApplication
                val theme = app.appTheme ?: throw NullPointerException()
                val globalScope = app.applicationScope ?: throw NullPointerException()
                userProfile = app.userProfileInfo
                controller.checkUserInfo(this.fetchedUserInfo())
            } else {
                val app = applicationContext as AgyliaApplication
                val theme = app.appTheme ?: throw NullPointerException()
                val globalScope = app.applicationScope ?: throw NullPointerException()
                userProfile = app.userProfileInfo
            }
        }

        // Runs after setContentView, because bottomNavSetup looks up the navigation view in the
        // chosen layout.
        mLangReceiver = setupLangReceiver()
        bottomNavSetup()


        // Extras from a notification tap: PRIMARY_KEY looks up the stored notification, and
        // CONTENT_REF opens the catalogue item it names.
        if (intent.hasExtra("PRIMARY_KEY")) {
            realmDB!!.fetchNotificationViaKey(intent.getStringExtra("PRIMARY_KEY")!!)
        }

        if (intent.hasExtra("CONTENT_REF")) {
            openItemFromNotification(intent.getStringExtra("CONTENT_REF")!!)
        }


        // getLocal reads this; it stays null until this line runs.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        checkForUpdate()
    }
    /**
     * Asks the Play update service for the current update state. Only UPDATE_AVAILABLE shows the
     * dialog; any other state, or a failed task, which has no listener, shows nothing.
     */
    private fun checkForUpdate() {
        var appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                showUpdateDialog()
            }
        }

    }

    /**
     * Looks in the local catalogue first. On a miss it refreshes the catalogue and looks again. If
     * the refresh fails or the item is still unknown, nothing opens.
     */
    fun openItemFromNotification(itemRef: String) {
        val catalogItem = realmDB!!.getCatalogItemViaIdOrNull(itemRef)

        if (catalogItem != null) {
            controller.viewContent(catalogItem, true)
        } else {
            (application as AgyliaApplication).catalogueService.updateCatalogue(object: CatalogueService.UpdateCatalogueCallback {
                override fun onUpdateComplete(success: Boolean) {
                    if (success) {
                        // The id here is read from the CONTENT_REF extra of the activity's intent.
                        val catalogue = realmDB!!.getCatalogItemViaIdOrNull(intent.getStringExtra("CONTENT_REF")!!)
                        if (catalogue != null) {
                            controller.viewContent(catalogue, true)
                        }
                    }
                }
            })
        }
    }

    /**
     * Returns the last GPS fix only when both fine and coarse permission are granted. It returns
     * null without permission, without a location manager, or when the provider has no cached fix;
     * it never starts a new location request.
     */
    fun getLocal(): Location? {
        var location: Location? =null
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED &&

            ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {


            if (locationManager != null) {
                location = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            }

        }

        return location

    }




    /**
     * Every branch ends in the same showMap calls on whichever view holders are set, whether
     * permission is granted or a rationale would be due. Permission is never requested here.
     */
    fun getUserLocation() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                registerViewHolder?.showMap(field!!,itemView as TextInputEditText)
                editViewHolder?.showMap(field!!, itemView as TextInputEditText)

            } else {
                registerViewHolder?.showMap(field!!,itemView as TextInputEditText)
                editViewHolder?.showMap(field!!, itemView as TextInputEditText)
            }

        }

        else{
            registerViewHolder?.showMap(field!!,itemView as TextInputEditText)
            editViewHolder?.showMap(field!!, itemView as TextInputEditText)


        }

    }

   /**
    * Whoever requests location permission must use this code, or the result is dropped by the else
    * branch below.
    */
   var MY_PERMISSIONS_REQUEST_READ_LOCAL = 99

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        when (requestCode) {
            // For this code the map opens whether the user grants or denies, because the grant
            // check has an empty body.
            MY_PERMISSIONS_REQUEST_READ_LOCAL -> {
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // PERMISSIONS HAVE BEEN GRANTED

                }

                registerViewHolder?.showMap(field!!,itemView as TextInputEditText)
                editViewHolder?.showMap(field!!, itemView as TextInputEditText)
                return
            }


            else -> {
                // Ignore all other requests.
            }
        }

        }



    override fun onResume() {
        super.onResume()

        // The receiver is registered here and unregistered in onPause. The calls must stay paired,
        // because unregistering a receiver that is not registered throws IllegalArgumentException.
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkChangeReceiver, filter)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(networkChangeReceiver)
    }

    // Request 1000 is the full screen player (HomeActivityController.openFullScreenVideo): the
    // inline player goes on from where the full screen one stopped.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The position comes from the "TIME" extra, defaulting to 0. It applies only when the nav
        // host's current fragment is a VideoLandingFragment.
        if (requestCode == 1000 && data != null) {
            val host = supportFragmentManager.findFragmentById(R.id.home_nav_fragment)
            (host?.childFragmentManager?.primaryNavigationFragment as? VideoLandingFragment)?.seekTo(data.getIntExtra("TIME", 0))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Puts a fixed entry into outState before the superclass saves, so the saved bundle always
        // holds at least this one pair.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")
        super.onSaveInstanceState(outState)
    }

    private fun fetchedUserInfo() {

    }


    /**
     * The menu uses the same three-way choice as the layout: focus_menu for tiles with a focused
     * tile and a signed-in user, tile_navigation for tiles otherwise, and navigation with no
     * tiles. The start destination below follows the same choice.
     */
    fun bottomNavSetup() {
        val navigationView = findViewById<BottomNavigationView>(R.id.navigation)

        val isUserLoggedIn: Boolean = (application as AgyliaApplication).userProfileService.isSignedIn()

        if (hasTiles) {
            if (controller.getFocusedTile() != null && isUserLoggedIn) {
                navigationView.inflateMenu(R.menu.focus_menu)
            } else {
                navigationView.inflateMenu(R.menu.tile_navigation)
            }
        } else {
            navigationView.inflateMenu(R.menu.navigation)
        }
        // Runs after inflation so the menu items exist when their state and titles are set.
        updateMenuStates()


        navController = Navigation.findNavController(this, R.id.home_nav_fragment)
        // Every destination change hides the soft keyboard using the navigation view's window
        // token.
        navController?.addOnDestinationChangedListener(object : NavController.OnDestinationChangedListener {
            override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
                hideSoftKeyboard(navigationView)
            }
        })

        NavigationUI.setupWithNavController(navigationView, navController!!)
        val homeFrag = supportFragmentManager.fragments[0] as NavHostFragment
        val hostFrags = homeFrag.childFragmentManager

        if (hasTiles) {
            if (controller.getFocusedTile() != null && isUserLoggedIn) {
                navController?.navigate(R.id.focusedTinCanFragment)
            } else {
                navController?.navigate(R.id.tile_fragment_nav)
            }
        } else {
            navController?.navigate(R.id.home_fragment_nav)
        }
    }

    /**
     * Matches on the lowercased title. For example, "Home" looks up the key "home"; when the key
     * is absent, the title comes back unchanged.
     */
    fun translateMenuTitle(title: String): String {
        val tMap = agyliaApplication.translationMap
        if (tMap.containsKey(title.toLowerCase())) {
            return tMap[title.toLowerCase()]!!
        }

        return title
    }

    /**
     * Items missing from the inflated menu come back null and are skipped by ?. operators.
     * Offline, home, search and tile are disabled, while storage and notifications stay usable.
     * The offline branch and the title step use !! on search and notifications, so those two items
     * must exist in whichever menu was inflated.
     */
    fun updateMenuStates() {
        val navigationView = findViewById<BottomNavigationView>(R.id.navigation)
        val menu = navigationView.menu

        val home: MenuItem? = menu.findItem(R.id.home_fragment_nav)
        val search: MenuItem? = menu.findItem(R.id.search_fragment_nav)
        val tile: MenuItem? = menu.findItem(R.id.tile_fragment_nav)
        val storage: MenuItem? = menu.findItem(R.id.manage_storage_nav)
        val notifications: MenuItem? = menu.findItem(R.id.notification_fragment_nav)

        if (isNetworkAvailable()) {
            home?.isEnabled = true
            search?.isEnabled = true
            tile?.isEnabled = true
        } else {
            home?.isEnabled = false
            search!!.isEnabled = false
            tile?.isEnabled = false
        }

        home?.title = translateMenuTitle(home?.title.toString())
        search?.title = translateMenuTitle(search?.title.toString())
        tile?.title = translateMenuTitle(tile?.title.toString())
        storage?.title = translateMenuTitle(storage?.title.toString())
        notifications!!.title = translateMenuTitle(notifications.title.toString())

        val db = realmDB!!

        // For example, four unread notifications show a badge of 4, and zero removes the badge
        // entirely.
        if (db.getUnreadCount() > 0) {
            val badge = navigationView.getOrCreateBadge(notifications.itemId)
            badge.number = db.getUnreadCount()
        } else {
            navigationView.removeBadge(notifications.itemId)
        }
    }

    fun showActionBar(toShow: Boolean) {
        if (toShow) {
            supportActionBar!!.show()
        } else {
            supportActionBar!!.hide()
        }
    }


    /**
     * The toolbar's up arrow goes through onBackPressed, so it gets the same special cases.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens the see-all screen in home-row mode with the row index passed as a string, so row 2
     * becomes "2".
     */
    fun seeAll(homeRowIndex: Int) {
        navController = Navigation.findNavController(this, R.id.home_nav_fragment)
        val bundle = Bundle()
        bundle.putInt(SeeAllFragment.ISSEARCH_ARG, SeeAllFragment.HOME_ROW_VIEW)
        bundle.putString(SeeAllFragment.ITEMS_ARG, Integer.toString(homeRowIndex) )
        navController?.navigate(R.id.see_all_fragment_nav, bundle)
    }

    /**
     * A "download_item" fragment is removed first, and the method then carries on. The current
     * screen is the first child of the nav host, which assumes fragments[0] is the
     * NavHostFragment. A login screen sends the user to the first menu item instead. A focused
     * TinCan screen steps back through its web history and otherwise ignores the press, so back
     * never leaves that screen. Any other screen gets the default behaviour.
     */
    override fun onBackPressed() {
        val downloadFragment = supportFragmentManager.findFragmentByTag("download_item")
        if (downloadFragment != null) {
            supportFragmentManager.beginTransaction().remove(downloadFragment).commit()
        }

        val homeFrag = supportFragmentManager.fragments[0] as NavHostFragment
        hideSoftKeyboard(homeFrag.view)
        val hostFrags = homeFrag.childFragmentManager
        val currentFrag = hostFrags.fragments[0]

        if (currentFrag is AuthLoginDialogFragment) {
            val navigationView = findViewById<BottomNavigationView>(R.id.navigation)
            val menu = navigationView.menu

            val item = menu.getItem(0)

            menu.performIdentifierAction(item.itemId, 0)
        } else if (currentFrag is FocusedTinCanFragment) {
            if (currentFrag.webView.canGoBack()) {
                currentFrag.webView.goBack()
            }
        } else {
            super.onBackPressed()
        }
    }

    fun hideSoftKeyboard(view: View?) {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // The view must be non-null, or the !! throws.
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
    }

    /**
     * Passing true skips the refresh. The callback ignores the result, so the refresh only updates
     * the stored catalogue.
     */
    fun backgroundCatalogueRefresh(ignore: Boolean) {
        if (!ignore) {
            (application as AgyliaApplication).catalogueService.updateCatalogue(object: CatalogueService.UpdateCatalogueCallback {
                override fun onUpdateComplete(success: Boolean) {
                }
            })
        }
    }


    fun showUpdateDialog () {
        var builder = AlertDialog.Builder(this)
        builder.setTitle("New version available ")
            .setMessage("An update for this application is available")
            .setPositiveButton(
                "Update now",
                DialogInterface.OnClickListener { di, i ->
                    val appPackageName = getPackageName();

                    try {

                        // Tries the store app through a market: URI first. If no activity handles
                        // it, the web store page for the same package opens instead.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))

                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                    }


                })

            .setNeutralButton("Update later"){dialog, which ->
            }


        var alertDialog : AlertDialog = builder.create()

        alertDialog.show()

    }

    /**
     * Like hideSoftKeyboard, but it uses whichever view has focus. When nothing has focus, the
     * resulting exception, like any other, is caught and ignored.
     */
    fun closekeyboardWindow(){
        try {

            val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            var view = currentFocus
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        }

        catch (e:Exception){

        }

    }

}
