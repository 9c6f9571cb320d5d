package cn.melneria.aos;

import lombok.Builder;
import lombok.Data;

/**
 * AOS的配置
 */
@Builder
@Data
public class AOSConfig {

    //memcached 服务器列表
    private String[] mcServers;

    //memcached 连接池最初连接数
    private int mcInitConn;

    //memcached 连接池最小连接数
    private int mcMinConn;

    //memcached 连接池最大连接数
    private int mcMaxConn;

    //memcached 连接池轮询间隔
    private int mcMainSleep;

    //memcached 是否打开Nagle
    private boolean mcNagle;

    //memcached 连接超时
    private int mcSocketTO;

    // 缓存请求最大数量
    private int cacheMaxSize;

    // 缓存请求此最长时间 s单位
    private int cacheMaxAge;

    // 列表查询，返回相关最大数量
    private int aosTopSizeInterestAd;

    // 控制展喜上限，是否管用
    private int aosMaxSizeRecentAd;

    // 控制展喜下限，是否管用
    private int aosMinSizeRecentAd;


}
