/*
 * A catalogue entry that Gson fills from JSON fields and Realm stores, with the behaviour that
 * goes with it. Download state is kept as a plain string and mapped to and from the DownloadState
 * enum. Download paths are built under the app's files directory, and each built path is checked
 * against that directory. The enrolment and completion strings are turned into display text. Start
 * and completion events become xAPI statement JSON, which is cached through the application's
 * statement service and then sent by the catalogue service, only while the user is signed in.
 */
package com.obvotec.agylia.agylia.Data.Catalogue

import android.content.Context
import android.util.Log
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.DownloadState
import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.File
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID

/**
 * Represents a CatalogueItem in the Catalogue.
 * This can be many things, from a Course or Curriculum, to a SCORM file,
 * or a Video file. Therefore, this needs to cover all possible combinations of
 * properties for these types and be expanded if new types are added.
 */

@RealmClass
open class CatalogueItem : RealmObject(), Serializable {

    @PrimaryKey
    lateinit var primaryKey: String

    /**
     * ID of this CatalogueItem
     */
    @SerializedName("Id")
    lateinit var id: String

    /**
     * Activity ID for the item, used in statements.
     */
    @SerializedName("ActivityId")
    lateinit var activityId: String

    /**
     * Indicates if the item is locked to the user
     */
    @Ignore
    var isLocked: Boolean = false

     /**
     * Display space use of item to the user
     */
    @Ignore
    var spaceUsed: Int = 0

    /**
     * Name of the CatalogueItem. This is displayed to the user
     * as the name / title of the item.
     */
    @SerializedName("Name")
    lateinit var name: String

    /**
     * Description of the CatalogueItem.
     */
    @SerializedName("Description")
    var description: String? = ""

    @SerializedName("CreatedOn")
    lateinit var createdOn: String

    @SerializedName("ModifiedOn")
    var modifiedOn: String = ""

    @SerializedName("PriorityOrder")
    var priorityOrder: Int = 0

    @SerializedName("Type")
    lateinit var type: String

    @SerializedName("FriendlyType")
    lateinit var friendlyType: String

    @SerializedName("ThumbnailUrl")
    lateinit var thumbnailUrl: String

    @SerializedName("LaunchPath")
    var launchPath: String = ""

    @SerializedName("TargetingMode")
    lateinit var targetingMode: String

    @SerializedName("Completion")
    lateinit var completion: String

    @SerializedName("Enrolment")
    lateinit var enrolmentStatus: String

    @SerializedName("EnrolmentMode")
    var enrolmentMode: String = ""

    // SCORM and Tin Can content is always stored as a package archive
    @SerializedName("OriginalFilename")
    var originalFilename: String = ""
        get() {
            // The type check runs on every read, so for these two types the stored field value is
            // never returned. This matches the fixed name that getDownloadLocation uses.
            if (type == TYPE_SCORM || type == TYPE_TINCAN) return "package.zip"
            return field
        }

    @SerializedName("ContentVersion")
    var contentVersion: Int = 0

    lateinit var image: String

    /**
     * Represents the download state of an item. It
     * may be not-downloaded, currently be downloaded,
     * or already downloaded.
     */
    var downloadState: String = "DEFAULT"

    fun getDownloadStateEnum(): DownloadState {
        if (downloadState==null) {
            return DownloadState.DEFAULT
        } else {
            when (downloadState) {
                "DEFAULT" -> return DownloadState.DEFAULT
                "QUEUED" -> return DownloadState.QUEUED
                "DOWNLOADED" -> return DownloadState.DOWNLOADED
                "PROCESSING" -> return DownloadState.PROCESSING
                "DOWNLOADING" -> return DownloadState.DOWNLOADING
            }
            // Any string outside the five known names falls back to DEFAULT, so a stored value
            // that cannot be recognised reads as not downloaded.
            return DownloadState.DEFAULT
        }
    }

