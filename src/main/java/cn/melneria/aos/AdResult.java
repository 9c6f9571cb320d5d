/*
 * Carries one result entry: the placement number adId, the ad number _adId, an algorithm byte and
 * an interests list that starts empty. getInterests hands out that same live list, so callers add
 * to it in place. getAdId returns _adId and getLaunchId returns adId, and toString leaves the
 * interests out.
 */
package cn.melneria.aos;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告结果
 *
 */
public class AdResult {

    // 投放编号
    long adId;
    // 广告编号
    long _adId;
    // 分数算法
    byte algorithm;
    // 相关兴趣
    List<Interest> interests = new ArrayList<Interest>();

    public AdResult() {
    }

    public AdResult(long adId, long _adId) {
        this.adId = adId;
        this._adId = _adId;
    }

    public long getAdId() {
        return _adId;
    }

    public long getLaunchId() {
        return adId;
    }

    public byte getAlgorithm() {
        return algorithm;
    }

    public List<Interest> getInterests() {
        return interests;
    }

    @Override
    public String toString() {
        StringBuffer resultBuf = new StringBuffer();
        resultBuf.append("AdResult{");
        resultBuf.append("adId=");
        resultBuf.append(adId);
        resultBuf.append("; ");
        resultBuf.append("_adId=");
        resultBuf.append(_adId);
        resultBuf.append("; ");
        resultBuf.append("algorithm=");
        resultBuf.append(algorithm);
        resultBuf.append("; ");
        resultBuf.append('}');
        return resultBuf.toString();
    }
}
