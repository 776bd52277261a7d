package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObjectHelper {

    public static boolean areEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }

    public static ToStringHelper toStringHelper(Object instance) {
        return new ToStringHelper(instance);
    }

    public static final class ToStringHelper {
        private final Object mInstance;
        private final List<String> mParts = new ArrayList<>();

        ToStringHelper(Object instance) {
            mInstance = instance;
        }

        public ToStringHelper add(String name, Object value) {
            mParts.add(name + "=" + value);
            return this;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(mInstance.getClass().getSimpleName()).append('{');
            for (int i = 0; i < mParts.size(); i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(mParts.get(i));
            }
            return builder.append('}').toString();
        }
    }
}
