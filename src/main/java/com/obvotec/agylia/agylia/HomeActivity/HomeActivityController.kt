/*
 * Routes what the home screen does when the user opens catalogue content or follows an action URI,
 * picking a navigation destination, an external viewer or a content activity from the item's type
 * and friendly type. openContent is the main entry: it works out whether a usable local copy
 * exists, then downloads, calls viewContent or calls openCourse. viewContent falls back to
 * openCatalogueItem and openFile, which pass a FileProvider URI to whatever app handles
 * ACTION_VIEW. performAction dispatches custom URI schemes, and checkUserInfo chains a profile
 * fetch into getFields, which may raise the missing-information dialog. All work goes through the
 * wrapped activity, and most navigation needs its home_nav_fragment host to be present.
 */
package com.obvotec.agylia.agylia.HomeActivity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.Navigation

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.ChatBotActivity
import com.obvotec.agylia.agylia.CustomUi.FullScreenVideoActivity
import com.obvotec.agylia.agylia.CustomUi.PDFViewer
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.Data.Download.ItemDownload
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment.SeeAllFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.ImageFragment
import com.obvotec.agylia.agylia.LearnerPortalActivity
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.Service.CloudContent.ContentRequestResponse
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint
import com.obvotec.agylia.agylia.Tincan.TincanContentActivity
import com.obvotec.agylia.agylia.Util.DeleteFileTask
import com.obvotec.agylia.agylia.Util.Logger

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.net.URL

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every method reaches the screen through homeActivity; nothing in this class changes which
 * activity it holds.
 */
class HomeActivityController(val homeActivity: BaseActivity) : Serializable{
    /**
     * Set once in init to the same object as homeActivity.
     */
    var home: BaseActivity

    init {
        this.home = homeActivity
    }



    /**
     * Opens the see-all screen with the search text as its items argument and searchType as its
     * search flag. The nav controller is looked up from the activity's home_nav_fragment host on
     * each call.
     */
    fun goToSeeAllSelected(search: String, searchType: Int) {
        val navController: NavController =
                Navigation.findNavController(homeActivity, R.id.home_nav_fragment)
        val bundle = Bundle()
        bundle.putInt(SeeAllFragment.ISSEARCH_ARG, searchType)
        bundle.putString(SeeAllFragment.ITEMS_ARG, search)
        navController.navigate(R.id.see_all_fragment_nav, bundle)
    }

    /**
     * Does nothing when no one is signed in. Otherwise it fetches the signed-in user's profile
     * asynchronously. Only on a successful response does it save the profile, run background
     * registration and then call getFields.
     */
    fun checkUserInfo(function: Unit
    ) {
        if ((homeActivity.application as AgyliaApplication).userProfileService.isSignedIn()){
            val endpoint = PAPIEndpoint(homeActivity.agyliaApplication)
            val username =
                    ((homeActivity.application as AgyliaApplication).userProfileService).username
            endpoint.GetUserProfile(username, object : Callback<UserProfile> {

                override fun onResponse(call: Call<UserProfile>, response: Response<UserProfile>) {
                    // A successful response must carry a body, because the body is read twice with
                    // a non-null assertion.
                    if (response.isSuccessful) {
                        (homeActivity.application as AgyliaApplication).userProfileService.saveUserProfileInfo(
                                response.body()!!
                        )

                        homeActivity.registerInBackground(response.body()!!, homeActivity)
                        // Runs after the profile is saved because getFields validates the stored
                        // profile, so it always checks the freshly fetched one.
                        getFields()

                    }
                }

                // A failed request is only logged with the username; the user sees nothing and no
                // retry is made.
                override fun onFailure(call: Call<UserProfile>, t: Throwable) {
                    Logger.getInstance().createFlurryLog(
                            "HomeActivityController",
                            "Failed to fetch user information $username"
                    )
                }
            })
        }

    }