    fun setDownloadState(downloadState: DownloadState) {
        Log.i(TAG, "setDownloadState: setting item $id to state ${downloadState.toString()}")
        when (downloadState) {
            // Each enum constant maps to a string that getDownloadStateEnum turns back into the
            // same constant.
            DownloadState.QUEUED -> this.downloadState = "QUEUED"
            DownloadState.DOWNLOADING -> this.downloadState = "DOWNLOADING"
            DownloadState.PROCESSING -> this.downloadState = "PROCESSING"
            DownloadState.DOWNLOADED -> this.downloadState = "DOWNLOADED"
            DownloadState.DEFAULT -> this.downloadState = "DEFAULT"
            else ->
                this.downloadState = "DEFAULT"
        }
    }

    fun canDownload(): Boolean {
        // Curriculum and link items, and any locked item, cannot be downloaded.
        return type != CatalogueItem.TYPE_CURRICULUM && type != CatalogueItem.TYPE_LINK && !isLocked
    }

    @SerializedName("Sessions")
    var sessions: RealmList<Session> = RealmList()

    @SerializedName("Platforms")
    var platforms: ItemParams? = null

    @SerializedName("Entries")
    var entries: RealmList<Entire> = RealmList()

    @SerializedName("LinkText")
    lateinit var linkText: String

    @SerializedName("Categories")
    var categories: RealmList<String> = RealmList<String>()

    val displayedCategories: String
        get() {
            var ret = ""
            var count = 0

            // Reads every stored Category from the Realm this object is managed by. The names are
            // then joined in the order of this item's category ids, so a duplicate id repeats its
            // name and an id with no matching category is skipped.
            val categories = realm.where(Category::class.java).findAll()
            // With no categories stored at all the result is "None". If categories exist but none
            // match, the result is an empty string. Example: ids [a, b] with a named Maths and b
            // named Art gives "Maths, Art".
            if (categories.size > 0) {
                for (categoryId in this.categories) {
                    for (cat in categories)
                        if (categoryId.equals(cat.id)) {
                            if (count > 0) ret += ", "
                            count++
                            ret += cat.name
                        }
                }
            } else ret = "None"
            return ret
        }

    lateinit var xAll: String

    fun getxAll(): String {
        return xAll
    }

    fun setxAll(xAll: String) {
        this.xAll = xAll
    }

    fun getDownloadFolder(context: Context): String {
        val fileDir = context.filesDir

        // The result is filesDir/content/<id>/ with a trailing slash, which callers append file
        // names to.
        val folder = fileDir.absolutePath + "/content/" + id + "/"
        // The path is canonicalised first, so an id containing ".." that resolves outside the
        // content directory throws. An empty id also throws, because the folder would then be the
        // content directory itself.
        requireInside(File(fileDir, "content"), folder)
        return folder
    }

    fun getDownloadLocation(context: Context): String {
        val folder = getDownloadFolder(context)

        // Archive types skip the check because the file name is fixed.
        if (type == TYPE_SCORM || type == TYPE_TINCAN)
            return folder + "package.zip"
        else {
            val location = folder + originalFilename
            // Stops originalFilename from climbing out of the item folder. An empty name throws as
            // well, because the location then canonicalises to the folder itself and not to a path
            // inside it.
            requireInside(File(folder), location)
            return location
        }
    }

    fun isDownloaded(context: Context): Boolean {
        // Only the folder's existence is checked, so a folder whose download was interrupted still
        // counts as downloaded.
        val folder = File(getDownloadFolder(context))
        return folder.exists()
    }

    // Size of the downloaded content in kilobytes, calculated once
    fun getSpaceUsed(context: Context): Int {
        if (spaceUsed == 0) {
            val folder = File(getDownloadFolder(context))
            if (folder.exists()) {
                // Bytes are divided by 1024 with integer division. Example: 5,000,000 bytes gives
                // 4882. A quotient above Int.MAX_VALUE makes parseInt throw.
                spaceUsed = Integer.parseInt((folderSize(folder) / 1024).toString())
            }
        }
        return spaceUsed
    }

