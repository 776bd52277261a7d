package util;

public class DialogCycle {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** Whole days passed since lastTime (0 within the first day). */
    public static long compute(long lastTime) {
        return (System.currentTimeMillis() - lastTime) / DAY;
    }
}
