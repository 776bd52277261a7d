/*
 * Checks MainActivity's menus, social shortcuts, exit-on-back and the day-based prompts by
 * clicking views and reading what Robolectric recorded: started intents, toasts, dialogs and the
 * popup window. Fake packages registered with install decide whether an intent resolves to an
 * installed app or falls back to a toast or a store page. The prompts are chosen from the stored
 * "show_dialog_time" and "show_rate_flag", so tests write those keys and then build MainActivity.
 * startMain clears the started-activity queue, so later getNextStartedActivity calls see only what
 * the test's own clicks started.
 */
package com.mt.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mt.downloader.ui.SettingActivity;
import com.mt.downloader.ui.main.MainFragment;
import com.mt.downloader.ui.main.PrivacyFragment;
import com.mt.downloader.ui.main.UsageFragment;
import com.wbtake.downloader.R;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import config.AppConfig;

/** J11 (the two "more" popups, the static pages, back twice), J12 (social shortcuts), J16 (periodic prompts). */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    /**
     * One day in milliseconds. The L suffix keeps the product in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final InsApplication app = (InsApplication) RuntimeEnvironment.getApplication();

    /**
     * Registers a package with one activity in the shadow package manager, so intents aimed at
     * that package resolve to the activity.
     */
    private static void install(String pkg, String activity) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        ActivityInfo a = new ActivityInfo();
        a.packageName = pkg;
        a.name = activity;
        info.activities = new ActivityInfo[]{a};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Moves the main looper's clock forward by ms, so posts delayed within that span run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The 500 ms idle lets start-up posts run, such as the day-based dialogs. Clearing the queue
     * then drops activities started during setup.
     */
    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        idle(500);
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    /** Clicks the popup's item after opening it from fl_more. */
    private View menuItem(MainActivity main, int id) {
        // Reopens the popup on each call, since clickMenu asserts it closes after an item is
        // clicked. The item view is returned unclicked.
        main.findViewById(R.id.fl_more).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    /**
     * Returns null when the item changes the page in place instead of starting an activity.
     */
    private Intent clickMenu(MainActivity main, int id) {
        menuItem(main, id).performClick();
        idle(100);
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Returns the child fragment in fl_content of the MainFragment, or null when no MainFragment
     * is attached.
     */
    private static Fragment pageOf(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) return f.getChildFragmentManager().findFragmentById(R.id.fl_content);
        }
        return null;
    }

    /**
     * Share and mail actions go through a chooser, so the real intent is read from its
     * EXTRA_INTENT.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void confirmLatestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.btn_confirm).performClick();
        idle(100);
    }

    @Test
    public void homeMenuItemsOpenTheirPagesAndIntentsAndBackTwiceExits() throws Exception {
        // Installing both packages lets the feedback, group and evaluate intents resolve instead
        // of toasting.
        install("com.instagram.android", "com.instagram.url.UrlHandlerActivity");
        install("com.android.vending", "com.android.vending.AssetBrowserActivity");
        MainActivity main = startMain();

        assertNull(clickMenu(main, R.id.tv_download));
        assertTrue(pageOf(main) instanceof UsageFragment);

        assertNull(clickMenu(main, R.id.tv_policy));
        Fragment privacy = pageOf(main);
        assertTrue(privacy instanceof PrivacyFragment);
        WebView web = privacy.getView().findViewById(R.id.web_function);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        // WebView is a shadow here: the tap on the page's contact link is handed to the client as the host would
        String link = Jsoup.parse(app.getAssets().open("index.html"), "utf-8", "").selectFirst("a[href]").attr("href");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent mail = chosen(shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // The share chooser wraps a SEND intent carrying the str_share_content text.
        Intent share = chosen(clickMenu(main, R.id.tv_share));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.str_share_content), share.getStringExtra(Intent.EXTRA_TEXT));

        Intent feed = clickMenu(main, R.id.tv_feedback);
        assertEquals("com.instagram.url.UrlHandlerActivity", feed.getComponent().getClassName());
        Intent follow = clickMenu(main, R.id.tv_follow);
        assertEquals("http://instagram.com/_u/sample.studio", follow.getDataString());

        // The group and store intents are pinned to the store package with setPackage, which the
        // assert on getPackage checks.
        Intent family = clickMenu(main, R.id.tv_group);
        assertEquals("market://search?q=pub:SampleStudio", family.getDataString());
        assertEquals("com.android.vending", family.getPackage());
        Intent evaluate = clickMenu(main, R.id.tv_evaluate);
        assertEquals("market://details?id=" + app.getPackageName(), evaluate.getDataString());

        Intent settings = clickMenu(main, R.id.tv_settings);
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());

        // The first back press only shows the exit toast and records mExitTime.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(100);
        assertEquals(app.getString(R.string.str_app_exit), ShadowToast.getTextOfLatestToast());
        main.mExitTime -= 3500;              // 3.5 s later: too late for a second press, warned again
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        AppConfig.getInstance().getPrefStore().put("download_task", "[\"x\"]");
        // This press comes right after the re-warned one, so it finishes the activity. Reading
        // with default "?" and getting "" shows "download_task" was written empty, not removed.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertEquals("", AppConfig.getInstance().getPrefStore().get("download_task", "?"));
    }

    @Test
    public void withoutInstagramOrStoreTheMenuItemsOnlyToast() {
        // With checkActivities on, starting an intent that nothing resolves throws, so each item
        // has to handle the missing app itself by toasting.
        shadowOf(app).checkActivities(true);
        MainActivity main = startMain();
        clickMenu(main, R.id.tv_feedback);
        assertEquals("Download Instagram First,Follow us -sample.studio!", ShadowToast.getTextOfLatestToast());
        clickMenu(main, R.id.tv_group);
        assertEquals("Download GooglePlay First!", ShadowToast.getTextOfLatestToast());
        // Clicked through menuItem, so the popup-closed check in clickMenu is not made for this
        // item.
        menuItem(main, R.id.tv_evaluate).performClick();
        idle(100);
        assertEquals(app.getString(R.string.str_evaluate_none_market), ShadowToast.getTextOfLatestToast());
        // None of the three items started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadsMenuSortsSelectsAndOpensSettings() {
        MainActivity main = startMain();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle(100);
        // Reads the current sort flag, with default true, so the check below holds whichever value
        // was stored.
        boolean byName = AppConfig.getInstance().getPrefStore().get("show_by_name", true);

        assertNull(clickMenu(main, R.id.tv_sort));
        // One click on tv_sort flips "show_by_name".
        assertEquals(!byName, AppConfig.getInstance().getPrefStore().get("show_by_name", true));

        assertNull(clickMenu(main, R.id.tv_choices));
        // Selection mode swaps the headers: the choice header is shown and the home header is
        // gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_choice_header).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_home_header).getVisibility());

        Intent settings = clickMenu(main, R.id.tv_settings);
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void socialShortcutOpensTheInstalledAppElseConfirmsTheStorePage() {
        install("com.sina.weibo", "com.sina.weibo.MainTabActivity");
        MainActivity main = startMain();

        // The installed package is launched with ACTION_MAIN at its registered activity.
        main.findViewById(R.id.iv_weibo).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.sina.weibo.MainTabActivity", open.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, open.getAction());

        // Not installed: nothing starts until the confirm dialog is accepted, which then opens the
        // package's store page.
        main.findViewById(R.id.iv_weico).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        confirmLatestDialog();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.weico.international", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        main.findViewById(R.id.iv_lz).performClick();
        confirmLatestDialog();
        assertEquals("market://details?id=com.sina.oasis", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void noPromptBeforeTheThirdDayNorARateDialogOnceRated() {
        // At 2 days no dialog appears. getLatestDialog stays null only if no dialog was shown at
        // all in this test.
        AppConfig.getInstance().getPrefStore().put("show_dialog_time", System.currentTimeMillis() - 2 * DAY);
        startMain();
        assertNull(ShadowDialog.getLatestDialog());
        // At 7 days the rate prompt would be due, but "show_rate_flag" being true suppresses it,
        // so still no dialog.
        AppConfig.getInstance().getPrefStore().put("show_rate_flag", true);
        AppConfig.getInstance().getPrefStore().put("show_dialog_time", System.currentTimeMillis() - 7 * DAY - 1000);
        startMain();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void familyDialogOnTheThirdDayRateDialogOnTheSeventh() {
        install("com.android.vending", "com.android.vending.AssetBrowserActivity");
        // 3 days plus 1 s is past the third-day threshold, so the family dialog shows. Confirming
        // opens the publisher search.
        AppConfig.getInstance().getPrefStore().put("show_dialog_time", System.currentTimeMillis() - 3 * DAY - 1000);
        MainActivity main = startMain();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        confirmLatestDialog();
        assertEquals("market://search?q=pub:SampleStudio", shadowOf(app).getNextStartedActivity().getDataString());
        // Confirming resets "show_dialog_time" to about now, so the gap to the current time is
        // under a day.
        long reset = AppConfig.getInstance().getPrefStore().get("show_dialog_time", 0L);
        assertTrue(System.currentTimeMillis() - reset < DAY);

        // At 7 days plus 1 s a second MainActivity shows the "rate it?" prompt. Confirming it sets
        // "show_rate_flag" and opens the rating dialog.
        AppConfig.getInstance().getPrefStore().put("show_dialog_time", System.currentTimeMillis() - 7 * DAY - 1000);
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        idle(500);
        confirmLatestDialog();               // "rate it?" → the rating dialog
        assertTrue(AppConfig.getInstance().getPrefStore().get("show_rate_flag", false));
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.rating_bar)).setRating(5);
        // With 5 stars, confirm opens this app's store details page.
        confirmLatestDialog();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void rateBelowFourStarsGoesToTheFeedPage() {
        install("com.instagram.android", "com.instagram.url.UrlHandlerActivity");
        // At 14 days plus 1 s the first confirm also leads to the rating dialog.
        AppConfig.getInstance().getPrefStore().put("show_dialog_time", System.currentTimeMillis() - 14 * DAY - 1000);
        startMain();
        confirmLatestDialog();
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rating_bar)).setRating(2);
        confirmLatestDialog();
        // A rating of 2 starts the fixed post page instead of the store, resolved to the installed
        // package.
        Intent feed = shadowOf(app).getNextStartedActivity();
        assertNotNull(feed);
        assertEquals("https://www.instagram.com/p/SamplePost/", feed.getDataString());
    }
}
