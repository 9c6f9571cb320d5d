/*
 * Tests AndIndex: an ad is returned when at least one targeted dimension matches the user and none
 * of its other targeted dimensions mismatches. An ad with no targeting is never returned. Ads are
 * built from ad lines and users by hand, and results are compared as sets of ad numbers.
 */
package cn.melneria.aos;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/**
 * Targeting: an ad is returned when one dimension matches and none excludes it.
 */
public class AndIndexTest {

    /** area, gender, age, consumption, buyStage */
    private static Ad ad(long adNo, String area, int gender, String age, String consumption, String buyStage) {
        // The ad number fills both id fields, and interests and car fields stay 0. buyStage is
        // field 13.
        return Ad.decode(adNo + "," + adNo + ",1,news," + area + "," + gender + "," + age + "," + consumption
                + ",0,0,0,c," + buyStage + ",0,0,0,0,0,0,0,0,0,0,0,0");
    }

    private static User user(int area, int gender, int consumption, Integer... buyStage) {
        User user = new User();
        user.area = area;
        user.gender = (byte) gender;
        user.consumption = (byte) consumption;
        user.buyStage.addAll(Arrays.asList(buyStage));
        return user;
    }

    private static Set<Long> ids(Ad[] ads) {
        Set<Long> ids = new HashSet<Long>();
        for (Ad ad : ads) {
            ids.add(ad._adId);
        }
        return ids;
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<Long>(Arrays.asList(ids));
    }

    @Test
    public void unknownValuesExcludeAdsTargetingThatDimension() {
        AndIndex index = new AndIndex();
        // Ads 1 to 3 each target a single dimension (area, gender, buyStage); ad 4 targets
        // nothing.
        index.addAd(ad(1, "4401", 0, "0", "0", "0"));
        index.addAd(ad(2, "0", 1, "0", "0", "0"));
        index.addAd(ad(3, "0", 0, "0", "0", "2210001"));
        index.addAd(ad(4, "0", 0, "0", "0", "0"));

        // Each targeted value is known and matches, so ads 1 to 3 are returned and the untargeted
        // ad 4 is not.
        assertEquals(ids(1L, 2L, 3L), ids(index.query(user(4401, 1, 0, 2210001))));
        // The user's area is 0, which is unknown, and that excludes area-targeted ad 1.
        assertEquals(ids(2L, 3L), ids(index.query(user(0, 1, 0, 2210001))));
        assertEquals(ids(1L), ids(index.query(user(4401, 0, 0))));
        // A user with nothing known matches no ad.
        assertEquals(ids(), ids(index.query(user(0, 0, 0))));
    }

    @Test
    public void aMismatchInOneDimensionExcludesAMatchInAnother() {
        AndIndex index = new AndIndex();
        index.addAd(ad(1, "4401", 1, "0", "0", "0"));
        index.addAd(ad(2, "4401", 2, "0", "0", "0"));
        index.addAd(ad(3, "4402", 0, "0", "0", "0"));

        // Ad 2 matches area 4401 but targets gender 2, and that mismatch removes it. Ad 3 fails on
        // area.
        assertEquals(ids(1L), ids(index.query(user(4401, 1, 0))));
    }

    @Test
    public void consumptionGradesMatchOnAnySharedBit() {
        AndIndex index = new AndIndex();
        index.addAd(ad(1, "0", 0, "0", "2:3", "0"));
        index.addAd(ad(2, "0", 0, "0", "5", "0"));
        index.addAd(ad(3, "0", 0, "2", "0", "0"));

        // Consumption "2:3" decodes to 0x6, which shares bit 0x4 with the user's 0xC. Grade "5" is
        // 0x10 and needs the user's 0x10.
        assertEquals(ids(1L), ids(index.query(user(0, 0, 0x4 | 0x8))));
        assertEquals(ids(2L), ids(index.query(user(0, 0, 0x10))));
        // The shared NEW_AUTO_USER profile matches only the age-targeted ad 3.
        assertEquals(ids(3L), ids(index.query(User.NEW_AUTO_USER)));
    }
}
