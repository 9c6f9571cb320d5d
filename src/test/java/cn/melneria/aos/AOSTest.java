package cn.melneria.aos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static cn.melneria.aos.AOSFactoryTest.ad;
import static cn.melneria.aos.AOSFactoryTest.load;
import static cn.melneria.aos.AOSFactoryTest.match;
import static cn.melneria.aos.AOSFactoryTest.storeVisitor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * AOS.match as AOSFactory builds it, against memcached on 127.0.0.1:11211.
 */
public class AOSTest {

    /**
     * Shared by several tests; none of them adds entries, so no slot gets a popup type.
     */
    private static final Map<String, Integer> NO_POPUP_TYPES = new HashMap<String, Integer>();

    private AOSFactory factory;

    @Before
    public void setUp() {
        factory = AOSFactoryTest.newFactory();
    }

    @After
    public void tearDown() {
        factory.shutdown();
    }

    private long launchFor(String visitor, String reqURL, String reqId) {
        AdResult result = match(factory, visitor, reqURL, reqId);
        return result == null ? -1 : result.getLaunchId();
    }

    @Test
    public void picksTheBestInterestAdForAKnownVisitor() throws IOException {
        load(factory, ad(1, 101, "news", "0", "0", "0", "1001", "cA", 0)
                + ad(2, 102, "news", "0", "0", "0", "1002", "cB", 0), NO_POPUP_TYPES);
        // The visitor ranks 1002 ahead of 1001, so ad 102 outscores ad 101. The result records
        // algorithm 1 and the single matched interest 1002. A visitor with no stored profile gets
        // no ad from this interest-only pool.
        String visitor = storeVisitor(factory, "1", "1002,1001");

        AdResult result = match(factory, visitor, "http://site/a", "slot.1");
        assertEquals(2, result.getLaunchId());
        assertEquals(102, result.getAdId());
        assertEquals(1, result.getAlgorithm());
        assertEquals(1, result.getInterests().size());
        assertEquals(1002, result.getInterests().get(0).getInterest());
        assertNull(match(factory, "nobody-" + System.nanoTime(), "http://site/a", "slot.1"));
    }

    @Test
    public void picksATargetingAdForAnUnknownVisitorOnAnAutoRequest() throws IOException {
        // A single ad on location auto:1 with age bit 2 and no interests.
        load(factory, "7,107,1,auto:1,0,0,2,0,1,1.5,0,cfA,0,0,0,0,0,0,0,0,0,0,0,0,0", NO_POPUP_TYPES);
        String stranger = "stranger-" + System.nanoTime();
        // Writes a raw JSON value under the "rt_"-prefixed key directly through the repository's
        // mcc client, instead of storing a full visitor profile.
        factory.getUserRepository().mcc.set("rt_" + stranger, "{\"serialIds\":\"1001\"}");

        // The stranger has no stored profile, yet an auto request still returns the age-targeted
        // launch 7.
        AdResult result = factory.getAOS().match(stranger, null, null, 0, "auto:1", "http://site/p",
                "auto.slot.1", null, null, null, null);
        assertEquals(7, result.getLaunchId());
        assertEquals(107, result.getAdId());
        // The shared NEW_AUTO_USER must keep a null userId and aiInterest after the match. Request
        // data must not be written into that constant.
        assertNull(User.NEW_AUTO_USER.userId);
        assertNull(User.NEW_AUTO_USER.aiInterest);
    }

    @Test
    public void aNonBlankUidIsLookedUpInsteadOfTheUserId() throws IOException {
        load(factory, ad(1, 101, "news", "0", "0", "0", "1001", "cA", 0), NO_POPUP_TYPES);
        String visitor = storeVisitor(factory, "1", "1001");
        String nobody = "nobody-" + System.nanoTime();

        // The last argument is the uid. When it is not blank, its profile is looked up instead of
        // the userId's, so an unknown userId with the visitor's uid finds ad 101. The visitor with
        // an unknown uid finds nothing, and a blank uid of " " falls back to the userId.
        assertNotNull(factory.getAOS().match(nobody, null, null, 0, "news:1", "http://site/a", "slot.1",
                null, null, null, visitor));
        assertNull(factory.getAOS().match(visitor, null, null, 0, "news:1", "http://site/b", "slot.1",
                null, null, null, nobody));
        assertNotNull(factory.getAOS().match(visitor, null, null, 0, "news:1", "http://site/c", "slot.1",
                null, null, null, " "));
    }

