/*
 * Binds a plain-file row. After the base binding it shows the file's length formatted by
 * FileUtils. Glide then loads the file itself into the icon view, with the request options built
 * around the generic file drawable.
 */
package app.files;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;

import app.listener.OnListItemClickListener;
import app.resources.Drawables;
import app.resources.ViewIds;
import app.util.FileUtils;

import java.io.File;

public class FileViewHolder extends BaseFileViewHolder {
  /**
   * Comes from the item view and is used for both size formatting and the Glide request.
   */
  public final Context context;
  public final AppCompatTextView sizeView;
  public final AppCompatImageView thumbnailView;

  public FileViewHolder(View itemView) {
    super(itemView);
    context = itemView.getContext();

    sizeView = itemView.findViewById(ViewIds.size);
    thumbnailView = itemView.findViewById(ViewIds.icon);
  }

  @Override
  public void bind(File file, boolean selectable, boolean selected, OnListItemClickListener listener) {
    super.bind(file, selectable, selected, listener);
    // The layout may lack a size view. When it is present it is made visible on every bind before
    // its text is set.
    if (sizeView != null) {
      sizeView.setVisibility(View.VISIBLE);
      sizeView.setText(FileUtils.formatSize(context, file.length()));
    }

    b3.f_2 requestOptions = new b3.f_2()
            .h(Drawables.file);
    // Glide ties the request to the context's lifecycle. Loading into the same view replaces any
    // pending request when the row is recycled.
    Glide.with(context)
            .load(file)
            .apply(requestOptions)
            .into(thumbnailView);
  }
}
