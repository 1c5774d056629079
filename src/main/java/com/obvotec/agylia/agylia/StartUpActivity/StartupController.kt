/*
 * Runs app startup. Once the loading fragment is shown, it asks the Consul service for theme and
 * scope, and that service answers through the ConsulServiceCallback methods here. Each answer is
 * stored on the application object, and the theme, service list, task service and config are also
 * written to Realm. The scope answer leads to a CCR request, the service list to a config request,
 * and the config to a catalogue update. Next, a SHA file and then a resources zip, both named from
 * the device language and scope name, are fetched through cloud content download URLs. Failed
 * responses on this path fall through to goToStartActivity, which builds the translation map and
 * either opens HomeActivity or tells another host that downloading is done.
 */
package com.obvotec.agylia.agylia.StartUpActivity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme
import com.obvotec.agylia.agylia.Data.TaskService
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.OfflineActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentAPIManager
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentRequest
import com.obvotec.agylia.agylia.Service.CloudContent.ContentRequestResponse
import com.obvotec.agylia.agylia.Service.ConfigServices.ConsulService
import com.obvotec.agylia.agylia.Service.ConfigServices.ConsulServiceCallback
import com.obvotec.agylia.agylia.Util.DownloadResources
import com.obvotec.agylia.agylia.Util.DownloadShaFile
import com.obvotec.agylia.agylia.Util.Logger
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.HashMap
import java.util.regex.Pattern
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StartupController (activity: BaseActivity): ConsulServiceCallback {

    var activity = activity
        internal set
    /**
     * Built once at construction and given the activity held at that moment, so a later
     * reassignment of activity does not reach it. Its answers come back to this controller as the
     * ConsulServiceCallback.
     */
    internal var consulService = ConsulService(this.activity, activity.getString(R.string.consul_name))

    fun goToOffline() {
        val intent = Intent(activity, OfflineActivity::class.java)
        activity.startActivity(intent)
    }

    fun showSplashScreen() {
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.replace( R.id.your_placeholder, SplashFragment.newInstance() )
        // commitAllowingStateLoss lets the swap go through even after the activity has saved its
        // state, where a plain commit would throw.
        transaction.commitAllowingStateLoss()
    }

    fun showLoadingFragment() {
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.replace( R.id.your_placeholder, StartUpFragment.newInstance() )
        transaction.commitAllowingStateLoss()
        // The theme and scope requests go out back to back. The code here never waits for one
        // answer before sending the next request, so their callbacks can arrive in either order.
        getTheme()

        getScope()

    }

    fun getScope() {
        consulService.getScope(this)
    }

    fun getTheme() {
        consulService.getConsulTheme(this)

    }

    override fun fetchedTheme(theme: ApplicationTheme) {
        (activity.applicationContext as AgyliaApplication)
            .setAppTheme(theme)
        // The delete and insert run in one transaction, so Realm keeps only the latest theme and
        // never holds old and new rows together.
        activity.realmDB!!.realm.executeTransaction {
            it.delete(ApplicationTheme::class.java)
            it.insert(theme)
        }
    }

    override fun fetchedScope(scope: ApplicationScope) {
        (activity.applicationContext as AgyliaApplication)
            .setApplicationScope(scope)

        activity.agyliaApplication
            .catalogueService

        // The CCR request uses the scope's environment, so it can only be sent after the scope has
        // arrived.
        consulService.getCCR(this, scope.getEnv())
    }


    override fun fetchedService(services: List<ApplicationService>?) {
        (activity.applicationContext as AgyliaApplication)
            .applicationService = services
        // The stored service list is replaced as a whole. appService[0] later supplies the cloud
        // content address and port.
        activity.realmDB!!.realm.executeTransaction {
            it.delete(ApplicationService::class.java)
            it.insert(services)
        }

        // The config is only requested after the service list is saved.
        consulService.getConsulConfig(this)
    }

    override fun fetchedTaskService(service: TaskService) {
        (activity.applicationContext as AgyliaApplication)
            .taskService = service
        activity.realmDB!!.realm.executeTransaction {
            it.delete(TaskService::class.java)
            it.insert(service)
        }
        (activity.applicationContext as AgyliaApplication).getApplicationScope()
    }

    override fun fetchedConfig(config: ApplicationConfig) {
        // The config is saved to Realm and set on the application before the catalogue update
        // starts.
        activity.realmDB!!.storeApplicationConfig(config)

        (activity.applicationContext as AgyliaApplication)
            .setApplicationConfigg(config)

        activity.realmDB!!.realm.executeTransaction {
        }
        val catalogueService = activity.agyliaApplication
            .catalogueService
        // The scope is read before the update starts and is passed on no matter what the success
        // flag says, so a failed catalogue update still moves on to the SHA fetch.
        val scope = activity.agyliaApplication.applicationScope
        catalogueService.updateCatalogue(object : CatalogueService.UpdateCatalogueCallback {
            override fun onUpdateComplete(success: Boolean) {
                fetchSHAResources(scope)
            }
        })
    }

    fun goToStartActivity() {
        // Only StartupActivity builds translations and opens HomeActivity. Any other host is told
        // through downloadComplete instead. A host already finishing has moved on once already.
        if (activity.isFinishing) return
        if (activity is StartupActivity) {
            // Translations are loaded before HomeActivity starts, so the map is ready when Home
            // opens. On the path with no SHA file this method can run twice. The isFinishing check
            // turns the second call into a no-op.
            processTranslationFile()
            val intent = Intent(activity, HomeActivity::class.java)
            // A tapped notification's extras (CONTENT_REF, PRIMARY_KEY) go on to Home.
            intent.putExtras(activity.intent)
            activity.startActivity(intent)
            activity.finish()
        } else {
            activity.downloadComplete()
        }
    }

    // Uses the downloaded localisation for non-English locales, otherwise falls back to replacement.strings
    private fun checkFilePath(): String {
        // Example: with language "fr" and locales.bundle/Localizable.strings present, that file is
        // used. With language "en", replacement.strings is used even if the bundle file exists.
        val locale = activity.resources.configuration.locale.language
        var stringsPath: String? = null
        val folderPath = activity.filesDir?.absolutePath + "/locales.bundle"
        val fileName = "Localizable.strings"
        val defaultFilePath = "$folderPath/$fileName"
        val localizableFile = File(defaultFilePath)
        if (localizableFile.exists() && !locale.equals("EN", ignoreCase = true)) {
            stringsPath = localizableFile.absolutePath
        } else {
            val replacementFile = File(activity.filesDir?.absolutePath + "/replacement.strings")
            if (replacementFile.exists()) {
                stringsPath = replacementFile.absolutePath
            }
        }
        // Throws if neither file exists. processTranslationFile catches this and falls back to
        // replacementMap.
        return stringsPath!!
    }

    fun processTranslationFile() {
        val dictionary = HashMap<String, String>()
        try {
            val filePath = checkFilePath()
            // The whole file is read at once and decoded as UTF-16.
            val lines = BufferedReader(InputStreamReader(FileInputStream(filePath), "UTF16")).readText()

            // MULTILINE makes ^ and $ match at each line, so each entry of the form "key" =
            // "value"; must sit alone on its own line, and nothing may follow the semicolon.
            val pattern = Pattern.compile("^\\s*\"(.*)\"\\s*=\\s*\"(.*)\";$",
                Pattern.MULTILINE)
            val matcher = pattern.matcher(lines)
            while (matcher.find()) {
                // Example: "Line\nTwo" = "Hi"; becomes key "linetwo" with value "Hi". The key
                // loses literal backslash-n sequences and is lowercased, while the value is kept
                // as written. If a key repeats, its last entry wins.
                val key = matcher.group(1).replace("[\n\r\"]", "").replace("\\n","").toLowerCase()
                val value = matcher.group(2)
                dictionary[key] = value
            }
            activity.agyliaApplication
                .translationMap = dictionary
        } catch (e: Exception) {
            Log.v("Startup","$e : processTranslationFile")
            // Any failure falls back to replacementMap: a missing file, a decoding error, or no
            // path at all.
            activity.agyliaApplication
                .translationMap = activity.agyliaApplication.replacementMap
        }
    }

    fun fetchSHAResources(scope: ApplicationScope?) {
        val res = activity.resources
        val conf = res.configuration
        val locale = conf.locale
        val lang = locale.language
        // Throws if scope is null. Example: language "de" with scope name "uk" asks for
        // "de-uk-resources.sha".
        val resourceRegion = scope!!.getName()
        val fileName = "$lang-$resourceRegion-resources.sha"
        val cloudContentRequest = CloudContentRequest(fileName, "agylia-app-resources")
        // The first service entry supplies both the address and the port. An empty list throws
        // here.
        val cloudContentService = activity.agyliaApplication
            .appService[0].serviceAddress
        val cloudContentPort = activity.agyliaApplication
            .appService[0].servicePort
        val cloudContent = CloudContentAPIManager(cloudContentService, cloudContentPort, scope)
        cloudContent.getDownloadUrl(cloudContentRequest, object : Callback<ContentRequestResponse> {
            override fun onResponse(call: Call<ContentRequestResponse>,
                                    response: Response<ContentRequestResponse>) {
                if (response.isSuccessful) {
                    val contentResponse = response.body()
                    // The URL is built from the first host, the launch path and the token. The
                    // response's ref is passed to the downloader with it.
                    val downloadUrl = "https://${contentResponse!!.hosts[0]}${contentResponse.launch}?access_token=${contentResponse.token}&bypass_rewrite=true"
                    val shaDownloader = DownloadShaFile(activity, this@StartupController)
                    shaDownloader.execute(downloadUrl, contentResponse.ref)

                } else {
                    // On an error response or failure, this is logged and startup moves on as
                    // after a failed SHA download.
                    Logger.getInstance().createFlurryLog("StartupController", "Fetched sha unSuccessful: ${response.message()}")
                    // A null name sends downloadedResourcesSha down its branch that clears the
                    // stored SHA.
                    downloadedResourcesSha(null)
                }
            }

            override fun onFailure(call: Call<ContentRequestResponse>, t: Throwable) {
                t.toString()
                val message = t.message
                val comment = "Fetched sha Failed: $message"
                Logger.getInstance().createFlurryLog("StartupController", comment)
                downloadedResourcesSha(null)
            }
        })
    }

    /**
     * Prefs come from getPreferences, so they belong to this activity's class, and commit writes
     * them synchronously. A non-empty name is stored as its full path under filesDir before the
     * zip download starts.
     */
    fun downloadedResourcesSha(fileName: String?) {
        try {
            if (fileName != null && fileName != "") {
                val root = activity.filesDir
                val path = "${root.absolutePath}/$fileName"
                val sharedPref = activity.getPreferences(Context.MODE_PRIVATE)
                val editor: SharedPreferences.Editor = sharedPref!!.edit()
                editor.putString("RESOURCESSHA", path)
                editor.commit()
                downloadResources()
            } else {
                val sharedPref = activity.getPreferences(Context.MODE_PRIVATE)
                val editor: SharedPreferences.Editor = sharedPref!!.edit()
                // A null string removes the key, so an old SHA path does not survive a failed
                // download.
                editor.putString("RESOURCESSHA", null)
                editor.commit()
                // The zip is still requested, and startup also moves on straight away without
                // waiting for it.
                downloadResources()
                goToStartActivity()
            }
        } catch (e: Exception) {
            // If an earlier step in the try block throws, the steps after it are skipped. For
            // example, if downloadResources throws, the goToStartActivity call in the else branch
            // never runs.
            e.printStackTrace()
        }
    }

    fun downloadResources() {
        val res = activity.resources
        val conf = res.configuration
        val locale = conf.locale
        val lang = locale.language
        val scope = activity.agyliaApplication.getApplicationScope()
        val resourceRegion = scope?.getName()
        // Uses the same language and scope-name pattern as the SHA file, such as
        // "de-uk-resources.zip". A scope that is not set throws at scope!! below.
        val fileName = "$lang-$resourceRegion-resources.zip"
        val cloudContentRequest = CloudContentRequest(fileName,"agylia-app-resources")
        val cloudContentService = activity.agyliaApplication
            .appService[0].serviceAddress
        val cloudContentPort = activity.agyliaApplication
            .appService[0].servicePort
        val cloudContent = CloudContentAPIManager(cloudContentService,cloudContentPort, scope!!)
        cloudContent.getDownloadUrl(cloudContentRequest, object : Callback<ContentRequestResponse> {
            override fun onResponse(call: Call<ContentRequestResponse>,
                                    response: Response<ContentRequestResponse>) {
                if (response.isSuccessful) {
                    val contentResponse = response.body()
                    val downloadUrl = "https://${contentResponse!!.hosts[0]}${contentResponse.launch}?access_token=${contentResponse.token}&bypass_rewrite=true"
                    val resourcesDownloader = DownloadResources(activity, this@StartupController)
                    // The archive is handed to DownloadResources under the name "res.zip".
                    resourcesDownloader.execute(downloadUrl,"res.zip")
                } else {
                    Logger.getInstance().createFlurryLog("StartupController", "Download Resources unSuccessful: ${response.message()}")
                    // Error responses and failures both end startup the same way, by going on to
                    // goToStartActivity without resources.
                    goToStartActivity()
                }
            }

            override fun onFailure(call: Call<ContentRequestResponse>, t: Throwable) {
                t.toString()
                val message = t.message
                val comment = "Fetched Resources Failed: $message"
                Logger.getInstance().createFlurryLog("StartupController", comment)
                goToStartActivity()

            }
        })
    }
}
