/*
 * Wraps one int level, set once in the constructor.
 */
package app.model3;

public class Level {

    private int level;

    public int getLevel() {
        return level;
    }

    public Level(int level) {
        this.level = level;
    }
}
