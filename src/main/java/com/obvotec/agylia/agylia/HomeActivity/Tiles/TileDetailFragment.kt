/*
 * Shows one home tile in detail: a header image, area and title, a toolbar that goes back, and
 * either the tile's entries or a single empty-state row. The tile comes from the activity-scoped
 * HomeViewModel, chosen by the integer the caller stores under "tilePosition" in the arguments.
 * onCreate gets the view model, onCreateView inflates the layout and sets the shared-element enter
 * transition, and onViewCreated looks up the tile and calls bind. Header views get transition
 * names keyed by the tile index, so matching views on the opening screen can animate into them.
 */
package com.obvotec.agylia.agylia.HomeActivity.Tiles

import android.os.Bundle
import android.text.TextUtils
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeViewModel
import com.obvotec.agylia.agylia.R
import com.google.android.material.appbar.MaterialToolbar
import com.squareup.picasso.Picasso

class TileDetailFragment : Fragment() {

    /**
     * Obtained through ViewModelProviders with the activity, so it holds the same tile list the
     * home screen uses; it is set in onCreate before any view code reads it.
     */
    lateinit var model: HomeViewModel
    var tile: HomeTile? = null
    /**
     * Position of the tile in model.getTiles(); it stays -1 until onViewCreated reads the
     * argument.
     */
    var tileIndex: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity)?.let {
            // Scoping the view model to the activity rather than the fragment is what gives both
            // screens the same instance.
            val model = ViewModelProviders.of(it).get(HomeViewModel::class.java)
            if (model != null) {
                this.model = model
            } else {
                throw Exception("Invalid activity")
            }
        } ?: throw Exception("Invalid activity")
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = layoutInflater.inflate(R.layout.fragment_tile_details, container, false)
        prepareSharedElementTransition(view)
        return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If tilePosition is missing, getInt returns 0 and the first tile is shown; null arguments
        // throw, and an index past the end of getTiles() throws when indexing.
        tileIndex = arguments!!.getInt("tilePosition")
        tile = model.getTiles()[tileIndex]
        tile?.let {
            bind()
        }
    }

    /**
     * Fills the already-created view from tile, so it must run after onViewCreated has set tile
     * and tileIndex.
     */
    fun bind() {
        var t = tile!!

        // For detail-cell tiles, the image is pinned to the top of the layout, the header
        // background sits 8 below the image, and the item list sits 8 below the header; other tile
        // types keep the constraints from the layout file.
        if (t.type == "detail-cell") {
            val layout = requireView().findViewById<ConstraintLayout>(R.id.constraintLayout)
            val set = ConstraintSet()
            set.clone(layout)
            set.connect(R.id.titleImage, ConstraintSet.TOP, R.id.constraintLayout, ConstraintSet.TOP)
            set.connect(R.id.header_bg, ConstraintSet.TOP, R.id.titleImage, ConstraintSet.BOTTOM,8)
            set.connect(R.id.itemList, ConstraintSet.TOP, R.id.header_bg, ConstraintSet.BOTTOM,8)
            set.applyTo(requireView().findViewById<ConstraintLayout>(R.id.constraintLayout))
        }

        val titleImageView = requireView().findViewById<ImageView>(R.id.titleImage)
        // For tile 3, for example, the name is image-3; it must equal the name the opening screen
        // gave its view, or the shared-element transition has nothing to pair with.
        titleImageView.transitionName = "image-" + tileIndex
        if (tile!!.image != null) {
            Picasso.get()
                    .load(tile!!.image!!.source)
                    .fit()
                    .centerCrop()
                    .noFade()
                    .into(requireView().findViewById<ImageView>(R.id.titleImage))
        } else {
            // With no image, the view's height is set to zero instead of leaving an empty box.
            requireView().findViewById<ImageView>(R.id.titleImage).layoutParams.height = 0
        }

        requireView().findViewById<TextView>(R.id.areaText).transitionName = "area-" + tileIndex
        requireView().findViewById<TextView>(R.id.areaText).text = tile!!.area
        (activity as BaseActivity).translateView(requireView().findViewById<TextView>(R.id.areaText))

        requireView().findViewById<TextView>(R.id.titleText).transitionName = "text-" + tileIndex
        requireView().findViewById<TextView>(R.id.titleText).text = tile!!.title
        (activity as BaseActivity).translateView(requireView().findViewById<TextView>(R.id.titleText))
        requireView().findViewById<TextView>(R.id.titleText).setEllipsize(TextUtils.TruncateAt.END)

        val topAppBar = requireView().findViewById<MaterialToolbar>(R.id.toolbar)
        // The toolbar's navigation icon acts like the system back button.
        topAppBar.setNavigationOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                activity!!.onBackPressed()
            }
        })

        // When the tile has no entries, the list gets EmptyTileAdaptor instead, so it shows at
        // least one row.
        if (!model.getItemsForTile(tile!!).isEmpty()) {
            val adapter = TileDetailsAdapter(this, tile!!, model.getItemsForTile(tile!!))
            requireView().findViewById<RecyclerView>(R.id.itemList).adapter = adapter
        } else {
            // This tile has no items, show Default message
            val adaptor = EmptyTileAdaptor(context!!, this, tile!!)
            requireView().findViewById<RecyclerView>(R.id.itemList).adapter = adaptor
        }

        // The list is laid out vertically with a divider between rows.
        requireView().findViewById<RecyclerView>(R.id.itemList).layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.itemList).addItemDecoration(
                DividerItemDecoration(
                        context!!,
                        DividerItemDecoration.VERTICAL
                ))
    }

    /**
     * Runs the entry's action through the activity's controller, so the context must be a
     * HomeActivity.
     */
    fun tapItem(item: HomeItemEntry, titleImage: ImageView) {

        (context as HomeActivity).controller.performAction(item.action)

    }

    fun prepareSharedElementTransition(view: View) {
        // The transition is inflated from a resource and set as the enter transition for shared
        // elements; the views tagged with transitionNames in bind take part in it.
        val transition = TransitionInflater.from(context)
                .inflateTransition(R.transition.image_shared_element_transition)
        setSharedElementEnterTransition(transition)
    }
}
