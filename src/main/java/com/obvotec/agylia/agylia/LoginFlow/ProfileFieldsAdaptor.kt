/*
 * Shows a list of profile fields in a RecyclerView, one row per ProfileField, each pairing the
 * field's label with the user's stored value. onCreateViewHolder inflates each row from the
 * profile_field layout. onBindViewHolder fills it by looking up the field's name in user.profile,
 * and getItemCount follows the size of the field list. The activity is only used to translate the
 * required-marker text.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.LoginFlow.Register.ProfileField
import com.obvotec.agylia.agylia.R

class ProfileFieldsAdaptor(baseActivity : BaseActivity, user: UserProfile, profileField : ArrayList<ProfileField>) : RecyclerView.Adapter<ProfileFieldsAdaptor.ViewHolder>() {

     var activity : BaseActivity = baseActivity
     internal var map : LinkedHashMap<String,Any> = linkedMapOf()
     internal var user : UserProfile = user
     internal var profileField : ArrayList<ProfileField> = profileField



        init{
            map = user.profile
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType : Int) : ViewHolder {
            val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.profile_field, viewGroup, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position : Int) {
            var keyTxt = viewHolder.keyTxt
            var valueTxt = viewHolder.valueTxt
            var reqTxt = viewHolder.reqText
            reqTxt.text = activity.translateString(viewHolder.reqText.text.toString())
            var key = profileField.get(position).name
            if(!profileField.get(position).isMandatory){
                // INVISIBLE rather than GONE keeps the marker's space, so labels stay lined up
                // with the rows that do show it.
                viewHolder.reqText.visibility = View.INVISIBLE
            }
            keyTxt.text = profileField.get(position).label

            var value = ""
            // The value stays blank when the key is missing or the stored value equals the string
            // "null". For example, {"city":"null"} shows nothing. Any other value is shown through
            // toString, so 42 shows as "42".
            if(user.profile.containsKey(profileField.get(position).name) && user.profile[profileField.get(position).name] != "null")
                value = user.profile[profileField.get(position).name].toString()

            valueTxt.text = value

        }

        override fun getItemCount() = profileField.size

        class ViewHolder(v : View) : RecyclerView.ViewHolder(v) {


            var valueTxt : TextView = v.findViewById(R.id.value_txt)
            var keyTxt : TextView = v.findViewById(R.id.key_txt)
            var reqText : TextView = v.findViewById(R.id.required_txt)

        }
    }
