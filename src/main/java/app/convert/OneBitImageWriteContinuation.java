/*
 * Writes a packed 1-bit page to a PdfWriter as a Flate-compressed DeviceGray image XObject when
 * run as a Kotlin suspend lambda. invokeSuspend checks that the writer is still open and that the
 * page has positive size and at least heightPx rows. It inverts each packed row, pads or cuts it
 * to the row width, and deflates all rows into memory. It then takes three object ids from the
 * shared writer, records the first in pageRefs, writes the compressed stream under the second and
 * passes all three to writePage, the same layout JPEG pages use.
 */
package app.convert;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import app.util.HashUtil;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.io.CloseableKt;

public final class OneBitImageWriteContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
   public final PdfWriter pdfWriter;
   public final Packed1BitPage page;

   public OneBitImageWriteContinuation(PdfWriter pdfWriter, Packed1BitPage page, Continuation completion) {
      super(2, completion);
      this.pdfWriter = pdfWriter;
      this.page = page;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      try {
         ResultKt.throwOnFailure(result);
         ArrayList rawRows = this.page.rawRows;
         PdfWriter writer = this.pdfWriter;
         if (writer.finished) {
            throw new IllegalArgumentException("PDF writer already finished".toString());
         } else {
            int widthPx = this.page.widthPx;
            int heightPx = this.page.heightPx;
            // Rows past heightPx are ignored; fewer rows than heightPx fail with the dimensions
            // message.
            if (widthPx > 0 && heightPx > 0 && rawRows.size() >= heightPx) {
               writer.writeHeader();
               // Eight pixels per byte, rounded up: width 10 gives 2 bytes, with the last 6 bits
               // as padding.
               int rowBytes = (widthPx + 7) / 8;
               ByteArrayOutputStream baos = new ByteArrayOutputStream(HashUtil.bufferCapacity(rowBytes, heightPx, 8, 4096));
               // Ended in the finally below, because a DeflaterOutputStream built on a supplied
               // Deflater does not free it on close.
               Deflater deflater = new Deflater(6);

               try {
                  byte[] invertedRow = new byte[rowBytes];
                  DeflaterOutputStream dos = new DeflaterOutputStream(baos, deflater, 16384);

                  try {
                     // Invert each packed row; bytes missing from a short row are filled with 0xFF.
                     for(int y = 0; y < heightPx; ++y) {
                        byte[] packed = (byte[])rawRows.get(y);
                        // Bytes beyond rowBytes in a longer row are dropped.
                        int maxIdx = Math.min(rowBytes, packed.length);

                        int x;
                        for(x = 0; x < maxIdx; ++x) {
                           // Flipping every bit turns a set input bit into 0, which 1-bit
                           // DeviceGray draws as black; padding bytes of 0xFF draw white.
                           invertedRow[x] = (byte)(packed[x] ^ -1);
                        }

                        for(x = maxIdx; x < rowBytes; ++x) {
                           invertedRow[x] = (byte)-1;
                        }

                        dos.write(invertedRow, 0, rowBytes);
                     }

                     // finish writes the remaining compressed data; closeFinally then closes the
                     // stream, attaching any close failure to the original exception.
                     dos.finish();
                  } catch (Throwable failure) {
                     CloseableKt.closeFinally(dos, failure);
                     throw failure;
                  }

                  CloseableKt.closeFinally(dos, null);
               } finally {
                  deflater.end();
               }

               // Read only after the stream is closed, so Length covers every compressed byte.
               byte[] compBytes = baos.toByteArray();
               // Ids are taken only after compression succeeds, so a failure while deflating
               // leaves nextObjectId and pageRefs untouched.
               int objId = writer.nextObjectId++;
               int contentId = writer.nextObjectId++;
               int pageId = writer.nextObjectId++;
               writer.pageRefs.add(objId);
               writer.beginObject(contentId);
               writer.writeString("<< /Type /XObject /Subtype /Image /Width " + widthPx + " /Height " + heightPx + " /ColorSpace /DeviceGray /BitsPerComponent 1 /Filter /FlateDecode /Length " + compBytes.length + " >>\nstream\n");
               PdfWriter.writeBytes(writer, compBytes);
               writer.writeString("\nendstream");
               writer.endObject();
               writer.writePage(objId, contentId, pageId);
               return Unit.INSTANCE;
            } else {
               throw new IllegalArgumentException(("Invalid 1-bit page dimensions: " + widthPx + "x" + heightPx).toString());
            }
         }
      } catch (Throwable thrown) {
         // Any failure, including the IllegalArgumentException above, propagates unchanged.
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      // Ignores value and copies the writer and page into a fresh instance bound to completion;
      // invoke then runs it at once and returns Unit.
      return new OneBitImageWriteContinuation(this.pdfWriter, this.page, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      OneBitImageWriteContinuation continuation = (OneBitImageWriteContinuation)this.create(scope, (Continuation) completion);
      Unit unit = Unit.INSTANCE;
      continuation.invokeSuspend(unit);
      return unit;
   }

   // Rethrows checked exceptions from the stream and writer without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
