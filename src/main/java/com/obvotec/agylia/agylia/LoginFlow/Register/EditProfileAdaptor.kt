/*
 * Renders a list of profile fields as editable rows and sends each edited value to the owning
 * EditProfileFragment. The adapter picks a row layout from each field's type, and each ViewHolder
 * fills that row from the user's profile (keyed by field name) and from a values map shared by all
 * rows (keyed by field label). Text rows validate once typing pauses and save when focus leaves.
 * Single-choice rows save from a Spinner, and multi-choice rows open a checklist dialog. Postcode
 * rows hand the holder, field and edit text to HomeActivity and ask it for the user's location;
 * showMap offers a map dialog that fills the postcode and returns location fields to the fragment
 * when closed.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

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
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LoginFlow.EditProfileFragment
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
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The values map is shared with every ViewHolder and changed by them, so the caller sees
 * text-field entries in it as they are validated. fields.fields fixes both the row count and each
 * row's position.
 */
class EditProfileAdaptor(val context: Context,
                         var user: UserProfile?,
                         private val fragment: EditProfileFragment,
                         private val fields: Field,
                         private val values: HashMap<String, Any?>) : RecyclerView.Adapter<EditProfileAdaptor.ViewHolder>() {

    /**
     * The view type returned by getItemViewType is itself a layout resource id, so it is inflated
     * directly here. Every holder gets the same user, values map, fragment and context.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(viewType, parent, false)
        return ViewHolder(view, user, values, fragment, context)
    }

    /**
     * Any type other than "Text", "MultiChoice" or "Choice" gets the empty layout, and bind then
     * does nothing for it, so such fields show no editor.
     */
    override fun getItemViewType(position: Int): Int {
        val field = fields.fields[position]
        return when (field.type) {
            "Text" -> R.layout.register_field_layout
            "MultiChoice" -> R.layout.register_multi_layout
            "Choice" -> R.layout.register_choice_layout
            else -> R.layout.empty_list_view
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val field = fields.fields[position]
        holder.bind(field)
    }

    override fun getItemCount(): Int {
        return fields.fields.size
    }

    /**
     * One holder is reused for many rows, so every populate method must reset any state a previous
     * binding left, as populateTextField does with its watcher and timer. The context must be a
     * BaseActivity for text and multi-choice rows and a HomeActivity for postcode rows and the
     * map, since the code casts to those types. user must be non-null whenever any row is bound.
     */
    class ViewHolder(view: View, var user: UserProfile?, val values: HashMap<String, Any?>, private val fragment: EditProfileFragment, val context: Context) : RecyclerView.ViewHolder(view) {
        // The text row's watcher and its pending check, both dropped when the holder is bound again
        private var textWatcher: TextWatcher? = null
        private var timer: Timer? = null

        /**
         * Dispatches on the same type strings as getItemViewType, so each branch runs against the
         * layout inflated for that type.
         */
        fun bind(field: ProfileField) {
            when (field.type) {
                "Text" -> populateTextField(field, itemView)
                "MultiChoice" -> populateMultiSelect(context, field)
                "Choice" -> populateDropDown(context, field)
            }
        }


        /**
         * Opens a full-screen map dialog for picking a postcode, either from the activity's
         * current location or from a postcode typed into the dialog. Each successful lookup
         * overwrites the same five keys in locationValues and replaces the single marker, so only
         * the last result is sent when the dialog closes. postcodeInputField is the row's edit
         * text and is kept in step with the dialog's own field.
         */
        fun showMap(field: ProfileField, postcodeInputField: TextInputEditText) {
            val locationValues = LinkedHashMap<String, Any>()
            // A null position skips the automatic lookup and the my-location button setup, which
            // leaves only manual search.
            val position = (context as HomeActivity).getLocal()
            val api = PostcodeService()
            var marker: Marker? = null
            val dialog = Dialog(context, R.style.AppTheme)
            dialog.window!!.attributes.windowAnimations = R.style.PauseDialogAnimation
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialog.setContentView(R.layout.dialogmap)
            val textEdit = dialog.findViewById<TextInputEditText>(R.id.postcode_txt)
            val mapView = dialog.findViewById<MapView>(R.id.mapView)
            MapsInitializer.initialize(context)
            val toolbar = dialog.findViewById<Toolbar>(R.id.toolbar2)
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.title = field.label
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
            toolbar.setNavigationOnClickListener { dialog.dismiss() }
            // Inside a dialog, MapView needs its lifecycle calls forwarded by hand; onCreate and
            // onResume run before getMapAsync so the map can be delivered.
            mapView.onCreate(dialog.onSaveInstanceState())
            mapView.onResume()


            val myLocation = dialog.findViewById<AppCompatImageButton>(R.id.location_btn)
            val searchBtn = dialog.findViewById<AppCompatImageButton>(R.id.search_btn)
            // All lookups are wired inside this callback because they need the GoogleMap to place
            // markers and move the camera.
            mapView.getMapAsync { googleMap ->
                if (position != null) {
                    val latLng = LatLng(position.latitude, position.longitude)
                    // Reverse lookup of the device position; the service takes longitude before
                    // latitude. The marker is placed at the device position, not at the
                    // coordinates returned with the postcode.
                    api.getPostcodeFromLatLong(position.longitude.toString(), position.latitude.toString(), object : Callback<LatLonResult> {
                        override fun onResponse(call: Call<LatLonResult>, response: Response<LatLonResult>) {
                            if (response.isSuccessful) {
                                if (marker != null) marker!!.remove()
                                val item = response.body()!!.result?.firstOrNull() ?: return
                                locationValues[field.name] = item!!.postcode
                                locationValues["postCode"] = item.postcode
                                // latitude and longitude are strings here, so this concatenates
                                // them; for example "51.5" and "-0.12" give "51.5,-0.12".
                                locationValues["geoLocation"] = item.latitude + "," + item.longitude
                                locationValues["geoAdmin_district"] = item.admin_district
                                locationValues["geoCcg"] = item.ccg
                                marker = googleMap.addMarker(MarkerOptions().position(latLng).title(item.postcode))
                                textEdit.setText(item.postcode)
                                postcodeInputField.setText(item.postcode)
                            }
                        }

                        // Network failures change nothing, so the dialog and locationValues stay
                        // as they were.
                        override fun onFailure(call: Call<LatLonResult>, t: Throwable) {
                            call.toString()
                        }
                    })
                    // The camera moves to zoom 15 at once, without waiting for the postcode
                    // response.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
                    // Repeats the initial lookup on demand, using the position captured when the
                    // dialog opened. The camera is recentred only when the response is successful.
                    myLocation.setOnClickListener {
                        api.getPostcodeFromLatLong(position.longitude.toString(), position.latitude.toString(), object : Callback<LatLonResult> {
                            override fun onResponse(call: Call<LatLonResult>, response: Response<LatLonResult>) {
                                if (response.isSuccessful) {
                                    if (marker != null) marker!!.remove()
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
                                    val item = response.body()!!.result?.firstOrNull() ?: return
                                    locationValues[field.name] = item!!.postcode
                                    locationValues["postCode"] = item.postcode
                                    locationValues["geoLocation"] = item.latitude + "," + item.longitude
                                    locationValues["geoAdmin_district"] = item.admin_district
                                    locationValues["geoCcg"] = item.ccg
                                    marker = googleMap.addMarker(MarkerOptions().position(latLng).title(item.postcode))
                                    textEdit.setText(item.postcode)
                                    postcodeInputField.setText(item.postcode)
                                }
                            }

                            override fun onFailure(call: Call<LatLonResult>, t: Throwable) {
                                call.toString()
                            }
                        })
                    }
                }
                // Search works even without a device position; it looks up whatever postcode is
                // typed in the dialog's field.
                searchBtn.setOnClickListener {
                    api.getPostcodeInfo(textEdit.text.toString(), object : Callback<PostcodeResult> {
                        override fun onResponse(call: Call<PostcodeResult>, response: Response<PostcodeResult>) {
                            Log.v("POOSTCODE", "postcode")
                            val result = response.body()
                            if (response.isSuccessful) {
                                // The API gives coordinates as strings, and they are parsed here
                                // to build the marker position, so a non-numeric value throws.
                                val lat = result!!.results!!.latitude.toDouble()
                                val lon = result.results!!.longitude.toDouble()
                                print(lat)
                                print(lon)
                                Log.v("POOSTCODE", lat.toString())
                                Log.v("POOSTCODE", lon.toString())
                                val searchLocation = LatLng(lat, lon)
                                if (marker != null) {
                                    marker!!.remove()
                                }

                                // These are the same keys the reverse lookup writes, so a search
                                // replaces any location found earlier.
                                locationValues[field.name] = result.results!!.postcode
                                locationValues["postCode"] = result.results!!.postcode
                                locationValues["geoLocation"] = result.results!!.latitude + "," + result.results!!.longitude
                                locationValues["geoAdmin_district"] = result.results!!.admin_district
                                locationValues["geoCcg"] = result.results!!.ccg

                                marker = googleMap.addMarker(MarkerOptions().position(searchLocation).title(response.body()!!.results!!.postcode))
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(searchLocation, 15f))
                                postcodeInputField.setText(response.body()!!.results!!.postcode)
                            } else {
                                // Any unsuccessful response, not only an unknown postcode, shows
                                // this alert and leaves locationValues and the marker as they
                                // were.
                                val builder = AlertDialog.Builder(context)
                                builder.setTitle("Requested postcode not found")
                                builder.setPositiveButton(android.R.string.ok) { dialog_box, id -> }
                                val alertDialog = builder.create()
                                alertDialog.show()
                            }
                        }

                        override fun onFailure(call: Call<PostcodeResult>, t: Throwable) {
                            call.toString()
                        }
                    })
                }
            }


            // Whatever was collected is sent on every dismissal, including the back arrow; if no
            // lookup succeeded, the map is empty.
            dialog.setOnDismissListener { fragment.updateUserLocation(locationValues) }
            dialog.show()
        }

        /**
         * Fills a text row and installs its listeners. The old watcher and pending timer are
         * removed first, so a recycled row cannot validate or write values for the field it showed
         * before.
         */
        fun populateTextField(field: ProfileField, itemView: View) {
            timer?.cancel()
            itemView.findViewById<TextInputEditText>(R.id.fieldEditText)!!.removeTextChangedListener(textWatcher)
            if (itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout) != null) {
                val editTextLayout = itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout)
                editTextLayout!!.hint = field.label
                // A value already in the shared map is shown first, but a stored profile value
                // under the field's name overrides it because it is set afterwards.
                if (values.containsKey(field.label)) {
                    itemView.findViewById<TextInputEditText>(R.id.fieldEditText)!!.setText(values[field.label].toString())
                }

                if (user!!.profile.containsKey(field.name)) {
                    itemView.findViewById<TextInputEditText>(R.id.fieldEditText)!!.setText(user!!.profile[field.name].toString())
                }
            }
            // Records the text as displayed, even when empty, so the map holds an entry for this
            // row before any editing.
            values[field.label] = itemView.findViewById<TextInputEditText>(R.id.fieldEditText)!!.text.toString()
            // The comparison ignores case, so "postCode" and "POSTCODE" both take this branch.
            // Postcode rows get no watcher and no save-on-blur.
            if (field.name.toLowerCase() == "postcode") {
                itemView.findViewById<TextInputEditText>(R.id.fieldEditText)!!.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                    if (hasFocus) {
                        (context as HomeActivity).editViewHolder = this
                        (context as HomeActivity).field = field
                        (context as HomeActivity).itemView = itemView.findViewById(R.id.fieldEditText)
                        (context as HomeActivity).getUserLocation()
                        // Clearing focus at once lets the next tap gain focus and start the
                        // location lookup again.
                        itemView.findViewById<TextInputEditText>(R.id.fieldEditText).clearFocus()
                    }
                }
            } else {
                // Removes any compound drawables from non-postcode rows.
                itemView.findViewById<TextInputEditText>(R.id.fieldEditText).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                // When the field loses focus, a non-empty value is sent to the fragment under the
                // field name; this runs independently of the validation below.
                itemView.findViewById<TextInputEditText>(R.id.fieldEditText).onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                    if (!hasFocus) {
                        if (itemView.findViewById<TextInputEditText>(R.id.fieldEditText).text!!.isNotEmpty()) {
                            val mapVal = LinkedHashMap<String, Any>()
                            mapVal[field.name] = itemView.findViewById<TextInputEditText>(R.id.fieldEditText).text.toString()
                            fragment.updateUserValue(mapVal)
                        }
                    }
                }
                // Validation runs once typing has paused for DELAY
                itemView.findViewById<TextInputEditText>(R.id.fieldEditText).addTextChangedListener(object : TextWatcher {
                    var DELAY: Long = 1000 // Milliseconds
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                    // Every edit cancels the previous timer and starts a new one, so validation
                    // runs only once typing pauses for DELAY. Typing "abc" quickly schedules three
                    // tasks, but only the last one runs.
                    override fun afterTextChanged(s: Editable) {
                        timer?.cancel()
                        timer = Timer()
                        timer!!.schedule(
                                object : TimerTask() {
                                    // TimerTask runs on the Timer's background thread, so widget
                                    // updates are posted to the UI thread. The text is read and
                                    // trimmed here first.
                                    override fun run() {
                                        val sequence = s.toString().trim()
                                        val length = sequence.length
                                        (context as BaseActivity).runOnUiThread(Runnable {
                                            // Empty or whitespace-only input marks the field
                                            // invalid and removes its label from the shared map;
                                            // otherwise the untrimmed text is stored.
                                            if (length > 0) {
                                                itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).setError(null)
                                                if (itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).error == null) {
                                                    values[field.label] = itemView.findViewById<TextInputEditText>(R.id.fieldEditText).text.toString()
                                                }
                                            } else {
                                                itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).setError(field.label.toString() + " is not valid")
                                                values.remove(field.label)
                                            }
                                            // Pattern.matches must match the whole trimmed text,
                                            // not just a part of it; for example, an expression of
                                            // \d+ rejects "12a". On a mismatch this error replaces
                                            // the one cleared above, and the entry is removed
                                            // again.
                                            if (field.validationExpression != null && length > 0 && !Pattern.matches(field.validationExpression, sequence)) {
                                                itemView.findViewById<TranslatedTextInputLayout>(R.id.fieldLayout).setError(field.label.toString() + " is not valid")
                                                values.remove(field.label)
                                            }
                                        })
                                    }
                                },
                                DELAY
                        )
                    }
                }.also { textWatcher = it })
            }
        }

        /**
         * Fills a single-choice row. The label shows the stored profile value, or the field label
         * when there is none, and the spinner lists the supported values.
         */
        fun populateDropDown(context: Context, field: ProfileField) {
            itemView.findViewById<TextView>(R.id.choice_item_txt).text = if (user!!.profile[field.name] != null) user!!.profile[field.name].toString() else field.label
            val vals = field.supportedValues
            val tag = field.label
            val spinner = itemView.findViewById<Spinner>(R.id.choices_lst)
            itemView.tag = field.label
            val adapter = ArrayAdapter(context, R.layout.support_simple_spinner_dropdown_item, field.supportedValues)
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
            spinner.adapter = adapter
            // The stored value is preselected only when it equals one of the supported values;
            // otherwise the spinner stays at its first item.
            if (vals.contains(user!!.profile[field.name])) spinner.setSelection(vals.indexOf(user!!.profile[field.name]))
            // Spinner also reports its initial selection once the adapter is set, so this pushes
            // the stored value (or the first supported value) without user action.
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // position indexes both the adapter and vals, which hold the same supported
                // values, so the value pushed is the text shown in that spinner row.
                override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View, position: Int, l: Long) {
                    try {
                        val valueMap = LinkedHashMap<String, Any>()
                        valueMap[field.name] = vals[position]
                        fragment.updateUserValue(valueMap)
                    } catch (ex: Exception) {
                    }
                }

                override fun onNothingSelected(parentView: AdapterView<*>?) {
                    parentView.toString()
                }
            }
        }

        /**
         * Fills a multi-choice row and, on tap, opens a checklist dialog. The choices confirmed
         * there are shown joined with ", " and sent to the fragment as a list.
         */
        fun populateMultiSelect(context: Context, field: ProfileField) {
            // The stored value is read as a comma-separated string; for example, "Red, Blue"
            // becomes ["Red", "Blue"]. A missing value becomes the text "null", which matches no
            // choice unless a supported value is literally "null".
            val currentItems = user!!.profile[field.name].toString().replace(", ", ",").split(",")
            var selectedText = ""
            val selectedItems: ArrayList<Int> = ArrayList()
            val selectedInAdaptor = LinkedHashMap<String, Int>()
            val valuesToAdd = ArrayList<String>()
            // Requires supportedValues to be an ArrayList; any other list type makes this cast
            // throw.
            val data: ArrayList<String> = field.supportedValues as ArrayList<String>
            var alertDialog: AlertDialog? = null
            // With no entry under the field's name, the row keeps whatever text its layout or an
            // earlier binding gave it.
            if (user!!.profile.containsKey(field.name)) {
                if (user!!.profile[field.name] != null && user!!.profile[field.name] != "") {
                    itemView.findViewById<TextView>(R.id.selected_values).text = user!!.profile[field.name].toString()
                } else {
                    itemView.findViewById<TextView>(R.id.selected_values).text = field.label
                }
            }
            // The dialog and its adapter are rebuilt on each tap.
            itemView.setOnClickListener(View.OnClickListener {
                val builder = AlertDialog.Builder(context, R.style.AppTheme)
                val inflater = (context as BaseActivity).layoutInflater
                val dialogLayout = inflater.inflate(R.layout.fragment_multi_select_dialog_layout, null)
                builder.setView(dialogLayout)
                val layoutManager = LinearLayoutManager(context)
                val toolbar = dialogLayout.findViewById<Toolbar>(R.id.toolbar2)
                toolbar.setTitleTextColor(Color.BLACK)
                toolbar.title = field.label
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
                // alertDialog is assigned on the next line; the lambda reads it only when the
                // arrow is tapped, after it has been set.
                toolbar.setNavigationOnClickListener { alertDialog!!.dismiss() }
                alertDialog = builder.create()

                // Preselects each supported value found in currentItems, keyed by the value with
                // its index as the entry.
                for (i in data.indices) {
                    if (currentItems.contains(data[i])) {
                        selectedInAdaptor[data[i]] = i
                    }
                }

                val adaptor = MultiSelectAdaptor(selectedInAdaptor, field.supportedValues.toTypedArray())
                val list = dialogLayout.findViewById<RecyclerView>(R.id.values_list)
                val okButton = dialogLayout.findViewById<Button>(R.id.okay_btn)
                // OK copies the chosen indices from the adapter's map into selectedItems and then
                // clears that map; the dismiss listener turns them into text.
                okButton.setOnClickListener {
                    selectedItems.clear()
                    valuesToAdd.clear()
                    for ((key, value) in adaptor.selectedMap) {
                        selectedItems.add(value)
                    }
                    adaptor.selectedMap.clear()
                    alertDialog!!.dismiss()
                }
                val cancelBtn = dialogLayout.findViewById<Button>(R.id.cancel_btn)
                // Cancel leaves selectedItems as it was, so the dismiss listener reapplies the
                // last confirmed choice, or the label if none was ever confirmed.
                cancelBtn.setOnClickListener { adaptor.selectedMap.clear(); alertDialog!!.dismiss() }
                list.adapter = adaptor
                list.layoutManager = layoutManager
                list.addItemDecoration(DividerItemDecoration(context, layoutManager.orientation))
                // Runs on every close, including the back arrow, Cancel and OK.
                alertDialog!!.setOnDismissListener { dialog ->
                    selectedText = ""
                    if (selectedItems.size > 0) {
                        var i = 0
                        val len = selectedItems.size
                        while (i < len) {
                            // Indices become supported values again in the order selectedMap gave
                            // them; for example, indices [2, 0] over ["Red", "Green", "Blue"] give
                            // "Blue, Red".
                            selectedText += field.supportedValues[selectedItems[i]]
                            i++
                            if (i != selectedItems.size) {
                                selectedText += ", "
                            }
                        }
                    }
                    // Only a non-empty selection is sent. Confirming with nothing chosen resets
                    // the row to the grey label and sends nothing to the fragment.
                    if (selectedItems.size > 0) {
                        itemView.findViewById<TextView>(R.id.selected_values).text = selectedText
                        itemView.findViewById<TextView>(R.id.selected_values).setTextColor(Color.BLACK)
                        val map = LinkedHashMap<String, Any>()
                        // The value is sent as a list of strings rather than as the joined text.
                        val list = selectedText.split(", ")
                        map[field.name] = list
                        fragment.updateUserValue(map)
                    } else {
                        itemView.findViewById<TextView>(R.id.selected_values).text = field.label
                        itemView.findViewById<TextView>(R.id.selected_values).setTextColor(ContextCompat.getColor(context, R.color.materialGrey500))
                    }
                }
                alertDialog!!.show()
            })
        }
    }
}
