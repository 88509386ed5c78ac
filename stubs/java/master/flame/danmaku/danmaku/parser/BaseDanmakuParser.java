// Stand-in for DanmakuFlameMaster 0.9.25 (master.flame.danmaku.danmaku.parser.BaseDanmakuParser), which no
// registry here serves: gives the comments to show from the start, parsed once.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDanmakus;

public abstract class BaseDanmakuParser {
    private IDanmakus danmakus;

    protected abstract IDanmakus parse();

    public IDanmakus getDanmakus() {
        if (danmakus == null) {
            danmakus = parse();
        }
        return danmakus;
    }
}
