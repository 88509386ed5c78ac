// Stand-in for DanmakuFlameMaster 0.9.25 (master.flame.danmaku.danmaku.model.BaseDanmaku), which no registry
// here serves: one comment, with the fields its callers set.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    public static final int TYPE_SCROLL_RL = 1;

    public CharSequence text;
    public int textColor;
    public float textSize;
    public int borderColor;
    public int padding;
    private long time;
    private final int type;

    public BaseDanmaku(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }
}
