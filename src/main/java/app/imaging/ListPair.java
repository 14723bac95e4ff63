/*
 * Holds two lists and an ImageFilter together; the lists are stored as Object and cast back to
 * List by getFirst and getSecond.
 */
package app.imaging;

import java.util.List;

public final class ListPair {
    public final Object first;
    public final Object second;
    public final ImageFilter typography;

    public ListPair(List first, List second, ImageFilter typography) {
        this.first = first;
        this.second = second;
        this.typography = typography;
    }

    public final List getFirst() {
        return (List) this.first;
    }

    public final List getSecond() {
        return (List) this.second;
    }
}