        /**
         * Downloads the profile field definitions, stores them on the application and checks the
         * stored user profile against them. An invalid profile opens the missing-information
         * dialog. Nothing is shown when no profile is stored or when the request fails.
         */
        fun getFields() {
            val app: AgyliaApplication = homeActivity.application as AgyliaApplication
            val endpoint = PAPIEndpoint(app)
            endpoint.GetProfileFields(object : Callback<Field> {

                override fun onResponse(call: Call<Field>, response: Response<Field>) {
                    if (response.isSuccessful) {

                        // Stored before the check and whether or not a profile exists, so the
                        // definitions are kept even when no validation runs.
                        app.fields = response.body()!!
                        val user =app.userProfileService.userProfileFromRealm

                        if (user != null) {
                            if (!user.checkUserIsValid(response.body()!!.fields)) {
                                showInvalidUserDialog()
                            }
                        }
                    }


                }

                override fun onFailure(call: Call<Field>, t: Throwable) {

                    call.toString()
                }
            })
        }
        /**
         * Routes by friendly type. Task, Audio, Event, Video and Curriculum always go to their
         * landing screens. Any other type goes to the file screen when goToLandingPage is true.
         * Otherwise PDF and Image items are marked complete and shown in the app, and every
         * remaining type is opened externally through openCatalogueItem. Each destination gets the
         * item's primary key as catalogueItemId.
         */
        fun viewContent(item: CatalogueItem, goToLandingPage: Boolean) {
            val navController: NavController =
                    Navigation.findNavController(homeActivity, R.id.home_nav_fragment)
            val bundle = Bundle()
            bundle.putString("catalogueItemId", item.primaryKey)
            when (item.friendlyType) {
                "Task" -> navController.navigate(R.id.taskLandingFragment, bundle)
                "Audio" -> navController.navigate(R.id.action_global_audioLandingFragment, bundle)
                "Event" -> navController.navigate(R.id.action_global_event_item, bundle)
                "Video" -> if (item.originalFilename.contains("package.zip")) {
                    // A video whose original file name contains package.zip, e.g.
                    // course_package.zip, goes to the file screen instead of the video landing
                    // screen.
                    navController.navigate(R.id.action_global_file_fragment_nav, bundle)
                } else {
                    navController.navigate(R.id.action_global_videoLandingFragment, bundle)
                }
                "Curriculum" -> navController.navigate(
                        R.id.action_global_curriculumLandingFragment,
                        bundle
                )
                else -> if (goToLandingPage) {
                    navController.navigate(R.id.action_global_file_fragment_nav, bundle)
                } else {
                    when (item.friendlyType) {
                        "PDF" -> {
                            // Completion is recorded as soon as the viewer is opened, before the
                            // user reads anything.
                            item.itemComplete((homeActivity.agyliaApplication))
                            // The viewer gets the local download path, so the file must already be
                            // on disk. When openContent is the caller, this branch is reached only
                            // once the download exists.
                            val path = item.getDownloadLocation(homeActivity)

                            val intent: Intent = Intent(homeActivity, PDFViewer::class.java)
                            intent.putExtra("FILE", path)
                            intent.putExtra("TITLE", item.name)
                            homeActivity.startActivity(intent)
                        }

                        "Image" -> {
                            item.itemComplete(homeActivity.agyliaApplication)

                            // -------------------------- IMAGE FULL SCREEN FRAGMENT --------------------------------------
                            val bundle = Bundle()
                            // This inner bundle shadows the outer one, so the image screen
                            // receives only the file path and no catalogueItemId.
                            bundle.putString(
                                    ImageFragment.PATH,
                                    item.getDownloadLocation(homeActivity)
                            )
                            navController.navigate(R.id.action_global_imageFragment, bundle)
                        }
                        else -> {
                            // Any friendly type other than PDF and Image is handed to an external
                            // app through openFile.
                            openCatalogueItem(item)
                        }
                    }
                }

        }
    }

    /**
     * Downloads one URL into the app's internal content folder in the background. execute takes
     * the file name first and the URL second. doInBackground streams the body to content/<name>
     * and publishes whole-percent progress, then onPostExecute opens the saved file or shows a
     * toast. The filename field carries the name from the background thread to onPostExecute.
     */
    class DownloadFileFromURL(controller: HomeActivityController) : AsyncTask<String, String, String>() {
        var url: URL? = null
        var filename:String = ""
        var controller: HomeActivityController= controller
        override fun onPreExecute() {
            super.onPreExecute()

        }

