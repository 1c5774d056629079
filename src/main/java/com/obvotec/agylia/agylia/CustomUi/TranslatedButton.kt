package com.obvotec.agylia.agylia.CustomUi

import android.content.Context
import android.util.AttributeSet
import android.util.Log

import androidx.appcompat.widget.AppCompatButton

import com.obvotec.agylia.agylia.AgyliaApplication

/**
 * Button that looks its own text up in the application's translation and replacement maps.
 */
class TranslatedButton : AppCompatButton {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // Runs on every attach, so text set in the layout or before attaching is checked.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        translate()
    }

    fun translate() {
        val app = context.applicationContext as AgyliaApplication
        // Same key as TranslatedTextView: lowercased, line breaks dropped.
        val key = text.toString().toLowerCase().replace("\n", "")
        val translated = app.translationMap[key] ?: app.replacementMap[key]
        if (translated != null)
            text = translated
        else
            Log.v("TRANSLATION_MISSING", text.toString())
    }
}
