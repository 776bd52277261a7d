package app.album;

/**
 * One picture or video of the album grid.
 */
public class AlbumItem {
    public String path;
    public boolean selected;

    public AlbumItem(String path) {
        this.path = path;
    }
}
