/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  the process behind a connection. */
package io.nekohasekai.libbox;

import java.util.List;

public final class ProcessInfo {
    private final List<String> packageNames;

    public ProcessInfo(List<String> packageNames) {
        this.packageNames = packageNames;
    }

    public StringIterator packageNames() {
        return StringIterator.of(packageNames);
    }
}
