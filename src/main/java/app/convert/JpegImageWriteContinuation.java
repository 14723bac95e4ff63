/*
 * Embeds already encoded JPEG bytes as one RGB image page in a PdfWriter when run as a Kotlin
 * suspend lambda. invokeSuspend checks that the writer is open, the size is positive and the bytes
 * start with a JPEG start marker. It then takes three object ids from the writer, records the
 * first in pageRefs, writes the image stream under the second and hands all three to writePage.
 * Because the writer is shared, pages appear in the order these lambdas run, and none may run
 * after PdfFinishContinuation has marked the writer finished.
 */
package app.convert;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class JpegImageWriteContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
   public final PdfWriter pdfWriter;
   public final byte[] jpegBytes;
   public final int widthPx;
   public final int heightPx;

   public JpegImageWriteContinuation(PdfWriter pdfWriter, byte[] jpegBytes, int widthPx, int heightPx, Continuation completion) {
      super(2, completion);
      this.pdfWriter = pdfWriter;
      this.jpegBytes = jpegBytes;
      this.widthPx = widthPx;
      this.heightPx = heightPx;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      byte[] jpegBytes = this.jpegBytes;
      // A null jpegBytes fails here with a NullPointerException before any writer state changes.
      Intrinsics.checkNotNull(jpegBytes);
      PdfWriter writer = this.pdfWriter;
      int widthPx = this.widthPx;
      int heightPx = this.heightPx;
      if (writer.finished) {
         throw new IllegalArgumentException("PDF writer already finished".toString());
      } else if (widthPx <= 0 || heightPx <= 0) {
         throw new IllegalArgumentException(("Invalid image dimensions: " + widthPx + "x" + heightPx).toString());
      } else if (jpegBytes.length < 2 || jpegBytes[0] != -1 || jpegBytes[1] != -40) {
         throw new IllegalArgumentException("Expected standard JPEG SOI header (FF D8)".toString());
      } else {
         writer.writeHeader();
         // Three ids per page: with nextObjectId at 7 this takes 7, 8 and 9 and leaves 10.
         int objId = writer.nextObjectId++;
         int contentId = writer.nextObjectId++;
         int pageId = writer.nextObjectId++;
         writer.pageRefs.add(objId);
         writer.beginObject(contentId);
         // The JPEG is embedded unchanged under DCTDecode, so Length is its byte count; width and
         // height come from the caller, not from the JPEG data.
         writer.writeString("<< /Type /XObject /Subtype /Image /Width " + widthPx + " /Height " + heightPx + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpegBytes.length + " >>\nstream\n");
         PdfWriter.writeBytes(writer, jpegBytes);
         writer.writeString("\nendstream");
         writer.endObject();
         writer.writePage(objId, contentId, pageId);
         return Unit.INSTANCE;
      }
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      int widthPx = this.widthPx;
      int heightPx = this.heightPx;
      return new JpegImageWriteContinuation(this.pdfWriter, this.jpegBytes, widthPx, heightPx, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      // Runs the body at once on this thread and returns Unit; it never suspends, and any
      // exception from invokeSuspend reaches the caller.
      JpegImageWriteContinuation continuation = (JpegImageWriteContinuation)this.create(scope, (Continuation) completion);
      Unit unit = Unit.INSTANCE;
      continuation.invokeSuspend(unit);
      return unit;
   }
}
