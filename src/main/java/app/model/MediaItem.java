package app.model;

/**
 * One page of the post viewer: a media url (or local path) of a post.
 */
public class MediaItem {
    private Long id;
    private String url;
    private String thumbUrl;
    private int type;
    private boolean locked;

    public MediaItem(Long id, String url, String thumbUrl, int type) {
        this.id = id;
        this.url = url;
        this.thumbUrl = thumbUrl;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public int getType() {
        return type;
    }

    public boolean isLocked() {
        return locked;
    }
}
