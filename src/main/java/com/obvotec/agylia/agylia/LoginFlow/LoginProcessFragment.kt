/*
 * Inflates the loading layout and keeps a reference to its process_txt view. setText separately
 * stores a string in the lateinit text field, which throws if read before any setText call.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.R

class LoginProcessFragment : Fragment() {
    internal lateinit var processText: TextView
    internal lateinit var text: String
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.loading_fragment, container, false)
        processText = view.findViewById(R.id.process_txt)
        return view
    }

    /**
     * Only stores the value, so it works before or after onCreateView.
     */
    fun setText(text: String) {
        this.text = text
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

    }
}
