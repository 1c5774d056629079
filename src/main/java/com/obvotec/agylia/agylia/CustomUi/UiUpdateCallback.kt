/*
 * Callback interface for handing a single string value back to a caller.
 */
package com.obvotec.agylia.agylia.CustomUi

interface UiUpdateCallback {
    fun returnStringValue(value: String)
}
