/*
 * Wraps one token string, set once in the constructor.
 */
package app.model3;

public class SessionToken {

    private String token;

    public SessionToken(String token) {
        this.token = token;
    }
}
