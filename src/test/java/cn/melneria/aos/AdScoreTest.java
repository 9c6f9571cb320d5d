/*
 * Scores hand-built Ad and User pairs with AdScore, without memcached, and checks the ordering
 * that Collections.sort gives.
 */
package cn.melneria.aos;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Scores for interest rank, consumption and car preferences, and their order.
 */
public class AdScoreTest {

    private static Ad ad(String consumption, String interests, String budget) {
        // Consumption is field 8, interests field 11 and the budget list field 16. Every other
        // field is 0, or 'c' for the customer.
        return Ad.decode("1,101,1,news," + "0,0,0," + consumption + ",0,0," + interests + ",c,0,0,0," + budget
                + ",0,0,0,0,0,0,0,0,0");
    }

    /**
     * Sets i1, i3 and i15 to 1001, 1003 and 1015. Consumption is 4, the bit that a grade "3"
     * decodes to, and the budget holds 2240002.
     */
    private static User user() {
        User user = new User();
        user.i1 = 1001;
        user.i3 = 1003;
        user.i15 = 1015;
        user.consumption = 4;
        user.budget.add(2240002);
        return user;
    }

    @Test
    public void higherRankedInterestsScoreMore() {
        AdScore score = new AdScore(ad("0", "1003:1015:1001:9999", "0"), user());
        // 1003 as i3 scores 9000, 1015 as i15 scores 3000, and 1001 as i1 scores 10000. 9999
        // matches nothing. Matched interests keep the ad's order, so index 3 comes first and 1001
        // third.
        assertEquals(9000 + 3000 + 10000, score.score);
        assertEquals(3, score.matchedInterests.get(0).getIndex());
        assertEquals(1001, score.matchedInterests.get(2).getInterest());
    }

    @Test
    public void interestsThatMatchNothingScoreZeroWhateverElseMatches() {
        // An ad whose listed interests all miss scores 0, even though its consumption and budget
        // match.
        assertEquals(0, new AdScore(ad("3", "9999", "2240002"), user()).score);
    }

    @Test
    public void equalConsumptionAndCarPreferencesByPositionAddToTheScore() {
        // 10000 for consumption (grade 3 equals the user's 4), plus 10000 for 1001 as i1, plus
        // 9500 for budget 2240002 at the second position.
        assertEquals(10000 + 10000 + 9500, new AdScore(ad("3", "1001", "2240001:2240002"), user()).score);
        // With no interests and a non-matching consumption grade, only budget 2240002 at the first
        // position counts, giving 10000.
        assertEquals(10000, new AdScore(ad("1", "0", "2240002"), user()).score);
    }

    @Test
    public void sortsHighestScoreFirst() {
        // The 1015 ad scores 3000 and the 1001 ad scores 10000. Sorting puts the higher score
        // first.
        AdScore low = new AdScore(ad("1", "1015", "0"), user());
        AdScore high = new AdScore(ad("1", "1001", "0"), user());
        List<AdScore> scores = Arrays.asList(low, high);
        Collections.sort(scores);
        assertEquals(Arrays.asList(high, low), scores);
    }
}
