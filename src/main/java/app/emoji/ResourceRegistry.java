/*
 * Keeps four untyped fields whose contents depend on the constructor. Kind 4 builds a pool, a map,
 * a list and a set; any other kind builds ArrayMap, SparseArray and LongSparseArray containers.
 * The Typeface constructor parses an emoji metadata list into a codepoint trie, and the
 * no-argument constructor leaves every field null. getOrCreateWrapper and the two dispatch methods
 * cast storage to a Context, delegate to an ActionMode.Callback, wrappers to an ArrayList and
 * menus to a SimpleArrayMap. Those fields must hold those types before the methods are called.
 */
package app.emoji;
import androidx.emoji2.text.MetadataRepo;

import androidx.emoji2.text.flatbuffer.MetadataList;
import androidx.emoji2.text.flatbuffer.Table;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import androidx.appcompat.view.SupportActionModeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.MenuWrapperICS;
import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.collection.SimpleArrayMap;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.util.Pools;
import androidx.core.util.Preconditions;

public final class ResourceRegistry {

    public Object menus;

    public Object delegate;

    public Object wrappers;

    public Object storage;

    /**
     * Kind 4 sets storage to a SimpleArrayMap and wrappers to an ArrayList, which visitNode and
     * getOrCreateWrapper cast to. Any other value creates a different set of containers.
     */
    public ResourceRegistry(int i2) {
        switch (i2) {
            case 4:
                this.delegate = new Pools.SimplePool(10);
                this.storage = new SimpleArrayMap();
                this.wrappers = new ArrayList();
                this.menus = new HashSet();
                return;
            default:
                this.delegate = new ArrayMap();
                this.storage = new SparseArray();
                this.wrappers = new LongSparseArray();
                this.menus = new ArrayMap();
                return;
        }
    }

    /**
     * Depth-first post-order walk: a node is added to arrayList only after all its dependency
     * lists from storage, so the output lists dependencies first. For example, with storage
     * {A:[B], B:[C]}, visiting A yields [C, B, A]. hashSet holds the nodes on the current path,
     * and a node already in arrayList is skipped, so a shared dependency appears once.
     */
    public void visitNode(Object obj, ArrayList arrayList, HashSet hashSet) {
        if (arrayList.contains(obj)) {
            return;
        }
        if (hashSet.contains(obj)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        hashSet.add(obj);
        ArrayList arrayList2 = (ArrayList) ((SimpleArrayMap) this.storage).getOrDefault(obj, null);
        if (arrayList2 != null) {
            int size = arrayList2.size();
            for (int i2 = 0; i2 < size; i2++) {
                visitNode(arrayList2.get(i2), arrayList, hashSet);
            }
        }
        // The node leaves the path once its children are done, so reaching it again from another
        // branch is not mistaken for a cycle.
        hashSet.remove(obj);
        arrayList.add(obj);
    }

    /**
     * Looks for a wrapper around this exact ActionMode, compared by identity, and returns it.
     * Otherwise a new wrapper is appended, so the list grows with each distinct mode.
     */
    public SupportActionModeWrapper getOrCreateWrapper(androidx.appcompat.view.ActionMode actionMode2) {
        ArrayList arrayList = (ArrayList) this.wrappers;
        int size = arrayList.size();
        for (int i2 = 0; i2 < size; i2++) {
            SupportActionModeWrapper actionModeWrapper = (SupportActionModeWrapper) arrayList.get(i2);
            if (actionModeWrapper != null && actionModeWrapper.mWrappedObject == actionMode2) {
                return actionModeWrapper;
            }
        }
        SupportActionModeWrapper actionModeWrapper2 = new SupportActionModeWrapper((Context) this.storage, actionMode2);
        arrayList.add(actionModeWrapper2);
        return actionModeWrapper2;
    }

    public boolean dispatchItemClicked(androidx.appcompat.view.ActionMode actionMode2, MenuItem menuItem) {
        SupportActionModeWrapper orCreateWrapper = getOrCreateWrapper(actionMode2);
        Context context = (Context) this.storage;
        // Each click builds a fresh item wrapper. menuItem must be a SupportMenuItem, or the cast
        // throws ClassCastException.
        MenuItemWrapperICS menuItemWrapper = new MenuItemWrapperICS(context, (SupportMenuItem) menuItem);
        return ((ActionMode.Callback) this.delegate).onActionItemClicked(orCreateWrapper, menuItemWrapper);
    }

    public boolean dispatchCreateActionMode(androidx.appcompat.view.ActionMode actionMode2, MenuBuilder supportMenu) {
        SupportActionModeWrapper orCreateWrapper = getOrCreateWrapper(actionMode2);
        SimpleArrayMap simpleArrayMap = (SimpleArrayMap) this.menus;
        // Menu wrappers are cached per MenuBuilder, so repeated create calls for the same menu
        // reuse one Menu.
        Menu menu = (Menu) simpleArrayMap.getOrDefault(supportMenu, null);
        if (menu == null) {
            menu = new MenuWrapperICS((Context) this.storage, supportMenu);
            simpleArrayMap.put(supportMenu, menu);
        }
        return ((ActionMode.Callback) this.delegate).onCreateActionMode(orCreateWrapper, menu);
    }

    /**
     * Builds the emoji lookup from a metadata list. For each entry, storage gets its id codepoint
     * as chars and the root trie node in wrappers gets the entry keyed by its codepoint sequence.
     */
    public ResourceRegistry(Typeface typeFace, MetadataList metadataTable) {
        this.menus = typeFace;
        this.delegate = metadataTable;
        this.wrappers = new MetadataRepo.Node(1024);
        int a = metadataTable.fieldOffset(6);
        int i2 = 0;
        int i3 = 0;
        // The entry count is the length of the vector at vtable offset 6; an absent field gives 0
        // entries and an empty char array.
        if (a != 0) {
            int i4 = a + metadataTable.position;
            i3 = ((ByteBuffer) metadataTable.buffer).getInt(i4 + ((ByteBuffer) metadataTable.buffer).getInt(i4));
        }
        // Entry i's id chars start at index 2i. Character.toChars writes two chars for a
        // supplementary codepoint but only one for a BMP codepoint, which leaves the second char
        // 0.
        this.storage = new char[i3 * 2];
        int a5 = metadataTable.fieldOffset(6);
        int i6 = 0;
        if (a5 != 0) {
            int i7 = a5 + metadataTable.position;
            i6 = ((ByteBuffer) metadataTable.buffer).getInt(i7 + ((ByteBuffer) metadataTable.buffer).getInt(i7));
        }
        while (i2 < i6) {
            GlyphEntry entry = new GlyphEntry(this, i2);
            Table reader = entry.getReader();
            int a8 = reader.fieldOffset(4);
            Character.toChars(a8 != 0 ? ((ByteBuffer) reader.buffer).getInt(a8 + reader.position) : 0, (char[]) this.storage, i2 * 2);
            // An entry with no codepoints throws IllegalArgumentException. Otherwise addEntry gets
            // index range 0 to count-1 of the entry's codepoints.
            Preconditions.checkArgument(entry.getCodepointCount() > 0, "invalid metadata codepoint length");
            ((MetadataRepo.Node) this.wrappers).addEntry(entry, 0, entry.getCodepointCount() - 1);
            i2++;
        }
    }

    /**
     * All four fields stay null, so every method here would fail until they are assigned.
     */
    public ResourceRegistry() {
    }
}
