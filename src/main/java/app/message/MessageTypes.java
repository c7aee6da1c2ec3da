/*
 * Holds the invalid-id value and the kinds of message the app distinguishes.
 */
package app.message;

public class MessageTypes {

    public static long INVALID_ID = -1;

    public static enum MessageType {
        CHAT, NEW_FANS, NEW_VIDEO, NEW_TOPIC, NEW_ALBUM_COMMENT, NEW_TOPIC_COMMENT, ALBUM_COMMENT_REPLY, TOPIC_COMMENT_REPLY
    };
}
