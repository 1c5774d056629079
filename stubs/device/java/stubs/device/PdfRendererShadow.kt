// The device's part: its PDF renderer (android.graphics.pdf.PdfRenderer is native, and Robolectric has none).
// The document is read and its pages drawn by Apache PDFBox; registered in robolectric.properties.
package stubs.device

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class PdfRendererShadow {
    @RealObject lateinit var real: PdfRenderer
    lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation fun close() = document.close()

    @Implements(PdfRenderer.Page::class)
    class Page {
        private lateinit var renderer: PdfRendererShadow
        private var index = 0
        private val box get() = renderer.document.getPage(index).mediaBox

        @Implementation
        fun __constructor__(outer: PdfRenderer, index: Int) {
            renderer = Shadow.extract(outer)
            this.index = index
        }

        /** In points (1/72 inch), as on a phone. */
        @Implementation fun getWidth(): Int = box.width.toInt()
        @Implementation fun getHeight(): Int = box.height.toInt()

        // The clip, transform and mode are ignored here, while the platform renderer applies them.
        // The page is scaled by the bitmap's width over the page width and copied from the
        // top-left corner. Page.close does nothing, so a second openPage does not throw as it does
        // on Android.
        @Implementation
        fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
            val image = PDFRenderer(renderer.document).renderImage(index, bitmap.width / box.width)
            val w = minOf(bitmap.width, image.width)
            val h = minOf(bitmap.height, image.height)
            bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
        }

        @Implementation fun close() {}
    }
}
