package app.convert;

public final class JpegImageWriteContinuation extends f1.h implements n1.p_2 {
   public final PdfWriter pdfWriter;
   public final byte[] jpegBytes;
   public final int widthPx;
   public final int heightPx;

   public JpegImageWriteContinuation(PdfWriter pdfWriter, byte[] jpegBytes, int widthPx, int heightPx, d1.d_2 completion) {
      super(2, completion);
      this.pdfWriter = pdfWriter;
      this.jpegBytes = jpegBytes;
      this.widthPx = widthPx;
      this.heightPx = heightPx;
   }

   @Override
   public final Object o(Object result) {
      V.d_2.Q0(result);
      byte[] jpegBytes = this.jpegBytes;
      o1.h.c(jpegBytes);
      PdfWriter writer = this.pdfWriter;
      int widthPx = this.widthPx;
      int heightPx = this.heightPx;
      // All checks run before writeHeader, so rejected input leaves nothing written.
      if (writer.finished) {
         throw new IllegalArgumentException("PDF writer already finished".toString());
      } else if (widthPx <= 0 || heightPx <= 0) {
         throw new IllegalArgumentException(("Invalid image dimensions: " + widthPx + "x" + heightPx).toString());
      } else if (jpegBytes.length < 2 || jpegBytes[0] != -1 || jpegBytes[1] != -40) {
         throw new IllegalArgumentException("Expected standard JPEG SOI header (FF D8)".toString());
      } else {
         writer.writeHeader();
         // Three ids are taken in a row. The page tree lists objId, and the image stream goes
         // under contentId.
         int objId = writer.nextObjectId++;
         int contentId = writer.nextObjectId++;
         int pageId = writer.nextObjectId++;
         writer.pageRefs.add(objId);
         writer.beginObject(contentId);
         // The JPEG bytes pass through unchanged as a DCTDecode stream. The width and height come
         // from the caller rather than from the JPEG, and the dictionary always declares 8-bit
         // DeviceRGB.
         writer.writeString("<< /Type /XObject /Subtype /Image /Width " + widthPx + " /Height " + heightPx + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpegBytes.length + " >>\nstream\n");
         PdfWriter.writeBytes(writer, jpegBytes);
         writer.writeString("\nendstream");
         writer.endObject();
         writer.writePage(objId, contentId, pageId);
         return Z0.j_2.a;
      }
   }

   @Override
   public final d1.d_2 l(d1.d_2 completion, Object value) {
      int widthPx = this.widthPx;
      int heightPx = this.heightPx;
      return new JpegImageWriteContinuation(this.pdfWriter, this.jpegBytes, widthPx, heightPx, completion);
   }

   @Override
   public final Object f(Object scope, Object completion) {
      JpegImageWriteContinuation continuation = (JpegImageWriteContinuation)this.l((d1.d_2)completion, scope);
      Z0.j_2 unit = Z0.j_2.a;
      continuation.o(unit);
      return unit;
   }
}
