/*
 * Shows the integer passed under the "object" argument in the value text view. When there are no
 * arguments or that key is absent, the text keeps whatever the layout sets.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.R

class DemoObjectFragment : Fragment() {
    private val ARG_OBJECT = "object"
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_collection_object, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        var args = arguments
        if (args != null) {
            // Checked first because getInt returns 0 for a missing key, which would otherwise show
            // as "0".
            if (!args.containsKey(ARG_OBJECT)) {
                args = null
            }
            if (args != null) {
                val textView = view.findViewById<TextView>(R.id.value)
                textView.text = args.getInt(ARG_OBJECT).toString()
            }
        }
    }
}
