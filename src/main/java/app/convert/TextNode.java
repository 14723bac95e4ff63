package app.convert;

/**
 * One element of a Word document's body, in reading order: a paragraph (ParaElement) or a table
 * (TableElement).
 */
public abstract class TextNode {
}
