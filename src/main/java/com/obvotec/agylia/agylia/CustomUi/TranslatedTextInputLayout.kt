package com.obvotec.agylia.agylia.CustomUi

import android.content.Context
import android.util.AttributeSet
import android.util.Log

import com.google.android.material.textfield.TextInputLayout

import com.obvotec.agylia.agylia.AgyliaApplication

/**
 * TextInputLayout that looks its hint up in the application's translation and replacement maps.
 */
class TranslatedTextInputLayout : TextInputLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // Runs on every attach, so a hint set in the layout or before attaching is checked.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        translate()
    }

    fun translate() {
        val app = context.applicationContext as AgyliaApplication
        val current = hint ?: return
        // Same key as TranslatedTextView: lowercased, line breaks dropped.
        val key = current.toString().toLowerCase().replace("\n", "")
        val translated = app.translationMap[key] ?: app.replacementMap[key]
        if (translated != null)
            hint = translated
        else
            Log.v("TRANSLATION_MISSING", current.toString())
    }
}
