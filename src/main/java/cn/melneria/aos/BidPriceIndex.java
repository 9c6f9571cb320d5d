/*
 * Scores candidate ads for one ad request and picks the best one. For each ad in the map passed to
 * it, query reads click counters, page and product records and interest statistics from the
 * UserRepository by prefixed keys. It passes these as numeric and map features to an
 * ADClickPredict model configured by getProperties, then ranks ads by bid price times predicted
 * click rate. The priceMap filled by addAd groups ads by bid price and is exposed through
 * getPriceMap; query reads only the map handed to it, not priceMap.
 */
package cn.melneria.aos;

import cn.com.pconline.adclick.ADClickPredict;
import cn.com.pconline.adclick.Features;
import cn.melneria.aos.util.MD5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BidPriceIndex {
	/**
	 * Ads keyed by bid price; ads sharing a price share one list, kept in insertion order.
	 */
	private Map<Float, List<Ad>> priceMap = new HashMap<Float, List<Ad>>();

	/**
	 * Appends the ad to the list for its bid price, creating the list on first use; adding the
	 * same ad twice puts it in the list twice.
	 */
	public void addAd(Ad ad) {
		List<Ad> list = priceMap.get(ad.getBid_price());
		if (null == list) {
			list = new ArrayList<Ad>();
		}
		list.add(ad);
		priceMap.put(ad.getBid_price(), list);
	}
	
	/**
	 * Key prefixes for UserRepository lookups; each is joined with an id, e.g. CLICK_AD with 57
	 * gives click_ad_57.
	 */
	private static String CLICK_AD = "click_ad_";
	private static String CLICK_LOC = "click_loc_";
	private static String PAGE = "page_";
	private static String AUTO_PRO = "auto_pro_";
	
	private static String RS_AD_PG = "rs_ad_pg_";
	private static String SERIAL_PV = "serial_pv_";
	private static String SERIAL_UV = "serial_uv_";
	/**
	 * Returns the ad with the highest bid price times predicted click rate. It returns null when
	 * adMap holds no ads or any step outside the prediction throws, and a new blank Ad when the
	 * top score is below 1e-6. Every repository lookup is repeated per ad, so cost grows with the
	 * number of ads.
	 */
	public Ad query(User user, String reqURL,String reqId, UserRepository userRepository, Properties properties,Map<Float, List<Ad>> adMap) {
		try {
	
			//文字转码
			double consumptionLevel= Double.valueOf(Ad.encodeBinary(user.consumption));
			
			//省份编码
			int area = user.area;
			// The province drops the last two digits of the area code, e.g. 4401 gives 44.
			int provinceId = area/100;
			
			// Score per ad; because this is a HashMap, ads that compare equal keep only the last
			// score written.
			Map<Ad, Double> productAdMap = new HashMap<Ad, Double>();
			for (Map.Entry<Float, List<Ad>> entry : adMap.entrySet()) {
				for(Ad ad : entry.getValue()){
					
						// 广告出价
						float bidPrice = ad.getBid_price();
				
						// 广告点击次数
						long adId = ad.adId;
						long _adId = ad._adId;
						String location = ad.location;
						// Click counters are looked up by _adId, not adId; a missing or empty
						// record leaves both counts at 0.
						String adKey = CLICK_AD + String.valueOf(_adId);
						String adValue = userRepository.findValue(adKey);
					    long adClick = 0;
					    long adPvClick = 0;
					    //步骤二：判断value值非空
					    if(adValue != null && !adValue.equals("")){
					    	  JSONObject adValueObj = JSON.parseObject(adValue);
							  if(adValueObj != null && !"".equals(adValueObj)){
							    adClick = adValueObj.getLongValue("click");
							    adPvClick = adValueObj.getLongValue("pvclick");
							  }  
					    }	
					    	
					    //广告位点击率	
					    	String adLocKey = CLICK_LOC + reqId;
					    	// The slot counters depend only on reqId, so every ad in the loop gets
					    	// the same two values.
					    	String adLocValue = userRepository.findValue(adLocKey);
				            long adLocClick = 0;
					    	long adLocPvClick = 0;
				            if(adLocValue != null && !adLocValue.equals("")){
				            	JSONObject adLocValueObj = JSON.parseObject(adLocValue);
								if(adLocValueObj != null && !"".equals(adLocValueObj)){
									adLocClick = adLocValueObj.getLongValue("click");
									adLocPvClick = adLocValueObj.getLongValue("pvclick");
				
								}
				            }			    				            
								
						String MD5Url = null;
						String pageKey = null;
						String pageValue = null;
						// Without a URL no page record is read, and all content features stay 0.
						if(reqURL != null){
						    MD5Url = MD5.compute(reqURL);
						    pageKey = PAGE + MD5Url;
						    //根据key获取pageValue
							pageValue = userRepository.findValue(pageKey);
						}
						
						double autoPrice = 0.0 ;
						long autoClassId = 0;
						long autoBrandId = 0;	
						long ad_label = 0;
						// An empty interest array is treated like no interests, so the scan below
						// is skipped.
						long[] productId = (ad.interests.length > 0 ? ad.interests : null);
						String itermProductId = null;
						
						if(productId != null){
							boolean isSerial = false;
							int numClassId=0;
							int numBrandId=0;
							// Ids are classified by their decimal prefix. The first id starting
							// with 201 sets ad_label, strips the prefix to look up an auto_pro_
							// record for price, class and brand, and ends the scan. Ids starting
							// with 202 or 209 count only if they come before it, and at most one
							// of each is kept. E.g. for {2025, 20188}, 2025 fills autoBrandId,
							// then 20188 sets ad_label and itermProductId to 88.
							for(long product : productId){
								if(String.valueOf(product).startsWith("201")){
									ad_label = product;
									itermProductId = String.valueOf(product).substring(3);
									String autoKey = AUTO_PRO + itermProductId;
									String autoValue = userRepository.findValue(autoKey);
									if(autoValue != null && !autoValue.equals("")){
									    JSONObject autoObj = JSON.parseObject(autoValue);
									    if(autoObj != null && !"".equals(autoObj)){
										    autoPrice = autoObj.getDoubleValue("price");
										    autoClassId = autoObj.getLongValue("class_id");
										    autoBrandId = autoObj.getLongValue("brand_id");
									    }					
							        }
									isSerial = true;
								}
								
								if(isSerial){					
									break;				
								}
								if(String.valueOf(product).startsWith("202")){
									if(numClassId < 1){						
									   autoBrandId = product;
									   numClassId++;
									}			
								}	
								if(String.valueOf(product).startsWith("209")){
									if(numBrandId < 1){
									   autoClassId = product;
									   numBrandId++;
									}
								}					
							}					
						}
						
						//(content_pv) 来自pageValue
						long pageProductId=0;//来自统一编码
						long pageClassId=0 ;
						long pageBrandId=0;			
						double pagePrice=0.0;				
		
						//来自无忧推荐
						double rsAdPgValue=0.0;
						if(pageValue != null && !"".equals(pageValue.trim())){
							 
							JSONArray pageArr=JSON.parseArray(pageValue);  
							// 只取第一个页面对象
							int i=0;
							// Only the first element of the page array is used; an empty array
							// leaves all page features at 0.
							if(i<pageArr.size()){
								JSONObject objPage = pageArr.getJSONObject(i);
								if(objPage != null && !"".equals(objPage)){
									pageProductId = objPage.getLongValue("product_id");
									pageClassId = objPage.getLongValue("class_id");			
									pageBrandId = objPage.getLongValue("brand_id");
									pagePrice = objPage.getDoubleValue("price");
								}	
									// The key pairs the page product with the ad's product id;
									// when no 201 interest was found, it ends in the text null.
									String rsAdPgKey=RS_AD_PG+pageProductId+"_"+itermProductId;						
									String adMcRSV=userRepository.findValue(rsAdPgKey);							
									rsAdPgValue= (adMcRSV != null && !"".equals(adMcRSV.trim()))?
											Double.valueOf(adMcRSV):	
												0;
							}					  	
						}			
			           
						//hour
		    			Calendar cal=Calendar.getInstance();   			
		    			// Hour of day, 0 to 23, taken from the current time in the default time
		    			// zone.
		    			double hour = cal.getTime().getHours();	    			
		    			
					// 数值特征
					Map<String, Double> numericArgs = new HashMap<String, Double>();			   
					// Dividing counts by 1.0 only widens long to double.
					numericArgs.put("ad_clicknum", adClick / 1.0); 
					numericArgs.put("ad_shownum", adPvClick / 1.0); //adPvClick
					numericArgs.put("adpos_clicknum", adLocClick / 1.0); 
					numericArgs.put("adpos_shownum", adLocPvClick / 1.0); 
					numericArgs.put("consumption_level",consumptionLevel);   
					
					numericArgs.put("content_price", (pagePrice) / 1.0);
					numericArgs.put("ad_product_price", autoPrice / 1.0);
					
					//来自无忧推荐数据
					numericArgs.put("itemrs", rsAdPgValue);
					//时间
					numericArgs.put("hour", hour);
					//省份编码
					numericArgs.put("province_id", provinceId/ 1.0);
				
					//有车系标签时ad_category_id,ad_brand_id加前缀
					numericArgs.put("ad_label", ad_label/1.0);
					// With a 201 label, nonzero ids get their prefix back by string concatenation
					// of the double: class 35 becomes "209" + "35.0", which parses as 20935.0. A
					// zero id stays 0.0.
					if(ad_label > 0){
						numericArgs.put("ad_category_id", autoClassId == 0 ? autoClassId / 1.0 : Double.valueOf("209" + autoClassId / 1.0 ));
						numericArgs.put("ad_brand_id", autoBrandId == 0 ? autoBrandId / 1.0 : Double.valueOf("202" + autoBrandId / 1.0 ) );	
					}else{
						numericArgs.put("ad_category_id", autoClassId / 1.0);
						numericArgs.put("ad_brand_id", autoBrandId / 1.0);
					}
									
					
					// Nonzero content ids always get their prefix, e.g. product 88 becomes
					// 20188.0.
					numericArgs.put("content_label", pageProductId == 0 ? pageProductId / 1.0 : Double.valueOf("201" + pageProductId / 1.0)  );
					numericArgs.put("content_category_id", pageClassId == 0 ? pageClassId / 1.0 : Double.valueOf("209" + pageClassId / 1.0));
					numericArgs.put("content_brand_id", pageBrandId == 0 ? pageBrandId / 1.0 : Double.valueOf("202" + pageBrandId / 1.0));
					
					// map特征
					Map<String, Double> topinterests = new HashMap<String, Double>();
						// For each of user.i1 to user.i5, reads its serial_pv_ count and defaults
						// to 1 when it is missing or empty. The map keys are those values as
						// strings, so equal values overwrite one another.
						for (int j = 1; j <= 5; j++) { 
							String serialPvKey=null;
							String serialMCPvValue=null;
							Double serialPvValue = null;
							if(j==1) {	
								serialPvKey=SERIAL_PV+user.i1;
								serialMCPvValue=userRepository.findValue(serialPvKey);
								serialPvValue= (serialMCPvValue != null && !"".equals(serialMCPvValue.trim()))?
										Double.valueOf(serialMCPvValue):	
											1;
								topinterests.put(String.valueOf(user.i1), serialPvValue);
								}
							else if(j==2) {
								serialPvKey=SERIAL_PV+user.i2;
								serialMCPvValue=userRepository.findValue(serialPvKey);
								serialPvValue= (serialMCPvValue != null && !"".equals(serialMCPvValue.trim()))?
										Double.valueOf(serialMCPvValue):	
											1;
								topinterests.put(String.valueOf(user.i2), serialPvValue);	
								}
							else if(j==3) {
								serialPvKey=SERIAL_PV+user.i3;
								serialMCPvValue=userRepository.findValue(serialPvKey);
								serialPvValue= (serialMCPvValue != null && !"".equals(serialMCPvValue.trim()))?
										Double.valueOf(serialMCPvValue):	
											1;
								topinterests.put(String.valueOf(user.i3), serialPvValue);
								}
							else if(j==4) {
								serialPvKey=SERIAL_PV+user.i4;
								serialMCPvValue=userRepository.findValue(serialPvKey);
								serialPvValue= (serialMCPvValue != null && !"".equals(serialMCPvValue.trim()))?
										Double.valueOf(serialMCPvValue):	
											1;
								topinterests.put(String.valueOf(user.i4), serialPvValue);
								}
							else if(j==5) {
								serialPvKey=SERIAL_PV+user.i5;
								serialMCPvValue=userRepository.findValue(serialPvKey);
								serialPvValue= (serialMCPvValue != null && !"".equals(serialMCPvValue.trim()))?
										Double.valueOf(serialMCPvValue):	
											1;
								topinterests.put(String.valueOf(user.i5), serialPvValue);
							}
						}
					
						// Same walk over user.i1 to user.i5 for serial_uv_ counts, except that a
						// missing or empty value gives 0.
						Map<String, Double> categoryUV = new HashMap<String, Double>();				
							for(int j=1;j<=5;j++) {	
								
								String serialUvKey=null;
								String serialMCUvValue =null;
								Double serialUvValue= null;
								if(j==1) {
									serialUvKey=SERIAL_UV+user.i1;
									serialMCUvValue=userRepository.findValue(serialUvKey);
									serialUvValue = (serialMCUvValue != null && !"".equals(serialMCUvValue.trim()))?
										    		 Double.valueOf(serialMCUvValue):
											     ( 0);
									categoryUV.put(String.valueOf(user.i1), serialUvValue);
								}
								
								if(j==2) {
									serialUvKey=SERIAL_UV+user.i2;
									serialMCUvValue=userRepository.findValue(serialUvKey);
									serialUvValue = (serialMCUvValue != null &&!"".equals(serialMCUvValue.trim()))?
											     Double.valueOf(serialMCUvValue):
												 ( 0);
									categoryUV.put(String.valueOf(user.i2), serialUvValue);
								}
								if(j==3) {
									serialUvKey=SERIAL_UV+user.i3;
									serialMCUvValue=userRepository.findValue(serialUvKey);
									serialUvValue = (serialMCUvValue != null &&!"".equals(serialMCUvValue.trim()))?
											     Double.valueOf(serialMCUvValue):
												 ( 0);
									categoryUV.put(String.valueOf(user.i3), serialUvValue);
								}
								if(j==4) {
									serialUvKey=SERIAL_UV+user.i4;
									serialMCUvValue=userRepository.findValue(serialUvKey);
									serialUvValue = (serialMCUvValue !=null && !"".equals(serialMCUvValue.trim()))?
											     Double.valueOf(serialMCUvValue):
												 ( 0);
									categoryUV.put(String.valueOf(user.i4), serialUvValue);
								}
								if(j==5) {
									serialUvKey=SERIAL_UV+user.i5;
									serialMCUvValue=userRepository.findValue(serialUvKey);
									serialUvValue = (serialMCUvValue !=null && !"".equals(serialMCUvValue.trim()))?
											     Double.valueOf(serialMCUvValue):
												 ( 0);
									categoryUV.put(String.valueOf(user.i5), serialUvValue);
								}
								
							}
						// A failed prediction leaves the rate at 0, so the ad still enters the
						// ranking with a score of 0.
						double clickrate=0;		
						try {
								 // The predictor and its properties, including the directory
								 // listing in getProperties, are rebuilt for every ad.
								 ADClickPredict predictor = new ADClickPredict(getProperties(properties));
								 // 注意：map特征一定要以这种形式传递，只传递用户数值特征时，第三个参数传null
								 Features features = new Features(numericArgs, topinterests, categoryUV);  
								 clickrate = predictor.predict(features);
						} catch (Exception e) {
								e.printStackTrace();
						}
						
						// E.g. a bid of 2.5 and a rate of 0.01 give 0.025.
						double productAll = bidPrice * clickrate;
						
						productAdMap.put(ad, productAll);					
				}
			}
				if(productAdMap.size() == 0){
					return null;
				}
				List<Map.Entry<Ad, Double>> infoAds = new ArrayList<Map.Entry<Ad, Double>>(	
					productAdMap.entrySet());
				
				// Sorts by score in descending order so that index 0 holds the best ad; ties have
				// no fixed order because HashMap iteration order is unspecified.
				Collections.sort(infoAds, new Comparator<Map.Entry<Ad, Double>>() {
					public int compare(Map.Entry<Ad, Double> m1,
							Map.Entry<Ad, Double> m2) {
						return (m2.getValue().compareTo(m1.getValue()));
					}
				});
								
				Map.Entry<Ad, Double> entry = infoAds.get(0);
				Ad adRetrn = entry.getKey();
				
				//预估最大值小于1e-6时返回空广告
			    double test0Num =0.000001;
			    double pridictNum =entry.getValue();
				
			    // Scores under 1e-6 return a blank Ad, which differs from the null returned for no
			    // candidates or an error.
			    if (pridictNum < test0Num){
			    	Ad newAd = new Ad();
			    	return newAd;
				}else {
                    return adRetrn;					
				}
		} catch (Exception e) {
				e.printStackTrace();
				return null;
		}
			
	}
	
	/**
	 * Builds the predictor settings. The zip directory comes from model.zip.path, with a fixed
	 * fallback when that is missing or empty. The chosen zip is the file starting with changed
	 * whose number before the first underscore is largest, e.g. changed12_x.zip beats
	 * changed3_x.zip. If no such file has a number above 0, zip_path ends in null; a missing
	 * directory makes list return null, and the loop then throws.
	 */
	public static Properties getProperties(Properties properties){
		String prefix_path = "/data/ad2/back-end/message/";
		String path_4predictor = null;
		if (properties != null) {
			path_4predictor = properties.getProperty("model.zip.path");
		}
		if (path_4predictor == null || "".equals(path_4predictor)){
			path_4predictor =  "/data/ad2/front-end/message";
		}
		File file_4predictor = new File(path_4predictor);
		String[] fileNames_4predictor = file_4predictor.list();

		String model_file = null;
		int fileNum = 0;
		for(String fileName : fileNames_4predictor){
			if(fileName.startsWith("changed")){
				int messageFileNum =	Integer.parseInt(fileName.split("_")[0].substring(7));
				if(messageFileNum>fileNum){
					fileNum = messageFileNum;
					model_file = fileName;
				}
			}
		}
		
		Properties prop = new Properties();
		prop.setProperty("file_system", "zip");
		prop.setProperty("zip_path",
				path_4predictor + File.separator + model_file);	
		// The three model entries use fixed paths under prefix_path, whichever zip was picked.
		prop.setProperty("gbdt_model", prefix_path + "gbdt_model.txt"); 
		prop.setProperty("lr_model", prefix_path + "lr_model.txt"); 
		prop.setProperty( "preprocess_model",prefix_path + "preprocess_model.txt");
		// 用于单个广告
		prop.setProperty("predictor","cn.com.pconline.adclick.gbdtlr_new.GBDTLRPredictor");
		return prop;
	}
	/**
	 * Returns the live map itself, so changes made by callers affect this index.
	 */
	public Map<Float, List<Ad>> getPriceMap() {
		return priceMap;
	}

	
	
}
