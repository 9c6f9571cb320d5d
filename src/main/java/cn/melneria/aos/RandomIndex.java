/*
 * Recalls ads that carry no interest targeting, bucketed by area, with ads of positive weight also
 * placed in a high-priority tier. addAd files each ad either under its area codes or in the
 * area-less lists. query assembles a [high-priority, all] pair for an area, and select tries the
 * first list before falling back to the second.
 */
package cn.melneria.aos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 无兴趣召回
 */
public class RandomIndex {

    //查询无兴趣广告，返回[高优列表, 全部列表]
    public List<List<Ad>> query(int area) {
        List<List<Ad>> result = new ArrayList<List<Ad>>();
        List<Ad> highList = new ArrayList<Ad>();
        List<Ad> allList = new ArrayList<Ad>();

        if(area>0){//区域分桶
            List<Ad> areaAdHighList = areaHighMap.get(area);
            if(areaAdHighList != null) {
                highList.addAll(areaAdHighList);
            }
            // area/100*100 drops the last two digits to reach the parent region, so 440105 becomes
            // 440100. An area that is already a multiple of 100 is its own parent and is read once.
            areaAdHighList = area%100 == 0 ? null : areaHighMap.get(area/100*100);//上一级地区
            if(areaAdHighList != null){
                highList.addAll(areaAdHighList);
            }


            List<Ad> areaAdList = areaMap.get(area);
            if(areaAdList!=null){
                allList.addAll(areaAdList);
            }
            areaAdList = area%100 == 0 ? null : areaMap.get(area/100*100);
            if(areaAdList != null){
                allList.addAll(areaAdList);
            }
        }

        // Area-less ads are appended to both lists for every caller, after any area-specific ones.
        highList.addAll(adHighList);
        allList.addAll(adList);

        result.add(highList);
        result.add(allList);
        return result;
    }


    /**
     * 无兴趣处理：先从高优广告中选择，选不到再从全部广告中选择
     */
    public static Ad select(AdSelector selector,List<List<Ad>> ads, boolean mustSelect, int recent) {
        Ad result = null;
        List<Ad> highAds = ads.get(0);
        List<Ad> normalAds = ads.get(1);
        if(highAds.size()>0){
            //高优广告展现
            result = selector.selectAd(highAds, false, recent);
        }
        if(result == null){
        	result = selector.selectAd(normalAds, mustSelect, recent);
        }
        return result;
    }

    public void addAd(Ad ad) {
        if(ad.weight<0){
            return;//权重为负数的广告不加入
        }

        // Ads with areas go only into area buckets and never into adList, so a caller with area 0
        // never sees them.
        if(ad.area!=null && ad.area.length>0){ //地域不为空的加入地域分桶
            for(int area:ad.area){
                List<Ad> list = areaMap.get(area);
                if(list == null){
                    list = new ArrayList<Ad>();
                    areaMap.put(area,list);
                }
                list.add(ad);
            }

            if(ad.weight > 0){
                for(int area:ad.area){
                    List<Ad> list = areaHighMap.get(area);
                    if(list == null){
                        list = new ArrayList<Ad>();
                        areaHighMap.put(area,list);
                    }
                    list.add(ad);
                }
            }
        } else {
            adList.add(ad);
            if(ad.weight>0){
                adHighList.add(ad);
            }
        }
    }

    private Map<Integer,List<Ad>> areaMap = new HashMap<Integer,List<Ad>>();
    private Map<Integer,List<Ad>> areaHighMap = new HashMap<Integer,List<Ad>>();
    private List<Ad> adList = new ArrayList<Ad>();
    private List<Ad> adHighList = new ArrayList<Ad>();
    public boolean hasArea(){
        return areaMap.size() + areaHighMap.size() > 0;
    }

}
