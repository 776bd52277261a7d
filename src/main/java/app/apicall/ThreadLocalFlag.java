/*
 * A per-thread Boolean flag whose value starts as FALSE on every thread.
 */
package app.apicall;

public final class ThreadLocalFlag extends ThreadLocal {

    @Override
    public final Object initialValue() {
        return Boolean.FALSE;
    }
}
