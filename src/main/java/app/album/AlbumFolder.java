package app.album;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder (MediaStore bucket) of the device album.
 */
public class AlbumFolder {
    public String name;
    public int count;
    public List<AlbumItem> images = new ArrayList<>();
}
