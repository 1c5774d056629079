package com.obvotec.agylia.agylia.databinding

import android.view.View
import android.widget.TextView

import androidx.databinding.ViewDataBinding

import com.obvotec.agylia.agylia.R

/**
 * Binding of certificate_item_layout, as the data-binding compiler would generate it: variables
 * name (shown by cert_name) and date (shown by cert_date). Setting a variable marks it dirty and
 * schedules a rebind for the next frame.
 */
class CertificateItemLayoutBinding(bindingComponent: Any?, root: View) : ViewDataBinding(bindingComponent, root, 0) {

    val certName: TextView = root.findViewById(R.id.cert_name)
    val certDate: TextView = root.findViewById(R.id.cert_date)
    private var dirtyFlags = 0L

    var name: String? = null
        set(value) {
            field = value
            synchronized(this) { dirtyFlags = dirtyFlags or NAME_FLAG }
            requestRebind()
        }

    var date: String? = null
        set(value) {
            field = value
            synchronized(this) { dirtyFlags = dirtyFlags or DATE_FLAG }
            requestRebind()
        }

    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun invalidateAll() {
        synchronized(this) { dirtyFlags = NAME_FLAG or DATE_FLAG }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean {
        synchronized(this) { return dirtyFlags != 0L }
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        when (BR_NAMES.getOrNull(variableId)) {
            "name" -> name = variable as String?
            "date" -> date = variable as String?
            else -> return false
        }
        return true
    }

    // No variable is observable, so no field change needs a rebind.
    override fun onFieldChange(localFieldId: Int, obj: Any?, fieldId: Int): Boolean = false

    override fun executeBindings() {
        val flags = synchronized(this) {
            val dirty = dirtyFlags
            dirtyFlags = 0L
            dirty
        }
        if (flags and NAME_FLAG != 0L) certName.text = name
        if (flags and DATE_FLAG != 0L) certDate.text = date
    }

    companion object {
        private const val NAME_FLAG = 1L
        private const val DATE_FLAG = 2L

        // Binding variable ids, indexed like the BR class the compiler writes.
        val BR_NAMES = arrayOf("_all", "date", "name")
    }
}
