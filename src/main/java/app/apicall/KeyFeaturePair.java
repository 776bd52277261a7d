/*
 * Pairs an ApiKey with a Feature in final fields. equals and hashCode both use only these two
 * fields, so equal pairs hash alike and work as map or set keys. toString names both fields, for
 * logging.
 */
package app.apicall;

import com.google.android.gms.common.Feature;

import util.ObjectHelper;

public final class KeyFeaturePair {

    public final ApiKey<?> key;
    public final Feature feature;

    public KeyFeaturePair(ApiKey key, Feature feature,
                          com.google.android.gms.common.api.internal.b_2 unused) {
        this.key = key;
        this.feature = feature;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != null && obj instanceof KeyFeaturePair) {
            KeyFeaturePair other = (KeyFeaturePair) obj;
            return ObjectHelper.areEqual(key, other.key) && ObjectHelper.areEqual(feature, other.feature);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return ObjectHelper.hash(key, feature);
    }

    @Override
    public final String toString() {
        return ObjectHelper.toStringHelper(this)
                .add("key", key)
                .add("feature", feature)
                .toString();
    }

    /**
     * Static accessors let other classes read the pair's fields through the class.
     */
    public static ApiKey getKey(KeyFeaturePair pair) {
        return pair.key;
    }

    public static Feature getFeature(KeyFeaturePair pair) {
        return pair.feature;
    }
}
