/*
 * Walks the list by index: hasNext is false once position reaches the size, and each next returns
 * the current item and advances by one.
 */
package app.vpn;

import com.neo.neobox.box.StringIterator;

import java.util.List;

/**
 * The core's string iterator over a list.
 */
public final class StringList implements StringIterator {
    public final List items;
    public int position;

    public StringList(List items) {
        this.items = items;
    }

    @Override
    public final boolean hasNext() {
        return this.position < this.items.size();
    }

    @Override
    public final String next() {
        return (String) this.items.get(this.position++);
    }
}
