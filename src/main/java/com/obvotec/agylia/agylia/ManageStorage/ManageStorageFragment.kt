/*
 * Lists the catalogue items whose download state is not DEFAULT, lets the user open a downloaded
 * item or delete its files, and draws a three-part bar of storage use by category. onViewCreated
 * queries Realm, builds the adapter with an open handler and a delete handler, and listens for
 * changes on the live results. Each change reruns updateStorageBar, which re-sums the sizes and
 * posts drawBar to the bar holder. drawBar replaces the holder's child with a new view that paints
 * the segments. onDestroy detaches the adapter and the results listener.
 */
package com.obvotec.agylia.agylia.ManageStorage

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.ColorParsing
import com.obvotec.agylia.agylia.Util.DeleteFileTask
import com.obvotec.agylia.agylia.Util.DownloadState
import com.obvotec.agylia.agylia.Util.IRecyclerViewClickListener

import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults

class ManageStorageFragment : Fragment() {
    private var itemsView: RecyclerView? = null
    internal lateinit var view: View
    internal lateinit var layout: RelativeLayout
    private var manageStoreListAdapter: ManageStoreListAdapter? = null
    /**
     * Live Realm results, so deletions elsewhere update this list and fire the change listener set
     * in onViewCreated.
     */
    internal lateinit var items: RealmResults<CatalogueItem>
    /**
     * Per-category sums, each in size/1024 units; only their ratios to total reach the bar, so the
     * unit does not change the drawing.
     */
    private var documentSize: Float = 0.toFloat()
    private var mediaSize: Float = 0.toFloat()
    private var courseSize: Float = 0.toFloat()
    private var total: Float = 0.toFloat()
    internal lateinit var realm: Realm

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.manage_storage_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        val mLayoutManager = LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false)
        val text = view.findViewById<TextView>(R.id.title)
        text.text = (activity as BaseActivity).translateString(text.text.toString())

        realm = (activity as BaseActivity).realmDB!!.realm
        // Items still in DEFAULT state have nothing stored locally and are left out; sorting by
        // name gives positions that both click handlers index into.
        items = realm.where(CatalogueItem::class.java).notEqualTo("downloadState", "DEFAULT").sort("name").findAll()
        manageStoreListAdapter = ManageStoreListAdapter(items, IRecyclerViewClickListener { _, position ->
            val item = items[position]
            val homeActivity = activity as? HomeActivity
            if (item != null && item.getDownloadStateEnum() == DownloadState.DOWNLOADED) {
                // Hosted by ManageStorageActivity, Home is brought back to open the item's page.
                if (homeActivity == null) startActivity(Intent(activity, HomeActivity::class.java)
                        .putExtra("CONTENT_REF", item.id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                else homeActivity.controller.openContent(item, false)
            }
        },
                IRecyclerViewClickListener { _, position ->
                    val item = items[position]
                    // The delete handler passes the item's download folder and the item to
                    // DeleteFileTask; the list and bar then refresh through the change listener.
                    DeleteFileTask(activity!!.applicationContext).execute(item!!.getDownloadFolder(activity!!.applicationContext), item)
                })
        itemsView = view.findViewById(R.id.items_list)
        itemsView!!.setHasFixedSize(true);
        itemsView!!.setAdapter(manageStoreListAdapter);
        itemsView!!.addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))
        itemsView!!.layoutManager = mLayoutManager
        this.view = view

        layout = view.findViewById(R.id.storage_bar_holder)

        // Every change to the results, such as an item leaving the query after deletion,
        // recomputes the bar.
        items.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<CatalogueItem>> { _, _ ->
            updateStorageBar()
        })
        // Drawn once up front, because the listener only fires on later changes.
        updateStorageBar()

    }

    override fun onDestroy() {
        super.onDestroy()
        if (itemsView != null) {
            if (itemsView!!.adapter != null) {
                itemsView!!.adapter = null;
                // The listener is removed only when a list view and its adapter exist, which
                // happens only after onViewCreated has run.
                items.removeAllChangeListeners()
            }
        }
    }

    override fun onPause() {
        super.onPause()

    }

    /**
     * Resets all sums first, so repeated calls never add onto earlier totals.
     */
    fun updateStorageBar() {
        documentSize = 0f
        mediaSize = 0f
        courseSize = 0f
        total = 0f

        for (item in items) {
            val size = item.getSpaceUsed(context!!)
            // "Course" goes to courseSize, "Audio" and "Video" go to mediaSize, and any other
            // type, including null, goes to documentSize; every size also adds to total.
            if (item.friendlyType == "Course") {
                courseSize += size / 1024
            } else if (item.friendlyType == "Audio" || item.friendlyType == "Video") {
                mediaSize += size / 1024
            } else {
                documentSize += size / 1024
            }
            total += size / 1024

        }
        // Drawing is posted to the holder's message queue instead of running inside this call, so
        // it reads the holder's measured width at that later point.
        layout.post { drawBar() }
    }

    fun drawBar() {

        val courseTxt = view.findViewById<TextView>(R.id.course_text)
        val documentTxt = view.findViewById<TextView>(R.id.documents_text)
        val mediaTxt = view.findViewById<TextView>(R.id.media_text)
        courseTxt.text = (activity as BaseActivity).translateString(courseTxt.text.toString())
        documentTxt.text = (activity as BaseActivity).translateString(documentTxt.text.toString())
        mediaTxt.text = (activity as BaseActivity).translateString(mediaTxt.text.toString())

        //get default color
        val appTheme = (activity as BaseActivity).agyliaApplication.appTheme
        val defaultColor: Int
        // A theme primary colour takes precedence; otherwise colorPrimary is resolved from the
        // activity theme.
        if (appTheme != null && appTheme.hasPrimaryColor()) {
            defaultColor = ColorParsing.ParseRGBA(appTheme.primaryColor!!)
        } else { //use default theme color
            val value = TypedValue()
            activity!!.theme.resolveAttribute(R.attr.colorPrimary, value, true)
            defaultColor = value.data
        }

        val colors = ArrayList<Int>()
        // All three colours share the theme's RGB and differ only in alpha. With alpha 255 they
        // come out as 255, 185 and 160: course is solid, documents are lighter, and media is
        // lightest.
        colors.add(Color.argb(Color.alpha(defaultColor), Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor)))
        colors.add(Color.argb(Color.alpha(defaultColor) - 70, Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor)))
        colors.add(Color.argb(Color.alpha(defaultColor) - 95, Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor)))

        // Each legend dot is tinted with the same colour as its bar segment, so the legend matches
        // the bar.
        view.findViewById<View>(R.id.course_dot).background.setColorFilter(colors[0], PorterDuff.Mode.MULTIPLY)
        view.findViewById<View>(R.id.document_dot).background.setColorFilter(colors[1], PorterDuff.Mode.MULTIPLY)
        view.findViewById<View>(R.id.media_dot).background.setColorFilter(colors[2], PorterDuff.Mode.MULTIPLY)


        val canvasHeight = dpToPx(layout.layoutParams.height)
        val canvasWidth = layout.measuredWidth
        val brush = Paint(); brush.color = Color.BLUE

        // Each segment's width is its share of the total times the holder width. For example, with
        // course 300, document 100, media 100 and a width of 1000, the widths are 600, 200 and
        // 200.
        val course = courseSize / total * canvasWidth
        val media = mediaSize / total * canvasWidth
        val document = documentSize / total * canvasWidth

        val drawView = object : View(activity) {
            override fun onDraw(canvas: Canvas) {
                //draw one segment per category, in the colours of the legend dots
                brush.color = colors[0]
                // Segments are laid end to end as course, documents, media; with the numbers above
                // they span 0–600, 600–800 and 800–1000.
                canvas.drawRect(0f, 0f, course, canvasHeight.toFloat(), brush)
                brush.color = colors[1]
                canvas.drawRect(course, 0f, course + document, canvasHeight.toFloat(), brush)
                brush.color = colors[2]
                canvas.drawRect(document + course, 0f, course + document + media, canvasHeight.toFloat(), brush)

            }
        }

        // The former bar goes, or it would still show once nothing is stored.
        layout.removeAllViews()
        layout.addView(drawView)
    }

    /**
     * Multiplies by the display density and rounds, so 10 at density 2.5 gives 25.
     */
    private fun dpToPx(dp: Int): Int {

        val r = activity!!.resources
        return Math.round(dp * r.displayMetrics.density)
    }

    companion object {
        private const val TAG = "ManageStorageFrag"

        /**
         * Returns a fragment with an empty arguments bundle; the fragment reads no arguments and
         * gets its data from the host activity's Realm.
         */
        fun newInstance(): ManageStorageFragment {
            val fragment = ManageStorageFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
