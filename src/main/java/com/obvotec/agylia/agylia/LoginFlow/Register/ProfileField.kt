/*
 * Gson-mapped description of one profile field, with each annotation naming the JSON key that
 * fills the property below it; being Serializable, an instance can be put into a Bundle or Intent.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ProfileField: Serializable {
    @SerializedName("IsAdminOnly")
    var isAdminOnly: Boolean = false

    @SerializedName("IsMandatory")
    var isMandatory: Boolean = false

    /**
     * Reading this lateinit property, or the other lateinit ones, before Gson has set it throws
     * UninitializedPropertyAccessException.
     */
    @SerializedName("Label")
    lateinit var label: String

    @SerializedName("Name")
    lateinit var name: String

    @SerializedName("Order")
    var order: Int = 0

    @SerializedName("SupportedValues")
    lateinit var supportedValues: List<String>

    @SerializedName("SupportedValuesMessage")
    lateinit var supportedValuesMessage: String

    @SerializedName("Type")
    lateinit var type: String

    /**
     * When the JSON lacks this key, the empty-string default remains.
     */
    @SerializedName("ValidationExpression")
    var validationExpression: String = ""

}
