// Stand-in for the post sites m.weibo.cn, weibo.com (Weibo International) and oasis.weibo.cn, the Weibo video CDN
// (direct .mp4 links) and the image/video hosts, on a loopback port. Posts are data folders (see Post); every
// answer is built from them. Links: http://127.0.0.1:PORT/m.weibo.cn/detail/<id>, .../weibo.com/<uid>/<id>,
// .../oasis.weibo.cn/v1/h5/share?sid=<id>, .../f.video.weibocdn.com/o0/<id>.mp4; media .../media/<id>/[variant/]<file>.
package poststub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PostServer {
    public static final String DEFAULT_DIR = "stubs/posts";

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;
    private volatile boolean failMedia;
    private volatile boolean chunkedMedia;
    private final AtomicInteger failNext = new AtomicInteger();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private PostServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        Post.loadAll(dataDir); // fails early on a missing folder
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "post-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts on a free loopback port. */
    public static PostServer start(File dataDir) throws IOException {
        return start(dataDir, 0);
    }

    public static PostServer start(File dataDir, int port) throws IOException {
        PostServer s = new PostServer(dataDir, port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** http://127.0.0.1:PORT/ */
    public String baseUrl() {
        return base;
    }

    /** The link to paste for a post id, or null. */
    public String linkOf(String postId) throws IOException {
        for (Post p : Post.loadAll(dataDir)) if (p.id.equals(postId)) return base + p.linkPath();
        return null;
    }

    public List<Post> posts() throws IOException {
        return Post.loadAll(dataDir);
    }

    /** While true every GET of a post's media file answers 503. */
    public void setFailMedia(boolean fail) {
        failMedia = fail;
    }

    /** While true every GET of a post's media file answers without Content-Length (chunked transfer). */
    public void setChunkedMedia(boolean chunked) {
        chunkedMedia = chunked;
    }

    /** The next n GETs of post media files answer 503. */
    public void failNextMedia(int n) {
        failNext.set(n);
    }

    /** Every request so far as "METHOD /path?query" (avatars and covers included), oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String query = ex.getRequestURI().getRawQuery();
            String path = ex.getRequestURI().getPath().substring(1);
            requests.add(method + " /" + path + (query == null ? "" : "?" + query));
            boolean head = "HEAD".equals(method);
            List<Post> posts = Post.loadAll(dataDir);
            if (path.isEmpty()) {
                send(ex, 200, "text/plain; charset=utf-8", Pages.index(posts, base).getBytes(StandardCharsets.UTF_8), head);
                return;
            }
            if (path.startsWith("media/")) {
                String[] seg = path.split("/");
                Post p = find(posts, seg[1]);
                String file = seg[seg.length - 1];
                if (p == null || seg.length < 3) {
                    send(ex, 404, "text/plain", "no such media".getBytes(), head);
                } else {
                    sendFile(ex, p, file, head);
                }
                return;
            }
            String sid = param(query, "sid");
            for (Post p : posts) {
                if (!p.matches(path, sid)) continue;
                if (!p.redirect.isEmpty()) {
                    ex.getResponseHeaders().set("Location", p.redirect.startsWith("http") ? p.redirect : base + p.redirect);
                    send(ex, 302, "text/html; charset=utf-8", new byte[0], head);
                } else if (Post.MP4.equals(p.site)) {
                    sendFile(ex, p, p.media.get(0), head);
                } else {
                    String page = Post.OASIS.equals(p.site) ? Pages.oasis(p, base)
                            : Post.WEIBO_INTL.equals(p.site) ? Pages.weico(p, base) : Pages.weibo(p, base);
                    send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), head);
                }
                return;
            }
            send(ex, 404, "text/html; charset=utf-8", "<html><body>404 Not Found</body></html>".getBytes(), head);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), false);
        } finally {
            ex.close();
        }
    }

    private void sendFile(HttpExchange ex, Post p, String name, boolean head) throws IOException {
        File f = new File(p.dir, name);
        if (name.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", "no such file".getBytes(), head);
            return;
        }
        boolean postMedia = p.media.contains(name);
        if (!head && postMedia && (failMedia || failNext.getAndUpdate(n -> Math.max(0, n - 1)) > 0)) {
            send(ex, 503, "text/plain", "media failed".getBytes(), false);
            return;
        }
        String n = name.toLowerCase();
        String type = n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".gif") ? "image/gif"
                : n.endsWith(".webp") ? "image/webp" : "application/octet-stream";
        if (chunkedMedia && postMedia && !head) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(Files.readAllBytes(f.toPath()));
            }
            return;
        }
        send(ex, 200, type, Files.readAllBytes(f.toPath()), head);
    }

    /** A fixed Content-Length answer; HEAD gets the same headers and no body. */
    private static void send(HttpExchange ex, int code, String type, byte[] body, boolean head) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Post find(List<Post> posts, String id) {
        for (Post p : posts) if (p.id.equals(id)) return p;
        return null;
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String kv : query.split("&")) {
            if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        }
        return null;
    }

    /** java poststub.PostServer [dataDir (default stubs/posts)] [port (default 0 = free)] */
    public static void main(String[] args) throws IOException {
        PostServer s = start(new File(args.length > 0 ? args[0] : DEFAULT_DIR), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Post stand-in server at " + s.baseUrl());
        List<String> seen = new ArrayList<>();
        for (Post p : s.posts()) {
            if (seen.contains(p.site) || !p.redirect.isEmpty() || p.verifiedFail) continue;
            seen.add(p.site);
            System.out.println("  " + p.site + ": " + s.baseUrl() + p.linkPath());
        }
        System.out.println("All posts: " + s.baseUrl() + "  (Ctrl+C stops)");
    }
}
