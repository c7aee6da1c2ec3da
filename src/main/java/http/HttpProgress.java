package http;

/**
 * Handed to the start hooks of {@link HttpCallback} before a request is sent.
 */
public class HttpProgress {
}
