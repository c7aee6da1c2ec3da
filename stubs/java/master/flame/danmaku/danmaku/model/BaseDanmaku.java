// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.BaseDanmaku (the library
// is not served): one danmaku, with the fields the app sets.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {

    public static final int TYPE_SCROLL_RL = 1;

    /** Scrolling right to left is the only type drawn here. */
    public final int type;
    /** When it enters the screen, in danmaku time (ms). */
    public long time;
    public CharSequence text;
    public int textColor;
    public int textShadowColor;
    public float textSize;
    public int borderColor;
    public int padding;
    public byte priority;
    /** Size of the drawn box, set when measured. */
    public float paintWidth;
    public float paintHeight;
    public boolean isLive;

    public BaseDanmaku(int type) {
        this.type = type;
    }
}
