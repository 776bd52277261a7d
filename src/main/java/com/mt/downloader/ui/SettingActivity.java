/*
 * Builds the settings screen. It loads each option from the shared preference store and wires
 * clicks and checkbox changes to actions. For free users, each toggle, the language choice and the
 * save-folder choice first play a rewarded ad through the application's showAdReward. If the ad
 * succeeds, the new value is applied. If it fails, the checkbox is set back, and a matching
 * Automatic flag makes the listener ignore that change made in code. Notification and
 * folder-picker results come back through onActivityResult. Update checks come from UpdateActivity
 * in its manual mode.
 */
package com.mt.downloader.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.ui.main.MainFragment;
import com.mt.downloader.utils.AppUtils;
import com.mt.downloader.utils.MediaPathUtils;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.downloader.widget.LanguageDialog;
import com.mt.framework.view.widget.ToastManager;
import com.wbtake.downloader.R;

import app.billing.AdPolicy;
import app.billing.CacheUtils;
import app.billing.LocaleHelper;
import app.billing.PermissionChecker;
import app.billing.TimeUtils;
import app.social.Language;

import androidx.core.content.ContextCompat;

import config.AppConfig;

import ru.bartwell.exfilepicker.ExFilePicker;

import ru.bartwell.exfilepicker.data.ExFilePickerResult;

import com.google.android.gms.tasks.Task;

import version.AppVersion;

import java.util.Locale;

/**
 * Extends UpdateActivity, so the update button and the onResume install check reuse the inherited
 * AppUpdateManager handling.
 */
public class SettingActivity extends UpdateActivity {

