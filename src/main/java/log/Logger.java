/*
 * Android log wrapper bound to one tag per instance; each method writes at the matching log level.
 */
package log;

import android.util.Log;

public class Logger {
    private final String mTag;

    private Logger(String tag) {
        this.mTag = tag;
    }

    public static Logger tag(String tag) {
        return new Logger(tag);
    }

    public void d(String msg) {
        // String.valueOf turns a null message into the text null.
        Log.d(mTag, String.valueOf(msg));
    }

    public void info(String msg) {
        Log.i(mTag, String.valueOf(msg));
    }

    public void error(String msg) {
        Log.e(mTag, String.valueOf(msg));
    }

    public void verbose(String msg) {
        Log.v(mTag, String.valueOf(msg));
    }
}