        override fun doInBackground(vararg params: String?): String? {
            try {

                // params[1] is the URL and params[0] the file name, matching the execute(fileName,
                // path) call in openWebfile.
                url = URL(params[1])

                // define destination location of file downloaded
                 filename = params[0].toString()

                val path = controller.homeActivity.filesDir

                val file = File(path, "content")
                // mkdir succeeds only the first time; it returns false when the folder already
                // exists, and the download carries on either way.
                if (file.mkdir()) {
                    Log.v("Message", path.toString())
                }

               File(getDownloadPath(controller.homeActivity,filename)).createNewFile()

                // This connection is used only for the length; the bytes are read from a second
                // stream opened on the same URL.
                val conn = url!!.openConnection()
                conn.connect()

                val lengthOfFile = conn.contentLength

                val isStream = url!!.openStream()

                val input: InputStream = BufferedInputStream(isStream, 8192)

                val outputPath = getDownloadPath(controller.homeActivity,filename)

                val fos = FileOutputStream(outputPath)

                // Reads up to 1024 bytes per pass. Only count bytes are written, since a read can
                // fill the buffer partly, as the last one usually does.
                val data = ByteArray(1024)

                var total: Long = 0
                do {
                    val count = input.read(data)
                    // read returns -1 at end of stream, which is the only way out of the loop.
                    if (count == -1) break
                    total += count.toLong()


                    // Progress is the whole percentage read so far: 250000 of 1000000 bytes gives
                    // (250000*100)/1000000 = 25, sent as the string "25". Multiplying before
                    // dividing keeps the Long arithmetic from rounding down to 0 early.
                    val progress = ((total * 100) / lengthOfFile).toInt().toString()
                    publishProgress(progress)
                    fos.write(data, 0, count)
                } while (true)

                fos.flush()
                fos.close()
                input.close()

                return filename
            } catch (e: Exception) {
                // Failures are logged, and onPostExecute gets null and opens nothing.
                Log.e("Error: ", e.message)
            }

            // The result is the file name on success, else null; onPostExecute builds the path
            // from filename.
            return null
        }



        // open the downloaded file once the task has finished
        override fun onPostExecute(result: String?) {
            if (result == null) {
                // onPostExecute runs on the main thread, so the toast can be shown directly.
                Toast.makeText(controller.homeActivity, "The file could not be downloaded", Toast.LENGTH_LONG).show()
                return
            }

            // openFile looks for this exact path among the files in the internal content folder,
            // which is where doInBackground wrote it.
            controller.openFile(getDownloadPath(controller.homeActivity,filename))
        }
        /**
         * Points at a content folder under the external files directory, unlike getContentPath,
         * which uses the internal filesDir that the download writes to.
         */
        fun  getDownloadFolder(context: Context): String {
            return context.getExternalFilesDir("")!!.absolutePath + "/content/"
        }

        /**
         * Joins the internal content folder and the name, e.g. report.pdf gives
         * <filesDir>/content/report.pdf.
         */
        fun getDownloadPath(context: Context, name: String): String {
            return getContentPath() + name
        }
        /**
         * The path always ends with a slash so that a bare name can be appended to it.
         */
        fun getContentPath():kotlin.String {
            val path = controller.homeActivity.filesDir
            val file = File(path, "content")
            return file.absolutePath + "/"
        }
    }

    fun saveFile(url: String, name:String) {
        try {
            BufferedInputStream(URL("http://example.com/my-file-path.txt")
                    .openStream()).use { input ->
                FileOutputStream("/Users/username/Documents/file_name.txt").use { output ->
                    val dataBuffer = ByteArray(1024)
                    var bytesRead: Int
                    while ((input.read(dataBuffer, 0, 1024).also { bytesRead = it }) != -1) {
                        output.write(dataBuffer, 0, bytesRead)
                    }
                }
            }
        } catch (e: IOException) {
            // I/O failures are ignored
        }
    }

    /**
     * Opens the item's local download location in an external viewer through openFile.
     */
    fun openCatalogueItem(item: CatalogueItem) {
        openFile(item.getDownloadLocation(homeActivity))
    }

    /**
     * Downloads path into the content folder as fileName, then opens it; the arguments are given
     * in the order DownloadFileFromURL reads them.
     */
    fun openWebfile(path: String, fileName: String) {
        DownloadFileFromURL(this).execute(fileName, path)

    }

