/*
 * Builds an AOSFactory against a local memcached, loads a three-line ad pool from an in-memory
 * string, writes two visitor profiles to memcached and asks the AOS for one ad per visitor. It
 * prints the launch and ad numbers, or null. The AOS is fetched only after updateAdAll, because
 * AOSFactoryTest expects getAOS to return null before a pool is loaded. shutdown closes the
 * factory at the end.
 */
import cn.melneria.aos.AOS;
import cn.melneria.aos.AOSConfig;
import cn.melneria.aos.AOSFactory;
import cn.melneria.aos.AdResult;
import cn.melneria.aos.AutoUserMc;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Loads three ads, stores two visitor profiles in memcached on 127.0.0.1:11211 and picks an ad
 * for each of them and for a visitor with no profile.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        AOSFactory factory = new AOSFactory(AOSConfig.builder()
                .mcServers(new String[]{"127.0.0.1:11211"})
                .mcInitConn(2).mcMinConn(2).mcMaxConn(10).mcMainSleep(30).mcSocketTO(3000)
                .cacheMaxSize(1000).cacheMaxAge(3600)
                .aosTopSizeInterestAd(10).aosMaxSizeRecentAd(10).aosMinSizeRecentAd(2)
                .build());
        factory.init();
        // The first line starts with # and is skipped as a header. Fields are read by position: ad
        // 101 targets interests 1001 and 1002, ad 102 targets consumption grade 3, and ad 103
        // targets age 2.
        String ads = "# launch,ad,site,location,area,gender,age,consumption,weight,bid_price,interests,customer,"
                + "12 car-preference groups,popup type\n"
                + "1,101,1,news:1,0,0,0,0,1,1.5,1001:1002,cA,0,0,0,0,0,0,0,0,0,0,0,0,0\n"
                + "2,102,1,news:1,0,0,0,3,1,2.0,0,cB,0,0,0,0,0,0,0,0,0,0,0,0,0\n"
                + "3,103,1,news:1,0,0,2,0,1,1.0,0,cC,0,0,0,0,0,0,0,0,0,0,0,0,0\n";
        // An empty map, so no slot id is given a popup type.
        factory.updateAdAll(new ByteArrayInputStream(ads.getBytes(StandardCharsets.UTF_8)), new HashMap<String, Integer>());

        // Alice's profile overlaps ad 101 on interest 1001 and ad 102 on consumption 3. Bob's
        // profile overlaps only ad 101, on interest 1002. example-nobody has no stored profile at
        // all.
        factory.getUserRepository().setUserCookie4MC("example-alice", new AutoUserMc(
                JSONObject.parseObject("{\"consumption\":\"3\",\"area\":\"4401\",\"interests\":\"1001,2001\"}"),
                "example-alice").encodeBytes());
        factory.getUserRepository().setUserCookie4MC("example-bob", new AutoUserMc(
                JSONObject.parseObject("{\"consumption\":\"1\",\"area\":\"\",\"interests\":\"1002\"}"),
                "example-bob").encodeBytes());

        AOS aos = factory.getAOS();
        for (String visitor : new String[]{"example-alice", "example-bob", "example-nobody"}) {
            AdResult result = aos.match(visitor, null, "127.0.0.1", 0, "news:1", "http://example.com/page.html",
                    "slot.1", null, null, null, null);
            System.out.println(visitor + " -> " + (result == null ? "null"
                    : "launch " + result.getLaunchId() + ", ad " + result.getAdId() + ", " + result));
        }
        factory.shutdown();
    }
}
