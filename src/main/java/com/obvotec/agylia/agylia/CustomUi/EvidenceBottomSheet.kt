/*
 * Shows evidence attachments in a modal bottom sheet, reusing the parent's fields and layout but
 * binding the list to an EvidenceAdaptor instead of an AttachmentAdaptor. As in the parent,
 * populateAdaptor stores the list and item id and onViewCreated builds the adapter from them, so
 * the list must be set before the sheet is shown.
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
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent.EvidenceAdaptor
import com.obvotec.agylia.agylia.R

/**
 *
 * A fragment that shows a list of evidence attachments as a modal bottom sheet.
 */
class EvidenceBottomSheet :  AttachmentBottomSheet()  {

    companion object {
        const val TAG = "ModalBottomSheet"
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        attachList = view.findViewById(R.id.attach_list)
        val layoutManager: LinearLayoutManager =  LinearLayoutManager(getContext())
        attachList!!.layoutManager = layoutManager
        val dividerItemDecoration =  DividerItemDecoration(attachList!!.context, layoutManager.orientation)
        attachList!!.addItemDecoration(dividerItemDecoration)
        // mAdapter is declared in the parent as AttachmentAdaptor, so this assignment compiles
        // only because EvidenceAdaptor is a subtype of it.
        mAdapter = EvidenceAdaptor(itemId, attachments!!, context!!)
        attachList!!.adapter = mAdapter
    }
    override fun populateAdaptor(list: List<Attachment>, id:String){
        itemId = id
        attachments = list

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }


}
