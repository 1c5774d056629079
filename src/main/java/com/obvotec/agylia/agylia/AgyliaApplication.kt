/*
 * Sets up the app process at startup: it initializes Realm, Stetho and Flurry, registers
 * notification channels on Android O and later, builds the shared service objects, and installs a
 * Picasso singleton whose OkHttp client caches media images. Other code reads shared services,
 * theme, scope, configuration and text maps from this object. Theme and scope are stored as Gson
 * JSON in private SharedPreferences. Configuration and the service list are loaded lazily from
 * RealmDB. Each of these getters keeps its first non-null result in a field for the life of the
 * process. onCreate must finish before any lateinit service, userProfileInfo or signInResponse is
 * read.
 */
package com.obvotec.agylia.agylia

import android.annotation.TargetApi
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.AgyliaService.UserProfileService
import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme
import com.obvotec.agylia.agylia.Data.TaskService
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.Service.AuthenticatorService.SignInResponse
import com.obvotec.agylia.agylia.Tincan.StateCacheService
import com.obvotec.agylia.agylia.Tincan.StatementCacheService
import com.obvotec.agylia.agylia.Util.DownloadManager
import com.facebook.stetho.Stetho
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.flurry.android.FlurryAgent
import com.google.gson.Gson
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import io.realm.Realm
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Cache
import java.util.concurrent.TimeUnit

/**
 * Holds process-wide state, so every field below lives as long as the app process and is shared by
 * all callers.
 */
class AgyliaApplication : Application() {


    internal var appTheme: ApplicationTheme? = null
    var services = HashMap<String, String>()
        internal set
    internal var fields: Field? = null

    /**
     * Assigned in onCreate; reading this or any other lateinit property before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userProfileService: UserProfileService
        internal set
    lateinit var downloadManager: DownloadManager
        internal set
    var taskService: TaskService? = null
    var applicationService: List<ApplicationService>? = null
    var applicationConfig: ApplicationConfig? = null
    internal var applicationScope: ApplicationScope? = null
    internal var fbToken: String? = null

    lateinit var statementCacheService: StatementCacheService
        internal set
    lateinit var stateCacheService: StateCacheService
        internal set
    /**
     * translationMap holds the active texts, and replacementMap holds the built-in fallbacks that
     * onCreate fills and setTranslationMap copies in when it is given an empty map.
     */
    internal var translationMap: HashMap<String, String> = HashMap()
    internal var replacementMap: HashMap<String, String> = HashMap()
    lateinit var realmDB: RealmDB
        internal set

    /**
     * Each read queries userProfileService again, so the result follows whatever is currently
     * stored in Realm and is not cached here.
     */
    val userProfileInfo: UserProfile?
        get() = userProfileService.userProfileFromRealm
    val signInResponse: SignInResponse
        get() = userProfileService.userFromRealm




