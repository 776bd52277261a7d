/*
 * Holds app-wide shared objects behind one lazily created instance: a SharedPreferences wrapper, a
 * thread-safe in-memory map for passing objects between screens and a single OkHttp client. The
 * preference store and HTTP client are also created on first use, the store binding to the
 * application context under a fixed file name unless init is called first.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

import com.mt.framework.application.FrameworkApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class AppConfig {
    /**
     * Volatile so the unsynchronised null check in getInstance sees a fully built instance;
     * creation itself happens once under the class lock in init.
     */
    private static volatile AppConfig sInstance;
    private final PrefStore mPrefStore = new PrefStore();
    private final MemoryCache mCache = new MemoryCache();
    private OkHttpClient mHttpClient;

    public static synchronized void init(Class<?> source) {
        if (sInstance == null) {
            sInstance = new AppConfig();
        }
    }

    public static AppConfig getInstance() {
        if (sInstance == null) {
            init(ConfigSource.class);
        }
        return sInstance;
    }

    /** The app's one SharedPreferences store ("pref_ins_download"). */
    public PrefStore getPrefStore() {
        return mPrefStore;
    }

    /** In-memory objects handed between screens. */
    public MemoryCache getCache() {
        return mCache;
    }

    /**
     * One client with 15 s connect and 30 s read timeouts, built on the first call and shared by
     * all callers.
     */
    public synchronized OkHttpClient getHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return mHttpClient;
    }

    public static class PrefStore {
        public static final String NAME = "pref_ins_download";
        private SharedPreferences mPrefs;

        public void init(Context context, String name) {
            mPrefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        private SharedPreferences prefs() {
            if (mPrefs == null) {
                init(FrameworkApplication.getApplication(), NAME);
            }
            return mPrefs;
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key, T def) {
            SharedPreferences sp = prefs();
            Object value;
            // The default's class picks the getter, e.g. get(k, 0) reads an int and get(k, 0L) a
            // long; SharedPreferences throws ClassCastException if the stored value has another
            // type.
            if (def instanceof Boolean) {
                value = sp.getBoolean(key, (Boolean) def);
            } else if (def instanceof Integer) {
                value = sp.getInt(key, (Integer) def);
            } else if (def instanceof Long) {
                value = sp.getLong(key, (Long) def);
            } else if (def instanceof Float) {
                value = sp.getFloat(key, (Float) def);
            } else {
                // Any other default, null included, reads a string, so such values must be read
                // back with a String default.
                value = sp.getString(key, def == null ? null : String.valueOf(def));
            }
            return (T) value;
        }

        public void put(String key, Object value) {
            SharedPreferences.Editor editor = prefs().edit();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, String.valueOf(value));
            }
            // apply updates the in-memory values at once and writes to disk in the background.
            editor.apply();
        }
    }

    public static class MemoryCache {
        private final Map<String, Object> mMap = new ConcurrentHashMap<>();

        public void put(String key, Object value) {
            // ConcurrentHashMap rejects null values, so null means remove.
            if (value == null) {
                mMap.remove(key);
            } else {
                mMap.put(key, value);
            }
        }

        public Object get(String key) {
            return mMap.get(key);
        }

        public boolean contains(String key) {
            return mMap.containsKey(key);
        }

        public void clear() {
            mMap.clear();
        }
    }
}
