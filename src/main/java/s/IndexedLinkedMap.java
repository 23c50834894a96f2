/*
 * Indexes LinkedMap's entries by key in a HashMap, so lookups skip the walk from first;
 * putIfAbsent and remove keep that index and the linked entries in step.
 */
package s;

import java.util.HashMap;
import java.util.Map;

public class IndexedLinkedMap extends LinkedMap {
    public final HashMap entriesByKey;

    public IndexedLinkedMap() {
        this.entriesByKey = new HashMap();
    }

    public boolean contains(Object key) {
        return entriesByKey.containsKey(key);
    }

    @Override
    public LinkedMap.Entry entry(Object key) {
        return (LinkedMap.Entry) entriesByKey.get(key);
    }

    @Override
    public Object putIfAbsent(Object key, Object value) {
        LinkedMap.Entry entry = entry(key);
        if (entry != null) {
            return entry.value;
        } else {
            entriesByKey.put(key, append(key, value));
            return null;
        }
    }

    @Override
    public Object remove(Object key) {
        // Removes the key from entriesByKey as well, so entriesByKey stays in step with the entries.
        Object old = super.remove(key);
        // This must run after super.remove, which finds the entry through the overridden entry()
        // and so through this index; removing the key first would leave the entry linked.
        entriesByKey.remove(key);
        return old;
    }

    public Map.Entry entryBefore(Object key) {
        if (contains(key)) {
            // previous is null for the first entry, so a present key with nothing before it also
            // gives null.
            return ((LinkedMap.Entry) entriesByKey.get(key)).previous;
        }
        return null;
    }
}
