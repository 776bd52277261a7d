package collection;

import androidx.collection.ArrayMap;

/** A memory-lean map (androidx ArrayMap). */
public class CompactMap<K, V> extends ArrayMap<K, V> {
}
