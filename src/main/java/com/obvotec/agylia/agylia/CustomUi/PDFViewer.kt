/*
 * Shows a PDF in its own activity, with an up arrow that acts as back. The document comes from the
 * BYTES extra when it is present, and otherwise from a file path in the FILE extra. An optional
 * TITLE extra replaces the activity title.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.obvotec.agylia.agylia.R
import com.github.barteksc.pdfviewer.PDFView

import java.io.File

/**
 *
 *  This class provides a Pdf viewer.
 *
 */
class PDFViewer : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        setContentView(
                R.layout.pdf_viewer_activity
        )
        val pdfView = findViewById<PDFView>(R.id.pdfView)
        val title: String? = intent.getStringExtra("TITLE")
        if (title!=null)
            setTitle(title)
        val filePath: String? = intent.getStringExtra("FILE")

        // BYTES wins when both extras are present. Without it, FILE must hold a readable path.
        if (getIntent().hasExtra("BYTES")) {
             val pdfData = intent.getByteArrayExtra("BYTES")
             pdfView.fromBytes(pdfData).onLoad { }.load()
         } else{
            pdfView.fromFile(File(filePath)).load()
         }




    }

    override fun onSupportNavigateUp() : Boolean{
        onBackPressed()
        return true
    }

    fun loadPdf(){

    }
}
