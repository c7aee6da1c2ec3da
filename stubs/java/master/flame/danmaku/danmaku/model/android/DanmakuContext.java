// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.android.DanmakuContext (the
// library is not served): the drawing settings the app sets, read by the danmaku view.
package master.flame.danmaku.danmaku.model.android;

import java.util.HashMap;
import java.util.Map;

import master.flame.danmaku.danmaku.parser.DanmakuFactory;

public class DanmakuContext {

    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();

    public int danmakuStyle;
    public float[] danmakuStyleValues = new float[0];
    public boolean duplicateMergingEnabled;
    public float scrollSpeedFactor = 1.0f;
    public float scaleTextSize = 1.0f;
    public SpannedCacheStuffer cacheStuffer = new SpannedCacheStuffer();
    /** Danmaku type → most lines it may take (no entry: as many as fit). */
    public final Map<Integer, Integer> maximumLines = new HashMap<Integer, Integer>();
    /** Danmaku type → true when a danmaku of that type must not overlap another. */
    public final Map<Integer, Boolean> overlappingPrevented = new HashMap<Integer, Boolean>();

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    /** style: IDisplayer.DANMAKU_STYLE_STROKEN with the stroke width as its value. */
    public DanmakuContext setDanmakuStyle(int style, float... values) {
        danmakuStyle = style;
        danmakuStyleValues = values;
        return this;
    }

    /** When on, a text already on screen is not shown again. */
    public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
        duplicateMergingEnabled = enabled;
        return this;
    }

    /** Multiplies the time a danmaku takes to cross the screen. */
    public DanmakuContext setScrollSpeedFactor(float factor) {
        scrollSpeedFactor = factor;
        return this;
    }

    public DanmakuContext setScaleTextSize(float scale) {
        scaleTextSize = scale;
        return this;
    }

    /** The proxy is not used here. */
    public DanmakuContext setCacheStuffer(SpannedCacheStuffer stuffer, Object proxy) {
        cacheStuffer = stuffer;
        return this;
    }

    public DanmakuContext setMaximumLines(Map<Integer, Integer> lines) {
        maximumLines.clear();
        if (lines != null)
            maximumLines.putAll(lines);
        return this;
    }

    public DanmakuContext preventOverlapping(Map<Integer, Boolean> prevented) {
        overlappingPrevented.clear();
        if (prevented != null)
            overlappingPrevented.putAll(prevented);
        return this;
    }
}
