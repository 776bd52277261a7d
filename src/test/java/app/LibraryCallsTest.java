package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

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
        assertTrue(new Version(1, 10, 0).compareTo(new Version(1, 9, 255)) > 0);
        assertEquals(new Version(1, 5, 31), Version.DEFAULT);
        assertEquals("1.5.31", Version.DEFAULT.toString());
        assertThrows(IllegalArgumentException.class, () -> new Version(1, 256, 0));
    }

    @Test
    public void httpGetWithQueryGivesStatusAndBody() throws Exception {
        PostServer server = HostSupport.startServer();
        try {
            HttpResponse response = new HttpRequestFactory()
                    .createRequest(server.linkOf("4800000000000001"), Collections.singletonMap("q", "1")).execute();
            assertEquals(200, response.getStatusCode());
            assertTrue(response.getBody().contains("$render_data"));
            assertTrue(server.requests().get(server.requests().size() - 1).endsWith("?q=1"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void md5GivesTheHexDigest() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
    }

    @Test
    public void socialAppAndLanguageLookups() {
        assertEquals(SocialApp.WEIBO, SocialApp.fromUrl("https://m.weibo.cn/detail/1"));
        assertEquals(SocialApp.WEIBO, SocialApp.fromUrl("https://weibo.com/tv/show/1034:1"));
        assertEquals(SocialApp.WEICO, SocialApp.fromUrl("https://weibo.com/1/2"));
        assertEquals(SocialApp.WEILZ, SocialApp.fromCode(2));
        assertNull(SocialApp.fromUrl("https://example.com/p/1"));
        assertEquals(Language.EN, Language.fromDisplayName("English"));
        assertEquals(Language.SY, Language.fromDisplayName("Klingon"));
    }

    @Test
    public void extractUrlCutsTheLinkOutOfSharedText() {
        assertEquals("https://m.weibo.cn/detail/42",
                UrlUtils.extractUrl("看看这个 https://m.weibo.cn/detail/42 好看"));
        assertEquals("https://oasis.weibo.cn/v1/h5/share?sid=1",
                UrlUtils.extractUrl("Oasis https://oasis.weibo.cn/v1/h5/share?sid=1，"));
        assertFalse(UrlUtils.hasUrl("no link here"));
    }
}
