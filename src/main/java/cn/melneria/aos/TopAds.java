/*
 * Holds candidate ads grouped by equal score, with groups ordered from the highest score down, and
 * picks one ad for a request. create, or the first merge, builds the groups from a sorted list,
 * and later merges insert each new score into its group. select walks the groups from the top,
 * filters out limited and bid ads, and asks the AdSelector for a pick. If nothing qualifies it
 * resets the selector and tries once more. count tracks the number of stored scores.
 */
package cn.melneria.aos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 待选广告列表：
 *   按分数分组，分数从高到低排列
 */
public class TopAds {
    int count=0;

    public int size() {
        return count;
    }

    List<List<AdScore>> adGroups;

    /**
     * The list must already have non-increasing scores, because a new group starts only when the
     * score drops: 9,9,5,3,3 gives [[9,9],[5],[3,3]]. An empty list returns early and leaves any
     * earlier groups and count untouched.
     */
    public void create(List<AdScore> adList){
        if(adList.isEmpty()){
            return;
        }

        adGroups = new ArrayList<List<AdScore>>();
        int lastScore = Integer.MAX_VALUE;
        List<AdScore> lastList=null;
        int c = adList.size();
        for(int i=0; i<c; i++){
            AdScore score = adList.get(i);
            if(score.score < lastScore){
                lastScore = score.score;
                lastList = new ArrayList<AdScore>();
                adGroups.add(lastList);
            }
            lastList.add(score);
        }
        count = adList.size();
    }

    public void merge(Ad[] adList, User user) {
        if(adGroups == null){
            List<AdScore> scoreList = new ArrayList<AdScore>();
            int c = adList.length;
            for(int i=0; i<c; i++){
                Ad ad = adList[i];
                AdScore score = new AdScore(ad, user);
                // If no score is positive, create returns early, adGroups stays null, and the next
                // merge takes this branch again.
                if(score.score > 0){ //只保留分数大于0的广告
                    scoreList.add(score);
                }
            }
            Collections.sort(scoreList);
            create(scoreList);
        } else {
            int c = adList.length;
            for(int i=0; i<c; i++){
                Ad ad = adList[i];
                AdScore score = new AdScore(ad, user);
                // Later merges keep only positive scores, like the first one.
                if(score.score > 0){
                	//分数大于0 插入队列
                	boolean added = false;
                	count++;
                	  
                	// The search starts at the lowest group and moves up, comparing against each
                	// group's first score. With groups [9],[5],[3], a 4 passes 3 and lands in a
                	// new group after [5], giving [9],[5],[4],[3].
                	for(int j=adGroups.size()-1; j>=0; j--){
                		AdScore adScore = adGroups.get(j).get(0);
                		
                		if(score.score < adScore.score) {
                			List<AdScore> list = new ArrayList<AdScore>();
                			list.add(score);
                			adGroups.add(j+1,list); //分数比该分组小，则在该分组之后新建分组
                			added = true;
                			break;
                		}
                		
                		if(score.score == adScore.score) {
                			adGroups.get(j).add(score);	
                			added = true;
                			break;
                		}
                		
                	}
                	
                	if( !added ) { //分数比所有分组都大，则插入位置0
                		List<AdScore> list = new ArrayList<AdScore>();
                		list.add(score);
                		adGroups.add(0,list);
                	}
                }
            }
        }
        
    }

