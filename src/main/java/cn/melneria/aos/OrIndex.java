/*
 * Inverted index from interest id to the ads tagged with it, used to recall candidate ads for a
 * user. addAd fills interestMap ahead of time. query walks the user's fifteen interest slots and
 * then the AI-supplied interests, gathering ads into a set until resultSize is reached. It then
 * scores each ad as an AdScore, sorts the scores and keeps at most resultSize.
 */
package cn.melneria.aos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 倒排兴趣索引，根据兴趣进行倒排
 */
public class OrIndex {
    private int resultSize;
    
    public OrIndex(int resultSize) {
		super();
		this.resultSize = resultSize;
	}

	public List<AdScore> query(User user){
        Set<Ad> adSet = new HashSet<Ad>();
        List<Ad> adList = queryInterest(user.i1);
        adSet.addAll(adList);
        // A later slot is consulted only while the set is still short, but one slot adds its whole
        // list, so the set can overshoot. With resultSize 10, 4 ads from i1 plus 8 new ads from i2
        // give 12, and i3 to i15 are skipped.
        if(adSet.size() < resultSize) adSet.addAll(queryInterest(user.i2));
        if(adSet.size() < resultSize) adSet.addAll(queryInterest(user.i3));
        if(adSet.size() < resultSize) adSet.addAll(queryInterest(user.i4));
        if(adSet.size() < resultSize) adSet.addAll(queryInterest(user.i5));
        if(adSet.size() < resultSize) adSet.addAll(queryInterest(user.i6));
        if(adSet.size() < resultSize) adSet.addAll(queryInterest(user.i7));
        if(adSet.size() < resultSize) adSet.addAll(queryInterest(user.i8));
        if(adSet.size() < resultSize) adSet.addAll(queryInterest(user.i9));
        if(adSet.size() < resultSize) adSet.addAll(queryInterest(user.i10));
        if(adSet.size() < resultSize) adSet.addAll(queryInterest(user.i11));
        if(adSet.size() < resultSize) adSet.addAll(queryInterest(user.i12));
        if(adSet.size() < resultSize) adSet.addAll(queryInterest(user.i13));
        if(adSet.size() < resultSize) adSet.addAll(queryInterest(user.i14));
        if(adSet.size() < resultSize) adSet.addAll(queryInterest(user.i15));
        
        // 加上ai-serving召回的结果
        queryAi(adSet, user.aiInterest);
    	
        List<AdScore> result = new ArrayList<AdScore>();
        for(Ad ad:adSet){
            result.add(new AdScore(ad, user));
        }
        Collections.sort(result);
        // Any overshoot from recall is trimmed here after sorting; subList returns a view of the
        // sorted list.
        if(result.size() > resultSize) result = result.subList(0, resultSize);
        return result;
    }
	
	/**
     * 根据aiInterest进行倒排索引的召回 
     * @param adSet 召回所有的广告
     * @param aiInterestStr ai-serving召回的兴趣("id1,id2,id3")
     */
    private void queryAi(Set<Ad> adSet, String aiInterestStr) {
    	if(null == aiInterestStr || "".equals(aiInterestStr.trim())){
    		return ;
    	}

	    String[] aiInterests = aiInterestStr.split(",");
	    
    	for(String aiInterest : aiInterests) {
			if(adSet.size() >= resultSize) {
                break;
            }
			// Each token is parsed as is with Long.valueOf, so tokens must be bare digits with no
			// spaces. The size check before each token stops recall once resultSize is met.
			adSet.addAll(this.queryInterest(Long.valueOf(aiInterest)));
		}
	}

	public void addAd(Ad ad){
        int c = ad.interests.length;
        for(int i=0; i<c; i++){
            long interest = ad.interests[i];
            // Ids of zero or below are not indexed. An ad whose array repeats an id is added to
            // that list once per repeat.
            if(interest>0){
                List<Ad> adList = interestMap.get(interest);
                if(adList == null){
                    adList = new ArrayList<Ad>();
                    interestMap.put(interest, adList);
                }
                adList.add(ad);
            }
        }
    }

    private Map<Long,List<Ad>> interestMap = new HashMap<Long,List<Ad>>();

    private List<Ad> queryInterest(long interest) {
        // The stored list itself is returned, so callers only read from it; an unknown interest
        // gets the immutable empty list.
        List<Ad> result = interestMap.get(interest);
        if(result == null){
            result = Collections.emptyList();
        }
        return result;
    }
    
    @Override
    public String toString() {
	    StringBuffer resultBuf = new StringBuffer();
	
	    resultBuf.append("OrIndex{");
	    resultBuf.append("resultSize=");resultBuf.append(resultSize);resultBuf.append("; ");
	    resultBuf.append('}');
	
	    return resultBuf.toString();
    }

}
