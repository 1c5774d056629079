/*
 * Turns each incoming GCM push message into a local notification. The text stored under the
 * "default" key of the message bundle becomes the notification body and the app name becomes its
 * title. The notification also uses the device's default notification sound, lights and a
 * vibration pattern.
 */
package com.obvotec.agylia.agylia

import android.app.NotificationManager
import android.content.Context
import android.media.RingtoneManager
import android.os.Bundle

import androidx.core.app.NotificationCompat

import com.google.android.gms.gcm.GcmListenerService

class PushService : GcmListenerService() {

    override fun onMessageReceived(from: String?, data: Bundle?) {
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val message = data!!.getString("default")

        val mBuilder = NotificationCompat.Builder(this, resources.getString(R.string.app_name) + "_channel_id")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(resources.getString(R.string.app_name))
                .setContentText(message)
                .setLights(0xFFFF0000.toInt(), 3000, 3000)
                .setSound(sound)
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))

        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Because the id is fixed, each new push replaces the notification already on screen
        // instead of adding another one.
        val id = 1
        val notification = mBuilder.build()

        mNotificationManager.notify(id, notification)
    }
}
