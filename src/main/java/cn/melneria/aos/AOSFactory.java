/*
 * Builds and publishes AOS instances. init must run first: it sets up the memcached pool and
 * client, the UserRepository and two per-key selector caches. updateAdAll then parses an ad file
 * into a fresh AOS wired to those shared objects, and getAOS hands out the latest one. Every
 * reload reuses the same caches, so per-user selection history carries over. shutdown releases the
 * caches and the pool.
 */
package cn.melneria.aos;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.schooner.MemCached.BinaryClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AOSFactory {

    private AOSConfig aosConfig;
    private volatile AOS aos;
    private Cache<String, AdSelector> adSelectorCache;
    private Cache<String, ReqSelector> reqSelectorCache;
    private UserRepository userRepository;
    private SockIOPool sockIOPool;
    private MemCachedClient mcc;


    public AOSFactory(AOSConfig aosConfig) {
        this.aosConfig = aosConfig;
    }

    /**
     * 初始化Aos所需的必要条件
     */
    public void init() {
        // 初始化memcached客户端
        initMemcachedClient();

        UserRepository ur = new UserRepository();
        ur.setMemCachedClient(this.mcc);
        this.userRepository = ur;

        // Read once, so every AdSelector the loader creates gets the same recent-ad cap. A later
        // change to the config does not reach the caches.
        final int aosMaxSizeRecentAd = aosConfig.getAosMaxSizeRecentAd();
        //请求缓存
        this.adSelectorCache = CacheBuilder.newBuilder().concurrencyLevel(4)
                .maximumSize(aosConfig.getCacheMaxSize())
                .expireAfterAccess(aosConfig.getCacheMaxAge(), TimeUnit.SECONDS)
                .build(
                        new CacheLoader<String, AdSelector>() {
                            public AdSelector load(String key) throws Exception {
                                return new AdSelector(aosMaxSizeRecentAd);
                            }
                        });
        this.reqSelectorCache = CacheBuilder.newBuilder().concurrencyLevel(4)
                .maximumSize(aosConfig.getCacheMaxSize())
                .expireAfterAccess(aosConfig.getCacheMaxAge(), TimeUnit.SECONDS)
                .build(
                        new CacheLoader<String, ReqSelector>() {
                            public ReqSelector load(String key) throws Exception {
                                return new ReqSelector();
                            }
                        });
    }

    public void shutdown() {
        this.adSelectorCache.cleanUp();
        this.reqSelectorCache.cleanUp();
        this.sockIOPool.shutDown();
    }

    /**
     * Returns null until updateAdAll has completed once.
     */
    public synchronized AOS getAOS() {
        return aos;
    }

    /**
     * 文件初始化广告数据
     * @param is
     * @throws IOException
     */
    public void updateAdAll(InputStream is, Map<String, Integer> dx_location_type_map) throws IOException {
        Map<Long, Ad> adMap = new HashMap<>();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = br.readLine()) != null) {
            // Lines starting with # are skipped; every other line must decode as one ad, and a
            // later line with the same adId replaces an earlier one.
            if (line.startsWith("#")) {
                continue;
            }
            Ad ad = Ad.decode(line);
            adMap.put(ad.adId, ad);
        }
        // Must follow init, since the new AOS takes the repository and caches built there.
        this.initAOS(adMap, dx_location_type_map);
    }

    public UserRepository getUserRepository() {
        return userRepository;
    }

    private void initMemcachedClient() {

        // getInstance returns the library's default shared pool, so these settings apply to every
        // user of that pool in the process.
        SockIOPool sp = SockIOPool.getInstance();
        sp.setServers(aosConfig.getMcServers());
        sp.setInitConn(aosConfig.getMcInitConn());
        sp.setMaxConn(aosConfig.getMcMaxConn());
        sp.setMinConn(aosConfig.getMcMinConn());
        sp.setMaintSleep(aosConfig.getMcMainSleep());
        sp.setSocketTO(aosConfig.getMcSocketTO());
        sp.setNagle(aosConfig.isMcNagle());
        // With alive checks off, sockets are not tested before each use.
        sp.setAliveCheck(false);
        sp.initialize();
        MemCachedClient mcc = new BinaryClient();
        // Keys are sent as given, without URL-encoding.
        mcc.setSanitizeKeys(false);
        this.mcc = mcc;
        this.sockIOPool = sp;
    }

    /**
     * A fresh AOS is fully populated before it is assigned to the volatile field, so callers never
     * see a half-built index; the reference is replaced without the getAOS lock.
     */
    private void initAOS(Map<Long, Ad> adMap, Map<String, Integer> dx_location_type_map) {
        AOS newAos = new AOS();

        newAos.setUserRepository(userRepository);

        newAos.setAdSelectorCache(adSelectorCache);

        newAos.setReqSelectorCache(reqSelectorCache);

        newAos.setTopSizeInterestAd(aosConfig.getAosTopSizeInterestAd());

        newAos.setMinSizeRecentAd(aosConfig.getAosMinSizeRecentAd());

        newAos.setDxLocationTypeMap(dx_location_type_map);

        for (Ad ad : adMap.values()) {
            newAos.addAd(ad);
        }
        this.aos = newAos;

    }
}
