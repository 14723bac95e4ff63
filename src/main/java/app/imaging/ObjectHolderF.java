/*
 * Holds a single SyllableInfo reference, fixed at construction, with no behavior of its own.
 */
package app.imaging;

public final class ObjectHolderF {
    public final SyllableInfo wrapped;

    public ObjectHolderF(SyllableInfo info) {
        this.wrapped = info;
    }
}
