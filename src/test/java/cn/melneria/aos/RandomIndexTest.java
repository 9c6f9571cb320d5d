/*
 * Tests RandomIndex, which recalls interest-less ads by area, and its select over the recalled
 * lists. query returns two lists. The first holds weight-1 ads and the second every ad with weight
 * 0 or 1 for the area, its parent area and no area. select works through the lists in order,
 * preferring ads the AdSelector has not recorded.
 */
package cn.melneria.aos;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Recall of ads without interests by area.
 */
public class RandomIndexTest {

    private static Ad ad(long launch, String area, int weight) {
        // Ad number is "1" followed by the launch, so launch 3 gets 13. The customer is 'c' plus
        // the launch, and interests are 0.
        return Ad.decode(launch + ",1" + launch + ",1,news," + area + ",0,0,0," + weight
                + ",1.0,0,c" + launch + ",0,0,0,0,0,0,0,0,0,0,0,0,0");
    }

    @Test
    public void recallsOwnAreaThenParentAreaThenAreaLessAds() {
        Ad district = ad(1, "440105", 1);
        Ad city = ad(2, "440100", 0);
        Ad anywhere = ad(3, "0", 1);
        Ad other = ad(4, "0", 0);
        RandomIndex index = new RandomIndex();
        // Ad 5 has weight -1 and appears in no query result.
        for (Ad ad : new Ad[]{district, city, anywhere, other, ad(5, "0", -1)}) {
            index.addAd(ad);
        }

        List<List<Ad>> lists = index.query(440105);
        // For district 440105, the weight-1 list holds the district ad and the area-less ad. The
        // full list adds city 440100 and the weight-0 area-less ad.
        assertEquals(Arrays.asList(district, anywhere), lists.get(0));
        assertEquals(Arrays.asList(district, city, anywhere, other), lists.get(1));
        // Querying the city leaves out the district ad.
        assertEquals(Arrays.asList(city, anywhere, other), index.query(440100).get(1));
        // Area 0 recalls only area-less ads.
        assertEquals(Arrays.asList(Collections.singletonList(anywhere), Arrays.asList(anywhere, other)),
                index.query(0));
    }

    @Test
    public void selectsHighWeightFirstAndFallsBackWhenAllAreRecent() {
        Ad high = ad(1, "0", 1);
        Ad normal = ad(2, "0", 0);
        List<List<Ad>> lists = Arrays.asList(Collections.singletonList(high), Arrays.asList(normal));
        AdSelector selector = new AdSelector(4);

        // The weight-1 list is tried first.
        assertSame(high, RandomIndex.select(selector, lists, false, 4));
        selector.add(high.adId, 1, null, "news:1");
        assertSame(normal, RandomIndex.select(selector, lists, false, 4));
        selector.add(normal.adId, 1, null, "news:1");
        // Both ads have been recorded recently, so select returns null without fallback. With
        // fallback it returns the weight-0 ad.
        assertNull(RandomIndex.select(selector, lists, false, 4));
        assertSame(normal, RandomIndex.select(selector, lists, true, 4));
    }
}
