package s;

import java.util.Map;

/**
 * A map that keeps its entries in insertion order, each linked to the next and the previous one.
 */
public class LinkedMap {
    /** The first and the last entry; both null while the map is empty. */
    public Entry first;
    public Entry last;

    /** Walks the entries from the first; null when the key is absent. */
    public Entry entry(Object key) {
        Entry entry = first;
        while (entry != null && !entry.key.equals(key)) {
            entry = entry.next;
        }
        return entry;
    }

    /** Appends a new entry after the last one. */
    public Entry append(Object key, Object value) {
        Entry entry = new Entry(key, value);
        if (last == null) {
            first = entry;
        } else {
            last.next = entry;
            entry.previous = last;
        }
        last = entry;
        return entry;
    }

    /** Puts the value unless the key is present; returns the value already there, or null. */
    public Object putIfAbsent(Object key, Object value) {
        Entry entry = entry(key);
        if (entry != null) {
            return entry.value;
        }
        append(key, value);
        return null;
    }

    /** Unlinks the key's entry, joining its neighbours; returns its value, or null when absent. */
    public Object remove(Object key) {
        Entry entry = entry(key);
        if (entry == null) {
            return null;
        }
        if (entry.previous != null) entry.previous.next = entry.next; else first = entry.next;
        if (entry.next != null) entry.next.previous = entry.previous; else last = entry.previous;
        entry.next = null;
        entry.previous = null;
        return entry.value;
    }

    public static class Entry implements Map.Entry {
        public final Object key;
        public final Object value;
        public Entry next;
        public Entry previous;

        public Entry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public Object setValue(Object value) {
            throw new UnsupportedOperationException("An entry's value is set when it is put");
        }
    }
}
