/*
 * Renders a Quote into a single-page PDF in the app cache by drawing text and rules onto a
 * PdfDocument canvas, then hands the resulting file to a callback.
 */
package com.beldavia.fliport.ui.admin

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.util.Log
import com.beldavia.fliport.model.Quote
import java.io.File

// ── Quote PDF ─────────────────────────────────────────────────────────────────

/**
 * Draws [quote] on one A4 page (studio name, title, client, lines, total) and writes it to
 * `quote_<id>.pdf` in the cache dir. [onReady] gets the file, or null when writing failed; it runs
 * on the calling thread.
 */
fun generateQuotePdf(ctx: Context, quote: Quote, studioName: String, onReady: (File?) -> Unit) {
    val doc = PdfDocument()
    val file = runCatching {
        // 595 by 842 points is A4 at 72 points per inch; this is page number 1.
        val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
        val c = page.canvas
        val plain = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f }
        val bold = Paint(plain).apply { typeface = Typeface.DEFAULT_BOLD }
        val big = Paint(bold).apply { textSize = 22f }
        // Formats with no decimals and thousands grouped per the default locale; with an English
        // locale, 1234.5 becomes "K 1,235".
        fun money(v: Double) = "K ${"%,.0f".format(v)}"
        // y is the baseline of the next row and only grows. The header takes it from 60 to 182,
        // the column headings sit at 182, the rule at 190 and the first item at 208, with each
        // further item 18 lower.
        var y = 60f

        // Header
        c.drawText(studioName, 40f, y, big); y += 30f
        c.drawText("QUOTE ${quote.id}", 40f, y, bold); y += 24f
        c.drawText(quote.title, 40f, y, bold); y += 20f
        c.drawText("Client: ${quote.clientName}", 40f, y, plain); y += 18f
        c.drawText("Issued: ${quote.issued}    Expires: ${quote.expires}", 40f, y, plain); y += 30f

        // Lines
        c.drawText("Item", 40f, y, bold); c.drawText("Qty", 330f, y, bold)
        c.drawText("Unit", 390f, y, bold); c.drawText("Total", 480f, y, bold); y += 8f
        c.drawLine(40f, y, 555f, y, plain); y += 18f
        quote.lines.forEach { line ->
            c.drawText(line.label, 40f, y, plain); c.drawText("${line.quantity}", 330f, y, plain)
            c.drawText(money(line.unitPrice), 390f, y, plain); c.drawText(money(line.total), 480f, y, plain)
            y += 18f
        }
        c.drawLine(40f, y, 555f, y, plain); y += 22f
        c.drawText("TOTAL", 390f, y, bold); c.drawText(money(quote.amount), 480f, y, bold); y += 30f
        c.drawText("Payment: ${quote.paymentMethod}", 40f, y, plain)
        if (quote.notes.isNotBlank()) c.drawText(quote.notes, 40f, y + 18f, plain)
        doc.finishPage(page)

        // The name depends only on the quote id, so regenerating a quote overwrites its earlier
        // file; use closes the stream even if writeTo throws.
        File(ctx.cacheDir, "quote_${quote.id}.pdf").also { f -> f.outputStream().use { doc.writeTo(it) } }
    }.onFailure { Log.e("QuotePdf", "PDF generation failed", it) }.getOrNull()
    // Runs whether or not drawing succeeded, and before the callback is called.
    doc.close()
    onReady(file)
}
