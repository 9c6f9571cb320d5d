package cn.melneria.aos;

import com.alibaba.fastjson.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Loading the ad pool through AOSFactory, against memcached on 127.0.0.1:11211.
 */
public class AOSFactoryTest {

    static AOSFactory newFactory() {
        AOSFactory factory = new AOSFactory(AOSConfig.builder()
                .mcServers(new String[]{"127.0.0.1:11211"})
                .mcInitConn(1).mcMinConn(1).mcMaxConn(5).mcMainSleep(30).mcSocketTO(3000)
                .cacheMaxSize(1000).cacheMaxAge(3600)
                .aosTopSizeInterestAd(10).aosMaxSizeRecentAd(10).aosMinSizeRecentAd(2)
                .build());
        factory.init();
        return factory;
    }

    /** One ad line with site 1, weight 1 and no gender or car-preference targeting. */
    static String ad(long launch, long adNo, String location, String area, String age, String consumption,
                     String interests, String customer, int popupType) {
        // Writes 25 comma-separated fields in this order: launch, ad number, site 1, location,
        // area, gender 0, age, consumption, weight 1, bid 1.0, interests, customer, twelve zero
        // car-preference fields, and popup type.
        return launch + "," + adNo + ",1," + location + "," + area + ",0," + age + "," + consumption + ",1,1.0,"
                + interests + "," + customer + ",0,0,0,0,0,0,0,0,0,0,0,0," + popupType + "\n";
    }

    static void load(AOSFactory factory, String lines, Map<String, Integer> popupTypes) throws IOException {
        factory.updateAdAll(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), popupTypes);
    }

    /** Stores a profile made from {"consumption","area","interests"} and returns its unique id. */
    static String storeVisitor(AOSFactory factory, String consumption, String interests) {
        // A nanoTime suffix keeps the id unique, so a profile left in the shared memcached by an
        // earlier test or run is not picked up.
        String id = "visitor-" + System.nanoTime();
        JSONObject json = new JSONObject();
        json.put("consumption", consumption);
        json.put("area", "4401");
        json.put("interests", interests);
        // The profile is encoded with AutoUserMc and stored under its own id, which is the key
        // later passed to match.
        factory.getUserRepository().setUserCookie4MC(id, new AutoUserMc(json, id).encodeBytes());
        return id;
    }

    static AdResult match(AOSFactory factory, String userId, String reqURL, String reqId) {
        // Every request uses location "news:1" and leaves the other optional arguments null or 0.
        return factory.getAOS().match(userId, null, null, 0, "news:1", reqURL, reqId, null, null, null, null);
    }

    private AOSFactory factory;

    @Before
    public void setUp() {
        factory = newFactory();
    }

    @After
    public void tearDown() {
        factory.shutdown();
    }

    @Test
    public void loadsAdPoolSkippingCommentsAndKeepingTheLastLineOfALaunch() throws IOException {
        // Before any pool is loaded there is no AOS; updateAdAll is what makes one available.
        assertNull(factory.getAOS());
        // The header line and the #-prefixed line for launch 2 are both ignored. Launch 1 appears
        // twice, and the later line (ad 109) replaces the earlier one (ad 101).
        load(factory, "# launch,ad,...\n"
                + ad(1, 101, "news", "0", "0", "0", "1001", "cA", 0)
                + "#" + ad(2, 102, "news", "0", "0", "0", "1001", "cB", 0)
                + ad(1, 109, "news", "0", "0", "0", "1001", "cA", 0), new HashMap<String, Integer>());
        String visitor = storeVisitor(factory, "1", "1001");

        AdResult result = match(factory, visitor, "http://site/a", "slot.1");
        assertEquals(1, result.getLaunchId());
        assertEquals(109, result.getAdId());
    }

    @Test(expected = NumberFormatException.class)
    public void aLineWithABadNumberThrows() throws IOException {
        // The second line has "x101" in the ad-number field. The NumberFormatException it raises
        // propagates out of updateAdAll.
        load(factory, ad(1, 101, "news", "0", "0", "0", "1001", "cA", 0) + "1,x101,1,news,0", new HashMap<String, Integer>());
    }
}
