package com.mt.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mt.downloader.ui.main.MultiFragment;
import com.wbtake.downloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import poststub.PostServer;

/** J2 (a link pasted or found on the clipboard in the Main tab) and J3 (a link shared or opened from another app). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.ScannerShadow.class)
public class MainDownloadTest {
    private PostServer server;
    private InsApplication app;

    /**
     * A fresh server is started for each test. Storage is granted before any activity checks
     * permissions.
     */
    @Before
    public void setUp() throws Exception {
        server = HostSupport.startServer();
        HostSupport.grantStorage();
        ShadowEnvironment.setIsExternalStorageLegacy(true); // targetSdk 29 + requestLegacyExternalStorage, as the host keeps it
        app = InsApplication.getInsApplication();
    }

    @After
    public void tearDown() {
        // Runs even when the test fails, so the next test can start its own server.
        server.stop();
    }

    private long rows() {
        return app.getDaoSession().getInsBeanDao().count();
    }

    private String[] saved() {
        // Saved files land in DCIM/WbTake. A folder that does not exist yet counts as empty
        // instead of null.
        String[] names = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "WbTake").list();
        return names == null ? new String[0] : names;
    }

    /**
     * Returns the number of rows in MultiFragment's list, or -1 when none is attached, so a wait
     * for a count cannot pass by accident.
     */
    private static int tabRows(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MultiFragment) {
                RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
                return rv.getAdapter().getItemCount();
            }
        }
        return -1;
    }

    @Test
    public void pastedAndClipboardLinksDownloadIntoSaveFolderDbAndTabs() throws Exception {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = ctl.get();
        // The condition is already true, so this makes one pass, letting the startup posts run
        // before typing.
        HostSupport.waitFor(() -> true, 1);

        // typed link + paste button: the two-picture post
        ((EditText) main.findViewById(R.id.et_url)).setText(server.linkOf("4800000000000001"));
        main.findViewById(R.id.tv_paste).performClick();
        // The two-picture post gives one row and two files.
        HostSupport.waitFor(() -> rows() == 1 && saved().length == 2, 20);
        HostSupport.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.tip_download_success)), 5);
        // Each name is IMG_ followed by 32 lowercase hex characters and a .jpg or .png ending.
        assertTrue(Arrays.toString(saved()), Arrays.stream(saved()).allMatch(n -> n.matches("IMG_[0-9a-f]{32}\\.(jpg|png)")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_small_view).getVisibility());
        assertEquals(1, tabRows(main));

        // a link on the clipboard, found at resume: the video post
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "Look " + server.linkOf("4800000000000002")));
        // The clipboard is read on resume, so pausing and resuming is what picks the link up.
        ctl.pause().resume();
        // a free user is offered the watermark-free file for a reward ad; "no" downloads the plain one
        HostSupport.waitTicking(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel) != null, 20);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // The video adds one row and one file, for 3 files in total.
        HostSupport.waitTicking(() -> rows() == 2 && saved().length == 3, 20);
        assertTrue(Arrays.stream(saved()).anyMatch(n -> n.matches("VIDEO_[0-9a-f]{32}\\.mp4")));
        HostSupport.waitFor(() -> tabRows(main) == 2, 5);
    }

    @Test
    public void sharedTextAndViewIntentsDownloadThePost() throws Exception {
        // SEND text as Android delivers it: the extra, and the same text as ClipData (which the app reads)
        String text = "Weibo International " + server.linkOf("4800000000000003");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        send.setClipData(ClipData.newPlainText(null, text));
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, send).setup();
        // This post saves one file.
        HostSupport.waitTicking(() -> rows() == 1 && saved().length == 1, 20);

        // VIEW of an Oasis post link (its id is in the query) to the running activity
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(server.linkOf("4800000000000004")));
        // Delivers the intent to the running activity instead of creating a new one.
        ctl.newIntent(view);
        // The second post adds two files: 3 in total.
        HostSupport.waitTicking(() -> rows() == 2 && saved().length == 3, 20);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.tip_download_success)));
    }

    @Test
    public void unsupportedLinkQueuedLinksAndSameLinkAgain() throws Exception {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        EditText url = ctl.get().findViewById(R.id.et_url);
        // A host the app does not recognise gets only a toast. A sum of 0 shows there is neither a
        // row nor a file.
        url.setText("https://example.com/p/1");
        ctl.get().findViewById(R.id.tv_paste).performClick();
        HostSupport.waitTicking(() -> ShadowToast.showedToast(app.getString(R.string.tip_link_not_supported)), 5);
        assertEquals(0, rows() + saved().length);

        // a second link shared while the first downloads waits in the queue; both complete
        url.setText(server.linkOf("4800000000000003"));
        ctl.get().findViewById(R.id.tv_paste).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the click's own posts run before the next intent arrives
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.linkOf("4800000000000004"))));
        // 30 s, since the two downloads run one after the other.
        HostSupport.waitTicking(() -> rows() == 2 && saved().length == 3, 30);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.tip_link_add_download_queue)));

        // The same link a third time adds no row and gets the "already downloaded" toast.
        url.setText(server.linkOf("4800000000000003"));
        ctl.get().findViewById(R.id.tv_paste).performClick();
        HostSupport.waitTicking(() -> ShadowToast.showedToast(app.getString(R.string.tip_download_yet)), 10);
        assertEquals(2, rows());
    }
}
