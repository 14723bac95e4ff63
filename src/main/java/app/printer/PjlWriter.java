/*
 * Encodes the PJL escape sequence once as UTF-8 and uses it to frame an end-of-job and reset
 * command block at the end of a print stream.
 */
package app.printer;

import java.io.IOException;
import java.io.OutputStream;

import kotlin.text.Charsets;

public abstract class PjlWriter {
    public static final byte[] resetSequence;

    static {
        byte[] sequenceBytes = "\u001B%-12345X".getBytes(Charsets.UTF_8);
        resetSequence = sequenceBytes;
    }

    /**
     * Writes escape, EOJ and RESET, and escape again, then flushes so the footer leaves any
     * buffer.
     */
    public static void writeJobFooter(OutputStream output) throws IOException {
        output.write(resetSequence);
        byte[] commandBytes = "@PJL\r\n@PJL EOJ\r\n@PJL RESET\r\n".getBytes(Charsets.UTF_8);
        output.write(commandBytes);
        output.write(resetSequence);
        output.flush();
    }
}
