/*
 * Shows a list of registration profile fields in a RecyclerView, choosing a row layout from each
 * field's type and writing what the user enters into a values map shared with the caller. The
 * adapter turns each field's type into a layout id, and ViewHolder.bind sends each row to a text,
 * single-choice or multi-choice populate method. Text rows store their text under the field label
 * and check it against the field's regular expression as it changes. Choice and multi-choice rows
 * report their selections to the fragment through updateRegisterFields. Postcode rows hand
 * themselves to the hosting HomeActivity on focus, and showMap opens a map dialog that fills the
 * postcode and geo keys in values from PostcodeService lookups.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextInputLayout
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.PostcodeService.LatLonResult
import com.obvotec.agylia.agylia.Service.PostcodeService.PostcodeResult
import com.obvotec.agylia.agylia.Service.PostcodeService.PostcodeService
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.textfield.TextInputEditText

import java.util.regex.Pattern

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Row data comes from fields.fields in list order. The same values map instance goes to every
 * holder, so all rows write into one map that the caller owns, keyed by field label.
 */
class RegisterFieldsAdaptor(val context: Context,
                            private val fragment:RegisterFragment,
                            private val fields: Field,
                            private val values:HashMap<String,Any>) :
    RecyclerView.Adapter<RegisterFieldsAdaptor.ViewHolder>() {

    /**
     * viewType is already a layout resource id (see getItemViewType), so it is inflated directly
     * and no separate mapping is needed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(viewType, parent, false), values, fragment,context
        )
    }
    /**
     * The view type is the layout id itself. "Text", "Choice" and "MultiChoice" get their own
     * layouts, and every other type string falls through to the else branch.
     */
    override fun getItemViewType(position: Int): Int {
        when (fields.fields[position].type) {
            "Text" -> return R.layout.register_field_layout
            "Choice" -> return R.layout.register_choice_layout
            "MultiChoice" -> return R.layout.register_multi_layout
            else -> {
                // Unknown types get the empty list layout, and bind has no branch for them, so
                // such rows are inflated but never populated.
                return R.layout.empty_list_view

            }
        }
    }

    /**
     * Positions index straight into fields.fields, which matches the count returned by
     * getItemCount.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val profileField = fields.fields[position]
        holder.bind(profileField)
    }

    override fun getItemCount(): Int {
        return fields.fields.size
    }


    /**
     * Holders are recycled across positions, so each populate method must undo listeners left by
     * the field the holder showed before. The values map, fragment and context are the adapter's
     * own instances.
     */
    class ViewHolder(view: View,
                     val values:HashMap<String,Any>,
                     private val fragment:RegisterFragment,
                     val context:Context) : RecyclerView.ViewHolder(view) {

        // The text row's watcher, removed when the holder is bound to another field
        private var textWatcher: TextWatcher? = null

        /**
         * The dispatch matches getItemViewType, so each populate method only runs against the
         * layout that holds its views.
         */
        fun bind(field:ProfileField){
            when (field.type) {
                "Text" -> populateTextField(field, itemView)
                "Choice" -> populateDropDown(context, field)
                "MultiChoice" -> populateMultiSelect(context, field)
            }
        }

        /**
         * Requires context to be a HomeActivity, because the cast fails for any other context. The
         * position from getLocal() is read once here, and every lookup in this dialog reuses it.
         * If it is null, only the search button is wired.
         */
        fun showMap(field: ProfileField, postcodeInputField: TextInputEditText) {
            val position = (context as HomeActivity).getLocal()
            val api = PostcodeService()
            // Shared by all three lookup callbacks. Each successful result removes the previous
            // marker before adding its own, so the map shows at most one marker.
            var marker:Marker?=null
            val dialog = Dialog(context, R.style.AppTheme)
            dialog.window!!.attributes.windowAnimations = R.style.PauseDialogAnimation
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog?.setContentView(R.layout.dialogmap)
            val textEdit = dialog.findViewById<TextInputEditText>(R.id.postcode_txt)
            val mapView = dialog.findViewById(R.id.mapView) as MapView
            // Maps must be initialised before the MapView inside the dialog draws anything.
            MapsInitializer.initialize(context)
            val toolbar = dialog.findViewById(R.id.toolbar2) as Toolbar

            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.title = field.label
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
            toolbar.setNavigationOnClickListener {
                dialog.dismiss()
            }
            // A MapView only renders after it gets its lifecycle calls. The dialog forwards none,
            // so onCreate and onResume are called by hand before the map is requested.
            mapView.onCreate(dialog.onSaveInstanceState())
            mapView.onResume()
            val myLocation = dialog.findViewById(R.id.location_btn) as AppCompatImageButton
            val searchBtn = dialog.findViewById(R.id.search_btn) as AppCompatImageButton

            // The button listeners are attached inside this callback, so the location and search
            // buttons do nothing until the map is ready.
            mapView.getMapAsync { googleMap ->
                if (position != null) {
                    val latLng = LatLng(position.latitude, position.longitude)
                    // Longitude is passed first and latitude second, which is the argument order
                    // getPostcodeFromLatLong takes here.
                    api.getPostcodeFromLatLong(
                        position.longitude.toString(),
                        position.latitude.toString(),
                        object : Callback<LatLonResult> {
                            override fun onResponse(
                                call: Call<LatLonResult>,
                                response: Response<LatLonResult>
                            ) {
                                if (response.isSuccessful) {
                                    marker?.remove()
                                    // A successful response is assumed to have a body. An empty
                                    // result list returns early, but the old marker has already
                                    // been removed, so the map is left without one.
                                    val data = response.body()!!.result?.firstOrNull() ?: return
                                    // The postcode goes under the field label. geoLocation is
                                    // built by string concatenation, for example latitude "51.5"
                                    // and longitude "-0.12" give "51.5,-0.12".
                                    values.put(field.label!!,data!!.postcode)
                                    values.put("geoLocation",data!!.latitude+","+data!!.longitude)
                                    values.put("geoAdmin_district",data!!.admin_district)
                                    values.put("geoCcg",data!!.ccg)

                                    // The marker sits at the device position used for the query,
                                    // not at the coordinates the service returned.
                                    marker = googleMap.addMarker(
                                        MarkerOptions()
                                            .position(latLng)
                                            .title(data.postcode)
                                    )
                                    textEdit.setText(data.postcode)
                                    // Setting the row's own EditText fires its TextWatcher, which
                                    // writes the postcode into values again and calls
                                    // fragment.checkFields().
                                    postcodeInputField.setText(data.postcode)
                                }
                            }

                            // Failed calls are dropped: nothing is shown, and values and the
                            // marker stay as they were.
                            override fun onFailure(call: Call<LatLonResult>, t: Throwable) {
                                call.toString()
                            }

                        })

                    // For zooming automatically to the location of the marker
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
                    // Repeats the first lookup with the same position captured when the dialog
                    // opened, and also re-centres the camera on it.
                    myLocation.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {

                            api.getPostcodeFromLatLong(
                                position.longitude.toString(),
                                position.latitude.toString(),
                                object : Callback<LatLonResult> {
                                    override fun onResponse(
                                        call: Call<LatLonResult>,
                                        response: Response<LatLonResult>
                                    ) {
                                        if (response.isSuccessful) {
                                            marker?.remove()
                                            googleMap.moveCamera(
                                                CameraUpdateFactory.newLatLngZoom(
                                                    latLng, 15f
                                                )
                                            )
                                            val data = response.body()!!.result?.firstOrNull() ?: return
                                            values.put(field.label!!,data!!.postcode)
                                            values.put("geoLocation",data!!.latitude+","+data!!.longitude)
                                            values.put("geoAdmin_district",data!!.admin_district)
                                            values.put("geoCcg",data!!.ccg)
                                            marker = googleMap.addMarker(
                                                MarkerOptions()
                                                    .position(latLng)
                                                    .title(data.postcode)
                                            )
                                            textEdit.setText(data.postcode)
                                            postcodeInputField.setText(data.postcode)
                                        }
                                    }

                                    override fun onFailure(call: Call<LatLonResult>, t: Throwable) {
                                        call.toString()
                                    }

                                })
                        }
                    })
                }
                // Searches for whatever is typed in the dialog's postcode box. Unlike the position
                // lookups, this places the marker at the returned coordinates.
                searchBtn.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        api.getPostcodeInfo(
                            textEdit.text.toString(),
                            object : Callback<PostcodeResult> {
                                override fun onResponse(
                                    call: Call<PostcodeResult>,
                                    response: Response<PostcodeResult>
                                ) {

                                    Log.i("POSTCODE", "Serach API")
                                    val data = response.body()
                                    if (response.isSuccessful) {
                                        // A successful response must carry results whose latitude
                                        // and longitude both parse as numbers before a LatLng can
                                        // be built.
                                        val results = data!!.results

                                        val searchLocation = LatLng(
                                            results!!.latitude.toDoubleOrNull()!!,
                                            results!!.longitude.toDoubleOrNull()!!
                                        )

                                        val address = results!!.postcode
                                        marker?.remove()
                                        // Writes the same four keys as the position lookups, so a
                                        // later search overwrites an earlier location and the
                                        // reverse.
                                        values.put(field.label!!,results!!.postcode)
                                        values.put("geoLocation",results!!.latitude+","+results!!.longitude)
                                        values.put("geoAdmin_district",results!!.admin_district)
                                        values.put("geoCcg",results!!.ccg)
                                        marker = googleMap.addMarker(
                                            MarkerOptions()
                                                .position(searchLocation)
                                                .title(address)
                                        )
                                        googleMap.moveCamera(
                                            CameraUpdateFactory.newLatLngZoom(
                                                searchLocation, 15f
                                            )
                                        )

                                        postcodeInputField.setText(results!!.postcode)
                                    } else {
                                        // A non-success response leaves values, the marker and
                                        // both text boxes unchanged and only shows this alert. OK
                                        // just closes it.
                                        val builder = AlertDialog.Builder(context)
                                        builder.setTitle("Requested postcode not found")

// Add the buttons
                                        builder.setPositiveButton(android.R.string.ok) { dialog, id ->
                                            // User clicked OK button

                                        }
                                        builder.show()
                                    }
                                }

                                override fun onFailure(call: Call<PostcodeResult>, t: Throwable) {
                                    call.toString()
                                }

                            })
                    }


                })

            }
            // The dialog is shown at once, and the map and its listeners fill in when getMapAsync
            // calls back.
            dialog.show()
        }


        /**
         * The old watcher is removed first. Otherwise the setText calls below would fire the
         * previous field's watcher and write this field's text under the other field's label.
         */
        fun populateTextField(field:ProfileField,itemView: View){
            itemView.findViewById<TextInputEditText>(R.id.fieldEditText).removeTextChangedListener(textWatcher)

            // When the layout is present, a value in values is loaded first and then
            // fragment.registerValues overrides it, because the later setText wins.
            if (itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout) != null) {
                val fieldLayout = itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout)
                fieldLayout.hint = field.label
                if(values.containsKey(field.label)){
                    itemView.findViewById<TextInputEditText>(R.id.fieldEditText).setText(values[field.label].toString())
                }
                if(fragment.registerValues.containsKey(field.label)){
                    itemView.findViewById<TextInputEditText>(R.id.fieldEditText).setText(fragment.registerValues[field.label].toString())

                }

            }
                // Stores whatever the EditText now holds under the label, so every bound text
                // field has an entry in values even before any typing.
                values.put(field.label!!,itemView.findViewById<TextInputEditText>(R.id.fieldEditText).text.toString())

            // The name is lower-cased before matching, so "PostCode" or "POSTCODE" also takes the
            // postcode branch.
            when(field.name.toLowerCase()){
               "postcode" -> {
                   val fieldLayout = itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout)
                   val editTexts = itemView.findViewById<TextInputEditText>(R.id.fieldEditText)
                   // On focus, the holder, field and EditText are stored on the activity before
                   // getUserLocation() is called. Focus is then cleared, so the next tap gains
                   // focus again and runs the listener again.
                   editTexts.setOnFocusChangeListener { view, hasFocus ->
                       if(hasFocus){
                           (context as HomeActivity).registerViewHolder = this@ViewHolder
                           (context as HomeActivity).field = field
                           (context as HomeActivity).itemView = itemView.findViewById<TextInputEditText>(R.id.fieldEditText)
                           (context as HomeActivity).getUserLocation()
                           editTexts.clearFocus()
                       }

                   }

               }else -> {
                    // Only the postcode field keeps the layout's compound drawables and opens the map.
                    itemView.findViewById<TextInputEditText>(R.id.fieldEditText).setCompoundDrawablesWithIntrinsicBounds (0, 0, 0, 0)
                    // Clears a postcode focus listener that a recycled holder may still carry from
                    // an earlier postcode row.
                    itemView.findViewById<TextInputEditText>(R.id.fieldEditText).onFocusChangeListener = null
                 }
           }

            // The watcher is added after all the setText calls above, so pre-filling never
            // triggers it. It is kept in textWatcher through also so the next bind can remove it.
            itemView.findViewById<TextInputEditText>(R.id.fieldEditText).addTextChangedListener(object:TextWatcher{
                override fun afterTextChanged(s: Editable) {

                    // Validation uses the trimmed text. Empty text always clears the error, so an
                    // empty field is never flagged here.
                    val newValue = s.toString().trim()
                    val length = newValue.length
                    if(field.validationExpression != null) {
                        val pattern = field.validationExpression
                        // Pattern.matches needs the whole string to match. For example, with
                        // "[0-9]+", "123" clears the error and "12a" sets it.
                        if (length > 0 && !pattern?.let { Pattern.matches(it, newValue) }!!)
                        {
                            val fieldLayout =
                                itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout)
                            fieldLayout.error = "Email address not valid"
                        }
                        else {
                            val fieldLayout =itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout)
                            fieldLayout.error = null
                        }
                    }

                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                // Runs on every keystroke. It stores the untrimmed raw text, unlike the trimmed
                // value that validation checks, and asks the fragment to re-check all fields.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    values.put(field.label!!,itemView.findViewById<TextInputEditText>(R.id.fieldEditText).text.toString())
                    fragment.checkFields()
                }

            }.also { textWatcher = it })


        }

        /**
         * Choices are not written into values directly. Each selection goes through
         * fragment.updateRegisterFields with the label and the chosen string.
         */
        fun populateDropDown(context: Context, field: ProfileField) {

            val choiceSelected = itemView.findViewById<TextView>(R.id.choice_item_txt)
            choiceSelected.text = values[field.label].toString()

            val vals = field.supportedValues
            val fieldName = field.label
            val choicesList = itemView.findViewById<Spinner>(R.id.choices_lst)
            // Tags the row with its label, so the row can be told apart from other choice rows by
            // the field it shows.
            itemView.tag = field.label
            // The adapter's positions line up with field.supportedValues, which is why
            // onItemSelected can index vals by position.
            val valueAdaptor = ArrayAdapter<String>(
                context,
                R.layout.support_simple_spinner_dropdown_item,
                field.supportedValues
            )
            valueAdaptor.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
            choicesList.adapter = valueAdaptor
            // A Spinner also reports its initial selection once the adapter is set, so the first
            // supported value is usually sent to the fragment without any user action.
            choicesList.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parentView: AdapterView<*>?,
                    selectedItemView: View,
                    position: Int,
                    id: Long
                )
                {
                    fragment.updateRegisterFields(fieldName, vals.get(position))


                }

                override fun onNothingSelected(parentView: AdapterView<*>?) {
                    parentView.toString()
                }

            }

        }
        /**
         * selectedItems, selectedInAdaptor and itemsList are local to this bind but captured by
         * the click listener. Selections therefore carry over between openings of the dialog, and
         * a fresh bind starts empty.
         */
        @SuppressLint("ResourceType")
        fun populateMultiSelect(context: Context, field: ProfileField) {
            // Holds indices into field.supportedValues for the last confirmed selection. OK
            // replaces them, and Cancel leaves them as they are.
            val selectedItems = ArrayList<Int>()  // Where we track the selected items
            val selectedInAdaptor = LinkedHashMap<String, Int>()
            // lateinit because the toolbar's back listener refers to the dialog before
            // builder.create() assigns it. The assignment comes before the dialog is shown, so no
            // click can reach it unset.
            lateinit var dialog: AlertDialog
            var text = ""
            val itemsList = ArrayList<String>()
            itemView.findViewById<TextView>(R.id.selected_values).setText(field.label)
            itemView.setOnClickListener {

                val builder = AlertDialog.Builder(context,R.style.AppTheme)
                val inflater = (context as BaseActivity).layoutInflater
                val dialogView = inflater.inflate(R.layout.fragment_multi_select_dialog_layout,null)

                builder.setView(dialogView)

                val linearLayoutManager = LinearLayoutManager(context)
                val toolbar = dialogView.findViewById<Toolbar>(R.id.toolbar2)

                toolbar.setTitleTextColor(Color.BLACK)
                toolbar.title = field.label
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
                toolbar.setNavigationOnClickListener {
                    dialog.dismiss()
                }
                dialog = builder.create()

                // Seeds the map given to MultiSelectAdaptor with the confirmed indices, keyed by
                // their value text, so the list opens with the previous choices.
                for (i in selectedItems) {
                    selectedInAdaptor.put(field.supportedValues.get(i), i)
                }

                val valueAdapter =
                    MultiSelectAdaptor(selectedInAdaptor, field.supportedValues.toTypedArray())
                val valuesList =
                    dialogView.findViewById<RecyclerView>(R.id.values_list)

                val okBtn = dialogView.findViewById<Button>(R.id.okay_btn)
                okBtn.setOnClickListener {

                    // The confirmed selection becomes the index values from the adapter's
                    // selectedMap, in that map's iteration order. The map is then cleared, and
                    // dismiss runs the dismiss listener below.
                    selectedItems.clear()
                    itemsList.clear()
                    for ((k, v) in valueAdapter.selectedMap) {
                        selectedItems.add(v)

                    }
                    valueAdapter.selectedMap.clear()
                    dialog.dismiss()
                }


                val cancelBtn = dialogView.findViewById<Button>(R.id.cancel_btn)
                // Cancel only clears the adapter's map. selectedItems is untouched, so the dismiss
                // listener republishes the previous confirmed selection.
                cancelBtn.setOnClickListener {

                    valueAdapter.selectedMap.clear()

                    dialog.dismiss()
                }

                valuesList.adapter = valueAdapter
                valuesList.layoutManager = linearLayoutManager
                valuesList.addItemDecoration(
                    DividerItemDecoration(
                        context,
                        linearLayoutManager.orientation
                    )
                )
                // Runs on every dismissal: OK, Cancel, the toolbar arrow, or dismissing the dialog
                // by other means. For example, supportedValues [A, B, C] with selectedItems [2, 0]
                // gives text "C, A" and itemsList [C, A].
                dialog.setOnDismissListener {

                    text = ""
                    itemsList.clear()
                    if (selectedItems.size > 0) {
                        for (i in 0 until selectedItems.size) {
                            itemsList.add(field.supportedValues.get(selectedItems.get(i)))
                            text += field.supportedValues.get(selectedItems.get(i))

                            if (i + 1 != selectedItems.size) {
                                text += ", "
                            }
                        }
                    }

                    // A non-empty selection sends the list to the fragment and re-checks the
                    // fields. An empty one sends "" instead, puts the label back as grey
                    // placeholder text, and does not call checkFields.
                    if (itemsList.size > 0) {
                        itemView.findViewById<TextView>(R.id.selected_values).setText(text)
                        fragment.updateRegisterFields(field.label, itemsList)
                        fragment.checkFields()

                        itemView.findViewById<TextView>(R.id.selected_values).setTextColor(Color.BLACK)
                    } else {
                        fragment.updateRegisterFields(field.label, "")
                        itemView.findViewById<TextView>(R.id.selected_values).setText(field.label)

                        itemView.findViewById<TextView>(R.id.selected_values).setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.materialGrey500
                            )
                        )
                    }


                }

                // The dialog, its adapter and its listeners are rebuilt on every tap of the row.
                // Only the captured selection lists persist between taps.
                dialog.show()
            }
        }
    }

}
