/*
 * Tests TopAds, which groups candidate AdScores into lists of equal score, highest first, and
 * picks one for a request. create builds the groups from interest scores, and merge scores
 * targeting ads against a user and slots each positive score into its group. select walks the
 * groups and skips ads that are limited, bid or recently shown. groupScores flattens the groups,
 * with -1 marking each group end.
 */
package cn.melneria.aos;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Candidates grouped by score and the pick for one request.
 */
public class TopAdsTest {

    private static final List<Long> NO_BID_ADS = Collections.emptyList();

    private static AdScore score(long adId, int score) {
        AdScore adScore = new AdScore();
        adScore.adId = adId;
        // Ad number is the ad id plus 100, matching the "slot-" + ad-number keys used by the limit
        // maps below.
        adScore._adId = adId + 100;
        adScore.score = score;
        return adScore;
    }

    private static List<Integer> groupScores(TopAds topAds) {
        List<Integer> scores = new ArrayList<Integer>();
        for (List<AdScore> group : topAds.adGroups) {
            for (AdScore adScore : group) {
                scores.add(adScore.score);
            }
            scores.add(-1);
        }
        return scores;
    }

    /** An ad whose budget list holds 2240001 at budgetPosition, or no budget when it is -1. */
    private static Ad targetingAd(long adId, String consumption, int budgetPosition) {
        // Filler codes put 2240001 at index budgetPosition of the budget list. Position 1 (second)
        // scores 9500, as in AdScoreTest, and position 21 is expected to score nothing.
        StringBuilder budget = new StringBuilder();
        for (int i = 0; i < budgetPosition; i++) {
            budget.append("2249999:");
        }
        budget.append(budgetPosition < 0 ? "0" : "2240001");
        return Ad.decode(adId + "," + (adId + 100) + ",1,news,0,0,0," + consumption + ",0,0,0,c,0,0,0," + budget + ",");
    }

    /**
     * The user's budget holds 2240001, and consumption is left at its default.
     */
    private static User user() {
        User user = new User();
        user.budget.add(2240001);
        return user;
    }

    @Test
    public void laterMergesInsertEachPositiveScoreIntoItsGroup() {
        TopAds topAds = new TopAds();
        topAds.create(Arrays.asList(score(1, 9500), score(2, 9500), score(3, 5000)));
        // Ads 6 and 8 score 0 and are dropped. Ad 5 forms a new 10000 group ahead of the rest, and
        // ad 7 joins the existing 9500 group, giving 3 + 2 = 5 ads.
        topAds.merge(new Ad[]{targetingAd(5, "0", -1), targetingAd(6, "1", -1), targetingAd(7, "1", 1),
                targetingAd(8, "1", 21)}, user());

        assertEquals(Arrays.asList(10000, -1, 9500, 9500, 9500, -1, 5000, -1), groupScores(topAds));
        assertEquals(5, topAds.size());
    }

    @Test
    public void theFirstMergeKeepsOnlyPositiveScores() {
        TopAds topAds = new TopAds();
        topAds.create(Collections.<AdScore>emptyList());
        // Starting from an empty create, only the 10000 and 9500 ads are kept, grouped highest
        // first whatever order they are merged in.
        topAds.merge(new Ad[]{targetingAd(8, "1", 21), targetingAd(7, "1", 1), targetingAd(5, "0", -1)}, user());
        assertEquals(2, topAds.size());
        assertEquals(Arrays.asList(10000, -1, 9500, -1), groupScores(topAds));
    }

    @Test
    public void selectSkipsBidAndLimitedAdsThenLowerGroups() {
        TopAds topAds = new TopAds();
        topAds.create(Arrays.asList(score(1, 9000), score(2, 8000), score(3, 7000), score(4, 0)));
        AdSelector selector = new AdSelector(10);

        // Ad 2 (102) has a true pv limit, ad 1 (101) has a click limit, and ad 3 is in the bid
        // list by ad id. Ad 4 scores 0 and is not picked, so the result is null.
        AdScore picked = topAds.select(selector, 0, "slot", "news:1",
                Collections.singletonMap("slot-102", true), Collections.singletonMap("slot-101", 1),
                Collections.singletonList(3L));
        assertNull(picked);
        // A pv-limit value of false does not block, so ad 2 is picked.
        assertEquals(2, topAds.select(selector, 0, "slot", "news:1",
                Collections.singletonMap("slot-102", false), Collections.singletonMap("slot-101", 1),
                NO_BID_ADS).adId);
    }

    @Test
    public void selectStartsOverWhenEveryCandidateWasShownRecently() {
        TopAds topAds = new TopAds();
        topAds.create(Arrays.asList(score(1, 9000), score(2, 8000)));
        AdSelector selector = new AdSelector(10);
        selector.add(1, 1, null, "news:1");
        selector.add(2, 1, null, "news:1");

        // Both ads are among the recent records, so select starts over and returns the top ad 1.
        assertEquals(1, topAds.select(selector, 2, "slot", "news:1", null, null, NO_BID_ADS).adId);
        selector.add(1, 1, null, "news:1");
        // Ad 1 was just recorded again, and select still starts over and returns ad 1 for this
        // other slot id.
        assertEquals(1, topAds.select(selector, 2, "auto.shouye.jctjxfjz.", "news:1", null, null, NO_BID_ADS).adId);
    }
}
