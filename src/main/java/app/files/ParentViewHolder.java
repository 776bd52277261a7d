/*
 * Binds the ".." row that leads one level up. bindParent replaces bind for this row: it sets only
 * the listener, the title, the hidden checkbox and size, and the parent-folder icon.
 */
package app.files;

import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.listener.OnListItemClickListener;
import app.resources.Drawables;
import app.resources.ViewIds;

public class ParentViewHolder extends BaseFileViewHolder {
  public final AppCompatTextView titleView;
  public final AppCompatCheckBox checkBox2;
  public final AppCompatTextView sizeView;
  public final AppCompatImageView iconView;

  public ParentViewHolder(View itemView) {
    super(itemView);
    // These look up the same ids as the base nameView and checkBox, so they refer to the same
    // widgets.
    titleView = itemView.findViewById(ViewIds.name);
    checkBox2 = itemView.findViewById(ViewIds.checkbox);
    sizeView = itemView.findViewById(ViewIds.size);
    iconView = itemView.findViewById(ViewIds.icon);
  }

  @Override
  public int getItemPosition() {
    // Every click or long click on this row reports -1 instead of an adapter index, which lets the
    // listener tell it apart from file rows.
    return -1;
  }

  public void bindParent(OnListItemClickListener listener) {
    setListener(listener);
    titleView.setText("..");
    checkBox2.setVisibility(View.GONE);
    if (sizeView != null) sizeView.setVisibility(View.GONE);
    iconView.setImageResource(Drawables.parentFolder);
  }
}
