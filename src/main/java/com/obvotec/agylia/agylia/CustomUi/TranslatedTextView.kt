/*
 * A text view that, once attached to a window, replaces its own text using two string maps held by
 * the application object. translate() builds a key by lowercasing the current text and removing
 * newlines, tries the translation map first and then the replacement map, and logs the original
 * text at verbose level for each map that misses. A replacement hit also runs the translation
 * lookup on the swapped text. The application context must be an AgyliaApplication, or the cast
 * throws.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.content.Context
import android.util.AttributeSet
import android.util.Log

import androidx.appcompat.widget.AppCompatTextView

import com.obvotec.agylia.agylia.AgyliaApplication

class TranslatedTextView : AppCompatTextView
{
    constructor(context: Context) : this(context, null) {}
    constructor(context: Context,  attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    // Runs on every attach, so text set in the layout or before attaching is translated.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        translate()
    }

    fun translate() {
        val app: AgyliaApplication = context.applicationContext as AgyliaApplication
        // For example, "Sign\nIn" becomes the key "signin".
        val text: String = this.text.toString().toLowerCase().replace("\n", "")
        if(!checkForTranslation(app.translationMap,text))
            Log.v("TRANSLATION_MISSING",this.text.toString())
        if (!checkReplacements(app.replacementMap,text))
            Log.v("REPLACEMENT_MISSING",this.text.toString())
    }

    // Map keys must be lowercase to match, since the key is lowercased here even if the caller
    // already did so.
    fun checkForTranslation(map: HashMap<String, String>, value:String): Boolean {
        var key: String = value.toLowerCase()
            if(map.containsKey(key)) {
                this.setText(map.getValue(key))
                return true
            }
        return false
    }

    fun checkReplacements(map: HashMap<String, String>,value:String):Boolean {
        // The key comes from the text as it stands after checkForTranslation, still containing any
        // newlines, not from the value parameter.
        var key: String = this.text.toString().toLowerCase()
        if(map.containsKey(key)) {
            // Swap in the replacement text, then look the new text up in the translations; the
            // replacements are not run again, as the new text may itself be a key
            this.setText(map.getValue(this.text.toString().toLowerCase()))
            checkForTranslation((context.applicationContext as AgyliaApplication).translationMap, this.text.toString().toLowerCase().replace("\n", ""))
            return true
        }
        return false
    }
}
