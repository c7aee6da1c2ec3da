package http;

import exception.HttpException;

/**
 * Answers of one HTTP request, delivered on the main thread. Every hook does nothing unless
 * overridden; the names that stand for the same moment pass on to each other, so a caller is
 * reached whichever of them it overrides:
 * onStart(HttpProgress) → onProgress → onLoading → onStart();
 * onResponse → onSuccess; onError → onFailure; onAfter → onFinish.
 */
public class HttpCallback {

    public void onStart(HttpProgress progress) {
        onProgress(progress);
    }

    public void onProgress(HttpProgress progress) {
        onLoading(progress);
    }

    public void onLoading(HttpProgress progress) {
        onStart();
    }

    public void onStart() {
    }

    public void onResponse(String body) {
        onSuccess(body);
    }

    public void onSuccess(String body) {
    }

    /**
     * @param status the HTTP status, 0 when no answer came
     */
    public void onError(HttpException error, int status, Exception exception) {
        onFailure(error, status, exception);
    }

    public void onFailure(HttpException error, int status, Exception exception) {
    }

    /** After success or failure. */
    public void onAfter() {
        onFinish();
    }

    public void onFinish() {
    }
}
