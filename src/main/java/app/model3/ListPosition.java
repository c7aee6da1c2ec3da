/*
 * Wraps one list position, set once at construction.
 */
package app.model3;

public class ListPosition {

    private int position;

    public ListPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

}
