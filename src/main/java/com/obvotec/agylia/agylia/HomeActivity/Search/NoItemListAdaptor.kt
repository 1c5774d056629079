package com.obvotec.agylia.agylia.HomeActivity.Search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextView
import com.obvotec.agylia.agylia.R

/**
 * Shows a single placeholder row when a search finds nothing. The context must be a BaseActivity.
 */
class NoItemListAdaptor(private val context: Context) : RecyclerView.Adapter<NoItemListAdaptor.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    //runs when we need a new item holder
    //inflates the row layout from xml
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.empty_search_layout, parent, false)
        return ViewHolder(view)
    }

    //runs for each item on screen, with its unique holder
    //assigns values to rows based on their holders
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The application config must already be loaded when this row is bound. If it is null, the
        // !! throws.
        val config = (context as BaseActivity).agyliaApplication.applicationConfig!!
        val text = config.getSearchResultText()
        val contentDescription = holder.contentDescription
        // Text set in the config takes priority. The bundled no_search_results string is only the
        // fallback.
        if (text != null) {
            contentDescription.text = text
        } else {
            contentDescription.text = context.resources.getText(R.string.no_search_results) as String
        }
        // Runs after the text is chosen, so it acts on whichever text was set.
        contentDescription.translate()
    }

    //how many items we need to display
    override fun getItemCount(): Int {
        // Always exactly one row, whatever the data.
        return 1
    }

    //holds the layout pointers for inflater
    class ViewHolder(val contentView: View) : RecyclerView.ViewHolder(contentView) {
        val contentDescription =
            contentView.findViewById<TranslatedTextView>(R.id.content_description)
    }
}