    val completionState: String
        get() {
            // Non-enrolment licenses have a slightly confusing interaction with statuses
            val nonEnrolment = enrolmentMode == CatalogueItem.ENROLMENT_NO_APPROVAL
            // An item in RequiredWithNoApproval mode that is not enrolled shows "Not enrolled"
            // before its completion is looked at. Otherwise that mode, like NotRequired, reports
            // completion progress and not enrolment.
            return if (nonEnrolment && enrolmentStatus == CatalogueItem.ENROLMENT_NOT_ENROLLED) {
                "Not enrolled"
            } else if (enrolmentMode == CatalogueItem.ENROLMENT_NOT_REQUIRED || nonEnrolment) {
                when (completion) {
                    CatalogueItem.STATE_ATTEMPTED -> return "In progress"
                    CatalogueItem.STATE_COMPLETED -> return "Completed"
                    CatalogueItem.STATE_NOT_ATTEMPTED -> return "Not started"
                    else -> return ""
                }
            } else if (enrolmentStatus == CatalogueItem.ENROLMENT_NOT_ENROLLED) {
                "Not enrolled"
            } else if (enrolmentStatus == CatalogueItem.ENROLMENT_ENROLLED) {
                "Enrolled"
            } else if (enrolmentStatus == CatalogueItem.ENROLMENT_PENDING_ADMIN) {
                "Pending approval"
            } else ""
        }

    fun itemStart(application: AgyliaApplication) {
        if (!application.userProfileService.isSignedIn()) {
            return
        }

        var verbId: String? = null
        // The "experienced" statement is only produced while the item has not been attempted. For
        // any other completion state this method does nothing.
        if (completion == CatalogueItem.STATE_NOT_ATTEMPTED) {
            verbId = "http://adlnet.gov/expapi/verbs/experienced"
        }

        if (verbId != null) {
            val statementCacheService = application.statementCacheService
            // The statement is cached first and the send runs afterwards, so the sender can
            // include it.
            statementCacheService.CacheStatement(generateStatement(verbId, application.signInResponse.lrsConfig.agent, application.applicationContext))
            application.catalogueService.sendStatements()
        }
    }

    fun itemComplete(application: AgyliaApplication) {
        if (!application.userProfileService.isSignedIn()) {
            return
        }
        val statementCacheService = application.statementCacheService
        // Unlike itemStart, a completed statement is cached and sent on every call, whatever the
        // current completion state is.
        statementCacheService.CacheStatement(generateStatement("http://adlnet.gov/expapi/verbs/completed", application.signInResponse.lrsConfig.agent, application.applicationContext))
        application.catalogueService.sendStatements()
    }

    fun ToHomeItemEntry(): HomeItemEntry {
        val entry = HomeItemEntry()
        entry.ref = id
        entry.title = name
        entry.image = thumbnailUrl
        entry.detail = if (description != null) description!! else ""
        entry.action = "ce://$id"
        entry.priorityOrder = priorityOrder
        // An empty createdOn leaves the entry's created value untouched. modified is always
        // copied.
        if (createdOn.length > 0) entry.created = createdOn
        if (modifiedOn != null) entry.modified = modifiedOn
        return entry
    }

    private fun generateStatement(verbId: String, agentAsJSON: String, context: Context): String {
        val statementID = UUID.randomUUID().toString()
        val tz = TimeZone.getTimeZone("UTC")
        // Minute precision only. The pattern writes a literal Z, and the formatter is set to UTC
        // so that the Z is accurate.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'") // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz)
        val timestamp = df.format(Date())

        // agentAsJSON is inserted as raw JSON for the actor object, not as a quoted string. The
        // platform value is "app-android-" followed by the lowercased consul_name resource.
        return "{\n" +
                "  \"id\": \"$statementID\",\n" +
                "  \"timestamp\": \"$timestamp\",\n" +
                "  \"actor\": $agentAsJSON,\n" +
                "  \"verb\": {\n" +
                "    \"id\": \"$verbId\"\n" +
                "  },\n" +
                "  \"context\": {\n" +
                "    \"platform\": \"" + "app-android-" + context.resources.getString(R.string.consul_name).toLowerCase() + "\" \n" +
                "  },\n" +
                "  \"object\": {\n" +
                "    \"id\": \"" + activityId + "\",\n" +
                "    \"objectType\": \"Activity\"\n" +
                "  }\n" +
                "}"
    }

