/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  the app that owns a connection. */
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    private int userId = -1;
    private StringIterator androidPackageNames;

    public int getUserId() { return userId; }

    public void setUserId(int value) { userId = value; }

    public void setAndroidPackageNames(StringIterator value) { androidPackageNames = value; }
}
