/*
 * Turns a byte stream carrying WebSocket frames into a plain InputStream of payload bytes.
 * readFrame pulls frames until it finds a continuation, text or binary frame, then makes its
 * unmasked payload the current buffer. The read methods hand out that buffer and call readFrame
 * again when it runs out. A ping is answered on the output stream while holding the shared lock, a
 * close frame or end of stream ends reading with -1, and other frame types are skipped.
 */
package app.calls;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public final class WebSocketInputStream extends InputStream {
   @NotNull
   public final InputStream input;
   @NotNull
   public final OutputStream output;
   @NotNull
   public final Object lock;
   /**
    * The unread rest of the current data frame runs from bufferPos to payload.length; both start
    * empty, so the first read fetches a frame.
    */
   public byte[] payload;
   public int bufferPos;
   @NotNull
   public final DataInputStream frameIn;

   public WebSocketInputStream(@NotNull InputStream input, @NotNull OutputStream output, @NotNull Object lock) {
      super();
      this.input = input;
      this.output = output;
      this.lock = lock;
      this.payload = new byte[0];
      this.frameIn = new DataInputStream(input);
   }

   public final boolean readFrame() throws IOException {
      byte[] payload;
      while(true) {
         int b1 = this.input.read();
         if (b1 < 0) {
            return false;
         }

         int b2 = this.input.read();
         if (b2 < 0) {
            return false;
         }

         // Only the low four bits of the first byte, the opcode, are used.
         int opcode = b1 & 15;
         boolean isMasked;
         if ((b2 & 128) != 0) {
            isMasked = true;
         } else {
            isMasked = false;
         }

         // Lengths of 126 and 127 mean a 16-bit or 64-bit length follows; for example a second
         // byte of 0x7E followed by 0x01 0x00 gives 256.
         long payloadLen = (long)(b2 & 127);
         if (payloadLen == 126L) {
            payloadLen = (long)this.frameIn.readUnsignedShort();
         } else if (payloadLen == 127L) {
            payloadLen = this.frameIn.readLong();
         }

         // The 262144-byte cap bounds the array allocated next, and the negative check rejects a
         // 64-bit length with its top bit set.
         if (payloadLen < 0L || payloadLen > 262144L) {
            throw new IOException("WebSocket frame length out of bounds: " + payloadLen);
         }

         byte[] maskKey = new byte[4];
         if (isMasked) {
            this.frameIn.readFully(maskKey);
         }

         payload = new byte[(int)payloadLen];
         this.frameIn.readFully(payload);
         if (isMasked) {
            for(int i = 0; i < payload.length; ++i) {
               payload[i] = (byte)(payload[i] ^ maskKey[i & 3]);
            }
         }

         // continuation, text and binary frames carry data
         if (opcode == 0 || opcode == 1 || opcode == 2) {
            break;
         }

         if (opcode == 8) {
            return false;
         }

         if (opcode != 9) {
            continue;
         }

         // answer a ping with an empty pong under a zero mask
         synchronized(this.lock) {
            this.output.write(new byte[]{-118, -128, 0, 0, 0, 0});
            this.output.flush();
         }
      }

      this.payload = payload;
      this.bufferPos = 0;
      return true;
   }

   @Override
   public int read() throws IOException {
      while(true) {
         if (this.bufferPos >= this.payload.length) {
            if (this.readFrame()) {
               continue;
            }

            return -1;
         }

         byte value = this.payload[this.bufferPos++];
         return value & 255;
      }
   }

   @Override
   public int read(@NotNull byte[] b, int off, int len) throws IOException {
      if (len == 0) {
         return 0;
      } else {
         while(true) {
            if (this.bufferPos >= this.payload.length) {
               if (this.readFrame()) {
                  continue;
               }

               return -1;
            }

            // A single call never reads past the current frame, so it may return fewer bytes than
            // asked even when more frames are waiting.
            int avail = Math.min(len, this.payload.length - this.bufferPos);
            System.arraycopy(this.payload, this.bufferPos, b, off, avail);
            this.bufferPos += avail;
            return avail;
         }
      }
   }
}
