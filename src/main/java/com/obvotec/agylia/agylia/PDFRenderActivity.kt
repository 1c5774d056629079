/*
 * Downloads a learner certificate PDF for the "UID" and "CERTID" extras and saves it to app
 * storage. It renders the first page into a bitmap, shows it in an ImageView, and offers a share
 * menu item that sends that bitmap as a PNG. onCreate reads the extras and creates mJob;
 * onResume's coroutine runs under that job on the main dispatcher, and onDestroy cancels it.
 * mBitmap links loading and sharing: it is set only once rendering succeeds, and until then the
 * share item does nothing. Any failure in download or rendering hides the progress bar and shows
 * the error view instead.
 */
package com.obvotec.agylia.agylia

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ShareActionProvider
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.await

class PDFRenderActivity: AppCompatActivity(), CoroutineScope {

    /**
     * Parent job of every coroutine launched from this activity, cancelled in onDestroy.
     */
    private lateinit var mJob: Job
    private lateinit var userId: String
    private lateinit var error: View
    /**
     * Passed to the endpoint as text.
     */
    private var certId: Int = 0
    /**
     * Null until the first page has been rendered.
     */
    var mBitmap: Bitmap? = null
    private var mShareActionProvider: ShareActionProvider? = null


    /**
     * Coroutines launched here start on the main thread, so they can touch views directly.
     */
    public override val coroutineContext: CoroutineContext
        get() = mJob + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pdf_layout)

        // Retrieve any passed information
        val extras: Bundle? = intent.extras
        // The "UID" extra is required and throws if absent, while a missing "CERTID" reads as 0.
        userId = extras!!.getString("UID")!!
        certId = extras.getInt("CERTID")

        // PDF Tasks are done on the Main thread; see onResume()
        mJob = Job()
        error = findViewById<View>(R.id.error_txt)

        // Set the action bar up
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * This runs on every resume, so coming back to the activity downloads and renders the
     * certificate again.
     */
    override fun onResume() {
        super.onResume()

        // Retrieve the PDF as a saved file
        launch {
            try {
                val application: AgyliaApplication = application as AgyliaApplication
                val papiEndpoint = PAPIEndpoint(application)

                val path: String
                // await suspends the coroutine until the response arrives, without blocking the
                // main thread. An HTTP error response makes it throw into the catch below.
                val responseBody = papiEndpoint.getLearnerCertificate(userId, certId.toString())?.await()
                responseBody.toString()
                responseBody?.byteStream()?.saveToFile("test.pdf")
                // This path matches where saveToFile wrote, since both build it from filesDir.
                path = filesDir.path.toString() + "/test.pdf"

                // Render a PDF with PdfRenderer API
                val fd = ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
                val renderer = PdfRenderer(fd)

                // Render the first page
                renderer.pageCount
                // Only page 0 is shown, and a PDF with no pages throws here into the catch.
                val page = renderer.openPage(0)

                val width = page.width
                val height = page.height

                // The bitmap takes the page's size in points at 4 bytes per pixel. For example, a
                // 595 by 842 page needs about 2 MB.
                mBitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888)
                page.render(mBitmap!!, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // A page has to be closed before its renderer can be closed.
                page.close()
                renderer.close()

                fd.close()

                // Insert and display the PDF
                val pdfImageView = findViewById<ImageView>(R.id.pdf_image)
                pdfImageView.setImageBitmap(mBitmap);

                val progressBar = findViewById<ProgressBar>(R.id.progress)
                progressBar.visibility = View.GONE

            } catch (e: Exception) {
               // Handle any failure
                Log.d("PDF", "ERROR")
                error.visibility = View.VISIBLE

                val progressBar = findViewById<ProgressBar>(R.id.progress)
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Copies the stream into filesDir under the given name, replacing any earlier file, and closes
     * both streams even if copying throws.
     */
    private fun InputStream.saveToFile(file: String) = use { input -> File("${filesDir.path}/$file")
        .outputStream().use { input.copyTo(it) } }

    /**
     * Up is handled the same as back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelling the job stops an unfinished download or render from touching the views of a
        // destroyed activity.
        mJob.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate menu resource file.
        menuInflater.inflate(R.menu.pdf_menu, menu)

        // Clicks are handled by this listener. If rendering has not finished, mBitmap is null and
        // the click is consumed without doing anything.
        menu.findItem(R.id.share_action).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {

                mBitmap?.let { shareImage(it) }

                return true;
            }
        })


        return true
    }

    /**
     * Writes the bitmap to cache/images/image.png, replacing the last one, then shares it through
     * a FileProvider content URI so the receiving app needs no file access of its own.
     */
    private fun shareImage(bitmap: Bitmap) {

        try {
            val file = File(cacheDir, "images")
            file.mkdirs()

            // PNG is lossless, so the quality value of 100 has no effect.
            val fos = FileOutputStream(file.toString() + "/image.png")

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)

            fos.close()


        } catch (e: IOException) {
            e.printStackTrace()
        }

        val imagePath = File(cacheDir, "images")
        val newFile = File(imagePath, "image.png")
        val packageName = applicationContext.packageName
        // The authority must match a provider declared as "<package>.fileprovider" with a path
        // covering cache/images, or this throws IllegalArgumentException.
        val contentUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", newFile)

        if (contentUri != null) {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // temp permission for receiving app to read this file
            val type = contentResolver.getType(contentUri)
            shareIntent.setDataAndType(contentUri, type)
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            // Setting the type clears the data URI set above, so the file reaches the receiver
            // through EXTRA_STREAM with type image/png.
            shareIntent.type = "image/png"

            // The chooser lets the user pick a receiving app each time rather than using a
            // default.
            startActivity(Intent.createChooser(shareIntent, "Choose an app"))
        }


    }

}
