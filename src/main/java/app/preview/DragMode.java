/*
 * Names what a drag is doing: nothing, panning the canvas, moving the box, or resizing from one
 * corner or edge.
 */
package app.preview;

public enum DragMode {
    NONE,
    PAN_CANVAS,
    MOVE_BOX,
    RESIZE_TL,
    RESIZE_TR,
    RESIZE_BL,
    RESIZE_BR,
    RESIZE_LEFT,
    RESIZE_RIGHT,
    RESIZE_TOP,
    RESIZE_BOTTOM;

    DragMode() {
    }
}
