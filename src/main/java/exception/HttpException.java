package exception;

/**
 * A failed HTTP request: for an answer outside 2xx the message is the answer's body,
 * otherwise the cause's message.
 */
public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
