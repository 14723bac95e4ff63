/*
 * Holds a single PackInfo reference, fixed at construction, with no behavior of its own.
 */
package app.imaging;

public final class ObjectHolderE {
    public final PackInfo wrapped;

    public ObjectHolderE(PackInfo pack) {
        this.wrapped = pack;
    }
}
