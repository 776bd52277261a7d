/*
 * Shows every Language value as a radio button and hands the one the user taps to the confirm
 * listener, then dismisses itself. initView reads the saved "change_language" preference and marks
 * the matching constant as selected. It also gives Language.SY the text_follow_system string as
 * its display name before building LanguageAdapter.
 */
package com.mt.downloader.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import app.social.Language;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.wbtake.downloader.R;

import com.chad.library.adapter.base.BaseQuickAdapter;

import config.AppConfig;

import recycler.RecyclerUtils;

import java.util.Arrays;
import java.util.List;

public class LanguageDialog extends BaseDimDialog {

    /**
     * Creating the dialog also shows it, so callers must not show the returned instance again.
     */
    public static LanguageDialog newInstance(Context ctx, BaseDialogFragment.ConfirmListener listener) {
        LanguageDialog dialog = new LanguageDialog();
        dialog.setListener(listener);
        show(ctx, dialog, "language_dialog");
        return dialog;
    }

    @Override
    public void initView() {
        RecyclerView rv = findView(R.id.recycler_view);
        RecyclerUtils.setup(getActivity(), rv, RecyclerUtils.LayoutType.RECYCLE_LV, 0);

        List<Language> languageList = Arrays.asList(Language.values());
        Language currentLanguage = Language.fromDisplayName(AppConfig.getInstance().getPrefStore().get("change_language", ""));
        // The selected flags and the display name are stored on the shared enum constants, so each
        // opening recomputes the flag for every value rather than trusting what was left from
        // before.
        for (Language lang : languageList) {
            if (lang ==  Language.SY) {
                lang.setDisplayName(getResources().getString(R.string.text_follow_system));
            }
            lang.setSelected(lang == currentLanguage);
        }
        LanguageAdapter adapter = new LanguageAdapter(R.layout.language_item, languageList);
        rv.setAdapter(adapter);
    }

    public class LanguageAdapter extends BaseQuickAdapter<Language, BaseViewHolder> {
        public LanguageAdapter(int layoutResId, List<Language> data) {
            super(layoutResId);
            getData().clear();
            getData().addAll(data);
        }

        @Override
        public void convert(BaseViewHolder helper, Language item) {
            RadioButton rb =  helper.getView(R.id.rb_language);
            rb.setText(item.getDisplayName());
            rb.setChecked(item.isSelected());
            // setChecked above runs while a recycled button may still hold the listener from the
            // item it showed before. The isPressed check stops that programmatic change from
            // confirming a language.
            rb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // 仅响应用户手动点击
                if (rb.isPressed()) {
                    // This needs a listener set through newInstance or setListener before the user
                    // taps a button.
                    LanguageDialog.this.listener.onConfirm(item);
                    LanguageDialog.this.dismiss();
                }
            });
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // The width is 80% of the screen width, and the height is the screen width divided by
        // 0.618. On a 1080 px wide screen that gives 864 by 1747 px.
        ViewGroup.LayoutParams params = rootView.getLayoutParams();
        params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
        params.height = (int) (getResources().getDisplayMetrics().widthPixels / 0.618);
        rootView.setLayoutParams(params);
    }

    @Override
    public int getLayoutId() {
        return R.layout.language_dialog;
    }

}
