/*
 * Shows a list of Attachment items in a modal bottom sheet backed by a RecyclerView. The caller
 * passes the list and an item id through populateAdaptor, and onViewCreated turns them into an
 * AttachmentAdaptor. So populateAdaptor must run before the sheet is shown.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.HomeActivity.NotificationFragment.AttachmentAdaptor
import com.obvotec.agylia.agylia.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 *
 * A fragment that shows a list of attachments as a modal bottom sheet.
 */
open class AttachmentBottomSheet :  BottomSheetDialogFragment()  {


    companion object {
        const val TAG = "ModalBottomSheet"
    }
    var attachList: RecyclerView? = null
    internal var mAdapter: AttachmentAdaptor? = null
    /**
     * Null until populateAdaptor runs. onViewCreated reads it with !!, so showing the sheet before
     * setting it throws.
     */
    var attachments: List<Attachment>? = null
    var itemId:String = ""


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.bottom_sheet, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        attachList = view.findViewById(R.id.attach_list)
        val layoutManager: LinearLayoutManager =  LinearLayoutManager(getContext())
        attachList!!.layoutManager = layoutManager
        // The divider follows the layout manager's orientation, which is vertical by default, so a
        // line separates each row.
        val dividerItemDecoration =  DividerItemDecoration(attachList!!.context, layoutManager.orientation)
        attachList!!.addItemDecoration(dividerItemDecoration)
        mAdapter = AttachmentAdaptor(itemId, attachments!!,context!!)
        attachList!!.adapter = mAdapter


    }

    /**
     * Only stores the values. The adapter is built from them later in onViewCreated, so calling
     * this after the view exists does not change the list on screen.
     */
    open fun populateAdaptor(list: List<Attachment>, id:String){
        itemId = id
        attachments = list

    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
    }


}
