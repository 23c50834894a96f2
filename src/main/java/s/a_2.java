package s;

import java.util.HashMap;
import java.util.Map;

public class a_2 extends b_2 {
    /**
     * Maps each key to its entry, so lookups and contains do not walk the entries.
     */
    public final HashMap j;

    public a_2() {
        this.j = new HashMap();
    }

    public boolean contains(Object key) {
        return j.containsKey(key);
    }

    @Override
    public b_2.c_2 i(Object key) {
        return (b_2.c_2) j.get(key);
    }

    @Override
    public Object m(Object key, Object value) {
        b_2.c_2 entry = i(key);
        if (entry != null) {
            return entry.g;
        } else {
            j.put(key, l(key, value));
            return null;
        }
    }

    @Override
    public Object n(Object key) {
        // Removes the key from j as well, so j stays in step with the entries.
        Object old = super.n(key);
        j.remove(key);
        return old;
    }

    public Map.Entry o(Object key) {
        // Returns null for an absent key.
        if (contains(key)) {
            return ((b_2.c_2) j.get(key)).i;
        }
        return null;
    }
}
