/*
 * Completes a PdfWriter's output when run as a Kotlin suspend lambda by writing the page tree, the
 * catalog, the cross-reference table and the trailer. It sets the writer's finished flag first,
 * which makes the page-writing lambdas refuse further pages, and it does nothing if the flag is
 * already set. The page tree lists the ids that those lambdas gathered in pageRefs. The xref table
 * reads the offsets the writer recorded for each object id below nextObjectId.
 */
package app.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.collections.CollectionsKt;

public final class PdfFinishContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
   public final PdfWriter pdfWriter;

   public PdfFinishContinuation(PdfWriter pdfWriter, Continuation completion) {
      super(2, completion);
      this.pdfWriter = pdfWriter;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      try {
         ResultKt.throwOnFailure(result);
         PdfWriter writer = this.pdfWriter;
         if (!writer.finished) {
            writer.finished = true;
            writer.writeHeader();
            ArrayList pageRefs = writer.pageRefs;
            // Each page is listed as an indirect reference.
            String kids = CollectionsKt.joinToString(pageRefs, " ", "", "", -1, "...", pageId -> pageId + " 0 R");
            // Object ids 1 and 2 are fixed: 2 is the page tree, and 1 is the catalog that points
            // to it, which the trailer names as Root.
            writer.beginObject(2);
            // For example, pageRefs [3, 6] gives /Count 2 /Kids [3 0 R 6 0 R].
            writer.writeString("<< /Type /Pages /Count " + pageRefs.size() + " /Kids [" + kids + "] >>");
            writer.endObject();
            writer.beginObject(1);
            writer.writeString("<< /Type /Catalog /Pages 2 0 R >>");
            writer.endObject();
            int objCount = writer.nextObjectId;
            // Taken before "xref" is written, so startxref points at the table's first byte.
            long startXref = writer.bytesWritten;
            writer.writeString("xref\n0 " + objCount + "\n");
            // Entry 0 is the free-list head; objCount counts it, so entries for ids 1 to objCount
            // - 1 follow.
            writer.writeString("0000000000 65535 f \n");

            for(int i = 1; i < objCount; ++i) {
               Long offset = (Long)writer.objectOffsets.get(i);
               // An id with no recorded offset is written as offset 0.
               long offsetValue = offset != null ? offset : 0L;
               // Locale.US keeps ASCII digits, and %010d pads to ten, so 1234 becomes 0000001234.
               writer.writeString(String.format(Locale.US, "%010d 00000 n \n", Arrays.copyOf(new Object[]{offsetValue}, 1)));
            }

            writer.writeString("trailer\n<< /Size " + objCount + " /Root 1 0 R >>\nstartxref\n" + startXref + "\n%%EOF\n");
            // Flushes out but does not close it.
            writer.out.flush();
         }

         return Unit.INSTANCE;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new PdfFinishContinuation(this.pdfWriter, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      PdfFinishContinuation continuation = (PdfFinishContinuation)this.create(scope, (Continuation) completion);
      Unit unit = Unit.INSTANCE;
      continuation.invokeSuspend(unit);
      return unit;
   }

   // Rethrows checked exceptions from the output stream without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
