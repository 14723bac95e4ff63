package app.convert;

/**
 * The GDI objects a Windows metafile selects into its device context: pens, brushes, fonts, and
 * the placeholder for objects the player does not draw with (PenObj, BrushObj, FontObj, NoOpObj).
 */
public abstract class CacheListener {
}
