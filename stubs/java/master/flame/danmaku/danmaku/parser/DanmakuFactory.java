// Stand-in for DanmakuFlameMaster 0.9.25 (master.flame.danmaku.danmaku.parser.DanmakuFactory), which no
// registry here serves: makes a comment of the given type.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {

    public BaseDanmaku createDanmaku(int type) {
        return new BaseDanmaku(type);
    }
}
