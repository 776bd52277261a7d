package app.common.base.photo.album.model;

import java.io.Serializable;

/**
 * One picture of an album, as handed between the album screens.
 */
public class ImageItem implements Serializable {
    /** local path or URL of the picture */
    public String path;
    /** chosen by the user */
    public boolean selected;
    /** order of choice, 1-based; 0 when not chosen */
    public int selectNum;
    /** index of the item in the whole list */
    public int position;
}
