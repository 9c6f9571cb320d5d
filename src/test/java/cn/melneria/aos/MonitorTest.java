/*
 * Checks Monitor's per-thread timing log. Each log call appends a "[+Nms]" line with a tab and a
 * label. The two-argument form also appends the value, with null rendered as a fixed marker,
 * followed by a blank line. Another thread sees only its own entries, and removeMonitor empties
 * the calling thread's log.
 */
package cn.melneria.aos;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The per-thread timing log.
 */
public class MonitorTest {

    @Test
    public void keepsOneLogPerThreadUntilRemoved() throws InterruptedException {
        // Clears any entries an earlier test left on this thread, so the exact pattern below can
        // match.
        Monitor.removeMonitor();
        Monitor.log("query");
        Monitor.log("user", null);
        Monitor.log("ad", "Ad{1}");
        assertTrue(Monitor.getLog().matches(
                "\\[\\+\\d+ms]\tquery\n\\[\\+\\d+ms]\tuser\n为空！\n\n\\[\\+\\d+ms]\tad\nAd\\{1}\n\n"));

        final String[] other = new String[1];
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Monitor.log("other");
                other[0] = Monitor.getLog();
            }
        });
        thread.start();
        thread.join();
        // The other thread's log holds only its own entry, while this thread's log still holds
        // "query".
        assertTrue(other[0].endsWith("\tother\n"));
        assertTrue(Monitor.getLog().contains("query"));

        Monitor.removeMonitor();
        assertEquals("", Monitor.getLog());
    }
}
