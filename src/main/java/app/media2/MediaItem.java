package app.media2;

/**
 * Plain holder for one media entry. Fields keep Java defaults (0, null, false) until set;
 * timestamp, album and visible can be set but not read here.
 */
public class MediaItem {
    private long timestamp;
    private String title;
    private String artist;
    private String album;
    private boolean visible;
    private long duration;
    private String path;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
