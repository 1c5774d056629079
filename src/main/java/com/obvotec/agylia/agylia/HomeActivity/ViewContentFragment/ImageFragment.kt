/*
 * Shows an image stored at a local file path, with a toolbar whose navigation button behaves like
 * back. newInstance puts the path into the arguments. onCreateView decodes the file to a bitmap on
 * the main thread and places it in the ImageView. The fragment also implements
 * CloudContentCallback and UiUpdateCallback, and several of those methods have empty bodies.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.CustomUi.UiUpdateCallback
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.Service.CloudContent.ContentRequestResponse

import java.io.File

class ImageFragment : Fragment(), CloudContentCallback, UiUpdateCallback {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.image_view_fragment, container, false)
        // newInstance stores the path with putString, and getSerializable reads it back because
        // String is Serializable. Missing arguments make the !! throw.
        var imagePath = arguments!!.getSerializable(PATH) as String
        val imageFile = File(imagePath)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            // The activity handles the toolbar's back arrow exactly as it handles the system back
            // button.
            activity!!.onBackPressed()
        }
        // decodeFile returns null for a missing or undecodable file, and setImageBitmap(null) then
        // leaves the ImageView blank.
        val myBitmap = BitmapFactory.decodeFile(imagePath)
        view.findViewById<ImageView>(R.id.imageview).setImageBitmap(myBitmap)

        return view
    }

    override fun foundItemDownloadUrl(item: CatalogueItem, requestResponse: ContentRequestResponse) {
    }

    override fun foundAttachmentDownloadUrl(name:String, url:String, requestResponse: ContentRequestResponse)
    {
        TODO("Not yet implemented")
    }

    override fun foundTaskEvidenceURL(attachment: Attachment, name:String, url:String, host:String, requestResponse: ContentRequestResponse)
    {
        TODO("Not yet implemented")
    }

    override fun downloadStopped() {
    }

    override fun publishProgress(progress: Int) {
    }

    override fun returnStringValue(value: String) {
    }

    companion object {
        private const val TAG = "ImageFragment"

        /**
         * Public argument key, so other code can read the path back under the same name.
         */
        val PATH = "path"

        /**
         * Holds the most recently created instance, and each newInstance call replaces it.
         */
        private var fragment:ImageFragment? = null

        /**
         * Returns a new instance of this fragment showing the image
         * at the given path.
         */
        fun newInstance(imagePath: String): ImageFragment {
            fragment = ImageFragment()
            val bundle = Bundle()
            bundle.putString(PATH, imagePath)
            fragment!!.arguments = bundle
            return fragment!!
        }
    }
}
