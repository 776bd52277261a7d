package util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    @SuppressWarnings("unchecked")
    public static <V extends View> V findView(View root, int id) {
        return (V) root.findViewById(id);
    }

    /** Hides the soft keyboard shown for the given view; a null view is ignored. */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
