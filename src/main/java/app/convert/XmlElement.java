package app.convert;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * A lightweight DOM node representing a single XML element.
 */
public final class XmlElement {
    public final java.lang.String localName;
    public final java.util.LinkedHashMap<java.lang.String, java.lang.String> namespaces;
    public final java.util.List<XmlElement> children;
    public final StringBuilder textBuilder;

    /**
     * Children and text start empty. The namespaces map is kept by reference, not copied, so later
     * changes by the caller show up in lookupUri.
     */
    public XmlElement(java.lang.String localName, java.util.LinkedHashMap<java.lang.String, java.lang.String> namespaces) {
        ArrayList<XmlElement> list = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        this.localName = localName;
        this.namespaces = namespaces;
        this.children = list;
        this.textBuilder = builder;
    }

    /**
     * Look up a namespace URI by prefix. Returns null if not found.
     */
    public final java.lang.String lookupUri(java.lang.String prefix) {
        // An exact key match wins. Otherwise the first entry in insertion order whose key equals
        // the prefix, or passes the check against ":" + prefix, supplies the URI.
        LinkedHashMap<String, String> namespaces = this.namespaces;
        String uri = namespaces.get(prefix);
        if (uri != null) {
            return uri;
        }
        String qualified = ":".concat(prefix);
        for (Map.Entry<String, String> entry : namespaces.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!Intrinsics.areEqual(key, prefix) && !StringsKt.endsWith(key, qualified, false)) {
                continue;
            }
            return value;
        }
        return null;
    }

    /**
     * Find the first child with the given local name. Returns null if not found.
     */
    public final XmlElement getChild(java.lang.String name) {
        // Only direct children are searched, and only localName is compared, so same-named
        // elements from different namespaces are not told apart.
        for (XmlElement child : children) {
            if (Intrinsics.areEqual(child.localName, name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Find all children with the given local name.
     */
    public final java.util.ArrayList<XmlElement> getChildren(java.lang.String name) {
        // Returns a fresh list in child order, which is empty rather than null when nothing
        // matches.
        ArrayList<XmlElement> list = new ArrayList<>();
        for (XmlElement child : children) {
            if (Intrinsics.areEqual(child.localName, name)) {
                list.add(child);
            }
        }
        return list;
    }

    /**
     * Recursively find the first descendant with the given local name (depth-first).
     */
    public final XmlElement findDescendant(java.lang.String localName) {
        // The node itself counts, so a call on a matching node returns that node. Otherwise
        // children are searched in order, depth-first.
        if (Intrinsics.areEqual(this.localName, localName)) {
            return this;
        }
        for (XmlElement child : (List<XmlElement>) children) {
            XmlElement found = child.findDescendant(localName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
