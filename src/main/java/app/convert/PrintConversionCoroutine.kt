package app.convert

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Makes a PDF of what the user opened: a PDF passes through, an image becomes a one-page PDF,
 * a Word, Excel or PowerPoint file (DOCX, RTF, TXT, XLSX, CSV, TSV, PPTX) is converted; [mimeType]
 * helps the detection, [suffix] names a re-conversion ("_hq" after fonts were downloaded). The
 * fonts the conversion missed come back in missingFonts.
 */
suspend fun PrintConversionCoroutine(converter: DocumentConverter, uri: Uri, fileName: String, mimeType: String?, suffix: String): ConvertedPdfSource =
    withContext(Dispatchers.IO) {
        val format = converter.detectFormat(uri, fileName, mimeType)
            ?: throw IllegalArgumentException(PdfRenderer2.localize("不支持的文件类型: $fileName", "Unsupported file type: $fileName"))
        converter.lazyValue = emptyMap()
        when (format) {
            OutputFormat.PDF -> ConvertedPdfSource(uri, fileName, format, emptyMap<String, Int>())
            OutputFormat.IMAGE -> ConvertedPdfSource(Uri.fromFile(converter.convertImagesToPdf(listOf(uri), fileName, fileName.substringBeforeLast('.') + suffix, null)), fileName, format, emptyMap<String, Int>())
            else -> {
                val pdf = converter.convertToPdf(uri, fileName, mimeType, format, suffix)
                ConvertedPdfSource(Uri.fromFile(pdf), fileName, format, converter.lazyValue)
            }
        }
    }

/** Opens the PDF at [uri] and reads its pages (DocumentImportJob), as callers use it: a function returning the PdfMeta. */
@Suppress("UNCHECKED_CAST")
suspend fun DocumentImportJob(renderer: PdfRenderer2, uri: Uri, format: OutputFormat, name: String): PdfMeta =
    withContext(Dispatchers.IO, DocumentImportJob(renderer, uri, format, name, null) as suspend CoroutineScope.() -> PdfMeta)