    /**
     * Looks for path among the files in the internal content folder and builds a FileProvider
     * content URI for it, or builds one straight from the path when no entry matches. It then sets
     * the URI as the activity's OK result and starts an ACTION_VIEW intent with read permission
     * granted, so the receiving app can read a file in private storage.
     */
    fun openFile(path: String) {
        val returnIntent = Intent("${homeActivity.packageName}.ACTION_RETURN_FILE")

        val filesDir = homeActivity.filesDir

        // Only direct children of content are searched; a file in a subfolder never matches and
        // takes the fallback branch.
        val list = File(filesDir, "content").listFiles()!!
        // The result stays cancelled unless a viewer intent is built below.
        homeActivity.setResult(Activity.RESULT_CANCELED, null)
        var foundFile: File? = null
        val it = arrayOfNulls<String>(list.size)

        for (i in list.indices) {
            it[i] = "it = $i"
        }
        for (element in list) {

            // Matching compares exact absolute path strings, so another spelling of the same file,
            // e.g. one with a doubled slash, does not match.
            if (path == element.getAbsolutePath()) {
                foundFile = File(element.absolutePath)
            }
        }

        var fileUri: Uri? = null

        if (foundFile != null) {
            try {
                // Throws IllegalArgumentException when the file lies outside the paths configured
                // for this provider authority. fileUri then stays null and the fallback branch
                // runs.
                fileUri = FileProvider.getUriForFile(
                        homeActivity,
                        "${homeActivity.packageName}.fileprovider",
                        foundFile)
            } catch (e: IllegalArgumentException) {
                Log.e("File Selector",
                        "The selected file can't be shared: $foundFile")
            }
        }
        if (fileUri != null) {
            try {
                // The MIME type comes from the provider, so the system can choose a viewer by file
                // type.
                returnIntent.setDataAndType(fileUri,
                        homeActivity.contentResolver.getType(fileUri))
                // The custom ACTION_RETURN_FILE action is replaced with ACTION_VIEW before the
                // intent is used.
                returnIntent.action = Intent.ACTION_VIEW
                returnIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                homeActivity.setResult(Activity.RESULT_OK, returnIntent)

                homeActivity.startActivity(returnIntent)

            } catch (e: ActivityNotFoundException) {
                // no application can open this file
            }
        } else {


            // Fallback for a path that matched nothing in the content folder: the URI is built
            // directly from the path.
            val file = File(path)

            val uri =
                    FileProvider.getUriForFile(
                            homeActivity,
                            "${homeActivity.packageName}.fileprovider",
                            file)

            try {

                returnIntent.setDataAndType(uri, homeActivity.contentResolver.getType(uri))
                returnIntent.action = Intent.ACTION_VIEW
                returnIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                homeActivity.setResult(Activity.RESULT_OK, returnIntent)

                homeActivity.startActivity(returnIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                        homeActivity,
                        "No application installed to open this file type",
                        Toast.LENGTH_LONG
                ).show()
            }
        }

    }

    /**
     * Dispatches an action URI by its scheme. learner-portal, ce, forum, link and chatbot are
     * handled. A URI without a scheme, or with any other scheme, does nothing.
     */
    fun performAction(actionUri: String) {
        val uri = Uri.parse(actionUri)
        val navController: NavController =
                Navigation.findNavController(homeActivity, R.id.home_nav_fragment)

        when {
            // A string with no scheme, e.g. a bare word, is not an action.
            uri.scheme == null -> {

                return
            }
            uri.scheme == "learner-portal" -> {

                // The learner-portal and chatbot branches require a stored profile, and this
                // branch also requires the application scope; each is asserted non-null.
                val user =
                        ((homeActivity.application as AgyliaApplication).userProfileService).userProfileFromRealm

                val intent = Intent(
                        homeActivity,
                        LearnerPortalActivity::class.java
                )

                // Only the loc query parameter is passed on to the portal, together with the app's
                // API key and host; one without loc does nothing.
                intent.putExtra("loc", Uri.parse(uri.getQueryParameter("loc") ?: return).toString())
                intent.putExtra("key", homeActivity.agyliaApplication.applicationScope!!.getApiKey())
                intent.putExtra("host", homeActivity.agyliaApplication.applicationScope!!.getHost())
                intent.putExtra("user", user!!.username)
                homeActivity.startActivity(intent)
            }
            uri.scheme == "ce" -> {
                val id = uri.host
                val catalogueService: CatalogueService = homeActivity.agyliaApplication.catalogueService
                val item: CatalogueItem? = catalogueService.getItemById(id!!)
                // Ids missing from the local catalogue are ignored. A found item goes through
                // viewContent with goToLandingPage true, so it opens a landing or file screen
                // rather than a viewer.
                if (item != null) {
                    viewContent(item, true)
                }
            }
            uri.scheme == "forum" -> {
                // Only signed-in users reach the forum, which receives the whole action URI and
                // the API key; everyone else gets a warning toast.
                if ((homeActivity.application as AgyliaApplication).userProfileService.isSignedIn()){
                    val bundle = Bundle()

                    bundle.putString("uri", actionUri)
                    bundle.putString("secret", homeActivity.agyliaApplication.applicationScope?.getApiKey())
                    navController.navigate(R.id.action_global_forumFragment, bundle)
                }else {
                    Toast.makeText(homeActivity,R.string.unauthed_forum_warning,Toast.LENGTH_LONG).show()
                }


            }
            // link URIs open their loc query parameter in whatever app handles VIEW for it; one
            // without loc does nothing.
            uri.scheme == "link" -> {
                val intent =
                        (Intent(
                                Intent.ACTION_VIEW, Uri.parse(
                                uri.getQueryParameter(
                                        "loc"
                                ) ?: return
                        )
                        ))
                // When no installed app handles the link, the user gets a toast instead of an
                // error.
                try {
                    homeActivity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(homeActivity, "No application installed to open this link", Toast.LENGTH_LONG).show()
                }

            }

            uri.scheme == "chatbot" -> {

                val user =
                        ((homeActivity.application as AgyliaApplication).userProfileService).userProfileFromRealm

                val uri = bundleOf(
                        "uri" to actionUri, "name" to user!!.forename
                        , "userid" to user.username
                )
                val intent = Intent(
                        homeActivity,
                        ChatBotActivity::class.java
                )

                // The chat activity gets the username, the forename and the full action URI as
                // extras.
                intent.putExtra("uid", user.username)
                intent.putExtra("name", user.forename)
                intent.putExtra("uri", actionUri)

                homeActivity.startActivity(intent)
            }
        }

    }

