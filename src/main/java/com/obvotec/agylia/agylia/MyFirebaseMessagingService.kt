/*
 * Turns each push message's data payload into a record, saves it through RealmDB, then posts a
 * system notification whose tap opens StartupActivity with that record's key. onMessageReceived
 * adds "prime" and "id" entries to the payload map before passing it on. sendNotification then
 * uses that one id as both the PendingIntent request code and the notification id. groupName is
 * set from the package name before sendNotification reads it, so these notifications all share one
 * group.
 */
package com.obvotec.agylia.agylia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.obvotec.agylia.agylia.Data.StoredNotification
import com.obvotec.agylia.agylia.StartUpActivity.StartupActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Responsible for the handling of incoming Push notifications
 */
class MyFirebaseMessagingService: FirebaseMessagingService() {

    /**
     * Filled in by onMessageReceived and read by sendNotification's setGroup call.
     */
    var groupName = ""

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)

        remoteMessage!!.notification
        val data: MutableMap<String, String> = remoteMessage.data

        // The "message" data key is required: a payload without it throws here, before anything is
        // stored or shown.
        var storedMessage = remoteMessage.data["message"]!!
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date: String = sdf.format(Date())
        groupName = baseContext.packageName
        var storedNotification: StoredNotification = StoredNotification()

        storedNotification.message = storedMessage
        storedNotification.title = data["title"].orEmpty()
        storedNotification.date = date
        val millis = System.currentTimeMillis()
        // Masking keeps the low 28 bits of the clock, so the id is a non-negative Int. For
        // example, millis 0x123456789 gives 0x3456789. Ids repeat after 2^28 ms, which is about
        // 74.6 hours.
        val notificationId = (millis and 0x0FFFFFFF).toInt()
        storedNotification.id = notificationId
        // The key joins the formatted date and the id with a space, so two messages in the same
        // second still get different keys.
        storedNotification.primaryKey = "$date $notificationId"

        // sendNotification reads "prime" for the intent extra and "id" for the request code and
        // notification id.
        data.put("prime", storedNotification.primaryKey)
        data.put("id", storedNotification.id.toString())

        if (remoteMessage.data.containsKey("content_ref")) {
            storedNotification.contentRef = remoteMessage.data["content_ref"]!!
        }

        // Store the notification to realm instance
        val realmDB = RealmDB(applicationContext)
        // The record is stored before the notification is posted, so it already exists when the
        // PRIMARY_KEY extra is later used.
        realmDB.storeNotification(storedNotification)

        // Send the notification externally
        sendNotification(data)
    }

    private fun sendNotification(data: MutableMap<String, String>) {
        val bmp = BitmapFactory.decodeResource(resources, R.drawable.ic_notification)

        // A tap opens StartupActivity with the record key and, when present, the content
        // reference. CLEAR_TOP removes any activities above an existing StartupActivity instance.
        val intent = Intent(baseContext, StartupActivity::class.java)
        if (data.containsKey("content_ref")) {
            intent.putExtra("CONTENT_REF", data["content_ref"])
        }
        intent.putExtra("PRIMARY_KEY", data["prime"])
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // The request code is the per-message id, so each notification gets its own PendingIntent
        // with its own extras.
        val pendingIntent = PendingIntent.getActivity(
            baseContext,
            data["id"]!!.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_CANCEL_CURRENT
        )

        // The same id is used by the builder and by the channel created below, which links them on
        // Android O and later.
        val CHANNEL_ID = "channel_id"

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(data["title"])
            .setContentText(data["message"])
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
            .setContentInfo(data["title"])
            .setLargeIcon(bmp)
            .setLights(Color.RED, 1000, 300)
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .setSmallIcon(R.drawable.ic_notification)
            .setStyle(NotificationCompat.InboxStyle().addLine(data["message"]))
            .setGroup(groupName)
        val notificationManager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // From Android O a notification is only shown if its channel exists, so the channel is
        // created before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                        CHANNEL_ID,
                    "User Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT
                )

            channel.description = "channel description"
            channel.setShowBadge(true)
            channel.canShowBadge()
            channel.enableLights(true)
            channel.lightColor = Color.BLUE
            channel.enableVibration(true)
            channel.vibrationPattern =
                longArrayOf(100, 200, 300, 400, 500)

            notificationManager.createNotificationChannel(channel)
        }
        // Posts under the same id as the PendingIntent's request code.
        notificationManager.notify(data["id"]!!.toInt(), builder.build())
    }

}
