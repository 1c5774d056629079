/*
 * Shows the option strings from the "VALUES" argument array in a vertical list driven by
 * MultiSelectAdaptor. onCreate reads the array. onViewCreated finds the RecyclerView and, only
 * when values exist, attaches the adaptor and a LinearLayoutManager.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.R

class MultiSelectDialogFragment : Fragment() {
    var values: Array<String>? = null
    var valuesList: RecyclerView? = null
    /**
     * Must be assigned before onViewCreated runs with values present, because reading an
     * uninitialized lateinit property throws.
     */
    lateinit var adaptor: MultiSelectAdaptor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            val bundle = arguments
            values = bundle?.getStringArray("VALUES")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(
            R.layout.fragment_multi_select_dialog_layout,
            container, false
        )

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        valuesList = view.findViewById<View>(R.id.values_list) as RecyclerView
        // Without values, the list gets no adapter or layout manager and shows nothing.
        if(values!=null) {
            valuesList!!.adapter = adaptor
            val layoutManager = LinearLayoutManager(context)
            valuesList!!.layoutManager = layoutManager
        }
    }
}
