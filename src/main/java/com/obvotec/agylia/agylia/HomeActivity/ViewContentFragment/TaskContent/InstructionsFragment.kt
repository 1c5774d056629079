/*
 * Shows a task's instructions page: onViewCreated renders the catalogue item's description
 * followed by the task's long description as Markdown, then lookForAttachment sets up the
 * attachment button. The attachments go into a bottom sheet stored on the parent
 * TaskLandingFragment, which must therefore be supplied whenever the task has attachments.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentBottomSheet
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskLandingFragment
import com.obvotec.agylia.agylia.R

import ru.noties.markwon.Markwon

class InstructionsFragment(var item: CatalogueItem, var taskItem: TaskItem, var taskFragment: TaskLandingFragment?) : Fragment() {
    /**
     * Argument key; when the arguments bundle holds an int under it, that number is shown in the
     * value text view.
     */
    private val ARG_OBJECT = "object"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view= inflater.inflate(R.layout.instructions_fragment_layout, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        arguments?.takeIf { it.containsKey(ARG_OBJECT) }?.apply {
            view.findViewById<TextView>(R.id.value).text = this.getInt(ARG_OBJECT).toString()
        }

        val desctxt = view.findViewById<TextView>(R.id.description_txt)
        val markwon: Markwon = Markwon.create(context!!)
        // Nothing is rendered when description is null; otherwise the task must be non-null, and
        // the two texts are joined with no separator.
        if (item.description != null) {
            markwon.setMarkdown(desctxt, getTenCharPerLineString(item.description!!+taskItem.task!!.long_description))
        }

        // handle attachments
        lookForAttachment()
    }

    /**
     * Needs the fragment's view to exist, so it runs from onViewCreated; the button starts
     * invisible and is shown only for at least one attachment.
     */
    fun lookForAttachment() {
        val attachmentBtn = view!!.findViewById<TextView>(R.id.attachment_btn)
        attachmentBtn.visibility = View.INVISIBLE

        var attachmentCount = taskItem.attachments!!.size
        if (attachmentCount > 0) {
            view!!.findViewById<TextView>(R.id.attachment_btn).visibility = View.VISIBLE
            // For example, 3 gives "3 attachments" and 1 gives "1 attachment".
            if (attachmentCount > 1)
                view!!.findViewById<TextView>(R.id.attachment_btn).text = "$attachmentCount attachments"
            else
                view!!.findViewById<TextView>(R.id.attachment_btn).text = "$attachmentCount attachment"

            var attachmentList = taskItem.attachments!!.toList()
            // Each call replaces the parent's bottom sheet with a fresh one, filled with the
            // attachments and the item id, which the click listener later shows.
            taskFragment!!.setBottomSheet(AttachmentBottomSheet())
            taskFragment!!.attachmentBottomSheet!!.populateAdaptor(attachmentList, item.id)


            view!!.findViewById<TextView>(R.id.attachment_btn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The hosting activity must be a BaseActivity for this cast to succeed.
                    taskFragment!!.attachmentBottomSheet!!.show((activity as BaseActivity).supportFragmentManager, "ModalBottomSheet")
                }
            })
        }
    }

    /**
     * Appends the text in 60-character chunks one after another, then adds the remainder; for
     * example, 130 characters give two chunks of 60 and a tail of 10.
     */
    fun getTenCharPerLineString(text : String): String {
        var result = ""
        var rest = text

        while (rest.length > 60) {
            // Take 60 characters from the string starting at 0
            var chunk = rest.substring(0, 60)
            result += chunk
            // Remove the part that contains the first 60 characters
            rest = rest.substring(60)
        }

        result = result + rest.substring(0)

        return result;
    }


}
