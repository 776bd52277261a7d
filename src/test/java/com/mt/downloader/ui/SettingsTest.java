/*
 * Checks SettingActivity control by control: for each one, the pref key it writes in AppConfig's
 * pref store and the effect the user sees. A free user goes through reward dialogs that end
 * without a reward, while a paid user (the "android.test.purchased" pref) toggles switches with no
 * dialog. The helper idle drains the main looper, and clickDialogButton presses a button on the
 * latest dialog after checking that it is showing. Other tests cover entry from MainActivity's
 * popup menu, the notification permission prompt, theme and language restarts, folder picking
 * under legacy and scoped storage, and the cache, info and update rows.
 */
package com.mt.downloader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.SplashActivity;
import com.wbtake.downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.os.Environment;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.mt.downloader.HostSupport;
import com.mt.downloader.utils.MediaPathUtils;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import app.social.Language;
import ru.bartwell.exfilepicker.data.ExFilePickerResult;

import app.billing.AdPolicy;
import config.AppConfig;

/** J9: Settings opened from MainActivity's menu; each control's pref and effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs every task queued on the main looper, so posted UI work, dialog shows and result
     * callbacks are done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserts that the latest dialog is showing, so a missing or already dismissed dialog fails
     * here and is not clicked. It idles afterwards so the click's effects have landed.
     */
    private static void clickDialogButton(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        idle();
    }

    @Test
    public void menuOpensSettingsAndRefusedRewardKeepsQualityOff() throws Exception {
        InsApplication app = (InsApplication) RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        idle();
        main.findViewById(R.id.fl_more).performClick();
        // mHomePopupWindow is private and the popup's views are not in the activity's view tree,
        // so reflection is used to reach the settings entry inside the popup's content view.
        Field f = MainActivity.class.getDeclaredField("mHomePopupWindow");
        f.setAccessible(true);
        ((PopupWindow) f.get(main)).getContentView().findViewById(R.id.tv_settings).performClick();
        // MainActivity starts settings for a result, so the intent comes from the for-result queue
        // and is then replayed into a freshly built SettingActivity.
        Intent toSettings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), toSettings.getComponent().getClassName());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
        CheckBox quality = settings.findViewById(R.id.cb_quality);
        quality.performClick();
        idle();
        clickDialogButton(R.id.btn_confirm);   // "watch a reward video?" → the stand-in answers no fill
        idle();
        // Confirming the offer without an earned reward leaves the box unchecked, and the
        // "high_quality" pref and AdPolicy both stay false.
        assertFalse(quality.isChecked());
        assertFalse(AppConfig.getInstance().getPrefStore().get("high_quality", false));
        assertFalse(AdPolicy.isHighQuality());

        CheckBox notice = settings.findViewById(R.id.cb_notice);
        notice.performClick();
        idle();
        clickDialogButton(R.id.btn_cancel);    // reward refused → the notice stays off, no service
        assertFalse(notice.isChecked());
        assertFalse(AppConfig.getInstance().getPrefStore().get("open_notice", false));
        // A null next service proves that refusing the reward started no NoticeService.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A free user's notice left on while notifications are off: turned off in code, with no reward offer. */
    @Test
    public void noticeTurnedOffWhenNotificationsStayOff() {
        InsApplication app = (InsApplication) RuntimeEnvironment.getApplication();
        // Notifications stay disabled on the manager shadow through both passes of the loop.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // Pass false presses cancel on the prompt. Pass true presses confirm, which opens the
        // system notification settings for a result, answered below with RESULT_CANCELED.
        for (boolean askSettings : new boolean[]{false, true}) {
            // The pref is set again before each pass, because the pass before turns it off.
            AppConfig.getInstance().getPrefStore().put("open_notice", true);
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            idle();
            // Counted after setup and before the button press, so the last assertion shows that no
            // further dialog, such as a reward offer, was shown.
            int shown = ShadowDialog.getShownDialogs().size();
            clickDialogButton(askSettings ? R.id.btn_confirm : R.id.btn_cancel);
            if (askSettings) {     // back from the system's notification settings, still off
                // receiveResult delivers the cancelled result to the activity for the very intent
                // it started for a result.
                shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
                idle();
            }
            assertFalse(((CheckBox) settings.findViewById(R.id.cb_notice)).isChecked());
            assertFalse(AppConfig.getInstance().getPrefStore().get("open_notice", true));
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void paidUserSwitchesAreSavedAndApplied() {
        InsApplication app = (InsApplication) RuntimeEnvironment.getApplication();
        AppConfig.getInstance().getPrefStore().put("android.test.purchased", true);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CheckBox quality = settings.findViewById(R.id.cb_quality);
        assertTrue(quality.isChecked());                           // paying users have high quality by default
        quality.performClick();
        // For a paid user, one click turns the default-on quality off and saves false at once,
        // with no reward dialog.
        assertFalse(AppConfig.getInstance().getPrefStore().get("high_quality", true));
        // Each of these boxes starts unchecked for this user and turns on with one click. A single
        // idle afterwards lets any posted work finish.
        for (int id : new int[]{R.id.cb_notice, R.id.cb_delete_mode, R.id.cb_tail}) {
            settings.findViewById(id).performClick();
        }
        idle();
        for (String key : new String[]{"open_notice", "theme_delete", "only_tail"}) {
            assertTrue(key, AppConfig.getInstance().getPrefStore().get(key, false));
        }
        // Ticking the notice box starts NoticeService, as in NoticeTest.
        assertEquals(NoticeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The theme switch saves "theme_night", sets night mode for the whole app, starts
        // MainActivity and finishes settings.
        settings.findViewById(R.id.cb_theme_mode).performClick();
        assertTrue(AppConfig.getInstance().getPrefStore().get("theme_night", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void chosenLanguageIsSavedAndAppliedAfterRestart() {
        InsApplication app = (InsApplication) RuntimeEnvironment.getApplication();
        AppConfig.getInstance().getPrefStore().put("android.test.purchased", true);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        try {
            settings.findViewById(R.id.ll_language).performClick();
            idle();
            // The language picker is a fragment added under the tag "language_dialog"; its list is
            // read from the fragment's own view.
            RecyclerView rv = settings.getSupportFragmentManager().findFragmentByTag("language_dialog")
                    .getView().findViewById(R.id.recycler_view);
            // The list is given an 800 by 4000 size so its rows are bound. Row index follows the
            // Language enum order, so the German row is the child at DE.ordinal().
            HostSupport.layOut(rv, 800, 4000);
            RadioButton german = rv.getChildAt(Language.DE.ordinal()).findViewById(R.id.rb_language);
            assertEquals("Deutsche", german.getText().toString());
            // The button is marked pressed before the click, as a real touch would leave it.
            german.setPressed(true);
            german.performClick();
            idle();
            // The pref holds the language's display name, as shown on the button, not a locale
            // code.
            assertEquals("Deutsche", AppConfig.getInstance().getPrefStore().get("change_language", ""));
            assertTrue(settings.isFinishing());
            Intent restart = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            // The restarted MainActivity applies the saved language, so its first configured
            // locale reports "de".
            assertEquals("de", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            // Resets the default locale so the language change does not carry over into later
            // tests.
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void saveFolderIsPickedOnlyWhereStorageIsNotScoped() {
        HostSupport.grantStorage();
        AppConfig.getInstance().getPrefStore().put("android.test.purchased", true);
        // With legacy storage off (scoped storage), the folder row shows no arrow and gets no
        // click listener.
        ShadowEnvironment.setIsExternalStorageLegacy(false);
        SettingActivity scoped = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, scoped.findViewById(R.id.iv_down_arrow).getVisibility());
        assertFalse(scoped.findViewById(R.id.ll_download).hasOnClickListeners());

        ShadowEnvironment.setIsExternalStorageLegacy(true);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ll_download).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("ru.bartwell.exfilepicker.ui.activity.ExFilePickerActivity", picker.intent.getComponent().getClassName());
        File dir = new File(Environment.getExternalStorageDirectory(), "Picked");
        // The result holds the parent path with a trailing slash plus the single name "Picked".
        // The saved path equals dir.getPath(), the external storage directory followed by /Picked.
        Intent data = new Intent().putExtra("RESULT",
                new ExFilePickerResult(dir.getParent() + "/", Collections.singletonList("Picked")));
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, data);
        assertEquals(dir.getPath(), AppConfig.getInstance().getPrefStore().get("save_path", ""));
        assertEquals(dir.getPath(), ((TextView) settings.findViewById(R.id.tv_address)).getText().toString());
        // MediaPathUtils then reports the picked folder as its save directory, so the choice
        // reaches the download path as well as the label.
        assertEquals(dir.getPath(), MediaPathUtils.getSaveDir());
    }

    @Test
    public void cachesEvaluateDisclaimerHelpAndUpdateCheck() throws Exception {
        InsApplication app = (InsApplication) RuntimeEnvironment.getApplication();
        File cached = new File(app.getCacheDir(), "img.cache");
        // 4096 zero bytes make the cache read "4.0K", since 4096 / 1024 = 4.0; after clearing it
        // reads "0K".
        Files.write(cached.toPath(), new byte[4096]);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView size = settings.findViewById(R.id.tv_app_cache);
        assertEquals("4.0K", size.getText().toString());
        settings.findViewById(R.id.ll_app_cache).performClick();
        idle();
        assertFalse(cached.exists());
        assertEquals("0K", size.getText().toString());
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        settings.findViewById(R.id.ll_web_cache).performClick();
        // The web cache is cleared asynchronously, so the toast is polled for up to 5 units of
        // HostSupport.waitFor and not checked right away.
        HostSupport.waitFor(() -> "Cache cleared".equals(ShadowToast.getTextOfLatestToast()), 5);

        settings.findViewById(R.id.ll_disclaimer).performClick();
        idle();
        assertEquals("Disclaimer", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
        // Each dialog is dismissed so the next row's dialog becomes the latest one.
        ShadowDialog.getLatestDialog().dismiss();

        settings.findViewById(R.id.ll_evaluate).performClick();   // no Play Store: review fails → own rate dialog
        HostSupport.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && "Rate WbTake".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString()), 10);
        ShadowDialog.getLatestDialog().dismiss();

        settings.findViewById(R.id.ll_help).performClick();       // reward ad straight away: no fill → no reward
        idle();
        assertFalse(((CheckBox) settings.findViewById(R.id.cb_quality)).isChecked());
        // "show_quality_ad_time" stays at 0, so no reward time was recorded.
        assertEquals(0L, (long) AppConfig.getInstance().getPrefStore().get("show_quality_ad_time", 0L));

        ShadowToast.reset();
        settings.findViewById(R.id.btn_update).performClick();   // no Play Store: the failure is toasted
        HostSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10);
        // The manual check reports a failure that names the Play Store.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Play Store"));
    }
}
