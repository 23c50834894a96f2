package s;

import java.util.Map;

/**
 * A map that keeps its entries in insertion order, each linked to the next and the previous one.
 */
public class b_2 {
    /** The first and the last entry; both null while the map is empty. */
    public c_2 d;
    public c_2 e;

    /** Walks the entries from the first; null when the key is absent. */
    public c_2 i(Object key) {
        c_2 entry = d;
        while (entry != null && !entry.f.equals(key)) {
            entry = entry.h;
        }
        return entry;
    }

    /** Appends a new entry after the last one. */
    public c_2 l(Object key, Object value) {
        c_2 entry = new c_2(key, value);
        if (e == null) {
            d = entry;
        } else {
            e.h = entry;
            entry.i = e;
        }
        e = entry;
        return entry;
    }

    /** Puts the value unless the key is present; returns the value already there, or null. */
    public Object m(Object key, Object value) {
        c_2 entry = i(key);
        if (entry != null) {
            return entry.g;
        }
        l(key, value);
        return null;
    }

    /** Unlinks the key's entry, joining its neighbours; returns its value, or null when absent. */
    public Object n(Object key) {
        c_2 entry = i(key);
        if (entry == null) {
            return null;
        }
        if (entry.i != null) entry.i.h = entry.h; else d = entry.h;
        if (entry.h != null) entry.h.i = entry.i; else e = entry.i;
        entry.h = null;
        entry.i = null;
        return entry.g;
    }

    public static class c_2 implements Map.Entry {
        public final Object f;
        public final Object g;
        public c_2 h;
        public c_2 i;

        public c_2(Object key, Object value) {
            this.f = key;
            this.g = value;
        }

        @Override
        public Object getKey() {
            return f;
        }

        @Override
        public Object getValue() {
            return g;
        }

        @Override
        public Object setValue(Object value) {
            throw new UnsupportedOperationException("An entry's value is set when it is put");
        }
    }
}
