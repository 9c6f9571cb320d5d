/*
 * Matches a visitor to at most one ad for a placement spec. addAd files each ad under every spec
 * it has, into an OR (interest) index or an AND index, plus random indexes. match resolves the
 * user and attaches real-time AI interests, and matchUser queries both indexes, drops ad types the
 * location disallows, ranks the rest in TopAds and picks one under a per-user AdSelector lock. The
 * index maps are plain HashMaps that AOSFactory fills before publishing the instance.
 */
package cn.melneria.aos;

import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOS {
	private static final Logger log = LoggerFactory.getLogger(AOS.class);


	/**
	 * A non-blank uid takes precedence over userId for the lookup. Returns null for an unknown
	 * visitor on a non-auto request, or when nothing is selected.
	 */
	public AdResult match(String userId, String u4adId, String ip, int area,
                          String location, String reqURL,
                          String reqId, Map<String, Boolean> pvLimit,
                          Map<String, Integer> frontclickLimit, Properties properties, String uid) {
		User user = null;
		if (null != uid && !"".equals(uid.trim())) {
			user = userRepository.find(uid);
		} else if (userId != null) {
			user = userRepository.find(userId);
		}
		if (user == null) {
			user = User.NEW_USER;
		}
		// A reqId such as "auto123" upgrades only the unknown visitor to NEW_AUTO_USER; a stored
		// user is kept as is.
		if (reqId != null && reqId.startsWith("auto")) {
			if (user == User.NEW_USER) {
				user = User.NEW_AUTO_USER;
			}
		}
		AdResult result = null;
		String spec = location;
        // 获取ai 兴趣
        String ai_interests = userRepository.findValue("rt_" + userId);
		// The record is looked up by userId whichever id found the user, and must be JSON; only
		// its serialIds field is used, and it replaces aiInterest.
		if (null != ai_interests && !"".equals(ai_interests.trim())) {
			JSONObject json = JSONObject.parseObject(ai_interests);
			String serialIds = json.getString("serialIds");
			// The shared defaults stay unchanged: an unknown auto visitor gets its own copy, and
			// NEW_USER is never matched.
			if (user == User.NEW_AUTO_USER) {
				user = User.createAutoUser();
			}
			if (user != User.NEW_USER) {
				user.aiInterest = serialIds;
			}
		}
		log.debug(String.format("user cookie info: %s", user.toString()));
		// Only NEW_USER is turned away here; NEW_AUTO_USER and stored users go on to matching.
		if (user != null && user != User.NEW_USER) {
			result = matchUser(user, spec, reqURL, reqId, pvLimit, frontclickLimit, properties);
		}

		return result;
	}

	/**
	 * Returns null when the spec has no hits, every candidate is filtered out, TopAds picks
	 * nothing or the request selector refuses the pick.
	 */
	AdResult matchUser(User user, String spec, String reqURL, String reqId, Map<String, Boolean> pvLimit,
                       Map<String, Integer> frontclickLimit, Properties properties) {
		List<AdScore> orList = Collections.emptyList();
		OrIndex orIndex = orIndexMap.get(spec);
		// A missing OR index or a null query result leaves an empty list, so TopAds.create always
		// gets a list.
		if (orIndex != null) {
			orList = orIndex.query(user);
			if (orList == null) {
				orList = Collections.emptyList();
			}
		}
		try {
			// The type filter is keyed by reqId; if it throws, the error is printed and the
			// unfiltered candidates are kept.
			orList = matchLocationAllowAdType(orList, reqId);
			if (orList == null) {
				orList = Collections.emptyList();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		TopAds topAds = new TopAds();
		topAds.create(orList);
		AndIndex andIndex = andIndexMap.get(spec);
		if (andIndex != null) {
			Ad[] andList = andIndex.query(user);
			try {
				andList = matchLocationAllowAdType(andList, reqId);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Without an AND index for the spec, only OR candidates compete.
			topAds.merge(andList, user);
		}
		if (topAds.size() > 0) {
			// The selector is per user and created on demand; locking it serialises concurrent
			// requests for the same user. The shared NEW_AUTO_USER has no userId, so its visitors
			// share the selectors kept under "null".
			String selectorKey = String.valueOf(user.userId);
			AdSelector selector = adSelectorCache.getUnchecked(selectorKey);
			synchronized (selector) {
				AdScore score =
						topAds.select(selector, minSizeRecentAd, reqId, spec, pvLimit, frontclickLimit, bidPriceAd);
				if (score != null) {
					ReqSelector reqSelector = reqSelectorCache.getUnchecked(selectorKey);
					// When insert reports false, the pick is undone with rollBack and no other ad
					// is tried. The selector records an ad only once it is returned.
					if (reqSelector.insert(reqURL, reqId, score.adId, score.customer_flag, false)) {
						AdResult result = new AdResult();
						result.adId = score.adId;
						result._adId = score._adId;
						result.interests = score.matchedInterests;
						result.algorithm = user.algorithm;
						selector.add(result.adId, result.algorithm, result.interests, spec);
						return result;
					} else {
						reqSelector.rollBack(reqURL);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Per spec an ad goes into exactly one of the OR or AND index, and always into the all-random
	 * index. An exception stops filing its remaining specs but leaves the earlier ones in place.
	 */
	void addAd(Ad ad) {
		try {
			for (String spec : ad.getSpecs()) {
				if (ad.isOnlyInterest()) {
					OrIndex orIndex = orIndexMap.get(spec);
					if (orIndex == null) {
						// The cap is read when the index is created, so setTopSizeInterestAd must
						// be called before the first addAd.
						orIndex = new OrIndex(topSizeInterestAd);
						orIndexMap.put(spec, orIndex);
					}
					orIndex.addAd(ad);
				} else {
					AndIndex andIndex = andIndexMap.get(spec);
					if (andIndex == null) {
						andIndex = new AndIndex();
						andIndexMap.put(spec, andIndex);
					}
					andIndex.addAd(ad);
				}
				if (ad.isSpecSite(spec)) {
					RandomIndex randomIndex = selfSiteRandomIndexMap.get(spec);
					if (randomIndex == null) {
						randomIndex = new RandomIndex();
						selfSiteRandomIndexMap.put(spec, randomIndex);
					}
					randomIndex.addAd(ad);
				}
				RandomIndex randomIndex = allRandomIndexMap.get(spec);
				if (randomIndex == null) {
					randomIndex = new RandomIndex();
					allRandomIndexMap.put(spec, randomIndex);
				}
				randomIndex.addAd(ad);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void setUserRepository(UserRepository userRepository) {
		this.userRepository = userRepository;
	}

	void setAdSelectorCache(Cache<String, AdSelector> adSelectorCache) {
		this.adSelectorCache = adSelectorCache;
	}

	void setReqSelectorCache(Cache<String, ReqSelector> reqSelectorCache) {
		this.reqSelectorCache = reqSelectorCache;
	}

	void setTopSizeInterestAd(int topSizeInterestAd) {
		this.topSizeInterestAd = topSizeInterestAd;
	}

	public void setMinSizeRecentAd(int minSizeRecentAd) {
		this.minSizeRecentAd = minSizeRecentAd;
	}


	/**
	 * Keyed by placement spec; written only by addAd and read by matchUser without locking.
	 */
	private Map<String, AndIndex> andIndexMap = new HashMap<>();
	private Map<String, OrIndex> orIndexMap = new HashMap<>();
	private Map<String, RandomIndex> allRandomIndexMap = new HashMap<>();
	private Map<String, RandomIndex> selfSiteRandomIndexMap = new HashMap<>();
	private List<Long> bidPriceAd = new ArrayList<>();
	private Cache<String, AdSelector> adSelectorCache;
	private Cache<String, ReqSelector> reqSelectorCache;
	/**
	 * A location id maps to 0 or no entry (any ad type), 1 (dx_ad_type 1 excluded) or 2
	 * (dx_ad_type 0 excluded). It starts empty, so every ad passes.
	 */
	private Map<String, Integer> dx_location_type_map = new HashMap<>();

	private UserRepository userRepository;
	private int topSizeInterestAd;
	private int minSizeRecentAd;

	public void setDxLocationTypeMap(Map<String, Integer> dx_location_type_map) {
		this.dx_location_type_map = dx_location_type_map;
	}

	/**
	 * Returns a new list in the input order. Example: if the id maps to 2 and the ads have types
	 * 0, 1, 0, only the type-1 ad remains. Any other value keeps all ads.
	 */
	private List<AdScore> matchLocationAllowAdType(List<AdScore> orList, String locationID) {
		List<AdScore> result = new ArrayList<>();
		for (AdScore adScore : orList) {
			Integer location_type = dx_location_type_map.get(locationID);
			if (null == location_type || 0 == location_type) {
				result.add(adScore);
			} else if (location_type == 1 && adScore.dx_ad_type == 1) {
				continue;
			} else if (location_type == 2 && adScore.dx_ad_type == 0) {
				continue;
			} else {
				result.add(adScore);
			}
		}
		return result;
	}

	/**
	 * Same rules for AND-index arrays; an empty input gives an empty array.
	 */
	private Ad[] matchLocationAllowAdType(Ad[] andList, String locationID) {
		List<Ad> result = new ArrayList<>();
		for (Ad ad : andList) {
			Integer location_type = dx_location_type_map.get(locationID);
			if (null == location_type || 0 == location_type) {
				result.add(ad);
			} else if (location_type == 1 && ad.dx_ad_type == 1) {
				continue;
			} else if (location_type == 2 && ad.dx_ad_type == 0) {
				continue;
			} else {
				result.add(ad);
			}
		}
		return result.toArray(new Ad[result.size()]);
	}
}
