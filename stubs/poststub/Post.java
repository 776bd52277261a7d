// Stand-in data for one post on the post sites (m.weibo.cn, weibo.com / Weibo International, oasis.weibo.cn)
// or one direct .mp4 link: read from <dataDir>/<folder>/post.properties (UTF-8) next to the post's media files.
package poststub;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public final class Post {
    public static final String WEIBO = "weibo", WEIBO_INTL = "weibointl", OASIS = "oasis", MP4 = "mp4";

    public final File dir;
    public final String site, id, uid, user, avatar, text, created, title, description, redirect;
    public final List<String> media, topics;
    public final String cover;
    public final boolean verifiedFail;

    Post(File dir, Properties p) {
        this.dir = dir;
        site = p.getProperty("site", WEIBO).trim();
        id = p.getProperty("id", dir.getName()).trim();
        uid = p.getProperty("uid", "1000000000").trim();
        user = p.getProperty("user", "");
        avatar = p.getProperty("avatar", "").trim();
        text = p.getProperty("text", "");
        created = p.getProperty("created", "Tue Mar 01 12:00:00 +0800 2022");
        title = p.getProperty("title", "");
        description = p.getProperty("description", "");
        redirect = p.getProperty("redirect", "").trim();
        cover = p.getProperty("cover", "").trim();
        media = list(p.getProperty("media", ""));
        topics = list(p.getProperty("topics", ""));
        verifiedFail = Boolean.parseBoolean(p.getProperty("verifiedFail", "false").trim());
    }

    private static List<String> list(String s) {
        List<String> out = new ArrayList<>();
        for (String x : s.split(",")) {
            if (!x.trim().isEmpty()) out.add(x.trim());
        }
        return out;
    }

    /** Every post under dataDir (one sub-folder each holding post.properties), in folder-name order. */
    public static List<Post> loadAll(File dataDir) throws IOException {
        List<Post> posts = new ArrayList<>();
        File[] dirs = dataDir.listFiles();
        if (dirs == null) throw new IOException("no data folder: " + dataDir);
        Arrays.sort(dirs);
        for (File d : dirs) {
            File f = new File(d, "post.properties");
            if (!f.isFile()) continue;
            Properties p = new Properties();
            try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
                p.load(r);
            }
            posts.add(new Post(d, p));
        }
        return posts;
    }

    /** The post's link path under the base URL, as the site writes it. */
    public String linkPath() {
        switch (site) {
            case WEIBO_INTL: return "weibo.com/" + uid + "/" + id;
            case OASIS: return "oasis.weibo.cn/v1/h5/share?sid=" + id;
            case MP4: return "f.video.weibocdn.com/o0/" + id + ".mp4";
            default: return "m.weibo.cn/detail/" + id;
        }
    }

    /** Does a request for path (no leading '/') with the given sid query value ask for this post's link? */
    boolean matches(String path, String sid) {
        switch (site) {
            case WEIBO_INTL: return path.equals("weibo.com/" + uid + "/" + id);
            case OASIS: return path.equals("oasis.weibo.cn/v1/h5/share") && id.equals(sid);
            case MP4: return path.equals("f.video.weibocdn.com/o0/" + id + ".mp4");
            default: return path.equals("m.weibo.cn/detail/" + id) || path.equals("m.weibo.cn/status/" + id);
        }
    }

    /** Absolute media URL: base + media/<id>/[variant/]<file>; the variant (large, orj360, hd, sd) is only in the name. */
    public String mediaUrl(String base, String variant, String file) {
        return base + "media/" + id + "/" + (variant == null ? "" : variant + "/") + file;
    }

    public boolean isVideo(String file) {
        return file.toLowerCase().endsWith(".mp4");
    }
}
