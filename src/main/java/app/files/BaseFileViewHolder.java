/*
 * Adapts a file-list row for a RecyclerView. The constructor finds the name text and the checkbox
 * and registers the holder as the row's click and long-click handler. bind fills the row and
 * stores the listener. Both click paths report getItemPosition() to that listener, so a subclass
 * changes the reported position by overriding it.
 */
package app.files;

import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.listener.OnListItemClickListener;
import app.resources.ViewIds;

import java.io.File;

public abstract class BaseFileViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {
  /**
   * Stays null until bind or setListener runs, and clicks are silently ignored until then.
   */
  public OnListItemClickListener listener;
  public final AppCompatTextView nameView;
  public final AppCompatCheckBox checkBox;

  public BaseFileViewHolder(View itemView) {
    super(itemView);
    itemView.setOnClickListener(this);
    itemView.setOnLongClickListener(this);

    nameView = itemView.findViewById(ViewIds.name);
    checkBox = itemView.findViewById(ViewIds.checkbox);
  }

  public void bind(File file, boolean selectable, boolean selected, OnListItemClickListener listener) {
    setListener(listener);

    nameView.setText(file.getName());
    // GONE rather than INVISIBLE, so a non-selectable row leaves no empty space where the checkbox
    // would be.
    checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);
    checkBox.setChecked(selected);
  }

  public int getItemPosition() {
    // getAdapterPosition can return RecyclerView.NO_POSITION while the adapter is changing.
    return getAdapterPosition();
  }

  public void setListener(OnListItemClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(View view) {
    if (listener != null) listener.onListItemClick(getItemPosition());
  }

  @Override
  public boolean onLongClick(View view) {
    if (listener != null) listener.onListItemLongClick(getItemPosition());
    // Returning true consumes the long press, so onClick is not also delivered for the same
    // gesture.
    return true;
  }
}
