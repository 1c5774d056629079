/*
 * Gives ExoPlayer's PlayerNotificationManager the playback notification's text, taking the title
 * from the catalogue item's name and the body from its description. It supplies no content intent
 * and no large icon.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.app.PendingIntent
import android.graphics.Bitmap

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager

class MediaDescriptionAdapter(fragment: Fragment, private val item: CatalogueItem) : PlayerNotificationManager.MediaDescriptionAdapter {

    /**
     * Never assigned after construction, so createCurrentContentIntent always returns null.
     */
    private val intent: PendingIntent? = null

    override fun getCurrentContentTitle(player: Player): String? {
        return item.name
    }

    override fun createCurrentContentIntent(player: Player): PendingIntent? {
        return intent
    }

    override fun getCurrentContentText(player: Player): String? {
        return item.description
    }

    /**
     * Returning null and never invoking callback means no large icon is shown, either now or after
     * a later load.
     */
    override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
        return null
    }

}
