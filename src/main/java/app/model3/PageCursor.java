/*
 * Holds a fixed page number and an offset that is 0 until setOffset, which returns this for
 * chaining.
 */
package app.model3;

public class PageCursor {

    private long offset;

    private int page;

    public PageCursor(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public long getOffset() {
        return offset;
    }

    public PageCursor setOffset(long offset) {
        this.offset = offset;
        return this;
    }
}
