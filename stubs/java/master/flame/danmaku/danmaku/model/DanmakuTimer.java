// Stand-in for DanmakuFlameMaster 0.9.25 (master.flame.danmaku.danmaku.model.DanmakuTimer), which no registry
// here serves: the play clock handed to DrawHandler.Callback.updateTimer.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
    public long currMillisecond;
}
