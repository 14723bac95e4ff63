/*
 * Pairs an ArrayList of items with a long timestamp, both stored unchanged at construction.
 */
package app.imaging;

import java.util.ArrayList;

public final class TimedList {
    public final ArrayList items;
    public final long timestamp;

    public TimedList(ArrayList items, long timestamp) {
        this.items = items;
        this.timestamp = timestamp;
    }
}
