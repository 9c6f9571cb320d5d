/*
 * Builds an inverted index of ad targeting rules and filters ads against one user's attributes.
 * addAd registers each ad in allAdMap. For each dimension the ad targets, it also goes into a
 * value-to-ids map and into a set of ids targeting that dimension. query walks the dimensions in a
 * fixed order, threading two lists through queryAd: ids matched so far and ids ruled out so far,
 * and a ruled-out id stays ruled out. The result is the ads matched in at least one dimension and
 * excluded by none, so an ad that targets no dimension is never returned.
 */
package cn.melneria.aos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 广告投放索引
 */
public class AndIndex {

    /**
     * Holds every indexed ad by _adId. Its size is the bound for query's early exits, and query
     * resolves the matched ids through it.
     */
    Map<Long, Ad> allAdMap = new HashMap<Long, Ad>();

    /**
     * Unboxes the user's list into the array queryAd expects; a null element would throw on
     * unboxing.
     */
    private int[] list2IntArray(List<Integer> list) {
        int[] intArray = new int[list.size()];
        int i = 0;
        for (Integer value : list) {
            intArray[i] = value;
            i++;
        }
        return intArray;
    }

    /**
     * 投放索引查询
     *
     * @param user 广告请求对象
     * @return
     */
    public Ad[] query(User user) {
        // preMatchList holds ids that satisfied some dimension so far, and preUnMatchList holds
        // ids ruled out. The remove-then-add pattern below keeps both free of duplicates.
        List<Long> preMatchList = new ArrayList<Long>();
        List<Long> preUnMatchList = new ArrayList<Long>();
        //地域定向算法，主查询
        if (areaMap.size() > 0) {
            int area = user.area;
            if (area == 0) {//area为0时排除所有设置了地域定向的广告
                // Removing then adding merges areaSet into the list without duplicates. Any id now
                // excluded is then dropped from the matches, so an ad that targets area cannot
                // serve a user whose area is 0.
                preUnMatchList.removeAll(areaSet);
                preUnMatchList.addAll(areaSet);
                preMatchList.removeAll(preUnMatchList);
            } else {

                // A known area is matched against the index; ads that list only other areas are
                // excluded.
                queryAd(areaMap, new int[]{area}, preMatchList, preUnMatchList);
            }
            // preUnMatchList holds no duplicates, so once its size reaches the number of indexed
            // ads, every ad is excluded and the remaining dimensions are skipped. For example, 3
            // ads with excluded ids {1,2,3} return an empty array.
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }
        }