    @Test
    public void targetingAdsCountOnlyForMatchingVisitors() throws IOException {
        // A targeting-only ad: consumption grade 3 and no interests.
        load(factory, ad(3, 103, "news", "0", "0", "3", "0", "cC", 0), NO_POPUP_TYPES);

        // Only a visitor whose consumption equals 3 matches. The visitor with consumption 1 gets
        // nothing, so launchFor returns -1.
        assertEquals(3, launchFor(storeVisitor(factory, "3", "1001"), "http://site/a", "slot.1"));
        assertEquals(-1, launchFor(storeVisitor(factory, "1", "1001"), "http://site/a", "slot.1"));
    }

    @Test
    public void popupTypeOfTheRequestFiltersAds() throws IOException {
        Map<String, Integer> popupTypes = new HashMap<String, Integer>();
        // Popup types are keyed by request id. Here 1 maps to slot.noPopup and 2 to
        // slot.popupOnly.
        popupTypes.put("slot.noPopup", 1);
        popupTypes.put("slot.popupOnly", 2);
        load(factory, ad(1, 101, "news", "0", "0", "0", "1001", "cA", 1)
                + ad(2, 102, "news", "0", "0", "0", "1002", "cB", 0), popupTypes);
        String visitor = storeVisitor(factory, "1", "1001,1002");

        // Launch 1 has popup type 1 and launch 2 has popup type 0. Type-1 requests are expected to
        // get launch 2, and type-2 requests launch 1.
        assertEquals(2, launchFor(visitor, "http://site/a", "slot.noPopup"));
        assertEquals(1, launchFor(visitor, "http://site/b", "slot.popupOnly"));
    }

    @Test
    public void pvAndClickLimitsKeyedByRequestAndAdNumberSkipAds() throws IOException {
        load(factory, ad(1, 101, "news", "0", "0", "0", "1001", "cA", 0)
                + ad(2, 102, "news", "0", "0", "0", "1002", "cB", 0), NO_POPUP_TYPES);
        String visitor = storeVisitor(factory, "1", "1001,1002");
        // Limit keys are the request id, a dash and the ad number (the second field), not the
        // launch id.
        Map<String, Boolean> pvLimit = Collections.singletonMap("slot.1-101", true);
        Map<String, Integer> clickLimit = Collections.singletonMap("slot.1-102", 1);

        // The pv limit on slot.1-101 skips launch 1, so launch 2 is picked even though 1001 is the
        // visitor's top interest.
        AdResult result = factory.getAOS().match(visitor, null, null, 0, "news:1", "http://site/a", "slot.1",
                pvLimit, null, null, null);
        assertEquals(2, result.getLaunchId());
        // Adding the click limit on slot.1-102 removes launch 2 as well, leaving nothing for
        // slot.1.
        assertNull(factory.getAOS().match(visitor, null, null, 0, "news:1", "http://site/b", "slot.1",
                pvLimit, clickLimit, null, null));
        // On slot.2 neither key applies, so launch 1 is returned.
        assertEquals(1, factory.getAOS().match(visitor, null, null, 0, "news:1", "http://site/c", "slot.2",
                pvLimit, clickLimit, null, null).getLaunchId());
    }

    @Test
    public void rotatesAwayFromRecentlyShownAdsThenStartsOver() throws IOException {
        load(factory, ad(1, 101, "news", "0", "0", "0", "1001", "cA", 0)
                + ad(2, 102, "news", "0", "0", "0", "1002", "cB", 0), NO_POPUP_TYPES);
        String visitor = storeVisitor(factory, "1", "1001,1002");

        // Launch 1 wins first on the top interest 1001. Once it has been shown recently, launch 2
        // is returned. When both are recent the selection starts over with launch 1.
        assertEquals(1, launchFor(visitor, "http://site/a", "slot.1"));
        assertEquals(2, launchFor(visitor, "http://site/b", "slot.1"));
        assertEquals(1, launchFor(visitor, "http://site/c", "slot.1"));
    }

    @Test
    public void neverShowsTheSameAdTwiceOnOnePage() throws IOException {
        load(factory, ad(1, 101, "news", "0", "0", "0", "1001", "cA", 0), NO_POPUP_TYPES);
        String visitor = storeVisitor(factory, "1", "1001");

        // A second slot on the same page URL may not show launch 1 again. A different page may.
        assertEquals(1, launchFor(visitor, "http://site/a", "slot.1"));
        assertEquals(-1, launchFor(visitor, "http://site/a", "slot.2"));
        assertEquals(1, launchFor(visitor, "http://site/b", "slot.2"));
    }
}
