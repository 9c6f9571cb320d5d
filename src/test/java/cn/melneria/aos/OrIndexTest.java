/*
 * Tests OrIndex recall: ads sharing the visitor's ranked interests are scored and kept up to the
 * result size. AI interests add ads while the result is still short.
 */
package cn.melneria.aos;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Recall by the visitor's interests, then by AI interests, up to the result size.
 */
public class OrIndexTest {

    private static OrIndex index(int resultSize, String... interests) {
        OrIndex index = new OrIndex(resultSize);
        for (int i = 0; i < interests.length; i++) {
            // The i-th interest string becomes ad i+1 with ad number i+101. An interest of "0"
            // means the ad has none.
            index.addAd(Ad.decode((i + 1) + "," + (i + 101) + ",1,news,0,0,0,0,0,0," + interests[i] + ",c,"));
        }
        return index;
    }

    private static List<Long> adIds(List<AdScore> scores) {
        List<Long> ids = new ArrayList<Long>();
        for (AdScore score : scores) {
            ids.add(score.adId);
        }
        return ids;
    }

    @Test
    public void recallsByRankedInterestsAndTrimsToTheResultSize() {
        // Scores, all counting the 10000 AdScoreTest gives for equal consumption (0 on both sides
        // here): ad 3 = 10000 (1002 as i1) + 9500 (1001 as i2) + 10000 = 29500. Ad 2 = 20000, ad 1
        // = 19500, ad 4 = 19000. Ad 5 has no interests and is not recalled. Size 2 keeps ads 3 and
        // 2.
        OrIndex index = index(2, "1001", "1002", "1002:1001", "1003", "0");
        User user = new User();
        user.i1 = 1002;
        user.i2 = 1001;
        user.i3 = 1003;

        List<AdScore> scores = index.query(user);
        assertEquals(2, scores.size());
        assertEquals(3L, scores.get(0).adId);
        assertEquals(10000 + 9500 + 10000, scores.get(0).score);
        assertEquals(2L, scores.get(1).adId);
    }

    @Test
    public void aiInterestsAddAdsWhileTheResultIsShort() {
        OrIndex index = index(3, "1001", "2001", "2002", "2003");
        User user = new User();
        user.i1 = 1001;
        user.aiInterest = "2001,2002,2003";

        // One ad matches i1, and the AI interests fill the result up to the size of 3, with the i1
        // ad first.
        assertEquals(3, index.query(user).size());
        assertEquals(1L, index.query(user).get(0).adId);
        // A blank AI interest string adds nothing, leaving only the i1 ad.
        user.aiInterest = " ";
        assertEquals(1, index.query(user).size());
    }
}
