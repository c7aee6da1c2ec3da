// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.IDisplayer (the library is
// not served): the screen the danmakus are drawn on, as a parser sees it.
package master.flame.danmaku.danmaku.model;

public interface IDisplayer {

    int DANMAKU_STYLE_STROKEN = 2;

    float getDensity();
}
