/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  where the core keeps its files. */
package io.nekohasekai.libbox;

public final class SetupOptions {
    String basePath, workingPath, tempPath;
    boolean fixAndroidStack;

    public void setBasePath(String value) { basePath = value; }

    public void setWorkingPath(String value) { workingPath = value; }

    public void setTempPath(String value) { tempPath = value; }

    public void setFixAndroidStack(boolean value) { fixAndroidStack = value; }
}