    public AdScore select(AdSelector selector, int minSizeRecentAd, String reqId, String spec, Map<String, Boolean> pvLimit, Map<String, Integer> frontclickLimit, List<Long> bidPriceAd) {
        if(count == 0){ //没有候选广告
            return null;
        }

        // The recent window is the candidate count minus one but never below minSizeRecentAd, so 3
        // candidates with a minimum of 5 give 5.
        int recent = count-1;
        if(recent < minSizeRecentAd){
            recent = minSizeRecentAd;//最近展现的部分不能低于一个设定值
        }

        int c = adGroups.size();
        for(int i=0; i<c; i++){  //从分数最高的分组开始
            List<AdScore> adList = adGroups.get(i);
            if(adList.isEmpty()){
                continue;
            }
            
            List<AdScore> noLimitAdScore = new ArrayList<AdScore>();
            for(AdScore score : adList) {
            	// An ad is skipped if it is in bidPriceAd, if frontclickLimit maps "reqId-_adId"
            	// to 1, or if pvLimit maps that key to true. bidPriceAd must not be null; either
            	// limit map may be.
            	if(
            		bidPriceAd.contains( score.adId) || //竞价广告
            		(null != frontclickLimit && null != frontclickLimit.get(reqId + "-" + score._adId) && frontclickLimit.get(reqId + "-" + score._adId) == 1) || //点击限制
            		(null != pvLimit && null != pvLimit.get(reqId + "-" + score._adId) && pvLimit.get(reqId + "-" + score._adId))//pv限制
            	  ){//广告在限制范围内，跳过此次循环
            		continue;
            	}
            	
            	noLimitAdScore.add(score);
            }
            
            AdScore score = null;
            
            //该广告位使用不同的选择方式
            if(reqId != null && "auto.shouye.jctjxfjz.".equalsIgnoreCase(reqId)){
            	score = selector.selectAdScore(noLimitAdScore, recent, false);
            } else {
            	score = selector.selectAdScore(noLimitAdScore, recent, true);
            }

            
            // A pick with a score of zero or less is rejected, and the next lower group is tried.
            if(score != null && score.score > 0){
                return score;
            }
        }
        
        // The second pass repeats the first after selector.reset(spec), so it differs only in the
        // state that reset clears. If it also finds nothing, null is returned.
        selector.reset(spec); //重置后重新选择一次
        int groupCount = adGroups.size();
        for(int i=0; i<groupCount; i++){  //从分数最高的分组开始
            List<AdScore> adList = adGroups.get(i);
            if(adList.isEmpty()){
                continue;
            }
            
            List<AdScore> noLimitAdScore = new ArrayList<AdScore>();
            for(AdScore score : adList) {
            	if(
            		bidPriceAd.contains( score.adId) || //竞价广告
            		(null != frontclickLimit && null != frontclickLimit.get(reqId + "-" + score._adId) && frontclickLimit.get(reqId + "-" + score._adId) == 1) || //点击限制
            		(null != pvLimit && null != pvLimit.get(reqId + "-" + score._adId) && pvLimit.get(reqId + "-" + score._adId))//pv限制
            	  ){//广告在限制范围内，跳过此次循环
            		continue;
            	}
            	
            	noLimitAdScore.add(score);
            }
            
            AdScore score = null;
            
            //该广告位使用不同的选择方式
            if(reqId != null && "auto.shouye.jctjxfjz.".equalsIgnoreCase(reqId)){
            	score = selector.selectAdScore(noLimitAdScore, recent, false);
            } else {
            	score = selector.selectAdScore(noLimitAdScore, recent, true);
            }

            if(score != null && score.score > 0){
                return score;
            }
        }
        return null;
    }

    @Override
    public String toString(){
	    StringBuffer resultBuf = new StringBuffer();
	
	    resultBuf.append("TopAds{");
	    resultBuf.append("count=");
	    resultBuf.append(count);
	    resultBuf.append("; ");
	    
	    resultBuf.append("adGroups=");
	    resultBuf.append("{");
	    if( adGroups != null ) {
	    	for ( List<AdScore> adList : adGroups ){
	    		for ( AdScore adScore : adList ) {
	    			resultBuf.append(adScore.toString());
	    		}
	    		resultBuf.append("; ");
	    	}
	    	
	    } else {
	    	resultBuf.append("null");
	    }	    
	    
	    resultBuf.append("}; ");
	    resultBuf.append('}');
	
	    return resultBuf.toString();
    }
}