    private TextView mUpdateTv;
    private TextView mCacheTv;
    private TextView mAddressTv;
    private TextView mQualityTv;
    private ReviewManager mReviewManager;
    /**
     * Request code for the folder picker, matched in onActivityResult.
     */
    private static final int EX_FILE_PICKER_RESULT = 0;
    private static final int EX_FILE_ERROR_RESULT = 1;
    // Set before a checkbox is reverted in code, so its listener skips that change
    private boolean mThemeAutomatic = false;
    /**
     * Each Automatic flag belongs to one control below. Its listener sets it back to false on
     * every pass, so it suppresses exactly one change.
     */
    private boolean mNoticeAutomatic = false;
    private boolean mDeleteAutomatic = false;
    private boolean mQualityAutomatic = false;
    private boolean mTailAutomatic = false;
    private CheckBox mNoticeCb;
    private CheckBox mQualityCb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        findViewById(R.id.fl_close).setOnClickListener(view -> {
            onBackPressed();
        });
        mUpdateTv = findViewById(R.id.btn_update);
        mCacheTv = findViewById(R.id.tv_app_cache);
        mAddressTv = findViewById(R.id.tv_address);
        mAddressTv.setText(MediaPathUtils.getSaveDir());
        TextView versionTv = findViewById(R.id.tv_version);
        versionTv.setText("V" + AppVersion.getVersionName());
        findViewById(R.id.tv_version).setOnClickListener(this::onClick);
        findViewById(R.id.iv_logo).setOnClickListener(this::onClick);
        findViewById(R.id.ll_evaluate).setOnClickListener(this::onClick);
        findViewById(R.id.ll_feedback).setOnClickListener(this::onClick);
        findViewById(R.id.ll_privicy).setOnClickListener(this::onClick);
        findViewById(R.id.ll_disclaimer).setOnClickListener(this::onClick);
        findViewById(R.id.ll_help).setOnClickListener(this::onClick);
        findViewById(R.id.ll_app_cache).setOnClickListener(this::onClick);
        findViewById(R.id.ll_web_cache).setOnClickListener(this::onClick);
        mNoticeCb = findViewById(R.id.cb_notice);
        // Notification option defaults to off when no value is stored under open_notice.
        mNoticeCb.setChecked(AppConfig.getInstance().getPrefStore().get("open_notice", false));
        // Trace of a failed ad: the user checks the box (isChecked true), the ad fails, the flag
        // is set and setChecked(false) fires this listener again. That pass sees the flag, skips
        // the ad, and the line after the block clears the flag.
        mNoticeCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (AdPolicy.isFreeUser()) {
                if (!mNoticeAutomatic) {
                    showLoading();
                    InsApplication.getInsApplication().showAdReward(SettingActivity.this, (boolean res) -> {
                        if (res) {
                            changeNoticeStatus(isChecked);
                        } else {
                            mNoticeAutomatic = true;
                            mNoticeCb.setChecked(!isChecked);
                        }
                        dismissLoading();
                    },false);
                }
                // Runs on every pass, including the nested one caused by the revert, so the flag
                // never outlives the single change it was set for.
                mNoticeAutomatic = false;
            } else {
                // Paid users skip the ad and apply the change directly.
                changeNoticeStatus(isChecked);
            }
        });
        // On opening the screen, a stored "on" value without system notification permission
        // prompts the user again.
        if (mNoticeCb.isChecked()){
            if(!PermissionChecker.isNotificationEnabled(this)){
                showConfirmNotice();
            }
        }
        mQualityCb = findViewById(R.id.cb_quality);
        mQualityTv = findViewById(R.id.tv_quality);
        // Shows the time of the last quality ad as formatted by TimeUtils.
        showQualityTime();
        mQualityCb.setChecked(AdPolicy.isHighQuality());
        mQualityCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (AdPolicy.isFreeUser()) {
                if (!mQualityAutomatic) {
                    showLoading();
                    InsApplication.getInsApplication().showAdReward(SettingActivity.this, (boolean res) -> {
                        if (res) {
                            AppConfig.getInstance().getPrefStore().put("high_quality", isChecked);
                            // Records the ad time with false here, while the help row passes true.
                            AdPolicy.updateQualityAdTime(false);
                        } else {
                            mQualityAutomatic = true;
                            mQualityCb.setChecked(!isChecked);
                        }
                        dismissLoading();
                    },false);
                }
                mQualityAutomatic = false;
            } else {
                AppConfig.getInstance().getPrefStore().put("high_quality", isChecked);
            }
        });
        // The theme checkbox is a local captured by the lambdas, unlike the notice and quality
        // boxes, which other methods also reach.
        CheckBox themeModeCb = findViewById(R.id.cb_theme_mode);
        themeModeCb.setChecked(AppConfig.getInstance().getPrefStore().get("theme_night", false));
        themeModeCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (AdPolicy.isFreeUser()) {
                if (!mThemeAutomatic) {
                    showLoading();
                    InsApplication.getInsApplication().showAdReward(SettingActivity.this, (boolean res) -> {
                        if (res) {
                            // changeNighTheme restarts into MainActivity, so this screen finishes
                            // after a successful change.
                            changeNighTheme(isChecked);
                        } else {
                            mThemeAutomatic = true;
                            themeModeCb.setChecked(!isChecked);
                        }
                        dismissLoading();
                    },false);
                }
                mThemeAutomatic = false;
            } else {
                changeNighTheme(isChecked);
            }
        });
        CheckBox deleteCb = findViewById(R.id.cb_delete_mode);
        deleteCb.setChecked(AppConfig.getInstance().getPrefStore().get("theme_delete", false));
        deleteCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (AdPolicy.isFreeUser()) {
                if (!mDeleteAutomatic) {
                    showLoading();
                    InsApplication.getInsApplication().showAdReward(SettingActivity.this, (boolean res) -> {
                        if (res) {
                            AppConfig.getInstance().getPrefStore().put("theme_delete", isChecked);
                        } else {
                            mDeleteAutomatic = true;
                            deleteCb.setChecked(!isChecked);
                        }
                        dismissLoading();
                    },false);
                }
                mDeleteAutomatic = false;
            } else {
                AppConfig.getInstance().getPrefStore().put("theme_delete", isChecked);
            }
        });
        // The language row is not a checkbox, so a failed or skipped ad needs no revert and simply
        // does nothing.
        findViewById(R.id.ll_language).setOnClickListener(view -> {
            if (AdPolicy.isFreeUser()) {
                showLoading();
                InsApplication.getInsApplication().showAdReward(SettingActivity.this, (boolean res) -> {
                    dismissLoading();
                    if (res) {
                        changeLanguage();
                    }
                },false);
            } else {
                changeLanguage();
            }
        });
        CheckBox tailCb = findViewById(R.id.cb_tail);
        tailCb.setChecked(AppConfig.getInstance().getPrefStore().get("only_tail", false));
        tailCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (AdPolicy.isFreeUser()) {
                if (!mTailAutomatic) {
                    showLoading();
                    InsApplication.getInsApplication().showAdReward(SettingActivity.this, (boolean res) -> {
                        if (res) {
                            AppConfig.getInstance().getPrefStore().put("only_tail", isChecked);
                        } else {
                            mTailAutomatic = true;
                            tailCb.setChecked(!isChecked);
                        }
                        dismissLoading();
                    },true);
                }
                mTailAutomatic = false;
            } else {
                AppConfig.getInstance().getPrefStore().put("only_tail", isChecked);
            }
        });
        // The save folder is fixed under scoped storage or without write permission. In that case
        // the arrow is hidden and the row gets no click listener, so the ll_download case in
        // onClick can only run when the folder is changeable.
        boolean fixedSaveDir = AppUtils.isScopedStorage() ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (fixedSaveDir) {
            findViewById(R.id.iv_down_arrow).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_download).setOnClickListener(this::onClick);
        }
        // CacheUtils supplies the cache size label as text.
        mCacheTv.setText(CacheUtils.getSize(this));
        // The update button is hidden below API 21, where it is never used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mUpdateTv.setVisibility(View.GONE);
        }
        // A value of 0 puts checkUpdate in manual mode. It then toasts when no update starts and
        // adds a failure listener that shows the error.
        DAYS_FOR_FLEXIBLE_UPDATE = 0;
        mUpdateTv.setOnClickListener(view -> {
            // checkUpdate creates the update manager on first use, so checkInstall in onResume has
            // no effect until this button has been pressed once.
            checkUpdate();
        });
    }

    /**
     * Opens the language dialog. Cancel does nothing.
     */
    private void changeLanguage() {
        LanguageDialog.newInstance(this, new BaseDialogFragment.ConfirmListener() {

            @Override
            public void onConfirm(Object o) {
                Language language = (Language) o;
                // Builds the locale from the language's code and country. Language.SY instead
                // takes the first system locale from LocaleHelper.
                Locale locale = new Locale(language.getCode(), language.getCountry());
                if (language == Language.SY) {
                    locale = LocaleHelper.getSystemLocales().get(0);
                }
                LocaleHelper.setLocale(SettingActivity.this, locale);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                // After applying the locale, starts MainActivity, stores the display name under
                // change_language and finishes this screen.
                AppConfig.getInstance().getPrefStore().put("change_language", language.getDisplayName());
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Stores the choice, switches the app-wide default night mode, then opens MainActivity and
     * finishes this screen.
     */
    private void changeNighTheme(boolean isChecked) {
        AppConfig.getInstance().getPrefStore().put("theme_night", isChecked);
        AppCompatDelegate.setDefaultNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Saves the choice first. Turning it on without permission only shows the prompt, and the
     * service start waits for onActivityResult. Every other case, including turning it off, starts
     * the notice service and broadcasts the new state.
     */
    private void changeNoticeStatus(boolean isChecked){
        AppConfig.getInstance().getPrefStore().put("open_notice", isChecked);
        if(isChecked&&!PermissionChecker.isNotificationEnabled(this)){
            showConfirmNotice();
        }else {
            InsApplication.getInsApplication().startNoticeService(SettingActivity.this);
            InsApplication.getInsApplication().sendNoticeBroadCast(isChecked);
        }
    }

    /**
     * Lets the user pick folders only. The result arrives in onActivityResult under
     * EX_FILE_PICKER_RESULT.
     */
    private void chooseSavePath(){
        ExFilePicker filePicker = new ExFilePicker();
        filePicker.setChoiceType(ExFilePicker.ChoiceType.DIRECTORIES);
        filePicker.start(SettingActivity.this, EX_FILE_PICKER_RESULT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume checks for a downloaded or interrupted update.
        checkInstall();
    }

    private void showQualityTime() {
        // 0L is the default when no quality ad time has been stored.
        long ts = AppConfig.getInstance().getPrefStore().get("show_quality_ad_time", 0L);
        mQualityTv.setText(TimeUtils.format(ts));
    }

    /**
     * Asks the user to allow notifications. Confirm requests the permission with
     * REQUEST_CODE_NOTICE, which is handled in onActivityResult. Cancel turns the option off.
     */
    private void showConfirmNotice(){
        InsApplication.getInsApplication().showChoiceDialog(SettingActivity.this,
                R.string.text_app_notice_tip, null, new BaseDialogFragment.ConfirmListener() {

                    @Override
                    public void onCancel() {
                        // Sets the flag only if the box is checked. setChecked(false) on an
                        // unchecked box fires no listener, so a flag set anyway would linger and
                        // swallow the user's next real change.
                        mNoticeAutomatic = mNoticeCb.isChecked();
                        getNoticeCb(SettingActivity.this).setChecked(false);
                        AppConfig.getInstance().getPrefStore().put("open_notice", false);
                    }

                    @Override
                    public void onConfirm(Object result) {
                        PermissionChecker.requestNotificationPermission(SettingActivity.this,MainFragment.REQUEST_CODE_NOTICE);
                    }
                }, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case EX_FILE_PICKER_RESULT:
                ExFilePickerResult result = ExFilePickerResult.getFromIntent(data);
                // A cancelled picker gives no result or an empty one, and the stored path then
                // stays unchanged.
                if (result != null && result.getCount() > 0) {
                    // Only the first selected folder is used, joined directly to the picker's path
                    // with no separator added.
                    String path = result.getPath() + result.getNames().get(0);
                    AppConfig.getInstance().getPrefStore().put("save_path",path);
                    mAddressTv.setText(path);
                }
                break;
            case MainFragment.REQUEST_CODE_NOTICE:
                // Rechecks the permission on return from the request. If it is still missing, the
                // option is turned off the same way as a cancelled prompt.
                if(PermissionChecker.isNotificationEnabled(this)) {
                    InsApplication.getInsApplication().startNoticeService(SettingActivity.this);
                    InsApplication.getInsApplication().sendNoticeBroadCast(true);
                }else{
                    mNoticeAutomatic = mNoticeCb.isChecked();
                    mNoticeCb.setChecked(false);
                    AppConfig.getInstance().getPrefStore().put("open_notice", false);
                }
                break;
            default:

                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The parent handles the click first, then the ids below are matched.
        super.onClick(v);
        Intent intent = null;
        switch (v.getId()) {
            case R.id.iv_logo:
            case R.id.tv_version:
                InsApplication.getInsApplication().goAppDetail(SettingActivity.this, getPackageName());
                break;
            case R.id.ll_evaluate:
                // Uses the Play in-app review flow on API 21 and above. On older versions, and
                // when the request fails, it falls back to the app's own rate dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mReviewManager == null) {
                        mReviewManager = ReviewManagerFactory.create(SettingActivity.this);
                    }
                    Task<ReviewInfo> request = mReviewManager.requestReviewFlow();
                    request.addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // We can get the ReviewInfo object
                            ReviewInfo reviewInfo = task.getResult();
                            Task<Void> reviewFlow = mReviewManager.launchReviewFlow(SettingActivity.this, reviewInfo);
                            reviewFlow.addOnCompleteListener(flow -> {
                                // The completion listener fires whether or not a review was shown,
                                // since the review flow reports no outcome.
                                ToastManager.getInstance().show(R.string.str_already_rated);
                            });
                        } else {
                            // Fall back to the in-app rate dialog
                            runOnUiThread(() -> {
                                InsApplication.getInsApplication().showRateDialog(SettingActivity.this);
                            });
                        }
                    });
                } else {
                    InsApplication.getInsApplication().showRateDialog(SettingActivity.this);
                }
                break;
            case R.id.ll_feedback:
                InsApplication.getInsApplication().goFeedPage(SettingActivity.this);
                break;
            case R.id.ll_privicy:
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("http://www.baidu.com");
                intent.setData(content_url);
                startActivity(intent);
                break;
            case R.id.ll_disclaimer:
                InsApplication.getInsApplication().showClaimDialog(SettingActivity.this, R.string.str_disclaimer, R.string.text_disclaimer, null);
                break;
            case R.id.ll_help:
                // Unlike the toggles, this row plays the ad for every user. On success it forces
                // high quality on. If the box is unchecked, it sets the flag first so the quality
                // listener does not play a second ad.
                InsApplication.getInsApplication().showAdReward(SettingActivity.this, (boolean res) -> {
                    if (res) {
                        AppConfig.getInstance().getPrefStore().put("high_quality", true);
                        if (!mQualityCb.isChecked()) {
                            mQualityAutomatic = true;
                            mQualityCb.setChecked(true);
                        }
                        AdPolicy.updateQualityAdTime(true);
                        showQualityTime();
                    }
                },true);
                break;
            case R.id.ll_app_cache:
                CacheUtils.clear(SettingActivity.this);
                // The label is set to a fixed empty value instead of measuring the cache again.
                mCacheTv.setText("0K");
                ToastManager.getInstance().show(R.string.str_cache_cleared);
                break;
            case R.id.ll_download:
                // Same ad gate as the toggles. The loading state is cleared before the picker
                // opens.
                if (AdPolicy.isFreeUser()) {
                    showLoading();
                    InsApplication.getInsApplication().showAdReward(SettingActivity.this, (res) -> {
                        dismissLoading();
                        if (res) {
                            chooseSavePath();
                        }
                    },false);
                } else {
                    chooseSavePath();
                }

                break;
            case R.id.ll_web_cache:
                CookieManager cookieManager = CookieManager.getInstance();
                // API 21 and above clear cookies asynchronously and toast in the callback. Older
                // versions clear synchronously and toast right away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.removeAllCookies(value -> ToastManager.getInstance().show(R.string.str_cache_cleared));
                } else {
                    cookieManager.removeAllCookie();
                    ToastManager.getInstance().show(R.string.str_cache_cleared);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Static accessor for the notice checkbox, used by the cancel branch of showConfirmNotice.
     */
    public static CheckBox getNoticeCb(SettingActivity activity){
        return activity.mNoticeCb;
    }
}
