/*
 * Walks the list by index: position starts at 0, next returns the item there and then advances,
 * and hasNext turns false at the list's size; calling next past the end throws from List.get.
 */
package app.vpn;

import com.neo.neobox.box.NetworkInterface;
import com.neo.neobox.box.NetworkInterfaceIterator;

import java.util.List;

/**
 * The core's interface iterator over a list.
 */
public final class NetworkInterfaceList implements NetworkInterfaceIterator {
    public final List items;
    public int position;

    public NetworkInterfaceList(List items) {
        this.items = items;
    }

    @Override
    public final boolean hasNext() {
        return this.position < this.items.size();
    }

    @Override
    public final NetworkInterface next() {
        return (NetworkInterface) this.items.get(this.position++);
    }
}