    fun getPlayTime(context: Context): Int {
        // Play times live in the private "TIMES" preferences file, keyed by item id. An item with
        // no stored time reads as 0.
        val prefs = context.getSharedPreferences("TIMES", Context.MODE_PRIVATE)
        return prefs.getInt(id, 0)
    }

    fun storePlayTime(context: Context, time: Int) {
        val prefs = context.getSharedPreferences("TIMES", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt(id, time)
        // commit writes synchronously, so the stored time can be read back as soon as this
        // returns.
        editor.commit()
    }

    val download: Unit
        get() {}

    fun checkItemState() {
        if (enrolmentMode == ENROLMENT_MODE_NO_SELF_ENROLMENT) {

        }
    }

    fun shouldHide(): Boolean {
        if (platforms != null) {
            // The comparison is exact and case-sensitive. Items without platform settings are
            // never hidden.
            if (platforms!!.phoneApp == "Hide") {
                Log.v("HIDE", name)
            }
            return platforms!!.phoneApp == "Hide"
        }
        return false
    }

    companion object {

        const val TAG = "CatalogueItem"

        val TYPE_TINCAN = "tincan"
        val TYPE_SCORM = "scorm"
        val TYPE_VIDEO = "Video"
        val TYPE_CURRICULUM = "curriculum"
        val TYPE_LINK = "link"
        val TYPE_FILE = "file"

        /**
         * These are the values that the completion field is compared against.
         */
        val STATE_NOT_ATTEMPTED = "NotAttempted"
        val STATE_ATTEMPTED = "Attempted"
        val STATE_COMPLETED = "Completed"
        val STATE_REJECTED = "Rejected"
        val STATE_PENDING = "PendingApproval" // Waiting for approval to run the item

        /**
         * These values are compared against both enrolmentMode and enrolmentStatus.
         */
        val ENROLMENT_NOT_REQUIRED = "NotRequired"
        val ENROLMENT_NOT_ENROLLED = "NotEnrolled"
        val ENROLMENT_PENDING_ADMIN = "PendingAdminApproval"
        val ENROLMENT_PENDING_USER = "PendingUserApproval"
        const val ENROLMENT_PENDING_SECOND_LEVEL = "PendingSecondLevelApproval"
        val ENROLMENT_NO_APPROVAL = "RequiredWithNoApproval" // Enrolment required but no approval process

        val ENROLMENT_ADMIN_APPROVAL = "RequiredWithAdminApprover"

        val ENROLMENT_ENROLLED = "Enrolled" // Enrolment required and user has been granted access
        val ENROLMENT_MODE_NO_SELF_ENROLMENT = "EnrollmentWithoutSelfEnrollment"


        private fun requireInside(base: File, path: String) {
            // The trailing separator stops a sibling such as "content2" from passing a prefix test
            // against "content". Canonical paths resolve ".." and symbolic links before the
            // comparison.
            val basePath = base.canonicalPath + File.separator
            val targetPath = File(path).canonicalPath
            if (!targetPath.startsWith(basePath)) {
                throw IllegalArgumentException("Path is outside of $basePath: $path")
            }
        }

        /**
         * Walks subdirectories recursively and sums the byte length of every file. A directory
         * that does not exist counts as 0.
         */
        fun folderSize(directory: File): Long {
            var length: Long = 0
            if (directory.exists()) {
                for (file in directory.listFiles()) {
                    if (file.isDirectory) length += folderSize(file)
                    else length += file.length()
                }
            }
            return length
        }
    }

}