        // Gender and age follow the same pattern as area: 0 means unknown and excludes every ad
        // that targets the dimension.
        if (genderMap.size() > 0) {
            int gender = user.gender;
            if (gender == 0) {//0、未知
                preUnMatchList.removeAll(genderSet);
                preUnMatchList.addAll(genderSet);
                preMatchList.removeAll(preUnMatchList);
            } else {
                queryAd(genderMap, new int[]{gender}, preMatchList, preUnMatchList);

            }
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }
        }

        if (ageMap.size() > 0) {
            int age = user.age;
            if (age == 0) {//0,未知
                preUnMatchList.removeAll(ageSet);
                preUnMatchList.addAll(ageSet);
                preMatchList.removeAll(preUnMatchList);
            } else {
                queryAd(ageMap, new int[]{age}, preMatchList, preUnMatchList);

            }
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }

        }

        // The user's consumption is a bit mask whose low five bits become grades 1 to 5; for
        // example, 5 (binary 101) gives grades [1, 3]. Higher bits are ignored.
        if (consumptionMap.size() > 0) {
            List<Integer> list = new ArrayList<Integer>();
            for (int i = 0; i < 5; i++) {
                if ((1 << i & user.consumption) > 0) {
                    list.add(i + 1);//每一位对应一个消费档次，档次从1开始编号
                }
            }

            // An empty grade list means none of the low five bits was set, and it is treated as
            // unknown, like a gender of 0.
            if (null != list && list.size() != 0) {
                queryAd(consumptionMap, list2IntArray(list), preMatchList, preUnMatchList);

            } else {
                preUnMatchList.removeAll(consumptionSet);
                preUnMatchList.addAll(consumptionSet);
                preMatchList.removeAll(preUnMatchList);
            }
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }
        }

        // From here on each dimension is a list of values. A null or empty list counts as unknown,
        // and any overlap between the user's values and an ad's values is a match.
        if (buyStageMap.size() > 0) {
            if (null != user.buyStage && user.buyStage.size() != 0) {
                queryAd(buyStageMap, list2IntArray(user.buyStage), preMatchList, preUnMatchList);

            } else {
                preUnMatchList.removeAll(buyStageSet);
                preUnMatchList.addAll(buyStageSet);
                preMatchList.removeAll(preUnMatchList);
            }
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }
        }

        if (focusPointMap.size() > 0) {
            if (null != user.focusPoint && user.focusPoint.size() != 0) {
                queryAd(focusPointMap, list2IntArray(user.focusPoint), preMatchList, preUnMatchList);
            } else {
                preUnMatchList.removeAll(focusPointSet);
                preUnMatchList.addAll(focusPointSet);
                preMatchList.removeAll(preUnMatchList);
            }
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }
        }

        if (carPurposeMap.size() > 0) {
            if (null != user.carPurpose && user.carPurpose.size() != 0) {
                queryAd(carPurposeMap, list2IntArray(user.carPurpose), preMatchList, preUnMatchList);
            } else {
                preUnMatchList.removeAll(carPurposeSet);
                preUnMatchList.addAll(carPurposeSet);
                preMatchList.removeAll(preUnMatchList);
            }
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }
        }

        if (budgetMap.size() > 0) {
            if (null != user.budget && user.budget.size() != 0) {
                queryAd(budgetMap, list2IntArray(user.budget), preMatchList, preUnMatchList);
            } else {
                preUnMatchList.removeAll(budgetSet);
                preUnMatchList.addAll(budgetSet);
                preMatchList.removeAll(preUnMatchList);
            }
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }
        }

        if (contentPreferenceMap.size() > 0) {
            if (null != user.contentPreference && user.contentPreference.size() != 0) {
                queryAd(contentPreferenceMap, list2IntArray(user.contentPreference), preMatchList, preUnMatchList);
            } else {
                preUnMatchList.removeAll(contentPreferenceSet);
                preUnMatchList.addAll(contentPreferenceSet);
                preMatchList.removeAll(preUnMatchList);
            }
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }
        }

        if (placeOriginMap.size() > 0) {
            if (null != user.placeOrigin && user.placeOrigin.size() != 0) {
                queryAd(placeOriginMap, list2IntArray(user.placeOrigin), preMatchList, preUnMatchList);
            } else {
                preUnMatchList.removeAll(placeOriginSet);
                preUnMatchList.addAll(placeOriginSet);
                preMatchList.removeAll(preUnMatchList);
            }
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }
        }

        if (fuelPreferenceMap.size() > 0) {
            if (null != user.fuelPreference && user.fuelPreference.size() != 0) {
                queryAd(fuelPreferenceMap, list2IntArray(user.fuelPreference), preMatchList, preUnMatchList);
            } else {
                preUnMatchList.removeAll(fuelPreferenceSet);
                preUnMatchList.addAll(fuelPreferenceSet);
                preMatchList.removeAll(preUnMatchList);
            }
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }
        }

        if (countryPreferenceMap.size() > 0) {
            if (null != user.countryPreference && user.countryPreference.size() != 0) {
                queryAd(countryPreferenceMap, list2IntArray(user.countryPreference), preMatchList, preUnMatchList);
            } else {
                preUnMatchList.removeAll(countryPreferenceSet);
                preUnMatchList.addAll(countryPreferenceSet);
                preMatchList.removeAll(preUnMatchList);
            }
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }
        }

        if (sitPreferenceMap.size() > 0) {
            if (null != user.sitPreference && user.sitPreference.size() != 0) {
                queryAd(sitPreferenceMap, list2IntArray(user.sitPreference), preMatchList, preUnMatchList);
            } else {
                preUnMatchList.removeAll(sitPreferenceSet);
                preUnMatchList.addAll(sitPreferenceSet);
                preMatchList.removeAll(preUnMatchList);
            }
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }
        }

        if (transmissionPreferenceMap.size() > 0) {
            if (null != user.transmissionPreference && user.transmissionPreference.size() != 0) {
                queryAd(transmissionPreferenceMap, list2IntArray(user.transmissionPreference), preMatchList, preUnMatchList);
            } else {
                preUnMatchList.removeAll(transmissionPreferenceSet);
                preUnMatchList.addAll(transmissionPreferenceSet);
                preMatchList.removeAll(preUnMatchList);
            }
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }
        }

        if (drivingModePreferenceMap.size() > 0) {
            if (null != user.drivingModePreference && user.drivingModePreference.size() != 0) {
                queryAd(drivingModePreferenceMap, list2IntArray(user.drivingModePreference), preMatchList, preUnMatchList);
            } else {
                preUnMatchList.removeAll(drivingModePreferenceSet);
                preUnMatchList.addAll(drivingModePreferenceSet);
                preMatchList.removeAll(preUnMatchList);
            }
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }
        }

        // This is the last dimension; after it, preMatchList holds only ids matched at least once
        // and never excluded.
        if (displacementPreferenceMap.size() > 0) {
            if (null != user.displacementPreference && user.displacementPreference.size() != 0) {
                queryAd(displacementPreferenceMap, list2IntArray(user.displacementPreference), preMatchList, preUnMatchList);
            } else {
                preUnMatchList.removeAll(displacementPreferenceSet);
                preUnMatchList.addAll(displacementPreferenceSet);
                preMatchList.removeAll(preUnMatchList);
            }
            if (preUnMatchList.size() >= allAdMap.size()) {
                return new Ad[0];
            }
        }

        // An empty match list returns an empty array rather than null. This includes the case
        // where no dimension map had any entries.
        if (null != preMatchList && preMatchList.size() != 0) {
            Ad[] result = new Ad[preMatchList.size()];
            int i = 0;
            for (Long adId : preMatchList) {
                result[i] = allAdMap.get(adId);
                i++;
            }
            return result;

        } else {
            return new Ad[0];
        }
    }

    /**
     * 将int数组组成的广告投放请求条件加入索引
     *
     * @param dimension 索引维度
     * @param dataMap   数据维度
     * @param ad        广告对象
     * @param accept0   是否接受0（0表示未定义）
     */
    private void addIntArray2Map(int[] dimension, Map<Integer, List<Long>> dataMap, Ad ad, boolean accept0) {
        // Appends the ad id under each listed value; with accept0 false, zero entries are skipped,
        // so {0} indexes nothing. Repeated values or repeated adds append the id again, but
        // queryAd collects ids through sets, so results are not duplicated.
        int c = dimension.length;
        for (int i = 0; i < c; i++) {
            int key = dimension[i];
            if (!accept0 && key == 0) {//是否需要加入为0的key
                continue;
            }
            List<Long> list = dataMap.get(key);
            if (null == list) {
                list = new ArrayList<Long>();
                dataMap.put(key, list);
            }
            list.add(ad._adId);
        }
    }

    /**
     * 将单个值组成的广告投放请求条件加入索引
     *
     * @param value    索引维度
     * @param dataMap  数据维度
     * @param ad       广告对象
     */
    private void addInt2Map(byte value, Map<Integer, List<Long>> dataMap, Ad ad) {
        // Widens the byte to an int key so it compares with the user's int values in queryAd.
        int key = value;
        List<Long> list = dataMap.get(key);
        if (null == list) {
            list = new ArrayList<Long>();
            dataMap.put(key, list);
        }
        list.add(ad._adId);
    }

    /**
     * 将按位表示的消费档次加入索引
     *
     * @param consumption 索引维度
     * @param dataMap     数据维度
     * @param ad          广告对象
     */
    private void addByteArray2Map(byte consumption, Map<Integer, List<Long>> dataMap, Ad ad) {
        // Uses the same bit-to-grade mapping that query applies to the user, so an ad with
        // consumption 6 (binary 110) is indexed under grades 2 and 3.
        for (int i = 0; i < 5; i++) {
            int k = i + 1;//每一位对应一个消费档次，档次从1开始编号
            if ((1 << i & consumption) > 0) {
                int key = k;
                List<Long> list = dataMap.get(key);
                if (null == list) {
                    list = new ArrayList<Long>();
                    dataMap.put(key, list);
                }
                list.add(ad._adId);
            }
        }
    }

    /**
     * 广告加入索引
     *
     * @param ad 广告信息
     */
    public void addAd(Ad ad) {
        // Re-adding an id replaces the stored ad, while its earlier index entries remain.
        allAdMap.put(ad._adId, ad);
        // Area keys include 0 (accept0 true), unlike the list dimensions below. A null or empty
        // area array leaves the ad untargeted by area.
        if (null != ad.area && ad.area.length > 0) {//地域定向算法，主索引
            addIntArray2Map(ad.area, areaMap, ad, true);
            areaSet.add(ad._adId);
        }
        // gender and age are single values; 0 or a negative value means untargeted, and the ad is
        // left out of both the map and the set.
        if (ad.gender > 0) {
            addInt2Map(ad.gender, genderMap, ad);
            genderSet.add(ad._adId);
        }
        if (ad.age > 0) {
            addInt2Map(ad.age, ageMap, ad);
            ageSet.add(ad._adId);
        }

        // A positive mask indexes the ad under each grade whose bit is set among the low five.
        if (ad.consumption > 0) {
            addByteArray2Map(ad.consumption, consumptionMap, ad);
            consumptionSet.add(ad._adId);
        }

        // The list dimensions read their arrays without a null check, so these arrays must be
        // non-null. Every nonzero value is indexed. Whether the ad joins buyStageSet, and so is
        // excluded for users with no buyStage, depends only on the first element; for example, {0}
        // indexes nothing and stays out of the set.
        if (ad.buyStage.length > 0) {
            addIntArray2Map(ad.buyStage, buyStageMap, ad, false);
            if (ad.buyStage[0] > 0) {
                buyStageSet.add(ad._adId);
            }

        }

        // Same rules as buyStage, here and for every list dimension below.
        if (ad.focusPoint.length > 0) {
            addIntArray2Map(ad.focusPoint, focusPointMap, ad, false);
            if (ad.focusPoint[0] > 0) {
                focusPointSet.add(ad._adId);
            }
        }

        if (ad.carPurpose.length > 0) {
            addIntArray2Map(ad.carPurpose, carPurposeMap, ad, false);
            if (ad.carPurpose[0] > 0) {
                carPurposeSet.add(ad._adId);
            }
        }

        if (ad.budget.length > 0) {
            addIntArray2Map(ad.budget, budgetMap, ad, false);
            if (ad.budget[0] > 0) {
                budgetSet.add(ad._adId);
            }
        }

        if (ad.contentPreference.length > 0) {
            addIntArray2Map(ad.contentPreference, contentPreferenceMap, ad, false);
            if (ad.contentPreference[0] > 0) {
                contentPreferenceSet.add(ad._adId);
            }
        }

        if (ad.placeOrigin.length > 0) {
            addIntArray2Map(ad.placeOrigin, placeOriginMap, ad, false);
            if (ad.placeOrigin[0] > 0) {
                placeOriginSet.add(ad._adId);
            }
        }

        if (ad.fuelPreference.length > 0) {
            addIntArray2Map(ad.fuelPreference, fuelPreferenceMap, ad, false);
            if (ad.fuelPreference[0] > 0) {
                fuelPreferenceSet.add(ad._adId);
            }
        }

        if (ad.countryPreference.length > 0) {
            addIntArray2Map(ad.countryPreference, countryPreferenceMap, ad, false);
            if (ad.countryPreference[0] > 0) {
                countryPreferenceSet.add(ad._adId);
            }
        }

        if (ad.sitPreference.length > 0) {
            addIntArray2Map(ad.sitPreference, sitPreferenceMap, ad, false);
            if (ad.sitPreference[0] > 0) {
                sitPreferenceSet.add(ad._adId);
            }
        }

        if (ad.transmissionPreference.length > 0) {
            addIntArray2Map(ad.transmissionPreference, transmissionPreferenceMap, ad, false);
            if (ad.transmissionPreference[0] > 0) {
                transmissionPreferenceSet.add(ad._adId);
            }
        }

        if (ad.drivingModePreference.length > 0) {
            addIntArray2Map(ad.drivingModePreference, drivingModePreferenceMap, ad, false);
            if (ad.drivingModePreference[0] > 0) {
                drivingModePreferenceSet.add(ad._adId);
            }
        }

        if (ad.displacementPreference.length > 0) {
            addIntArray2Map(ad.displacementPreference, displacementPreferenceMap, ad, false);
            if (ad.displacementPreference[0] > 0) {
                displacementPreferenceSet.add(ad._adId);
            }
        }

    }

    /**
     * Per-dimension inverted index from a targeting value to the ids of ads listing it; query
     * checks a dimension only when its map is non-empty.
     */
    Map<Integer, List<Long>> areaMap = new HashMap<Integer, List<Long>>();
    Map<Integer, List<Long>> genderMap = new HashMap<Integer, List<Long>>();
    Map<Integer, List<Long>> ageMap = new HashMap<Integer, List<Long>>();
    Map<Integer, List<Long>> consumptionMap = new HashMap<Integer, List<Long>>();
    Map<Integer, List<Long>> buyStageMap = new HashMap<Integer, List<Long>>();
    Map<Integer, List<Long>> focusPointMap = new HashMap<Integer, List<Long>>();
    Map<Integer, List<Long>> carPurposeMap = new HashMap<Integer, List<Long>>();
    Map<Integer, List<Long>> budgetMap = new HashMap<Integer, List<Long>>();
    Map<Integer, List<Long>> contentPreferenceMap = new HashMap<Integer, List<Long>>();
    Map<Integer, List<Long>> placeOriginMap = new HashMap<Integer, List<Long>>();
    Map<Integer, List<Long>> fuelPreferenceMap = new HashMap<Integer, List<Long>>();
    Map<Integer, List<Long>> countryPreferenceMap = new HashMap<Integer, List<Long>>();
    Map<Integer, List<Long>> sitPreferenceMap = new HashMap<Integer, List<Long>>();
    Map<Integer, List<Long>> transmissionPreferenceMap = new HashMap<Integer, List<Long>>();
    Map<Integer, List<Long>> drivingModePreferenceMap = new HashMap<Integer, List<Long>>();
    Map<Integer, List<Long>> displacementPreferenceMap = new HashMap<Integer, List<Long>>();

    /**
     * Per-dimension ids of ads that target it; query adds the whole set to the excluded list when
     * the user's value for that dimension is unknown.
     */
    Set<Long> areaSet = new HashSet<Long>();
    Set<Long> genderSet = new HashSet<Long>();
    Set<Long> ageSet = new HashSet<Long>();
    Set<Long> consumptionSet = new HashSet<Long>();
    Set<Long> buyStageSet = new HashSet<Long>();
    Set<Long> focusPointSet = new HashSet<Long>();
    Set<Long> carPurposeSet = new HashSet<Long>();
    Set<Long> budgetSet = new HashSet<Long>();
    Set<Long> contentPreferenceSet = new HashSet<Long>();
    Set<Long> placeOriginSet = new HashSet<Long>();
    Set<Long> fuelPreferenceSet = new HashSet<Long>();
    Set<Long> countryPreferenceSet = new HashSet<Long>();
    Set<Long> sitPreferenceSet = new HashSet<Long>();
    Set<Long> transmissionPreferenceSet = new HashSet<Long>();
    Set<Long> drivingModePreferenceSet = new HashSet<Long>();
    Set<Long> displacementPreferenceSet = new HashSet<Long>();

    /**
     * 索引查询及匹配逻辑
     *
     * @param map           查询索引
     * @param userInterests 用户兴趣
     */
    private void queryAd(Map<Integer, List<Long>> map, int[] userInterests, List<Long> preMatchList, List<Long> preUnMatchList) {
        // A null map is skipped and both lists are left unchanged; query itself always passes one
        // of the fields.
        if (null == map) {
            return;
        }
        // Sets absorb ids that are repeated in the index lists.
        Set<Long> tmpMatchSet = new HashSet<Long>();//新匹配列表
        Set<Long> tmpUnMatchSet = new HashSet<Long>();//新非匹配列表
        //查询所有关联索引
        for (Map.Entry<Integer, List<Long>> entry : map.entrySet()) {
            Integer adInterest = entry.getKey();//投放兴趣
            //广告兴趣和用户兴趣有交集，则匹配加入匹配列表，否则为非匹配
            boolean match = false;
            // An ad listed under several values matches if any of them equals a user value. For
            // example, with index {1:[A], 2:[B,C], 3:[C]} and user values [2], B and C match while
            // A does not.
            for (int interest : userInterests) {
                if (adInterest.intValue() == interest) {
                    tmpMatchSet.addAll(entry.getValue());
                    match = true;
                    break;
                }
            }
            if (!match) {
                tmpUnMatchSet.addAll(entry.getValue());
            }
        }
        //非匹配列表不包含匹配元素
        tmpUnMatchSet.removeAll(tmpMatchSet);
        // Continuing the example, C is also listed under value 3, but the removal above keeps it
        // only as a match, leaving {A} as the non-matches.
        List<Long> nowUnMatchList = new ArrayList<Long>();
        nowUnMatchList.addAll(tmpUnMatchSet);

        // Ids excluded by an earlier dimension cannot be revived here; the remove-then-add appends
        // fresh matches without duplicates.
        tmpMatchSet.removeAll(preUnMatchList);
        preMatchList.removeAll(tmpMatchSet);
        preMatchList.addAll(tmpMatchSet);
        // New exclusions are merged with earlier ones, so preUnMatchList only grows across
        // dimensions.
        nowUnMatchList.removeAll(preUnMatchList);
        nowUnMatchList.addAll(preUnMatchList);

        // The caller's lists are updated in place because query passes the same two objects to
        // every call. Any id now excluded is then removed from the matches.
        preUnMatchList.clear();
        preUnMatchList.addAll(nowUnMatchList);
        preMatchList.removeAll(preUnMatchList);
    }

    @Override
    public String toString() {
        // Reports only the number of distinct keys in the area, gender, age and consumption maps.
        StringBuffer resultBuf = new StringBuffer();
        resultBuf.append("AndIndex{");
        resultBuf.append("areaMap=");
        resultBuf.append(areaMap.size());
        resultBuf.append("; ");
        resultBuf.append("genderMap=");
        resultBuf.append(genderMap.size());
        resultBuf.append("; ");
        resultBuf.append("ageMap=");
        resultBuf.append(ageMap.size());
        resultBuf.append("; ");
        resultBuf.append("consumptionMap=");
        resultBuf.append(consumptionMap.size());
        resultBuf.append("; ");
        resultBuf.append('}');
        return resultBuf.toString();
    }


}
