/*
 * Parses colour strings for Android's Color, moving a trailing alpha pair to the front.
 */
package com.obvotec.agylia.agylia.Util

import android.graphics.Color
import android.util.Log

internal object ColorParsing {
    fun ParseRGBA(rgbaString: String): Int {
        var colorString = rgbaString
        // #RRGGBBAA becomes #AARRGGBB, e.g. #11223380 gives #80112233; other lengths pass
        // unchanged.
        if (rgbaString.length == 9) {
            val alpha = rgbaString.substring(7, 9)
            val rgb = rgbaString.substring(1, 7)
            colorString = "#$alpha$rgb"
        }
        Log.i("Colorparse", "ParseRGBA: parsing " + rgbaString + " as "+colorString)

        return Color.parseColor(colorString)
    }
}
