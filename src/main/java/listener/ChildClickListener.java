package listener;

public interface ChildClickListener<T> {
    void onChildClickListener(T t);
}