    /**
     * Opens an item. It first decides whether a usable local copy exists: the download location
     * must exist, and when latestVersion is true the stored download must not be older than the
     * catalogue's version. Then it routes by type: file items are downloaded or viewed, link items
     * open their link text externally and are marked complete, and SCORM and Tincan packages open
     * as courses. Any other type does nothing.
     */
    fun openContent(item: CatalogueItem, latestVersion: Boolean) {
        var exists = false
        var path = ""
        path = item.getDownloadLocation(homeActivity)
        if (File(path).exists()) {
            exists = true
        }

        if (latestVersion) {
            // Check if the catalogue item is newer than the downloaded one
            val realmItem: ItemDownload? =
                    (homeActivity.application as AgyliaApplication).realmDB.getItemDownViaIdOrNull(
                            item.id
                    )

            if (realmItem != null) {
                // A stored version of 2 against a catalogue version of 3 is stale, so the old
                // folder is deleted in the background and the item is treated as not downloaded.
                // An equal or newer stored version is kept.
                if (realmItem.contentVersion < item.contentVersion) {

                    DeleteFileTask(homeActivity.applicationContext).execute(
                            item.getDownloadFolder(
                                    homeActivity.applicationContext
                            ), item
                    )

                    // Set straight away, not after the deletion ends, so the routing below never
                    // opens the stale copy.
                    exists = false
                }
            }
        }

        val navController: NavController =
                Navigation.findNavController(homeActivity, R.id.home_nav_fragment)
        val bundle = Bundle()
        bundle.putString("catalogueItemId", item.primaryKey)
        // Only the file branch needs an exact lowercase match, so "File" and "FILE" both reach it;
        // the other branches compare against the constants as they stand.
        when (item.type!!.toLowerCase()) {

            "file" -> {
                // Audio and video are never queued for download here. Packaged ones with
                // package.zip open as courses, and the others go to their landing screens.
                if (item.friendlyType == "Audio" || item.friendlyType == "Video") {


                    if (item.originalFilename.contains("package.zip")) {
                        openCourse(item, exists)
                    } else {
                        viewContent(item, false)
                    }
                } else {


                    // A missing file is queued with the download manager, and the download screen
                    // is shown for the same item.
                    if (!exists) {
                        homeActivity.agyliaApplication.downloadManager.addDownloadTask(
                                item, true
                        )
                        navController.navigate(R.id.action_global_download_fragment_nav, bundle)
                    } else {
                        viewContent(item, false)
                    }
                }
            }
            CatalogueItem.TYPE_LINK -> {


                val uri = Uri.parse(item.linkText)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // Completion is recorded when the link is launched.
                item.itemComplete(homeActivity.agyliaApplication)
                homeActivity.startActivity(intent)
            }
            CatalogueItem.TYPE_SCORM, CatalogueItem.TYPE_TINCAN -> openCourse(item, exists)
        }
    }

