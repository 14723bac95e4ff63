/*
 * Reads one entry, at position index, from the flatbuffer metadata list kept in
 * ResourceRegistry.delegate. getReader moves a per-thread MetadataItem onto that entry's table and
 * returns it. Every GlyphEntry on a thread therefore shares one reader, which is valid only until
 * the next getReader call on that thread. getCodepointCount and getCodepointAt read the int vector
 * at vtable offset 16, and toString adds the id from offset 4.
 */
package app.emoji;

import androidx.emoji2.text.flatbuffer.MetadataList;
import androidx.emoji2.text.flatbuffer.MetadataItem;
import androidx.emoji2.text.flatbuffer.Table;

import java.nio.ByteBuffer;

public final class GlyphEntry {
    /**
     * Holds one MetadataItem per thread, created on first use and reused afterwards.
     */
    public static final ThreadLocal readerCache = new ThreadLocal();
    public final int index;
    public final ResourceRegistry metadata;
    public volatile int cachedOffset = 0;

    public GlyphEntry(ResourceRegistry metadata, int i) {
        this.metadata = metadata;
        this.index = i;
    }

    public final int getCodepointAt(int i) {
        Table reader = getReader();
        int a = reader.fieldOffset(16);
        if (a != 0) {
            ByteBuffer buffer = (ByteBuffer) reader.buffer;
            int i2 = a + reader.position;
            // A flatbuffer vector is a length word followed by 4-byte elements, reached through a
            // relative offset stored at the field. Element i therefore sits at vectorStart + 4 +
            // 4*i.
            return buffer.getInt((i * 4) + (buffer.getInt(i2) + i2 + 4));
        }
        return 0;
    }

    public final int getCodepointCount() {
        Table reader = getReader();
        int a = reader.fieldOffset(16);
        if (a != 0) {
            int i = a + reader.position;
            // Reads the vector's length word; an absent field gives 0.
            return ((ByteBuffer) reader.buffer).getInt(((ByteBuffer) reader.buffer).getInt(i) + i);
        }
        return 0;
    }

    public final MetadataItem getReader() {
        ThreadLocal threadLocal = readerCache;
        MetadataItem readerState = (MetadataItem) threadLocal.get();
        if (readerState == null) {
            readerState = new MetadataItem();
            threadLocal.set(readerState);
        }
        MetadataList metadataTable = (MetadataList) this.metadata.delegate;
        // Vtable offset 6 of the list table holds a vector of relative offsets to the entry
        // tables.
        int a = metadataTable.fieldOffset(6);
        if (a != 0) {
            int i = a + metadataTable.position;
            int i2 = (i + ((ByteBuffer) metadataTable.buffer).getInt(i)) + 4;
            ByteBuffer byteBuffer = (ByteBuffer) metadataTable.buffer;
            // The slot for this entry is at vectorStart + 4 + 4*index. Adding the offset stored
            // there gives the table's absolute position; the subtract and add of position cancel
            // out.
            int i3 = (this.index * 4) + i2;
            int i4 = (i3 + byteBuffer.getInt(i3)) - metadataTable.position;
            int i5 = i4 + metadataTable.position;
            ByteBuffer byteBuffer2 = (ByteBuffer) metadataTable.buffer;
            readerState.buffer = byteBuffer2;
            if (byteBuffer2 != null) {
                readerState.position = i5;
                // A table starts with a signed offset back to its vtable, and the vtable's first
                // short is its size.
                int i6 = i5 - byteBuffer2.getInt(i5);
                readerState.vtableStart = i6;
                readerState.vtableSize = ((ByteBuffer) readerState.buffer).getShort(i6);
            } else {
                readerState.position = 0;
                readerState.vtableStart = 0;
                readerState.vtableSize = 0;
            }
        }
        return readerState;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(", id:");
        Table reader = getReader();
        int a = reader.fieldOffset(4);
        sb.append(Integer.toHexString(a != 0 ? ((ByteBuffer) reader.buffer).getInt(a + reader.position) : 0));
        sb.append(", codepoints:");
        int codepointCount = getCodepointCount();
        for (int i = 0; i < codepointCount; i++) {
            sb.append(Integer.toHexString(getCodepointAt(i)));
            sb.append(" ");
        }
        return sb.toString();
    }
}
