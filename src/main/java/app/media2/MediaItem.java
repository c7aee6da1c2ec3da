package app.media2;

/**
 * Plain holder for one media entry. Fields keep Java defaults (0, null, false) until set;
 * id, mimeType and selected can be set but not read here.
 */
public class MediaItem {
    private long id;
    private String path;
    private String folderName;
    private String mimeType;
    private boolean selected;
    private long duration;
    private String resolution;

    public void setId(long id) {
        this.id = id;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
}
