package app.common.base.cache;

import config.AppConfig;

/** The framework's hand-over store: the same in-memory map as {@link AppConfig#getCache()}. */
public class DataHolder {
    private static final DataHolder sInstance = new DataHolder();

    public static DataHolder getInstance() {
        return sInstance;
    }

    public AppConfig.MemoryCache getStore() {
        return AppConfig.getInstance().getCache();
    }
}
