/*
 * Lists a task's comments and posts new ones. onViewCreated binds the list to taskItem.comments
 * and scrolls both the list and the activity's scroll view to the bottom. It also sets the send
 * button to post an AddCommentBody of task id, user ref and field text through PAPIEndpoint. Only
 * on a successful reply is a local TaskComment built, stamped with the current time, appended and
 * shown, and the field cleared; its text is read from the field when the reply arrives, not when
 * it is sent. The fragment must sit in a HomeActivity, which is cast to both BaseActivity and
 * HomeActivity.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.TaskComment
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.Search.CommentAdaptor
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.AddCommentBody
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Comments added here are appended to taskItem.comments, the same list the adaptor receives in
 * onViewCreated, so the task item keeps them too.
 */
class CommentsFragment(var taskItem: TaskItem) : Fragment() {
    /**
     * Set inside scrollMyListViewToBottom from views found in the host activity, not in this
     * fragment's layout.
     */
    var nestedScrollView: NestedScrollView? = null
    var user: Void? = null
    var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.task_comments_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val layoutManager = LinearLayoutManager(context)
        val commentList: RecyclerView? = view.findViewById(R.id.comments_lst)
        // The layout must contain comments_lst, or the !! throws here.
        commentList!!.layoutManager = layoutManager
        val comments: ArrayList<TaskComment> = taskItem.comments

        val adaptor = CommentAdaptor(comments, context!!)
        commentList.adapter = adaptor
        commentList.scrollToPosition(1000)
        scrollMyListViewToBottom(commentList, adaptor)
        val baseActivity = activity as BaseActivity
        // Read once when the view is created and reused by every send; a null profile throws on
        // the first click.
        val userProfile = baseActivity.userProfileFromRealm
        val sendBtn = requireView().findViewById<Button>(R.id.send_btn)
        sendBtn.setOnClickListener {
            val addCommentBody = AddCommentBody(
                taskItem.task!!.id!!,
                userProfile!!.ref,
                requireView().findViewById<EditText>(R.id.edittxt).text.toString()
            )
            // A fresh endpoint is built for each click.
            val application = activity!!.application as AgyliaApplication
            val papiEndpoint = PAPIEndpoint(application)
            (activity as HomeActivity).closekeyboardWindow()
            papiEndpoint
                .addTaskComment(addCommentBody, object : Callback<Void> {
                    override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                        // The page may have been left before the reply came.
                        if (getView() == null) return
                        // A reply with a non-success status is dropped without a log or any
                        // change, leaving the text in the field.
                        if (response.isSuccessful) {
                            Log.e("Task API", "Submitting successful")
                            val newComment = TaskComment()
                            newComment.comment =
                                requireView().findViewById<EditText>(R.id.edittxt).text
                                    .toString()
                            newComment.commenterId = userProfile!!.ref
                            val sdf = SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                Locale.getDefault()
                            )
                            val currentDateandTime = sdf.format(Date())
                            newComment.timestamp = currentDateandTime
                            // The comment is only added locally after the server accepted it, so a
                            // failed send never shows in the list.
                            taskItem.comments.add(newComment)
                            // Rebinds every row, not just the new last one.
                            commentList.adapter!!.notifyDataSetChanged()
                            requireView().findViewById<EditText>(R.id.edittxt).text.clear()
                            commentList.smoothScrollBy(0, 1000)
                        }
                    }

                    // A network failure only logs; the typed text stays in the field and can be
                    // sent again.
                    override fun onFailure(call: Call<Void?>, t: Throwable) {
                        Log.e("Task API", "Error submitting")
                    }
                })
        }
    }

    private fun scrollMyListViewToBottom(commentList: RecyclerView, commentAdaptor: CommentAdaptor) {
        // post defers the work to the view's message queue, so it runs after onViewCreated returns
        // and the list has been laid out.
        commentList.post { // Scroll the list and the enclosing scroll view to the bottom
            commentList.smoothScrollBy(0, 2000909009)
            collapsingToolbarLayout =
                (context as AppCompatActivity).findViewById(R.id.collapsing_toolbar)
            // The host activity must have nest_scrollview, or the !! on the next line throws.
            nestedScrollView = (context as AppCompatActivity).findViewById(R.id.nest_scrollview)
            nestedScrollView!!.fullScroll(NestedScrollView.FOCUS_DOWN)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            val uri = data.data
            if (uri != null) {
                val filePath = uri.path
            }
        }
    }
}