    override fun onCreate() {
        super.onCreate()
        val context = this
        // Realm.init runs before setupRealm and before the services are built, because Realm must
        // be initialized before any Realm instance is opened.
        Realm.init(context)
        Stetho.initialize(
                Stetho.newInitializerBuilder(context)
                        .enableDumpapp(Stetho.defaultDumperPluginsProvider(context))
                        .enableWebKitInspector(Stetho.defaultInspectorModulesProvider(context))
                        .build())
        // Notification channels exist only from API 26 (O), so both channel helpers are called
        // only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
            createAudioPlaybackNotificationChannel()
        }
        FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(context, resources.getString(R.string.flurry_key))
        val AWS_TOKEN_NAME = resources.getString(R.string.aws_token_name)
        setupRealm()
        userProfileService = UserProfileService(this)
        downloadManager = DownloadManager(this)
        statementCacheService = StatementCacheService(this)
        stateCacheService = StateCacheService(this)
        catalogueService = CatalogueService(this)
        configurePicasso()
        // These defaults are stored after every service is created, so setTranslationMap can fall
        // back to them only once onCreate has returned.
        replacementMap["search-empty"] = "No results found. Please change your query and try again."
        replacementMap["login-disclaimer"] = "By proceeding you acknowledge that you have read and agree to the documents listed above"
        replacementMap["password-complexity"] = "Password should be 8 characters including a number, an uppercase letter, lowercase letter and at least one special character"
        replacementMap["welcome-getting-started-empty"] = "No Getting Started content is currently available. Please check back later."

    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel id is derived from the app name resource, so anything that posts to this
        // channel must build the same string.
        val notificationChannelId = resources.getString(R.string.app_name) + "_channel_id"
        val channelName = getString(R.string.notifications)
        // IMPORTANCE_HIGH lets notifications on this channel make a sound and appear as heads-up
        // alerts.
        val mChannel = NotificationChannel(
                notificationChannelId,
                channelName, NotificationManager.IMPORTANCE_HIGH
        )
        mChannel.enableLights(true)
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.lightColor = Color.RED
        mChannel.enableVibration(true)
        mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)

        notificationManager.createNotificationChannel(mChannel)
        mChannel.setShowBadge(false)

    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createAudioPlaybackNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.media_channel_name)
            val description = getString(R.string.media_channel_description)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(EXOPLAYER_NOTIFICATION_CHANNEL, name, importance)
            channel.description = description
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    fun setupRealm() {
        // Replaces the shared realmDB each time it is called; it uses applicationContext so the
        // Realm wrapper does not hold a narrower context.
        realmDB = RealmDB(applicationContext)
    }

    fun getTranslationMap(): HashMap<String, String> {
        return translationMap
    }

    fun setTranslationMap(transMap: HashMap<String, String>) {
        // The caller's map becomes the live map, so later changes to it on either side are shared.
        // If it is empty, the four built-in defaults are put into it; for example, passing an
        // empty map leaves it with the four keys such as "search-empty".
        translationMap = transMap
        if (translationMap.size <= 0)
            translationMap.putAll(replacementMap)
    }

    fun getAppTheme(): ApplicationTheme? {
        // The theme is loaded from preferences only while the cached value is null. If nothing
        // parses from the stored JSON, the field stays null and the next call reads preferences
        // again.
        if (appTheme == null) {
            val sharedPreferences = getSharedPreferences("theme", Context.MODE_PRIVATE)
            val json = sharedPreferences.getString("THEME", "")
            appTheme = Gson().fromJson(json, ApplicationTheme::class.java)
        }

        return appTheme
    }

    /**
     * After the first load from a new RealmDB instance, the list is kept in applicationService, so
     * later changes in Realm are not seen until the field is cleared.
     */
    val appService: List<ApplicationService> get() {
        if (applicationService == null)
            applicationService = RealmDB(applicationContext).getApplicationService()
        return applicationService as List<ApplicationService>
    }

    fun setAppTheme(theme: ApplicationTheme) {
        val gson = Gson()
        val sharedPreferences = getSharedPreferences("theme", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("THEME", gson.toJson(theme))
        // commit writes synchronously before returning, so a getAppTheme call made right
        // afterwards, even from a fresh process, finds the new JSON.
        editor.commit()
        appTheme = theme

    }

    /**
     * Falls back to RealmDB only while applicationConfig is null; a value set through
     * setApplicationConfigg takes precedence.
     */
    val applicationConfigg: ApplicationConfig? get() {
        if (applicationConfig == null) {
            applicationConfig = RealmDB(applicationContext).getApplicationConfig()
        }
        return applicationConfig
    }


    fun setApplicationConfigg(applicationConfig: ApplicationConfig) {
        // The value is kept in memory only and is not written to Realm, so after a process restart
        // the getter reloads whatever Realm holds.
        this.applicationConfig = applicationConfig

    }

    fun getApplicationScope(): ApplicationScope? {
        if (applicationScope == null) {
            val sharedPreferences = getSharedPreferences("scope", Context.MODE_PRIVATE)
            val json = sharedPreferences.getString("scope", "")
            applicationScope = Gson().fromJson(json, ApplicationScope::class.java)
        }

        return applicationScope
    }

    fun setApplicationScope(applicationScope: ApplicationScope) {
        val gson = Gson()
        val sharedPreferences = getSharedPreferences("scope", Context.MODE_PRIVATE)
        // clear() removes every other entry in the "scope" preferences file before the JSON is
        // written, so that file only ever holds this single key.
        sharedPreferences.edit().clear().putString("scope", gson.toJson(applicationScope)).commit()
        this.applicationScope = applicationScope

    }

    fun getFieldss(): Field? {
        return fields
    }

    fun setFieldss(field: Field) {
        this.fields = field
    }

    private fun configurePicasso() {

        // Network interceptors run before OkHttp's cache stores a response, so the rewritten
        // headers below decide how long media stays cached.
        val client = OkHttpClient().newBuilder()
                .addNetworkInterceptor { chain ->
                    val originalResponse = chain.proceed(chain.request())
                    // Checks that there is at least one path segment before index 0 is read.
                    if (originalResponse.request().url().pathSegments().size > 0) {
                        // Media responses are kept in the cache for a week
                        if (originalResponse.request().url().pathSegments()[0] == "media-server" || originalResponse.request().url().host().indexOf("cm-media-store") != -1) {
                            val cacheControl = CacheControl.Builder()
                                    .maxAge(7, TimeUnit.DAYS)
                                    .build()

                            return@addNetworkInterceptor originalResponse.newBuilder()
                                    .removeHeader("Pragma")
                                    .removeHeader("Cache-Control")
                                    .header("Cache-Control", cacheControl.toString())
                                    .build()
                        } else {
                            return@addNetworkInterceptor originalResponse
                        }
                    } else {
                        return@addNetworkInterceptor originalResponse
                    }
                }
                .cache(Cache(this.cacheDir, 1024 * 1024 * 200))
                .addNetworkInterceptor(StethoInterceptor())
                .build()

        val built = Picasso.Builder(this).downloader(OkHttp3Downloader(client)).build()
        // Sets the singleton that Picasso.get() or Picasso.with() return. Picasso only accepts
        // this once, and calling it after the default instance has been created throws.
        Picasso.setSingletonInstance(built)

    }

    companion object {
        /**
         * Used as the channel id of the audio playback channel, so code that posts to that channel
         * must use the same value.
         */
        const val EXOPLAYER_NOTIFICATION_CHANNEL = "exoplayer-notifications"
        var instance: AgyliaApplication? = null
    }
    lateinit var catalogueService: CatalogueService
        internal set
}
