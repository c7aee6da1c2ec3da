/*
 * Bundles playback settings. autoPlay, title and subtitle come from the constructor, while quality
 * and the start and end positions default to 0. Their setters return this, e.g. new
 * PlaybackOptions(true, t, s).setStartPosition(5000).setEndPosition(9000).
 */
package app.model3;

public class PlaybackOptions {
    private int quality;

    private long startPosition;

    private long endPosition;

    private boolean autoPlay;

    private String title;

    private String subtitle;

    /**
     * Positions are longs with no check that start comes before end.
     */
    public PlaybackOptions(boolean autoPlay, String title, String subtitle) {
        this.autoPlay = autoPlay;
        this.title = title;
        this.subtitle = subtitle;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public PlaybackOptions setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public PlaybackOptions setStartPosition(long startPosition) {
        this.startPosition = startPosition;
        return this;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public PlaybackOptions setEndPosition(long endPosition) {
        this.endPosition = endPosition;
        return this;
    }
}
