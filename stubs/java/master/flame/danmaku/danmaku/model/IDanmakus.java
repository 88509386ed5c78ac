// Stand-in for DanmakuFlameMaster 0.9.25 (master.flame.danmaku.danmaku.model.IDanmakus), which no registry
// here serves: a collection of comments.
package master.flame.danmaku.danmaku.model;

import java.util.Collection;

public interface IDanmakus {

    boolean addItem(BaseDanmaku item);

    int size();

    Collection<BaseDanmaku> getCollection();
}
