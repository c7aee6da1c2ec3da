package app.model3;

/**
 * Posted after a new video is published; my album page reloads on it.
 */
public class AlbumRefreshEvent {
}
