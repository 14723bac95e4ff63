/*
 * Wraps each write call in one complete binary WebSocket frame with the mask bit set and a fresh
 * random four-byte mask. The frame is built in memory and passed to the underlying stream in one
 * write; flush is passed straight through.
 */
package app.calls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import kotlin.internal.ProgressionUtilKt;
import kotlin.random.Random;

public final class WebSocketOutputStream extends OutputStream {
   @NotNull
   public final OutputStream out;

   public WebSocketOutputStream(@NotNull OutputStream out) {
      super();
      this.out = out;
   }

   @Override
   public void flush() throws IOException {
      this.out.flush();
   }

   @Override
   public void write(int b) throws IOException {
      byte[] data = new byte[]{(byte)b};
      this.write(data, 0, 1);
   }

   @Override
   public void write(@NotNull byte[] b, int off, int len) throws IOException {
      byte[] mask = new byte[4];
      Random random = Random.Default;
      random.nextBytes(mask);
      // 14 bytes cover the largest header: 2 fixed bytes, 8 length bytes and the 4-byte mask.
      ByteArrayOutputStream frame = new ByteArrayOutputStream(len + 14);
      // FIN bit with the binary opcode
      frame.write(130);
      if (len <= 125) {
         frame.write(len | 128);
      } else {
         // For example len 300 writes 254, which is 126 with the mask bit, then 0x01 and 0x2C.
         if (len <= '\uffff') {
            frame.write(254);
            frame.write(len >>> 8 & 255);
            frame.write(len & 255);
         } else {
            frame.write(255);
            long length = (long)len;
            int shift = 56;
            // The loop writes the length big-endian, shifting by 56, 48 and so on down to 0.
            int last = ProgressionUtilKt.getProgressionLastElement(56, 0, -8);
            if (last <= 56) {
               while(true) {
                  frame.write((int)(length >>> shift & 255L));
                  if (shift == last) {
                     break;
                  }

                  shift -= 8;
               }
            }
         }
      }

      frame.write(mask);

      for(int i = 0; i < len; ++i) {
         byte value = b[off + i];
         frame.write(value ^ mask[i & 3]);
      }

      this.out.write(frame.toByteArray());
   }
}
