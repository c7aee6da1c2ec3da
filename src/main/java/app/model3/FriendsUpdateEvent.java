package app.model3;

/**
 * Posted when the friends list has been loaded.
 */
public class FriendsUpdateEvent {
}
