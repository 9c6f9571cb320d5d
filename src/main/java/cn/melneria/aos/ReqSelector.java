/*
 * Keeps an ordered ring of ad slots and a rotation position for each request URL, both keyed by
 * the MD5 of the URL plus a trailing slash. insert removes any entry with the same reqId and
 * places the new slot relative to the stored position. It reports whether a slot ahead of it
 * already shows the same ad. rollBack steps that position back by one.
 */
package cn.melneria.aos;

import cn.melneria.aos.util.MD5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Req选择器，加载一个req，按照插入顺序加入到循环队列，并且保存上次轮询的位置
 * 轮询时按照上次轮询的位置获取广告
 */
public class ReqSelector {
	Map<String, List<Req>> reqMap = new HashMap<String, List<Req>>();
	Map<String, Integer> posMap = new HashMap<String, Integer>();
	
	public ReqSelector() {
	}
	
	/**
	 * 插入一条请求位
	 * @param reqURL
	 * @param reqId
	 * @param adId
	 * @param customer_flag
	 * @param mustSelect
	 * @return 同一列表中已有相同广告或adId为-1时返回false
	 */
	public boolean insert(String reqURL, String reqId, long adId, String customer_flag, boolean mustSelect) {
		if(reqURL == null || reqId == null) {
			// A null URL or reqId stores nothing and still reports true.
			return true;
		}	
		
		String key = MD5.compute(reqURL+"/");
		Req newReq = new Req(reqId, adId, customer_flag);		
		List<Req> reqRingList = reqMap.get(key);
		if(reqRingList == null){
			reqRingList = new ArrayList<Req>();
			reqMap.put(key, reqRingList);
		}
		
		//获取轮询位置
		int pos = posMap.get(key)==null ? 0:posMap.get(key);
		if(mustSelect) {
			// mustSelect lowers the threshold by one, so a slot found exactly at the old position
			// goes back in place instead of to the front.
			pos = pos-1;
		}
		
		Iterator<Req> iterator = reqRingList.iterator();

		int point=0;
		boolean sameAd = false;
		
		while(iterator.hasNext()){
			Req currentReq = iterator.next();
			
			if(currentReq.locEquals(newReq)) { //该请求位已存在，从列表中删除，重新根据顺序排列
				iterator.remove();
				break;	
			}
			
			// 找到了一条相同的广告
			if(currentReq.adEquals(newReq)){
				sameAd = true;	
			}
			point++;
		}
		
		// Take the ring [A,B,C] with pos 2. Re-inserting C removes it at point 2; since 2<=2 it
		// goes to the front and pos resets to 0. With pos 1, C goes back to index 2 and pos
		// becomes 2. A duplicate found in the front case is not reported.
		if(point<=pos){
			reqRingList.add(0, newReq);
			pos = 0;
		} else {
			reqRingList.add(point, newReq);
			pos++;
			point = sameAd?-1:pos;//已有相同广告时标记为-1
		}
		posMap.put(key, pos);
		if(point == -1 || adId == -1) {
			return false;
		} else {
			return true;
		}
	}
	
	protected void rollBack(String reqURL) {
		String key = MD5.compute(reqURL+"/");
		int pos = posMap.get(key)==null ? 0:posMap.get(key);
		pos = pos-1;
		posMap.put(key, pos);
	}
	
	
	private class Req{
		private String reqKey;
		private long adId;
		private String customer_flag;
		
		public Req(String reqKey, long adId,  String customer_flag){
			this.reqKey = reqKey;
			this.adId = adId;
			this.customer_flag = customer_flag;
		}
		
		public String getReqKey() {
			return reqKey;
		}
		
		public long getAdId() {
			return adId;
		}
		
		public String getCustomerFlag() {
			return customer_flag;
		}
		
		public boolean locEquals(Req targetReq){
			return this.reqKey.equals(targetReq.getReqKey());
		}
		
		/**
		 * Customer flags decide equality when both are non-empty; otherwise the ad ids are
		 * compared.
		 */
		public boolean adEquals(Req targetReq){
			String target_customer_flag = targetReq.getCustomerFlag();
			
			if(customer_flag != null && target_customer_flag != null 
				&& !"".equals(customer_flag) && !"".equals(target_customer_flag)){
				return customer_flag.equals(target_customer_flag);
			}
			
			return this.adId == targetReq.getAdId();
		}
		
		@Override
		public String toString() {
			return "{reqId:" + reqKey + ";adId:" + adId + "customer_flag:" +customer_flag + "}";
		}
	}
	
}
