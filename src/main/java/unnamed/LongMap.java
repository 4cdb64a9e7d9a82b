package unnamed;

import android.util.LongSparseArray;

/**
 * A map from long keys to values.
 */
public class LongMap<V> extends LongSparseArray<V> {
}
