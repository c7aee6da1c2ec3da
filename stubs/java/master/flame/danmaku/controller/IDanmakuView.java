// Stand-in for DanmakuFlameMaster's master.flame.danmaku.controller.IDanmakuView (the library is
// not served): the members the app calls on its danmaku view.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public interface IDanmakuView {

    void setCallback(DrawHandler.Callback callback);

    /** Loads the parser's danmakus with the context's settings; Callback.prepared() follows. */
    void prepare(BaseDanmakuParser parser, DanmakuContext config);

    void showFPS(boolean show);

    void enableDanmakuDrawingCache(boolean enable);

    void start();

    boolean isPrepared();

    boolean isPaused();

    void pause();

    void resume();

    void release();

    void addDanmaku(BaseDanmaku item);

    void removeAllDanmakus();

    /** Milliseconds of danmaku time since start(), paused time left out. */
    long getCurrentTime();

    void setVisibility(int visibility);
}
