/*
 * Tests the framework's image screens: the delete pager, the crop screen, the picking viewer and
 * the album grid. Each test writes real PNG files into an album folder and starts the screen with
 * the extras a caller would pass. It then drives clicks and checks the result code, the result
 * intent or the next started activity. DataHolder's store carries lists between screens and the
 * tests. Because that store is shared state, setUp clears its three keys before each test. The
 * main looper only advances through idle(), in 20 ms steps.
 */
package com.mt.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mt.framework.application.FrameworkApplication;
import com.mt.framework.view.activity.image.ImageAllActivity;
import com.mt.framework.view.activity.image.ImageClipActivity;
import com.mt.framework.view.activity.image.ImageDeleteActivity;
import com.mt.framework.view.activity.image.ImageViewActivity;
import com.mt.framework.widget.clipphotoview.ClipPhotoLayout;
import com.wbtake.downloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.base.cache.DataHolder;
import app.common.base.photo.album.model.ImageItem;
import app.common.base.ui.image.ImageAllFragment;

/** J20: the framework's image screens, each started with its extras as a caller would, checked by its result. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageScreensTest {
    /**
     * The Robolectric application, used as the context for intents and string resources.
     */
    private Application app;
    /**
     * The album folder that every test writes into and that the grid test passes as the folder to
     * show.
     */
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A folder under the app's external files dir; mkdirs does nothing if it already exists.
        dir = new File(app.getExternalFilesDir(null), "album");
        dir.mkdirs();
        // DataHolder is a singleton, so lists left by an earlier test would otherwise reach the
        // screens of the next one.
        DataHolder.getInstance().getStore().put("key_intent_urls", null);
        DataHolder.getInstance().getStore().put("image_list", null);
        DataHolder.getInstance().getStore().put("image_chosen_list", null);
    }

    /** A width x height PNG: left half red, right half blue. */
    private String image(String name, int width, int height, long modified) throws Exception {
        // With GraphicsMode NATIVE the canvas draws real pixels, so the crop test can later read
        // colors back.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // Splits at half the width: for a 400-wide picture, red covers x 0 to 200 and blue covers
        // 200 to 400.
        canvas.drawRect(0, 0, width / 2f, height, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(width / 2f, 0, width, height, paint);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the colors decode back unchanged.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An explicit modification time makes the album's order fixed: times 1000, 2000 and 3000
        // list as newest first.
        file.setLastModified(modified);
        return file.getAbsolutePath();
    }

    private static void idle() {
        // Runs only main-looper tasks due within the next 20 ms; anything posted with a longer
        // delay stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void deletePagerReturnsRemainingListAfterDelete() throws Exception {
        // Three same-sized pictures; only their paths and their order matter here.
        String a = image("a.png", 40, 30, 1000L), b = image("b.png", 40, 30, 2000L), c = image("c.png", 40, 30, 3000L);
        Intent intent = new Intent(app, ImageDeleteActivity.class)
                .putExtra("key_intent_urls", new String[]{a, b, c})
                .putExtra("key_intent_position", 1);
        ActivityController<ImageDeleteActivity> controller = Robolectric.buildActivity(ImageDeleteActivity.class, intent).setup();
        idle();
        TextView indicator = controller.get().findViewById(R.id.image_indicator);
        assertEquals("2/3", indicator.getText().toString());

        // After b is removed the pager stays at index 1, which now holds c, so the indicator reads
        // "2/2".
        controller.get().findViewById(R.id.image_delete).performClick();// android:onClick="launchForward": deletes b
        idle();
        assertEquals("2/2", indicator.getText().toString());
        // recreate replaces the activity, so the indicator is looked up again on the new instance.
        controller.recreate();// as after a rotation: the position and the deletion stay
        idle();
        ImageDeleteActivity activity = controller.get();
        assertEquals("2/2", ((TextView) activity.findViewById(R.id.image_indicator)).getText().toString());
        // Leaving through the back button is what sets the result checked below.
        activity.findViewById(R.id.image_delete_back).performClick();// android:onClick="launchBack"

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result holds the remaining paths in their original order, with b left out.
        assertEquals(Arrays.asList(a, c), shadow.getResultIntent().getStringArrayListExtra("image_list"));
    }

    @Test
    public void cropReturnsPathOfCroppedImage() throws Exception {
        // 400x300 with the colors split down the middle, so a centered square crop keeps both
        // halves.
        String source = image("photo.png", 400, 300, 1000L);
        Intent intent = new Intent(app, ImageClipActivity.class)
                .putExtra("key_intent_url", source)
                .putExtra("key_clip_type", ClipPhotoLayout.CLIP_TYPE_SQUARE);
        ImageClipActivity activity = Robolectric.buildActivity(ImageClipActivity.class, intent).setup().get();
        ClipPhotoLayout clipLayout = activity.findViewById(R.id.clip_photo_layout);
        ImageView photoView = clipLayout.getPhotoView();
        // Up to 250 passes of idle plus a 20 ms sleep, about five seconds, each pass letting
        // Glide's main-thread callback set the drawable.
        for (int i = 0; i < 250 && photoView.getDrawable() == null; i++) {// Glide decodes on its own threads
            idle();
            Thread.sleep(20);
        }
        assertNotNull("the photo was not loaded", photoView.getDrawable());
        // One more pass, so any work queued after the drawable was set runs before the confirm.
        idle();

        activity.findViewById(R.id.clip_confirm).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The cropped file comes back under the same key that carried the source path.
        String path = shadow.getResultIntent().getStringExtra("key_intent_url");
        assertNotNull(path);
        assertTrue(new File(path).isFile());
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        Bitmap clipped = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The saved bitmap must match the frame's size exactly, so the crop is neither scaled nor
        // padded.
        Rect frame = clipLayout.getClipRect();
        assertEquals(frame.width(), clipped.getWidth());
        assertEquals(frame.height(), clipped.getHeight());
        // A frame narrower than the layout shows the frame is inset rather than covering the whole
        // view.
        assertTrue(clipped.getWidth() < clipLayout.getWidth());
        // the picture is fitted to the layout's width, so the frame holds its middle: red left, blue right
        int left = clipped.getPixel(clipped.getWidth() / 8, clipped.getHeight() / 2);
        int right = clipped.getPixel(clipped.getWidth() * 7 / 8, clipped.getHeight() / 2);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 60);
    }

    @Test
    public void viewerInPickModeStopsAtMaxCountAndReturnsChosenList() throws Exception {
        // Three items with increasing positions, handed to the viewer through the store rather
        // than the intent.
        List<ImageItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ImageItem item = new ImageItem();
            item.path = image("p" + i + ".png", 40, 30, 1000L + i);
            item.position = i;
            items.add(item);
        }
        // The viewer reads its pages from "image_list" and adds choices to "image_chosen_list",
        // which starts empty.
        DataHolder.getInstance().getStore().put("image_list", items);
        DataHolder.getInstance().getStore().put("image_chosen_list", new ArrayList<ImageItem>());
        // The test's name calls action 1 pick mode. Two may still be added, out of a maximum of
        // two.
        Intent intent = new Intent(app, ImageViewActivity.class)
                .putExtra("key_intent_action", 1)
                .putExtra("key_intent_position", 0)
                .putExtra("can_add_image_size", 2)
                .putExtra("max_add_image_size", 2);
        ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        idle();
        ViewPager pager = activity.findViewById(R.id.image_view_pager);
        TextView num = activity.findViewById(R.id.image_num);
        TextView add = activity.findViewById(R.id.image_add);

        // The number shows the selection order, so the first choice reads "1".
        num.performClick();
        assertTrue(num.isSelected());
        assertEquals("1", num.getText().toString());
        // With animation off, a single idle is enough to land on the page.
        pager.setCurrentItem(1, false);
        idle();
        num.performClick();
        assertEquals("2", num.getText().toString());
        // The add button's label carries the count of chosen pictures.
        assertEquals("添加(2)", add.getText().toString());

        pager.setCurrentItem(2, false);
        idle();
        num.performClick();// over the maximum: refused with a toast
        idle();
        assertFalse(num.isSelected());
        // The refusal toast is the image_max_count string formatted with the maximum, 2.
        assertEquals(app.getString(R.string.image_max_count, 2), ShadowToast.getTextOfLatestToast());

        add.performClick();// android:onClick="actionAdd"
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // Only the two accepted choices return, in the order they were picked; p2 was refused.
        assertEquals(Arrays.asList(items.get(0).path, items.get(1).path), result.getStringArrayListExtra("image_list"));
        // The room left is 2 allowed minus 2 chosen, which is 0.
        assertEquals(0, result.getIntExtra("can_add_image_size", -1));
        // The chosen list is also written back into the shared store for the caller.
        List<?> chosen = (List<?>) DataHolder.getInstance().getStore().get("image_chosen_list");
        assertEquals(2, chosen.size());
    }

    @Test
    public void albumGridShowsFolderImagesInTheModeItsExtrasName() throws Exception {
        // Different extensions with increasing modification times; the .txt file must not count,
        // so the grid holds 3.
        String oldest = image("x.png", 40, 30, 1000L);
        String middle = image("y.jpg", 40, 30, 2000L);
        String newest = image("z.webp", 40, 30, 3000L);
        new File(dir, "notes.txt").createNewFile();
        // Newest first, following the modification times set by image().
        List<String> expected = Arrays.asList(newest, middle, oldest);

        // choose: a tap returns the picture's path
        ImageAllActivity choose = startAlbum(ImageAllActivity.DISPLAY_CHOOSE_0);
        GridView grid = choose.findViewById(R.id.image_all_grid);
        // The album activity adds its fragment under the tag "tag".
        ImageAllFragment fragment = (ImageAllFragment) choose.getSupportFragmentManager().findFragmentByTag("tag");
        assertEquals(ImageAllActivity.DISPLAY_CHOOSE_0, fragment.getDisplayType());
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(expected, fragment.getImagePaths());
        // Index 1 in newest-first order is the middle picture, and its path comes back as the
        // result.
        grid.performItemClick(null, 1, 1);
        assertTrue(choose.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertEquals(middle, shadowOf(choose).getResultIntent().getStringExtra("key_intent_url"));

        // show: a tap opens the viewer at that picture, the paths handed over in the store
        ImageAllActivity show = startAlbum(ImageAllActivity.DISPLAY_SHOW_1);
        GridView showGrid = show.findViewById(R.id.image_all_grid);
        assertEquals(3, showGrid.getAdapter().getCount());
        // Index 2 is the oldest picture. The viewer gets that position in the intent and the path
        // list in the store.
        showGrid.performItemClick(null, 2, 2);
        Intent viewer = shadowOf(show).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, viewer.getIntExtra("key_intent_position", -1));
        assertEquals(expected, Arrays.asList((String[]) DataHolder.getInstance().getStore().get("key_intent_urls")));
        // Unlike choose mode, show mode keeps the album open.
        assertFalse(show.isFinishing());

        // delete: a tap opens the delete pager with the folder's pictures
        ImageAllActivity delete = startAlbum(ImageAllActivity.DISPLAY_DELETE_2);
        GridView deleteGrid = delete.findViewById(R.id.image_all_grid);
        assertEquals(3, deleteGrid.getAdapter().getCount());
        // In delete mode the paths travel as an intent array extra instead of going through the
        // store.
        deleteGrid.performItemClick(null, 0, 0);
        Intent pager = shadowOf(delete).getNextStartedActivity();
        assertEquals(ImageDeleteActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(expected, Arrays.asList(pager.getStringArrayExtra("key_intent_urls")));
        assertEquals(0, pager.getIntExtra("key_intent_position", -1));
    }

    /**
     * Each call builds a new album activity on the same folder; the idle gives the fragment time
     * to list the files.
     */
    private ImageAllActivity startAlbum(int displayType) {
        Intent intent = new Intent(app, ImageAllActivity.class)
                .putExtra(ImageAllActivity.KEY_PHOTO_DISPLAY_PATH, dir.getAbsolutePath())
                .putExtra(ImageAllActivity.KEY_PHOTO_DISPLAY_TYPE, displayType);
        ImageAllActivity activity = Robolectric.buildActivity(ImageAllActivity.class, intent).setup().get();
        idle();
        return activity;
    }
}
