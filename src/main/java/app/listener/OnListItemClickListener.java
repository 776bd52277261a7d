package app.listener;

public interface OnListItemClickListener {
    /** position -1 is the ".." parent row */
    void onListItemClick(int position);

    void onListItemLongClick(int position);
}
