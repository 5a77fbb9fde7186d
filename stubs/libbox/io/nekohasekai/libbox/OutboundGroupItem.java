/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  one outbound of a group with its last URL test. */
package io.nekohasekai.libbox;

public final class OutboundGroupItem {
    private final String tag;
    private final int urlTestDelay;
    private final long urlTestTime;

    OutboundGroupItem(String tag, int urlTestDelay, long urlTestTime) {
        this.tag = tag;
        this.urlTestDelay = urlTestDelay;
        this.urlTestTime = urlTestTime;
    }

    public String getTag() { return tag; }

    public int getURLTestDelay() { return urlTestDelay; }

    public long getURLTestTime() { return urlTestTime; }
}
