/*
 * Shows a read-only review list of registration profile values, with one RecyclerView row per
 * entry of userProfileValues in its insertion order. getItemViewType picks each row's kind from
 * its key, and onCreateViewHolder inflates the field layout for kind 0 or an empty layout for kind
 * 1. onBindViewHolder looks the key and value up again by position and hands them to
 * ViewHolder.bind. The fragment is read only for isEmailUser, so that flag must be set before rows
 * are laid out.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.CustomUi.TranslatedTextInputLayout
import com.obvotec.agylia.agylia.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.ArrayList
import java.util.LinkedHashMap

class ConfirmRegisterAdaptor : RecyclerView.Adapter<ConfirmRegisterAdaptor.ViewHolder>{

    internal var fragment : ConfirmRegisterFragment
    internal var fieldsMap: LinkedHashMap<String,String>
    /**
     * Every row comes from this map: its key order fixes the row positions and its size is the
     * item count.
     */
    internal var userProfileValues: LinkedHashMap<String,String>

    constructor(fragment: ConfirmRegisterFragment, fieldsMap: LinkedHashMap<String, String>, userProfileValues: LinkedHashMap<String, String>) {
        this.fragment = fragment
        this.fieldsMap = fieldsMap
        this.userProfileValues = userProfileValues
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v : View? = if(viewType == 0) {
            LayoutInflater.from(parent.context)
                .inflate(R.layout.register_field_layout, parent, false)

        } else if(viewType == 1) {
            LayoutInflater.from(parent.context).inflate(R.layout.empty_list_view, parent, false)

        } else {
            null
        }
        return ViewHolder(v!!)
    }

    /**
     * Kind 1 hides a row. Password and the three geo keys are always hidden, while Email Address
     * is hidden only when the fragment's isEmailUser equals true and otherwise shows as kind 0.
     */
    override fun getItemViewType(position: Int): Int {

        if(fragment.isEmailUser == true) {

            if(getHashmapKey(position) == "Email Address") {
                return 1
            }

        }

        return if(getHashmapKey(position) == "Password" ||
            getHashmapKey(position) == "geoAdmin_district" ||
            getHashmapKey(position) == "geoLocation" ||
            getHashmapKey(position) == "geoCcg") {
            1
        } else {
            0
        }

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val key = getHashmapKey(position)
        holder.bind(key, getHashmapValue(key))

    }

    override fun getItemCount(): Int {
        return userProfileValues.count()
    }

    /**
     * Copies the keys into a new list on each call so they can be indexed, which makes positions
     * follow the LinkedHashMap insertion order; a position at or past the map size throws.
     */
    fun getHashmapKey(position: Int) : String{

        val mapkeys = ArrayList<String>(userProfileValues.keys)
        return mapkeys[position]
    }

    fun getHashmapValue(key: String) : String?{

        return userProfileValues[key].toString()
    }
    class ViewHolder : RecyclerView.ViewHolder {

        constructor(v: View) : super(v) {
            // Hidden rows use an empty layout without child views
            if ((v as ViewGroup).childCount > 0) {
                valueText = v.findViewById(R.id.field_value_txt) as EditText
                inputLayout = v.findViewById(R.id.field_input) as TextInputLayout

            }
        }

        var valueText: EditText? = null
        var inputLayout: com.google.android.material.textfield.TextInputLayout? = null

        /**
         * Only rows inflated from the field layout contain fieldLayout, so hidden rows skip all of
         * this. The field is disabled, given the raw key as its hint and stripped of drawables, so
         * it only displays the value.
         */
        fun bind(fieldName: String, value: String?) {
            if (itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout) != null) {
                itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).isEnabled =
                    false
                itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).hint =
                    fieldName
                itemView.findViewById<TextInputEditText>(R.id.fieldEditText).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    0,
                    0
                )
                if (value != null) {
                    // Removes every square bracket, so a list-like value such as [Cycling,
                    // Running] shows as Cycling, Running.
                    val regex = Regex("\\[|\\]")
                    val updatedValue = value?.replace(regex, "")

                    itemView.findViewById<TextInputEditText>(R.id.fieldEditText)
                        .setText(updatedValue)
                }
            }
        }
    }
}
