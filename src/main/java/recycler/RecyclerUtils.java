/*
 * Chooses and installs a RecyclerView layout manager, either a vertical list or a fixed-column
 * grid, and hands it back to the caller.
 */
package recycler;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerUtils {

    public enum LayoutType {
        RECYCLE_LV,
        RECYCLE_GV
    }

    /** Sets a vertical list (RECYCLE_LV) or a grid of spanCount columns (RECYCLE_GV) on the RecyclerView. */
    public static RecyclerView.LayoutManager setup(Context context, RecyclerView recyclerView, LayoutType type, int spanCount) {
        RecyclerView.LayoutManager layoutManager;
        // Any type other than RECYCLE_GV, null included, falls to the list branch. spanCount is
        // read only for the grid, so 3 gives three columns.
        if (type == LayoutType.RECYCLE_GV) {
            layoutManager = new GridLayoutManager(context, spanCount);
        } else {
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        }
        recyclerView.setLayoutManager(layoutManager);
        return layoutManager;
    }
}
