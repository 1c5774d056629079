/*
 * Lists option strings with checkboxes and records ticked options in a map that the caller passes
 * in. Entries are keyed by option text, with the option's position as the value. The map is held
 * by reference, so the caller sees selections as they change.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.R

class MultiSelectAdaptor(map: LinkedHashMap<String, Int>, values: Array<String>) :
    RecyclerView.Adapter<MultiSelectAdaptor.ViewHolder>() {
    var values: Array<String>
    var selectedMap: LinkedHashMap<String, Int>

    init {
        this.values = values
        this.selectedMap = map
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var valueTxt: TextView = v.findViewById(R.id.value_txt)
        var checkBox: CheckBox = v.findViewById(R.id.checkBox)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.multiselect_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val valueTxt = holder.valueTxt
        val checkBox = holder.checkBox
        // Holders are recycled, so the checkbox is reset before the saved selection is applied.
        checkBox.isChecked = false
        if (selectedMap.containsKey(values[position])) {
            checkBox.isChecked = true
        }
        // The listener is replaced on every bind and captures the position at bind time. Ticking
        // adds the entry and unticking removes it.
        checkBox.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (checkBox.isChecked) {
                    selectedMap.put(values[position], position)
                } else {
                    selectedMap.remove(values[position])
                }
            }
        })
        valueTxt.text = values[position]
    }

    override fun getItemCount(): Int {
        return values.size
    }
}
