package com.obvotec.agylia.agylia.Util

import android.view.View

/**
 * Click on a list row; position is the adapter position of the row.
 */
fun interface IRecyclerViewClickListener {
    fun onClick(view: View, position: Int)
}
