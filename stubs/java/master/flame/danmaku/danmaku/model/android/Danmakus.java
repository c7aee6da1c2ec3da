// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.android.Danmakus (the
// library is not served): a list of danmakus, as a parser returns them.
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class Danmakus implements Iterable<BaseDanmaku> {

    private final List<BaseDanmaku> items = new ArrayList<BaseDanmaku>();

    public boolean addItem(BaseDanmaku item) {
        return item != null && items.add(item);
    }

    public int size() {
        return items.size();
    }

    @Override
    public Iterator<BaseDanmaku> iterator() {
        return items.iterator();
    }
}
