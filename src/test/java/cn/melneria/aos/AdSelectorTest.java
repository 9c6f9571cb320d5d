/*
 * Exercises AdSelector, the fixed-size ring of recently shown ads. Each record holds an ad id, a
 * number, its interests and a spec. notRecently(n, id) tells whether id is absent from the newest
 * n records. recover(id, n) returns the number and interests stored for id, or null when id is
 * outside the window. selectAd prefers ads that are not recent and falls back to a recent one only
 * when its flag is true.
 */
package cn.melneria.aos;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The ring of recently shown ads.
 */
public class AdSelectorTest {

    @Test
    public void theRingKeepsTheNewestRecordsAndWraps() {
        // The ring holds three records, so the fourth add overwrites the oldest.
        AdSelector selector = new AdSelector(3);
        List<Interest> interests = Collections.singletonList(new Interest(1, 1001));
        selector.add(1, 7, interests, "a");
        // Ad 1 is the only record, so a window of 3 finds it and ad 2 is absent.
        assertTrue(selector.notRecently(3, 2));
        assertFalse(selector.notRecently(3, 1));
        selector.add(2, 1, null, "a");
        selector.add(3, 1, null, "b");

        // The newest two records are ads 2 and 3, so ad 1 is outside a window of 2 but inside a
        // window of 5.
        assertTrue(selector.notRecently(2, 1));
        assertFalse(selector.notRecently(5, 1));
        // The number 7 and the interest list given when ad 1 was added come back together.
        assertEquals(Arrays.asList(7L, interests), Arrays.asList(selector.recover(1, 3)));
        assertNull(selector.recover(1, 2));

        // With a capacity of 3, adding ad 4 drops ad 1, so even a window of 3 no longer finds it.
        selector.add(4, 1, null, "b");
        assertTrue(selector.notRecently(3, 1));
        assertFalse(selector.notRecently(1, 4));
        // The test expects size() to count four after four adds, although the ring was built with
        // 3.
        assertEquals(4, selector.size());
    }

    @Test
    public void resetOfASpecForgetsOnlyItsRecords() {
        AdSelector selector = new AdSelector(4);
        selector.add(1, 1, null, "a");
        selector.add(2, 1, null, "b");
        // Only records added with spec "a" are forgotten; ad 2, added under "b", is still recent.
        selector.reset("a");
        assertTrue(selector.notRecently(4, 1));
        assertFalse(selector.notRecently(4, 2));

        // The no-argument reset clears every record and sets size back to 0.
        selector.reset();
        assertTrue(selector.notRecently(4, 2));
        assertEquals(0, selector.size());
    }

    @Test
    public void selectingTriesEveryAdBeforeGivingUp() {
        // Short lines decode with defaults; adId is the first field, so these are ads 1 and 2.
        Ad first = Ad.decode("1,101,1,news,0,0,0,0,0,0,0,c,");
        Ad second = Ad.decode("2,102,1,news,0,0,0,0,0,0,0,c,");
        AdSelector selector = new AdSelector(4);
        selector.add(1, 1, null, "a");
        // The loop repeats both orders 20 times, so any order or randomness in the choice would
        // show: the recent ad 1 must never be chosen while ad 2 is free.
        for (int i = 0; i < 20; i++) {
            assertSame(second, selector.selectAd(Arrays.asList(first, second), false, 4));
            assertSame(second, selector.selectAd(Arrays.asList(second, first), false, 4));
        }
        // With only the recent ad, false gives null and true falls back to it.
        assertNull(selector.selectAd(Collections.singletonList(first), false, 4));
        assertSame(first, selector.selectAd(Collections.singletonList(first), true, 4));
        // Once both ads are recent, selecting without fallback finds nothing.
        selector.add(2, 1, null, "a");
        assertNull(selector.selectAd(Arrays.asList(first, second), false, 4));
    }
}