    /**
     * An offline launch needs isDownloaded and uses the local download folder as the start URL;
     * Video never launches offline. Otherwise a network is required: the cloud service resolves
     * the course URL, and foundItemDownloadUrl starts the content activity in online mode. With no
     * network nothing happens.
     */
    fun openCourse(item: CatalogueItem, isDownloaded: Boolean) {
        if (isDownloaded && item.friendlyType != "Video") {
            // The start is recorded before the content activity launches, in both modes.
            item.itemStart(homeActivity.agyliaApplication)
            val intent = Intent(homeActivity, TincanContentActivity::class.java)
            intent.putExtra("ITEMID", item.id)
            intent.putExtra("STARTURL", item.getDownloadFolder(homeActivity.applicationContext))
            intent.putExtra("LAUNCH_MODE", "offline")
            homeActivity.startActivity(intent)
        } else {

            if (homeActivity.isNetworkAvailable()) {

                CloudContentService(homeActivity.agyliaApplication).fetchItemDownloadUrls(
                        item,
                        object : CloudContentCallback {

                            // The start URL is taken from the response for the item passed to this
                            // callback.
                            override fun foundItemDownloadUrl(
                                    item: CatalogueItem,
                                    requestResponse: ContentRequestResponse
                            ) {
                                val courseUrl = requestResponse.getCourseUrl(item)
                                item.itemStart(homeActivity.agyliaApplication)
                                val intent =
                                        Intent(homeActivity, TincanContentActivity::class.java)
                                intent.putExtra("ITEMID", item.id)
                                intent.putExtra("STARTURL", courseUrl)
                                intent.putExtra("LAUNCH_MODE", "online")
                                (homeActivity).startActivity(intent)
                            }

                            override fun foundAttachmentDownloadUrl(
                                    name: String,
                                    url: String,
                                    requestResponse: ContentRequestResponse
                            ) {
                                TODO("Not yet implemented")
                            }

                            override fun foundTaskEvidenceURL(
                                    attachment: Attachment,
                                    name: String,
                                    url: String,
                                    host: String,
                                    requestResponse: ContentRequestResponse
                            ) {
                            }

                            // Progress and stop events play no part in launching a course.
                            override fun publishProgress(progress: Int) {}
                            override fun downloadStopped() {}
                        },
                        false
                )
            }
        }
    }

    /**
     * Starts the full-screen player at currentTime. Request code 1000 lets the activity tell this
     * result apart in onActivityResult.
     */
    fun openFullScreenVideo(path: String, currentTime: Int) {
        val intent = Intent(homeActivity, FullScreenVideoActivity::class.java)
        intent.putExtra("PATH", path)
        intent.putExtra("TIME", currentTime)
        homeActivity.startActivityForResult(intent, 1000)
    }

    /**
     * Tells the user that required profile fields are missing. Its only button, OK, navigates to
     * the logout dialog destination with go_to_edit set to true.
     */
    fun showInvalidUserDialog() {
        val builder = AlertDialog.Builder(homeActivity)
        builder.setTitle("Missing Information")
        builder.setMessage("You are missing some required profile information. Please provide the missing information now.")
        builder.setNegativeButton(
                "OK",

                DialogInterface.OnClickListener { dialog, id ->

                    val navController: NavController =
                            Navigation.findNavController(
                                    homeActivity,
                                    R.id.home_nav_fragment
                            )

                    val bundle = Bundle()
                    bundle.putBoolean("go_to_edit", true)
                    navController.navigate(R.id.logoutDialogFragment, bundle)

                }
        )

        val dialog = builder.create()

        dialog.show()

    }

    /**
     * Request code that marks the create-document result in the activity's onActivityResult.
     */
    private val WRITE_REQUEST_CODE = 43

    /**
     * Asks the system document picker to create a document of mimeType named fileName. The chosen
     * URI comes back in the activity's result for WRITE_REQUEST_CODE.
     */
    private fun createFile(mimeType: String, fileName: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mimeType
            putExtra(Intent.EXTRA_TITLE, fileName)
        }
        homeActivity.startActivityForResult(intent, WRITE_REQUEST_CODE)
    }


    /**
     * Finds the first configured home item whose source is static, and inside it the first default
     * item whose ref is focus. Returns null when either is missing or the item list is null;
     * applicationConfig itself must already be loaded.
     */
    fun getFocusedTile(): HomeItemEntry? {
        val staticItem = (homeActivity.application as AgyliaApplication).applicationConfig!!.getItems()?.find {
            it.source == "static"
        }
        return staticItem?.defaultItems?.find {
            it.ref == "focus"
        }
    }
}
