/*
 * Robolectric tests that drive the Downloads page of the main screen. Each test seeds rows through
 * the app's DAO, with a small PNG written into the save folder, then opens MainActivity on its
 * second pager page and clicks views, popup entries and dialog buttons as a user would. The
 * helpers chain together: addPost writes the file and the row, openDownloadsTab waits for the list
 * to reach the expected size, row lays the list out so view holders exist, option clicks one entry
 * of a row's option dialog, and confirm presses the confirm button of the latest dialog. The tests
 * check the DAO, the files, preferences, the clipboard and the intents the app started.
 */
package com.mt.downloader.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.widget.EditText;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mt.downloader.HostSupport;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.ui.adapter.MultiAdapter;
import com.mt.downloader.utils.MediaPathUtils;
import com.mt.downloader.widget.OptionDialog;
import com.wbtake.downloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import config.AppConfig;
import model.DownloadItem;

/** J5: the Downloads tab of MainActivity (MultiFragment, MultiAdapter, OptionDialog). */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTabTest {

    /**
     * The Robolectric application, cast to the app's own class so tests can reach its DAO session.
     */
    private final InsApplication app = (InsApplication) RuntimeEnvironment.getApplication();

    /** FileProvider caches its roots statically: drop the previous test's temp folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // This must run before any share in the test builds a FileProvider URI, because the share
        // assertions resolve files in this test's own folders.
        HostSupport.forgetFileProviderRoots();
    }

    /** A downloaded Weibo post: a row through the app's DAO and its PNG in the save folder. */
    private DownloadItem addPost(String user, int n) throws Exception {
        // The file name carries the user name, so posts with different users get different PNGs,
        // while a repeated user would write over the same file.
        File png = new File(MediaPathUtils.getSaveDir(), "IMG_" + user + ".png");
        // The save folder may not exist yet in a fresh test environment, so mkdirs creates it and
        // its parents.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The bitmap is 40 by 30. The details test later looks for "40" and "30" in the
            // details dialog.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DownloadItem item = new DownloadItem();
        // The same n goes into the link, the user id ("10" + n) and the create time. For n = 1,
        // the id is "101" and the time is 1, so each post gets its own link.
        item.setUrl("https://m.weibo.cn/status/480000000000000" + n);
        item.setPlatform(3);
        item.setType(1);
        item.setUserId("10" + n);
        item.setUserName(user);
        item.setContent("post of " + user);
        item.setFilePath(png.getPath());
        // The create time decides which post counts as newer. bigViewAndSortByLatestAreKeptInPrefs
        // expects zed (3) ahead of amy (2) after sorting by latest.
        item.setCreateTime(n);
        // Inserting fills in the item's id, which later calls to dao.load(post.getId()) rely on.
        app.getDaoSession().getInsBeanDao().insert(item);
        return item;
    }

    /**
     * Builds and sets up MainActivity, then moves the pager to index 1, where the Downloads list
     * lives, and waits until the adapter reports exactly rows items. The rows value must match the
     * number of posts inserted beforehand, or the wait never succeeds.
     */
    private MainActivity openDownloadsTab(int rows) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        HostSupport.waitFor(() -> list(main).getAdapter().getItemCount() == rows, 10);
        return main;
    }

    private static RecyclerView list(MainActivity main) {
        // The list is reached through the parent of the empty-state text. This makes sure the
        // recycler_view found is the one in the same layout as tv_empty, not another view with the
        // same id elsewhere in the activity.
        return (RecyclerView) ((View) main.findViewById(R.id.tv_empty).getParent()).findViewById(R.id.recycler_view);
    }

    private static View row(MainActivity main, int position) {
        // HostSupport.layOut is given 1080 and 4000 and returns the laid-out list, after which
        // holders can be looked up. A position with no bound holder returns null, and reading
        // itemView would then throw.
        return HostSupport.layOut(list(main), 1080, 4000).findViewHolderForAdapterPosition(position).itemView;
    }

    private static Dialog confirm() {
        // Takes the most recently shown dialog, so call it right after the action that opens the
        // confirmation. The dialog is returned for further checks.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_confirm).performClick();
        return dialog;
    }

    @Test
    public void selectAllShareAndDeleteSelectedPosts() throws Exception {
        // Storage access is granted before the screen is built. This is the only test in this
        // class that grants it.
        HostSupport.grantStorage();
        DownloadItem a = addPost("alice", 1);
        DownloadItem b = addPost("bob", 2);
        MainActivity main = openDownloadsTab(2);

        // The more button opens a popup window, and its content view is searched for the
        // multi-choice entry, which puts the list into choice mode.
        main.findViewById(R.id.fl_more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_choices).performClick();
        // Choice mode shows the choice header and a choice box on each row; row 0 stands in for
        // all rows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_choice_header).getVisibility());
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.fl_choice).getVisibility());
        // Clicks the first fl_choice found from the activity. The counter must then contain 2, one
        // for each post.
        main.findViewById(R.id.fl_choice).performClick();
        TextView chosen = main.findViewById(R.id.tv_chosen);
        assertTrue(chosen.getText().toString().contains("2"));

        // Sharing several files goes through a chooser. The real share is the chooser's
        // EXTRA_INTENT: an ACTION_SEND_MULTIPLE with one stream for each selected post, so 2 here.
        main.findViewById(R.id.fl_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Delete asks for confirmation first. After confirm(), the list empties, and both DAO rows
        // and both PNG files must be gone, leaving the empty-state text visible.
        main.findViewById(R.id.fl_delete).performClick();
        confirm();
        InsBeanDao dao = app.getDaoSession().getInsBeanDao();
        HostSupport.waitFor(() -> list(main).getAdapter().getItemCount() == 0, 10);
        assertEquals(0, dao.count());
        assertFalse(new File(a.getFilePath()).exists());
        assertFalse(new File(b.getFilePath()).exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_empty).getVisibility());
    }

    /**
     * Opens a row's option dialog from its more button and clicks one entry. The main looper is
     * idled after each click so the dialog fragment is committed and its click runs. The dialog is
     * found by the "option_dialog" tag in the activity's platform fragment manager, not the
     * support one. A hidden entry is returned without being clicked, so callers can assert that an
     * option is absent.
     */
    private static View option(MainActivity main, int position, int optionId) {
        row(main, position).findViewById(R.id.fl_more).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        OptionDialog dialog = (OptionDialog) main.getFragmentManager().findFragmentByTag("option_dialog");
        View view = dialog.mRootView.findViewById(optionId);
        if (view.getVisibility() == View.VISIBLE) view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void bigViewAndSortByLatestAreKeptInPrefs() throws Exception {
        // zed is inserted first with create time 3 and amy second with 2. Sorting by name is the
        // starting order, so amy is row 0.
        addPost("zed", 3);
        addPost("amy", 2);
        MainActivity main = openDownloadsTab(2);
        assertEquals("amy", ((TextView) row(main, 0).findViewById(R.id.tv_name)).getText().toString());

        // The type toggle switches to the big view. It stores show_type_big = true, the adapter's
        // view type for row 0 becomes 1, and the label shows the big-view string.
        main.findViewById(R.id.fl_type).performClick();
        assertTrue(AppConfig.getInstance().getPrefStore().get("show_type_big", false));
        assertEquals(1, list(main).getAdapter().getItemViewType(0));
        assertEquals(app.getString(R.string.main_type_big), ((TextView) main.findViewById(R.id.tv_type)).getText().toString());

        main.findViewById(R.id.fl_more).performClick();
        // Sort-by-latest sits in the more popup. It stores show_by_name = false, and the reloaded
        // data puts zed, with create time 3, ahead of amy.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_sort).performClick();
        assertFalse(AppConfig.getInstance().getPrefStore().get("show_by_name", true));
        HostSupport.waitFor(() -> "zed".equals(((MultiAdapter) list(main).getAdapter()).getData().get(0).getUserName()), 10);
    }

    @Test
    public void rowOptionsCopyDetailsRenameAndDeleteOnlyTheRow() throws Exception {
        DownloadItem post = addPost("amy", 1);
        MainActivity main = openDownloadsTab(1);
        // A PNG row shows no extract option, so option() returns the hidden view without clicking
        // it.
        assertEquals(View.GONE, option(main, 0, R.id.tv_extract).getVisibility());

        // Copy puts the post's content text on the clipboard.
        option(main, 0, R.id.tv_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("post of amy"));

        // Details opens a dialog whose text must contain the file path and the 30 and 40 pixel
        // sides set by addPost.
        option(main, 0, R.id.tv_detail);
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString();
        assertTrue(details, details.contains(post.getFilePath()) && details.contains("30") && details.contains("40"));

        // Rename takes a new file name in a dialog. The file is moved within the same folder, and
        // the DAO row is updated to the new path.
        option(main, 0, R.id.tv_rename);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_content)).setText("renamed.png");
        confirm();
        File renamed = new File(new File(post.getFilePath()).getParent(), "renamed.png");
        assertTrue(renamed.exists());
        assertEquals(renamed.getPath(), app.getDaoSession().getInsBeanDao().load(post.getId()).getFilePath());

        // With theme_delete set to true, deleting the row removes it from the list and the DAO but
        // leaves the file on disk, as the last assertion checks.
        AppConfig.getInstance().getPrefStore().put("theme_delete", true);
        option(main, 0, R.id.tv_delete);
        confirm();
        // Idles the main looper so the list update from the delete runs before the count is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, list(main).getAdapter().getItemCount());
        assertEquals(0, app.getDaoSession().getInsBeanDao().count());
        assertTrue(renamed.exists());
    }

    /** A row kept as a gallery item that is no longer there: its details show nothing. */
    @Test
    public void detailsOfAGalleryItemThatIsGoneShowNoDialog() throws Exception {
        DownloadItem post = addPost("amy", 1);
        // The path is replaced with a media content URI that nothing provides here. The row is
        // updated before the screen opens so the list loads the new path.
        post.setFilePath("content://media/external/images/media/99");
        app.getDaoSession().getInsBeanDao().update(post);
        MainActivity main = openDownloadsTab(1);
        // Dialogs already shown are counted first, so the assertion measures only what the details
        // tap adds.
        int shown = ShadowDialog.getShownDialogs().size();
        option(main, 0, R.id.tv_detail);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());   // the row's options only
    }

    @Test
    public void shareRepostAndOriginHandTheRowToOtherApps() throws Exception {
        DownloadItem post = addPost("amy", 1);
        MainActivity main = openDownloadsTab(1);

        option(main, 0, R.id.tv_share);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());

        // Repost and origin start intents aimed directly at the package named below, with no
        // chooser. Origin carries the post URL as its data.
        option(main, 0, R.id.tv_repost);
        Intent repost = shadowOf(app).getNextStartedActivity();
        assertEquals("com.sina.weibo", repost.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, repost.getAction());

        option(main, 0, R.id.tv_origin);
        Intent origin = shadowOf(app).getNextStartedActivity();
        assertEquals("com.sina.weibo", origin.getComponent().getPackageName());
        assertEquals(post.getUrl(), origin.getDataString());

        ((MultiAdapter) list(main).getAdapter()).getData().get(0).setUrl("https://example.com/p/1");
        option(main, 0, R.id.tv_origin);     // a link of no known app: nothing to open
        // getNextStartedActivity returns null when nothing was started, so this checks that no
        // intent went out.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** A rewarded ad that fills and is watched to the end (the SDK stand-in never fills). */
    @Implements(RewardedAd.class)
    public static class WatchedRewardShadow {
        /**
         * Replaces RewardedAd.load: the callback receives an ad at once, on the calling thread.
         * That ad's show() grants the reward first and then reports dismissal, so the code under
         * test sees a completed watch. show() uses the callback stored by
         * setFullScreenContentCallback, so the app must set that callback before calling show().
         */
        @Implementation
        protected static void load(Context context, String unit, AdRequest request, RewardedAdLoadCallback callback) {
            callback.onAdLoaded(new RewardedAd() {
                FullScreenContentCallback done;

                @Override
                public void setFullScreenContentCallback(FullScreenContentCallback callback) {
                    done = callback;
                }

                @Override
                public void show(android.app.Activity activity, OnUserEarnedRewardListener listener) {
                    // The reward item passed is null, so the listener may not read the reward's
                    // amount or type.
                    listener.onUserEarnedReward(null);
                    done.onAdDismissedFullScreenContent();
                }
            });
        }
    }

    /**
     * Extract audio from a video row. Robolectric's MediaMuxer writes raw samples and its MediaExtractor parses no
     * file, so the video's audio track is registered with ShadowMediaExtractor for the row's file. The shadow's
     * readSampleData does not rewind on re-select (nor write at offset 0), so the muxed file stays empty here.
     */
    @Test
    @Config(shadows = {WatchedRewardShadow.class, HostSupport.ScannerShadow.class})
    public void extractAudioOfAVideoAddsAnAudioRow() throws Exception {
        // The PNG row becomes a video row. The file is renamed to .mp4, and the new path and type
        // 2 are saved to the DAO before the screen opens.
        DownloadItem video = addPost("amy", 1);
        File mp4 = new File(video.getFilePath().replace(".png", ".mp4"));
        new File(video.getFilePath()).renameTo(mp4);
        video.setFilePath(mp4.getPath());
        video.setType(2);
        app.getDaoSession().getInsBeanDao().update(video);
        // An AAC track at 44100 Hz with 1 channel and eight bytes of sample data is registered
        // under the file's path. The extractor then reports this audio track when the app opens
        // that file.
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp4.getPath()), aac, new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        MainActivity main = openDownloadsTab(1);

        // With WatchedRewardShadow, the ad step completes at once. A second row is then expected
        // in both the list and the DAO.
        option(main, 0, R.id.tv_extract);
        HostSupport.waitFor(() -> list(main).getAdapter().getItemCount() == 2, 10);
        // The new audio row is read from position 0, so the list must show it ahead of the video
        // row, with type 5 and an existing file.
        DownloadItem audio = ((MultiAdapter) list(main).getAdapter()).getData().get(0);
        assertEquals(5, audio.getType());
        assertTrue(new File(audio.getFilePath()).exists());
        assertEquals(2, app.getDaoSession().getInsBeanDao().count());
    }

}
