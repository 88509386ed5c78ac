// Stand-in for DanmakuFlameMaster 0.9.25 (master.flame.danmaku.danmaku.model.android.Danmakus), which no
// registry here serves: comments in the order they were added.
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

public class Danmakus implements IDanmakus {
    private final List<BaseDanmaku> items = new ArrayList<>();

    @Override
    public boolean addItem(BaseDanmaku item) {
        return items.add(item);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Collection<BaseDanmaku> getCollection() {
        return items;
    }
}
