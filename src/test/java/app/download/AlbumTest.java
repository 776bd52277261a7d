/*
 * Robolectric tests of the album screen over files written under DCIM. MediaStoreProvider stands
 * in for MediaStore, walking the DCIM tree on each query, so the album loads whatever the test
 * wrote to disk. files() writes two items into the WbTake folder and one into Camera before each
 * test. openAlbum then goes from the main screen to the album and waits until the asynchronous
 * load shows its cells. The tests cover listing and opening the viewer, switching folders, edit
 * mode with share and delete, and cell identity after deleting items that are not next to each
 * other.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mt.downloader.HostSupport;
import com.mt.downloader.MainActivity;
import com.mt.downloader.ui.AlbumActivity;
import com.mt.downloader.ui.main.DetailActivity;
import com.wbtake.downloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** J8: the album screen over the saved files, as MediaStore lists them. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    /** MediaStore as the host answers it: the image / video files under DCIM, with their folder (bucket). */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One provider serves both the image and the video tables; a ".mp4" name counts as
            // video, and anything else counts as an image.
            boolean video = uri.getPath().contains("video");
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File file : files(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM))) {
                if (file.getName().endsWith(".mp4") != video) continue;
                // The first selection argument is treated as a LIKE prefix: its "%" signs are
                // dropped and the rest must start the file's path. With no argument, every file in
                // DCIM matches.
                if (args != null && !file.getPath().startsWith(args[0].replace("%", ""))) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // DATA gets the full path, BUCKET_ID gets the hash of the parent path as a
                    // string, and any other requested column gets the parent folder's name. For
                    // example, c.jpg yields its path, a bucket id and "Camera".
                    row[i] = column.equals(MediaStore.MediaColumns.DATA) ? file.getPath()
                            : column.equals(MediaStore.MediaColumns.BUCKET_ID) ? String.valueOf(file.getParent().hashCode())
                            : file.getParentFile().getName();
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Depth-first walk returning the plain files under dir. listFiles returns null for a
         * missing or unreadable folder, which adds nothing.
         */
        private static List<File> files(File dir) {
            List<File> all = new ArrayList<>();
            File[] children = dir.listFiles();
            if (children != null) for (File f : children) {
                if (f.isDirectory()) all.addAll(files(f));
                else all.add(f);
            }
            return all;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The album only reads from this provider, so writes change nothing here.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private File saved;
    private File camera;

    @Before
    public void files() throws Exception {
        // as on a device, DCIM lies in the external storage folder (FileProvider's external-path root)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        HostSupport.forgetFileProviderRoots();
        HostSupport.grantStorage();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        saved = new File(dcim, "WbTake");
        camera = new File(dcim, "Camera");
        // Each file holds three bytes: two in WbTake, one of them a video, and one in Camera.
        for (File f : new File[]{new File(saved, "IMG_a.jpg"), new File(saved, "VIDEO_b.mp4"), new File(camera, "c.jpg")}) {
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[]{1, 2, 3});
            }
        }
        // Registering under MediaStore.AUTHORITY routes the app's MediaStore queries to the stub
        // above.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY,
                Robolectric.buildContentProvider(MediaStoreProvider.class).create().get());
    }

    private AlbumFragment openAlbum() {
        // Two cells is what the WbTake folder shows with the files from setup.
        return openAlbum(2);
    }

    private AlbumFragment openAlbum(int shown) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The album is reached from the main screen's album icon, and the test checks that this
        // starts AlbumActivity before building that activity from the same intent.
        main.findViewById(R.id.iv_album).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        AlbumFragment fragment = (AlbumFragment) album.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        // Loading is asynchronous, so the test polls until the list is shown with the expected
        // number of child views.
        HostSupport.waitFor(() -> fragment.recyclerView.isShown() && fragment.recyclerView.getChildCount() == shown, 10);
        return fragment;
    }

    private static View cell(AlbumFragment fragment, int position) {
        // findViewHolderForAdapterPosition only finds laid-out rows, so tests that change the data
        // lay the list out again before calling this.
        return fragment.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void savedFilesListedAndTapOpensViewer() {
        AlbumFragment fragment = openAlbum();
        assertEquals(2, fragment.adapter.getData().size());

        cell(fragment, 1).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Tapping the second of two cells opens the viewer at 2 of 2. The copy and original icons
        // stay hidden for local album files.
        assertEquals("2/2", ((TextView) detail.findViewById(R.id.indicator)).getText().toString());
        assertFalse(detail.findViewById(R.id.iv_copy).isShown());
        assertFalse(detail.findViewById(R.id.iv_origin).isShown());
    }

    @Test
    public void folderPickerShowsTheChosenFolderAndItsViewer() {
        AlbumFragment fragment = openAlbum();
        // The intent from this tap is discarded; it shows that a viewer opened earlier does not
        // leak into the folder later chosen.
        cell(fragment, 1).performClick(); // a viewer opened over the first folder's list
        shadowOf(app).getNextStartedActivity();
        fragment.getView().findViewById(R.id.ll_title).performClick();
        PopupWindow popup = fragment.folderWindow;
        assertTrue(popup.isShowing());
        RecyclerView folders = popup.getContentView().findViewById(R.id.rv_folder);
        // The popup's list is measured and laid out inside the poll so its rows exist as children
        // to count; three rows are expected.
        HostSupport.waitFor(() -> {
            folders.measure(0, 0);
            folders.layout(0, 0, 1000, 2000);
            return folders.getAdapter().getItemCount() == 3 && folders.getChildCount() == 3;
        }, 10);
        for (int i = 0; i < 3; i++) {
            View row = folders.getChildAt(i);
            // Rows are matched by name because their order is not fixed; only the Camera row is
            // clicked.
            if ("Camera".contentEquals(((TextView) row.findViewById(R.id.tv_name)).getText())) row.findViewById(R.id.ll_root).performClick();
        }
        assertEquals("Camera", fragment.titleView.getText().toString());
        // After the switch, the title and the data both come from Camera, which holds only c.jpg.
        assertEquals(1, fragment.adapter.getData().size());
        assertEquals(new File(camera, "c.jpg").getPath(), fragment.adapter.getData().get(0).path);

        fragment.recyclerView.measure(0, 0);
        fragment.recyclerView.layout(0, 0, 1000, 2000);
        cell(fragment, 0).performClick();
        Activity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The viewer shows 1 of 1, so it received the Camera list rather than WbTake's two items.
        assertEquals("1/1", ((TextView) detail.findViewById(R.id.indicator)).getText().toString());
        detail.findViewById(R.id.iv_info).performClick();
        // The info dialog names the file being viewed.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString().contains("c.jpg"));
    }

    @Test
    public void editModeSelectsSharesAndDeletesAfterConfirm() {
        AlbumFragment fragment = openAlbum();
        View root = fragment.getView();
        cell(fragment, 0).performLongClick();
        // Idling the main looper runs the posted UI changes of edit mode before the delete bar is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(root.findViewById(R.id.fl_delete).isShown());

        cell(fragment, 0).findViewById(R.id.fl_choice).performClick();
        assertEquals("1 selected", fragment.chosenCountView.getText().toString());
        root.findViewById(R.id.fl_share).performClick();
        Intent share = shadowOf(fragment.getActivity()).getNextStartedActivity();
        // Sharing starts a chooser; the wrapped intent is ACTION_SEND for a single selected item.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // choiceLayout selects every item, raising the count to 2 and turning the share into
        // ACTION_SEND_MULTIPLE.
        fragment.choiceLayout.performClick();
        assertEquals("2 selected", fragment.chosenCountView.getText().toString());
        root.findViewById(R.id.fl_share).performClick();
        share = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        root.findViewById(R.id.fl_delete).performClick();
        // Nothing is deleted until the confirm button in the dialog is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        HostSupport.waitFor(() -> fragment.emptyView.isShown(), 10);
        assertFalse(new File(saved, "IMG_a.jpg").exists());
        assertFalse(new File(saved, "VIDEO_b.mp4").exists());
        // Only the shown folder's files are removed; Camera's file is left in place.
        assertTrue(new File(camera, "c.jpg").exists());
    }

    @Test
    public void deletingNonAdjacentItemsKeepsTheCellsOfTheOthers() throws Exception {
        // Two more images bring WbTake to four cells, so positions 0 and 2 can be picked with an
        // unselected item between them.
        for (String name : new String[]{"IMG_d.jpg", "IMG_e.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(saved, name))) {
                out.write(new byte[]{4, 5, 6});
            }
        }
        AlbumFragment fragment = openAlbum(4);
        cell(fragment, 0).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        cell(fragment, 0).findViewById(R.id.fl_choice).performClick();
        cell(fragment, 2).findViewById(R.id.fl_choice).performClick();
        // The test keeps the View objects of the two items that survive, so it can check later
        // that each one still holds its cell.
        View second = cell(fragment, 1), last = cell(fragment, 3);

        fragment.getView().findViewById(R.id.fl_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // The test waits for the data to shrink, then lays out again so the view holders can be
        // looked up.
        HostSupport.waitFor(() -> fragment.adapter.getData().size() == 2, 10);
        fragment.recyclerView.measure(0, 0);
        fragment.recyclerView.layout(0, 0, 1000, 2000);
        // Identity is checked with assertSame: each survivor's cell moves up whole instead of
        // being rebound with another item's content.
        assertSame(second, cell(fragment, 0)); // not the last item's picture in its place
        assertSame(last, cell(fragment, 1));
    }
}
