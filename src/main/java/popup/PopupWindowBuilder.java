/*
 * Builds a PopupWindow over an inflated layout, sized to its content.
 */
package popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopupWindowBuilder {

    /** A wrap-content, focusable popup of the layout that a touch outside dismisses. */
    public PopupWindow build(Activity activity, int layoutResId) {
        // A null parent makes inflate ignore the root's layout params. The final true makes the
        // popup focusable, so it takes key input such as back.
        PopupWindow popupWindow = new PopupWindow(LayoutInflater.from(activity).inflate(layoutResId, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is set because older Android versions dismiss on an outside touch only when
        // the popup has one.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        return popupWindow;
    }
}
