/*
 * Binds a directory row. It uses the base name and checkbox handling, hides the size text and
 * always shows the fixed folder icon.
 */
package app.files;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.listener.OnListItemClickListener;
import app.resources.Drawables;
import app.resources.ViewIds;

import java.io.File;

public class FolderViewHolder extends BaseFileViewHolder {
  public final AppCompatImageView iconView;
  public final AppCompatTextView sizeView;

  public FolderViewHolder(View root) {
    super(root);

    sizeView = itemView.findViewById(ViewIds.size);
    iconView = itemView.findViewById(ViewIds.icon);
  }

  @Override
  public void bind(File file, boolean selectable, boolean selected, OnListItemClickListener listener) {
    super.bind(file, selectable, selected, listener);
    // The size view may be missing from the layout, and folders never display a size.
    if (sizeView != null) sizeView.setVisibility(View.GONE);
    iconView.setImageResource(Drawables.folder);
  }
}
