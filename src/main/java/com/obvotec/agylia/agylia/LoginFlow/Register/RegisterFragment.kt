/*
 * Runs a registration form made of username and password inputs, a terms switch, profile fields
 * fetched from the server, and a list of lines read from a local file. Each edit, each switch
 * toggle and each resume calls checkFields, which rechecks every rule and then either enables the
 * Next button with a click handler or disables and greys it. Entered values collect in
 * registerValues, while fieldsMap maps field labels to field names, and Next hands both to the
 * login controller's confirm dialog. The code casts the activity to HomeActivity and BaseActivity,
 * and checkFields uses requireView, so it only works while the view exists.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.TranslatedButton
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextInputLayout
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint
import com.google.android.material.textfield.TextInputEditText
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.regex.Matcher
import java.util.regex.Pattern
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterFragment : Fragment() {

    internal lateinit var fieldsList: RecyclerView
    internal lateinit var fieldListAdaptor: RegisterFieldsAdaptor
    /**
     * Holds the fetched Field after filtering, and the Next handler reads its choice fields; it
     * stays null until getFields succeeds, so Next then skips the spinners.
     */
    internal var field: Field? = null
    internal lateinit var acceptSwitch: Switch
    internal lateinit var configList: RecyclerView

    /**
     * checkFields approves only when every value here has a non-empty string form, so each ""
     * seeded by getFields keeps Next disabled until that key is filled.
     */
    internal var registerValues: LinkedHashMap<String, Any> = LinkedHashMap()
    /**
     * Label to field name, built in getFields; Next adds "Email Address" to "mail" when the e-mail
     * is the username.
     */
    internal var fieldsMap: LinkedHashMap<String, String> = LinkedHashMap()

    var fragmentView: View? = null

    /**
     * Read from the arguments on every access and null when there are none; null takes the e-mail
     * branches of the `== false` and `!= false` checks but not the `== true` ones.
     */
    private val useEmailAsUsername: Boolean?
        get() = arguments?.getBoolean("useEmailAsUsername")

    /**
     * Lines of the legal-info order file, handed to RegisterItemsAdaptor for configList.
     */
    internal var buttons = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(
            R.layout.register_fragment_layout, container, false)
    }

    override fun onResume() {
        super.onResume()

        val keys = ArrayList(registerValues.keys)
        for (s in keys){
        }

        // Re-evaluates the Next button from the current inputs each time the fragment resumes.
        checkFields()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fragmentView = view
        fieldsList = view.findViewById(R.id.fields_list)
        val app = activity?.application as AgyliaApplication
        app.applicationScope!!.getRegistration()

        // Only an explicit true swaps the username hint for the e-mail label.
        if (useEmailAsUsername == true) {
            requireView().findViewById<TranslatedTextInputLayout>(R.id.usernameLayout).hint = activity?.resources?.getString(R.string.email_address)

            requireView().findViewById<TextInputEditText>(R.id.username).invalidate()
        }

        // The getter catches its own exceptions, so a missing or unreadable file leaves an empty
        // list.
        try {
            buttons = arrayOfStrings
        } catch (e: IOException) {
            e.printStackTrace()
        }
        view.findViewById<View>(R.id.done_btn).setOnClickListener {
            activity!!.onBackPressed()
        }
        requireView().findViewById<TextInputEditText>(R.id.username).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Stores the text before validating so checkFields' empty-value scan sees the
                // current username.
                registerValues["Username"] = requireView().findViewById<TextInputEditText>(R.id.username).text.toString()
                if (useEmailAsUsername == false) {
                    checkFields()
                } else {

                    // An invalid e-mail shows the error, and checkFields then keeps Next disabled.
                    if (isValidEmail(s.toString())) {
                        checkFields()
                    } else {
                        requireView().findViewById<TextInputEditText>(R.id.username).setError("Enter a valid email address", null)
                        checkFields()
                    }
                }
            }
        })

        // Seeds both keys so that, from the first check, empty inputs count as missing values.
        registerValues["Username"] = requireView().findViewById<TextInputEditText>(R.id.username).text.toString()
        registerValues["Password"] = requireView().findViewById<TextInputEditText>(R.id.password).text.toString()

        requireView().findViewById<TextInputEditText>(R.id.password).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // Both keys are refreshed because either field can change between the two
                // watchers.
                registerValues["Username"] = requireView().findViewById<TextInputEditText>(R.id.username).text.toString()
                registerValues["Password"] = requireView().findViewById<TextInputEditText>(R.id.password).text.toString()

                checkFields()
            }

        })
        acceptSwitch = view.findViewById(R.id.agree_switch)
        translate(acceptSwitch)

        acceptSwitch!!.setOnCheckedChangeListener { buttonView, isChecked -> checkFields() }

        // The fetch is asynchronous; the fields list is filled later in the callback.
        getFields()

        val loginController = (activity as HomeActivity).loginController
        configList = view.findViewById(R.id.config_list)

        // Uses the buttons loaded above, so the file read must come before this line.
        configList!!.adapter = RegisterItemsAdaptor(loginController, buttons)

        val linearLayoutManager = LinearLayoutManager(context)
        configList!!.layoutManager = linearLayoutManager
        // Posted to the button's queue so the first check runs after onViewCreated returns.
        requireView().findViewById<TranslatedButton>(R.id.nextbtn).post{
            checkFields()
        }

    }

    /**
     * On success, stores the body in app.fields and field and drops admin-only entries, plus the
     * one named "mail" when the e-mail is the username. It then records label to name in
     * fieldsMap, seeds registerValues with "" for each remaining label and builds the list
     * adapter. A failed call changes no state.
     */
    private fun getFields(){
        val app = activity?.application as AgyliaApplication
        val service = PAPIEndpoint(app)
        service.GetProfileFields(object : Callback<Field> {
            override fun onResponse(call: Call<Field>, response: Response<Field>) {
                if(response.isSuccessful){
                    app.fields = response.body()!!
                    field = app.fields!!
                    // After a removal the index restarts at 0 and the rest of that pass continues
                    // with the first entry; the break ends the loop once no entries remain.
                    var i = 0
                    while (i < field!!.fields.size){
                        if(field!!.fields[i].isAdminOnly){
                            field!!.fields.remove(field!!.fields[i])
                            i = 0
                            if (field!!.fields.isEmpty()) break
                        }
                        if(useEmailAsUsername == true){
                            if(field!!.fields[i].name == "mail"){
                                field!!.fields.remove(field!!.fields[i])
                                i = 0
                                if (field!!.fields.isEmpty()) break
                            }
                        }
                        val label = field!!.fields[i].label
                        val name = field!!.fields[i].name
                        fieldsMap[label] = name
                        i++
                    }
                    // Seeding "" per label makes checkFields block Next until each profile field
                    // gets a value.
                    for (index in field!!.fields.indices) {
                        val label = field!!.fields[index].label
                        val value: Any = ""
                        registerValues[label] = value
                    }
                    // The response can arrive after the fragment has detached; without a context
                    // no adapter is built.
                    if (context != null) {
                        setAdaptor(field)
                        fieldsList.adapter = fieldListAdaptor
                        val linearLayoutManager = LinearLayoutManager(context)
                        fieldsList.layoutManager = linearLayoutManager
                    }

                }
            }

            override fun onFailure(call: Call<Field>, t: Throwable) {
                call.toString()

            }
        })
    }

    /**
     * Stores a value under the given key without calling checkFields, so the button reflects it on
     * the next check.
     */
    fun updateRegisterFields(field: String, value: Any){
        registerValues[field] = value
    }

    /**
     * Reads the file line by line; any exception is caught inside, so the result holds the lines
     * read before the failure, or is empty.
     */
    private val arrayOfStrings: ArrayList<String>
        @Throws(IOException::class)
        get() {
            val arrayList = ArrayList<String>()
            try {

                val reader = BufferedReader(FileReader(activity?.filesDir?.absolutePath+"/legal-info/"+"order.txt"))
                var line = reader.readLine()

                while (line != null){
                    arrayList.add(line)
                    line = reader.readLine()
                }
                reader.close()

            } catch (ignored: Exception){

            }
            return arrayList
        }

    /**
     * fieldListAdaptor is lateinit, so it is assigned only while a context exists, and getFields
     * makes the same context check before using it.
     */
    fun setAdaptor(field: Field?) {
        val context = context
        if (context != null) {
            fieldListAdaptor = RegisterFieldsAdaptor(context, this, field!!, registerValues)
        }
    }

    /**
     * Compiles the password_regx resource on every call; matches() requires the whole password to
     * match, not just a substring.
     */
    fun isValidPassword(password: String): Boolean {

        val pattern: Pattern
        val matcher: Matcher
        pattern = Pattern.compile(activity?.resources?.getString(R.string.password_regx))
        matcher = pattern.matcher(password)
        return matcher.matches()
    }

    /**
     * Whole-string match against the platform e-mail pattern; an empty string fails.
     */
    fun isValidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * approved starts at 1 and any failing rule sets it to 0. Every rule still runs, so the
     * password error updates even when another rule fails; a valid password with the switch off
     * clears the error but leaves Next disabled.
     */
    fun checkFields(){
        var approved = 1

        if(!isValidPassword(requireView().findViewById<TextInputEditText>(R.id.password).text.toString())){

            val homeActivity = activity as HomeActivity
            requireView().findViewById<TextInputEditText>(R.id.password).setError(activity?.resources?.getString(R.string.password_complexity)?.let { homeActivity.translateString(it) }, null)
            approved = 0
        }
        else{
            requireView().findViewById<TextInputEditText>(R.id.password).error = null
        }

        if(requireView().findViewById<TextInputEditText>(R.id.username).text!!.length == 0){
            approved = 0
        }

        // When the e-mail is the username, it must be a valid address.
        if(useEmailAsUsername != false && !isValidEmail(requireView().findViewById<TextInputEditText>(R.id.username).text.toString())){
            approved = 0
        }

        if(!acceptSwitch!!.isChecked){
            approved = 0
        }
        // Covers profile-field entries as well as username and password, since values are compared
        // by their string form.
        for (obj in registerValues.values) {
            if (obj.toString().length == 0) {
                approved = 0
            }
        }

        //set button properties based off previous checks
        if (approved != 0) {
            requireView().findViewById<TranslatedButton>(R.id.nextbtn).isEnabled = true
            requireView().findViewById<TranslatedButton>(R.id.nextbtn).setBackgroundColor((activity as HomeActivity).resources.getColor(R.color.colorPrimary))
            requireView().findViewById<TranslatedButton>(R.id.nextbtn).setTextColor((activity as HomeActivity).resources.getColor(R.color.white))
            // The listener is replaced on each approving check and removed on each failing one.
            requireView().findViewById<TranslatedButton>(R.id.nextbtn).setOnClickListener { view ->
               (activity as HomeActivity).hideSoftKeyboard(view)
                // The e-mail entry is added only at click time, after all checks have passed.
                if (useEmailAsUsername == true) {
                    fieldsMap["Email Address"] = "mail"
                    registerValues["Email Address"] = requireView().findViewById<TextInputEditText>(R.id.username).text.toString()
                }
                // Each choice field's spinner is found by its label tag, and its selection is
                // stored under the field's name rather than its label.
                for (f in field?.fields.orEmpty()) {
                    if (f.type == "choice") {
                        var spinner = fragmentView!!.findViewWithTag<Spinner>(f.label)
                        registerValues[f.name] = spinner.selectedItem.toString()
                    }
                }
                (activity as HomeActivity).loginController.showConfirmRegisterDialog(fieldsMap, registerValues)
            }

        } else {
            // Removing the listener keeps a disabled button from submitting stale values.
            requireView().findViewById<TranslatedButton>(R.id.nextbtn).setOnClickListener(null)
            requireView().findViewById<TranslatedButton>(R.id.nextbtn).isEnabled = false
            requireView().findViewById<TranslatedButton>(R.id.nextbtn).setTextColor(ResourcesCompat.getColor(resources, R.color.materialGrey500, null))
            requireView().findViewById<TranslatedButton>(R.id.nextbtn).setBackgroundColor(ResourcesCompat.getColor(resources, R.color.materialGrey300, null))
        }
    }

    /**
     * Delegates to the activity, which must be a BaseActivity.
     */
    fun translate(textView: TextView) {
        (activity as BaseActivity).translateView(textView)
    }

}
