/*
 * A Robolectric shadow of PdfDocument that writes pages' drawn text out as a minimal PDF. The
 * native create and start-page calls return a dummy handle of 1, so pages and canvases can be
 * built. finishPage copies the text events that ShadowLegacyCanvas recorded into pages, then lets
 * the real finishPage run. nativeWriteTo pairs pages[i] with real.pages[i], so every page must
 * pass through finishPage before the document is written.
 */
package com.beldavia.fliport.ui.admin

import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.OutputStream

/**
 * STAND-IN for the platform's native PDF writer (Skia), which Robolectric does not have: its
 * PdfDocument natives are no-ops, so nothing is written. This shadow keeps the text each page's
 * canvas drew (Robolectric's legacy canvas records it) and writes it as a small, valid PDF 1.4
 * (Helvetica text at the drawn positions).
 */
@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    @RealObject private lateinit var real: PdfDocument
    /**
     * One entry per finished page, in finish order, holding each drawn string with its x and y.
     */
    private val pages = mutableListOf<List<Triple<Float, Float, String>>>()

    @ForType(PdfDocument::class)
    private interface PdfDocumentReflector { @Direct fun finishPage(page: PdfDocument.Page) }

    @Implementation protected fun nativeCreateDocument(): Long = 1L
    @Implementation protected fun nativeClose(doc: Long) {}
    @Implementation protected fun nativeFinishPage(doc: Long) {}

    companion object {
        // Any non-zero handle: the page's canvas only needs one to be built.
        @JvmStatic @Implementation
        fun nativeStartPage(doc: Long, w: Int, h: Int, left: Int, top: Int, right: Int, bottom: Int): Long = 1L
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        val canvas = Shadow.extract<ShadowLegacyCanvas>(page.canvas)
        pages += (0 until canvas.textHistoryCount).map { canvas.getDrawnTextEvent(it).let { e -> Triple(e.x, e.y, e.text) } }
        // The real method runs after the text is captured; its page bookkeeping fills real.pages,
        // which nativeWriteTo reads.
        reflector(PdfDocumentReflector::class.java, real).finishPage(page)
    }

    @Implementation
    protected fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) {
        // Object numbers are 1-based: 1 is the catalog, 2 is a placeholder for the page tree
        // filled in once its kids are known, and 3 is the font.
        val objects = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        // PDF measures y from the bottom, so y becomes pageHeight - y; y 100 on a 792-high page
        // lands at 692. Characters outside printable ASCII become '?', and backslashes and
        // parentheses are escaped. For the first page the stream is object 4, and /Contents reads
        // objects.size before the page is appended, giving 4 0 R; the page itself becomes object
        // 5.
        val kids = real.pages.mapIndexed { i, info ->
            val text = pages[i].joinToString("\n") { (x, y, s) ->
                val safe = s.map { if (it.code in 32..126) it else '?' }.joinToString("")
                    .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                "BT /F1 12 Tf ${x} ${info.pageHeight - y} Td ($safe) Tj ET"
            }
            objects += "<< /Length ${text.length} >>\nstream\n$text\nendstream"
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${objects.size} 0 R >>"
            "${objects.size} 0 R"
        }
        objects[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ")}] /Count ${kids.size} >>"
        val pdf = StringBuilder("%PDF-1.4\n")
        // Everything is ASCII, so the builder's length before each append is that object's byte
        // offset for the xref table.
        val offsets = objects.mapIndexed { i, body -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        // Size counts the free entry 0 as well as every object.
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.US_ASCII))
    }
}
