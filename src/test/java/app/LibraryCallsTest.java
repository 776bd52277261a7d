/*
 * Robolectric checks that the helper calls give the expected results for fixed inputs: version
 * ordering, an HTTP GET against a local post server, an MD5 digest, copying into the gallery,
 * platform and language lookups, and pulling a link out of shared text. Each test builds its own
 * input, so they share no state.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.billing.Md5Util;
import app.billing.UrlUtils;
import app.social.Language;
import app.social.SocialApp;
import app.version.Version;
import com.mt.downloader.HostSupport;
import http.HttpRequestFactory;
import http.HttpResponse;
import java.util.Collections;
import poststub.PostServer;

import android.net.Uri;
import com.mt.downloader.utils.FileUtils;
import com.mt.downloader.utils.MediaPathUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J21: the library calls give their results from their input. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibraryCallsTest {

    @Test
    public void versionsCompareByPackedComponents() {
        // Minor 10 beats minor 9 even with patch 255, so the minor decides before the patch is
        // looked at.
        assertTrue(new Version(1, 10, 0).compareTo(new Version(1, 9, 255)) > 0);
        assertEquals(new Version(1, 5, 31), Version.DEFAULT);
        assertEquals("1.5.31", Version.DEFAULT.toString());
        // A component must fit in 0..255; 256 is refused when the Version is built.
        assertThrows(IllegalArgumentException.class, () -> new Version(1, 256, 0));
    }

    @Test
    public void httpGetWithQueryGivesStatusAndBody() throws Exception {
        // The server is stopped in the finally block, so a failed assertion does not leave it
        // running.
        PostServer server = HostSupport.startServer();
        try {
            HttpResponse response = new HttpRequestFactory()
                    .createRequest(server.linkOf("4800000000000001"), Collections.singletonMap("q", "1")).execute();
            assertEquals(200, response.getStatusCode());
            assertTrue(response.getBody().contains("$render_data"));
            // The server records each request line; the newest one must end with the encoded
            // query.
            assertTrue(server.requests().get(server.requests().size() - 1).endsWith("?q=1"));
            new HttpRequestFactory().createRequest(server.linkOf("4800000000000001"), Collections.singletonMap("q", "a&b=c d")).execute();
            // Reserved characters in a value are percent-encoded, and a space becomes %20 rather
            // than "+", so "a&b=c d" stays one parameter.
            assertTrue(server.requests().get(server.requests().size() - 1).endsWith("?q=a%26b%3Dc%20d"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void md5GivesTheHexDigest() {
        // The digest is lowercase hex, 32 characters for the 16 bytes.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
    }

    @Test
    public void saveToGalleryCopiesIntoTheMediaEntryOrReportsTheFailure() throws Exception {
        // With non-legacy storage, saveToGallery writes the bytes through the content resolver
        // into a media entry instead of a file path.
        ShadowEnvironment.setIsExternalStorageLegacy(false); // scoped storage: the file is copied into a new media entry
        android.app.Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "IMG_a.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), copy);
        // A null callback is accepted; the bytes reach the stream registered for the first entry.
        FileUtils.saveToGallery(app, file, null);
        assertArrayEquals(new byte[]{1, 2, 3}, copy.toByteArray());

        Files.write(file.toPath(), new byte[]{1, 2, 3}); // moved into the entry above; a copy that fails keeps it

        // The second entry's stream throws on the first byte written, simulating a full store.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/2"), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("storage full");
            }
        });
        // Collects each status passed to the callback, so the test can check both the count and
        // the value.
        List<Boolean> results = new ArrayList<>();
        FileUtils.saveToGallery(app, file, new MediaPathUtils.DownloadCallback() {
            public void onDownloadStatus(boolean b, String path, Exception e) { results.add(b); }
            public void onDownloadProgress(int progress) { }
            public void onFakeDownload() { }
        });
        // Exactly one status is reported, and it is false.
        assertEquals(Collections.singletonList(false), results);
        // The source file survives a failed copy.
        assertTrue(file.isFile());
    }

    @Test
    public void socialAppAndLanguageLookups() {
        // Both m.weibo.cn detail links and weibo.com/tv/show links map to WEIBO, while another
        // weibo.com path maps to WEICO.
        assertEquals(SocialApp.WEIBO, SocialApp.fromUrl("https://m.weibo.cn/detail/1"));
        assertEquals(SocialApp.WEIBO, SocialApp.fromUrl("https://weibo.com/tv/show/1034:1"));
        assertEquals(SocialApp.WEICO, SocialApp.fromUrl("https://weibo.com/1/2"));
        assertEquals(SocialApp.WEILZ, SocialApp.fromCode(2));
        // A host that no platform knows gives null.
        assertNull(SocialApp.fromUrl("https://example.com/p/1"));
        assertEquals(Language.EN, Language.fromDisplayName("English"));
        // An unknown display name falls back to SY rather than null.
        assertEquals(Language.SY, Language.fromDisplayName("Klingon"));
    }

    @Test
    public void extractUrlCutsTheLinkOutOfSharedText() {
        // The link ends at the first space, with the text on both sides dropped.
        assertEquals("https://m.weibo.cn/detail/42",
                UrlUtils.extractUrl("看看这个 https://m.weibo.cn/detail/42 好看"));
        // A full-width comma right after the link is not part of the result.
        assertEquals("https://oasis.weibo.cn/v1/h5/share?sid=1",
                UrlUtils.extractUrl("Oasis https://oasis.weibo.cn/v1/h5/share?sid=1，"));
        assertEquals("https://weibo.com/1/2 ",
                UrlUtils.extractUrl("https://weibo.com/1/2 Copy the link and open this post"));
        // hasUrl is false when the text holds no link.
        assertFalse(UrlUtils.hasUrl("no link here"));
    }
}
