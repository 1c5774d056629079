/*
 * Drops clicks that arrive within defaultInterval milliseconds of the last accepted click, and
 * passes the rest to onSafeCLick.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.os.SystemClock
import android.view.View

class SafeClickListener(private var defaultInterval: Int = 1000, private val onSafeCLick: (View) -> Unit) : View.OnClickListener {
    private var lastTimeClicked: Long = 0
    override fun onClick(v: View) {
        // With 1000: accept 5000, drop 5600, accept 6000.
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            return
        }
        lastTimeClicked = SystemClock.elapsedRealtime()
        onSafeCLick(v)
    }

}
