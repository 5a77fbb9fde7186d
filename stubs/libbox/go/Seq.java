/*
 * Stand-in for gomobile's go.Seq bridge (the Go tunnel core is not rebuilt here). It keeps the
 * application context and counts the references that Java proxies hold on core objects.
 */
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    public interface Proxy {
        int incRefnum();
    }

    private static Object context;
    private static final Map<Integer, Integer> references = new HashMap<>();

    private Seq() {
    }

    public static void setContext(Object applicationContext) {
        context = applicationContext;
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        references.merge(refnum, 1, Integer::sum);
    }

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        references.merge(refnum, 1, Integer::sum);
    }
}
