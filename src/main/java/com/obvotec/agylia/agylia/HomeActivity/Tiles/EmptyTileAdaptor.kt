/*
 * Adapter with exactly one row: a placeholder message for a home tile that has no items. It
 * inflates the empty-tile layout, puts the app's empty string in its text view, and hands that
 * view to the activity's translateView. The context passed in must be a BaseActivity, because
 * binding casts it.
 */
package com.obvotec.agylia.agylia.HomeActivity.Tiles

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.R

class EmptyTileAdaptor(val context: Context, val fragment: Fragment?, tile: HomeTile) : RecyclerView.Adapter<EmptyTileAdaptor.ViewHolder>()  {

    val tile = tile

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.empty_tile_layout, parent, false)
        return ViewHolder(view)
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val emptyText = (context as BaseActivity).agyliaApplication.applicationConfig!!.getEmpty()
        // The message comes from the string resource, and the filled text view then goes to the
        // activity's translateView.
        var defaultTitle = context.resources.getText(R.string.empty) as String
        holder.contentDescription.text = defaultTitle
        context.translateView(holder.contentDescription)
    }
    /**
     * The count is fixed at one, whatever the tile holds, so the single placeholder row is the
     * whole list.
     */
    override fun getItemCount(): Int = 1
    class ViewHolder(val contentView: View) : RecyclerView.ViewHolder(contentView) {
        val contentDescription: TextView = contentView.findViewById(R.id.content_description)

    }
}
