/*
 * Lists task comments and picks one of two row layouts by whether the commenter is the signed-in
 * user. getItemViewType compares commenterId with the profile ref from HomeActivity, and
 * onCreateViewHolder inflates the layout for that type. onBindViewHolder fills in name, comment
 * text and a formatted date. It also loads the commenter's avatar with Picasso from a URL built by
 * AvatarService from the commenter's mail.
 */
package com.obvotec.agylia.agylia.HomeActivity.Search

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.Data.Catalogue.TaskComment
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.UserService.AvatarService
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.TimeZone

class CommentAdaptor(private val taskComments: ArrayList<TaskComment>, private val context: Context) : RecyclerView.Adapter<CommentAdaptor.ViewHolder>() {

    class ViewHolder(contentView: View) : RecyclerView.ViewHolder(contentView) {
        val contentView: View = contentView
        val comment: TextView = contentView.findViewById(R.id.comment_txt)
        val name: TextView = contentView.findViewById(R.id.name_txt)
        val date: TextView = contentView.findViewById(R.id.date_txt)
        val image :CircleImageView= contentView.findViewById(R.id.user_img)
    }

    /**
     * 0 (comment_item_user) for the signed-in user's own comments, 1 (comment_item) for others'.
     * The cast throws unless context is a HomeActivity.
     */
    override fun getItemViewType(position: Int): Int {
        val userProfile = (context as HomeActivity).userProfileFromRealm

        // When userProfileFromRealm is null, a comment only gets layout 0 if its commenterId is
        // also null.
        return if (taskComments[position].commenterId == userProfile?.ref) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view: View

        // Any type other than 0 falls back to the comment_item layout.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.comment_item_user, parent, false)
        } else
        {
            view = LayoutInflater.from(parent.context).inflate(R.layout.comment_item, parent, false)

        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var comment = holder.comment
        var name = holder.name
        var date = holder.date
        var image = holder.image

        val avatarService= AvatarService()
        // The requested size comes from image.height, the view's current measured height, which
        // can be 0 before the first layout pass.
        val url=avatarService.getProfileImageURL(taskComments[position].mail,image.height)
        // Picasso loads the image asynchronously and scales it to 64 by 64 pixels before placing
        // it in the circular view, whatever size was asked of AvatarService.
        Picasso.get().load(url).resize(64, 64).into(image);

        val taskComment = taskComments[position]

        val dateTime = getDateTime(taskComments[position].timestamp)

        name.text = taskComment.commenterName
        date.text = dateTime
        comment.text = taskComments[position].comment

    }


    /**
     * Turns an ISO 8601 UTC timestamp into "dd-MMM-yyyy at HH:mm" in the device's default time
     * zone. For example, a value ending T14:30:00Z shows 14:30 on a device set to UTC and 15:30 at
     * UTC+1. An empty string returns "", and text that does not match the pattern makes parse
     * throw.
     */
    @SuppressLint("SimpleDateFormat")
    private fun getDateTime(datetime: String): String {

        val timeZone = TimeZone.getTimeZone("UTC");

        // The 'Z' is matched as a literal and no offset is read from it, so only the setTimeZone
        // call makes the input count as UTC.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        dateFormat.setTimeZone(timeZone)

        var formattedDate = ""

        if (datetime.isNotEmpty()) {
            // Timestamps are ISO 8601 in UTC
            val parsedDate = dateFormat.parse(datetime)


            // No zone is set on this formatter or on DateFormat.format, so output uses the device
            // default zone.
            val timeFormat = SimpleDateFormat("HH:mm")
            formattedDate = timeFormat.format(parsedDate)

            val date = DateFormat.format("dd-MMM-yyyy", parsedDate)

            formattedDate = "$date at $formattedDate"

        }



        return formattedDate
    }

    override fun getItemCount(): Int {
        return taskComments.size
    }

}
