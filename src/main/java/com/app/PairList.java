/*
 * Stores key/value pairs as Param objects in a Vector in insertion order, finding keys by a linear
 * scan with equals. add refuses a key already present, update replaces the value of an existing
 * entry instead, and the index accessors return null outside 0..size-1.
 */
package com.app;

import java.util.Vector;

/**
 *   Simple key/value list.
 *     Lookups are linear, so it is not as efficient as a hashtable.
 *   It maintains insert order.
 */
public class PairList {
    private Vector entries;
    public PairList() {
        entries = new Vector();
    }

    public boolean add(Object key, Object value) {
        if (!containsKey(key)) {
            Param p = new Param(key, value);

            entries.addElement(p);
            return true;
        }
        return false;
    }

    public boolean remove(Object key) {
        for (int i=0; i<entries.size(); i++) {
            // Removes the first matching entry only; add keeps keys unique, and later entries
            // shift down by one index.
            if (((Param)entries.elementAt(i)).getKey().equals(key)) {
                entries.removeElementAt(i);
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return entries.size() == 0;
    }

    public int size() {
        return entries.size();
    }

    public Object getKey(int i) {
        if (i>=0 && i<size()) {
            return ((Param)entries.elementAt(i)).getKey();
        }
        return null;
    }

    public Object getValue(int i) {
        if (i>=0 && i<size()) {
            return ((Param)entries.elementAt(i)).getValue();
        }
        return null;
    }

    private Param findEntry(Object key) {
        for (int i=0; i<entries.size(); i++) {
            // Returns the Param itself, so get and update read or change the stored entry
            // directly.
            if (((Param)entries.elementAt(i)).getKey().equals(key)) {
                return (Param)entries.elementAt(i);
            }
        }
        return null;
    }

    public boolean containsKey(Object key) {
        Param p = findEntry(key);

        return (p!=null);
    }

    public Object get(Object key) {
        Param p = findEntry(key);

        if (p!=null) {
            return p.getValue();
        }
        return null;
    }

    public boolean update(Object key, Object value) {
        // add fails only when the key already exists, so findEntry cannot return null here and
        // update always returns true.
        if (!add(key, value)) {
            // key is already set.  update it.
            Param p = findEntry(key);

            p.setValue(value);
        }
        return true;
    }
}
