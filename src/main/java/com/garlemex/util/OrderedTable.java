package com.garlemex.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A Hashtable that remembers the order of its keys: the order they were put in, or the
 * position given to putAt.
 */
public class OrderedTable extends Hashtable {

    private Vector keyOrder = new Vector();

    public synchronized Object put(Object key, Object value) {
        // Replacing a value keeps the key's first position.
        if (!containsKey(key)) {
            keyOrder.add(key);
        }
        return super.put(key, value);
    }

    /** Puts the pair at the given position in the key order, moving an existing key there. */
    public synchronized Object putAt(Object key, Object value, int index) {
        keyOrder.remove(key);
        // An index past the end appends: putAt(k, v, 9) on three other keys puts k fourth.
        keyOrder.add(Math.min(index, keyOrder.size()), key);
        return super.put(key, value);
    }

    /** Copies the table along with its key order. */
    public synchronized Object clone() {
        OrderedTable output = (OrderedTable) super.clone();
        // Hashtable.clone is shallow and would share keyOrder, so the copy gets its own Vector.
        output.keyOrder = (Vector) keyOrder.clone();
        return output;
    }

    /**
     * Returns the live Vector, not a copy, so changing it changes the order.
     */
    public Vector orderedKeys() {
        return keyOrder;
    }

    public List orderedValues() {
        List output = new ArrayList(keyOrder.size());
        for (Object key : keyOrder) {
            output.add(get(key));
        }
        return output;
    }
}
