/*
 * Callback that hands the item of a tapped child to its listener.
 */
package listener;

public interface ChildClickListener<T> {
    void onChildClick(T t);
}
