/*
 * Scores one Ad for one User and orders the scores. The constructor copies the ids, customer flag
 * and popup type from the Ad and adds points for interests the user ranks. It stops at zero when
 * the Ad lists interests and none match; otherwise it adds a consumption bonus and the autoScore
 * of each of the twelve preference groups. compareTo sorts higher scores first.
 */
package cn.melneria.aos;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告分数
 *
 */
public class AdScore implements Comparable<AdScore> {

    // 投放编号
    long adId;
    // 广告编号
    long _adId;
    // 兴趣分数
    int score;
    // 相关兴趣
    List<Interest> matchedInterests = new ArrayList<Interest>();
    //客户标示
    String customer_flag;
    //弹窗广告类型
    int dx_ad_type;

    public AdScore() {
    }

    public AdScore(Ad ad, User user) {
        this.adId = ad.adId;
        this._adId = ad._adId;
        this.customer_flag = ad.customer_flag;
        ///为弹窗广告添加类型
        this.dx_ad_type = ad.dx_ad_type;

        // 用户兴趣排名越靠前,分值越高
        int s = 0;
        long[] interests = ad.interests;

        // Each ad interest is checked against user.i1 to user.i15 in order, and only the first
        // equal rank counts. Each rank step takes 500 off 10000: rank 1 adds 10000, rank 3 adds
        // 9000 and rank 15 adds 3000. A repeated ad interest is counted again.
        for (int j = 0; j < interests.length; j++) {
            if (interests[j] == user.i1) {
                s += 10000;
                matchedInterests.add(new Interest(1, user.i1));
            } else if (interests[j] == user.i2) {
                s += 9500;
                matchedInterests.add(new Interest(2, user.i2));
            } else if (interests[j] == user.i3) {
                s += 9000;
                matchedInterests.add(new Interest(3, user.i3));
            } else if (interests[j] == user.i4) {
                s += 8500;
                matchedInterests.add(new Interest(4, user.i4));
            } else if (interests[j] == user.i5) {
                s += 8000;
                matchedInterests.add(new Interest(5, user.i5));
            } else if (interests[j] == user.i6) {
                s += 7500;
                matchedInterests.add(new Interest(6, user.i6));
            } else if (interests[j] == user.i7) {
                s += 7000;
                matchedInterests.add(new Interest(7, user.i7));
            } else if (interests[j] == user.i8) {
                s += 6500;
                matchedInterests.add(new Interest(8, user.i8));
            } else if (interests[j] == user.i9) {
                s += 6000;
                matchedInterests.add(new Interest(9, user.i9));
            } else if (interests[j] == user.i10) {
                s += 5500;
                matchedInterests.add(new Interest(10, user.i10));
            } else if (interests[j] == user.i11) {
                s += 5000;
                matchedInterests.add(new Interest(11, user.i11));
            } else if (interests[j] == user.i12) {
                s += 4500;
                matchedInterests.add(new Interest(12, user.i12));
            } else if (interests[j] == user.i13) {
                s += 4000;
                matchedInterests.add(new Interest(13, user.i13));
            } else if (interests[j] == user.i14) {
                s += 3500;
                matchedInterests.add(new Interest(14, user.i14));
            } else if (interests[j] == user.i15) {
                s += 3000;
                matchedInterests.add(new Interest(15, user.i15));
            }

        }
        // An Ad with interests but no match ends here with score 0 and no other points. An Ad with
        // no interests skips this check and is scored on consumption and preferences alone.
        if (interests.length > 0 && s == 0) {
            this.score = s;
            return;
        }
        //消费力一致时加分
        if (user.consumption == ad.consumption) {
            s += 10000;
        }
        //计算每个组，规则相同，广告组为空时不加分
        s += autoScore(ad.buyStage, user.buyStage);
        s += autoScore(ad.focusPoint, user.focusPoint);
        s += autoScore(ad.carPurpose, user.carPurpose);
        s += autoScore(ad.budget, user.budget);
        s += autoScore(ad.contentPreference, user.contentPreference);
        s += autoScore(ad.placeOrigin, user.placeOrigin);
        s += autoScore(ad.fuelPreference, user.fuelPreference);
        s += autoScore(ad.countryPreference, user.countryPreference);
        s += autoScore(ad.sitPreference, user.sitPreference);
        s += autoScore(ad.transmissionPreference, user.transmissionPreference);
        s += autoScore(ad.drivingModePreference, user.drivingModePreference);
        s += autoScore(ad.displacementPreference, user.displacementPreference);
        this.score = s;
    }

    /**
     * Returns 0 when either side is null or empty. Otherwise each ad value found in the user's
     * list adds 10000 minus 500 times its ad index, e.g. ad {5, 9, 2} and user [2, 5] give 10000 +
     * 9000 = 19000. From index 21 on, a match subtracts points.
     */
    private int autoScore(int[] adInterest, List<Integer> userInterest) {

        //广告或用户未设置该组时，直接返回0
        if (adInterest == null
                || userInterest == null || userInterest.size() == 0
                || adInterest.length == 0
                ) {
            return 0;
        }
        int s = 0;
        // 数组下标越小,分值越高
        for (int j = 0; j < adInterest.length; j++) {
            for (int userI : userInterest) {
                if (userI == adInterest[j]) {
                    s = s + 10000 - j * 500;
                    // break stops at the first equal user value, so duplicates in the user list
                    // count once per ad value.
                    break;
                }
            }
        }
        return s;
    }

    /**
     * The reversed subtraction puts the larger score first when sorting, e.g. 9000 compared with
     * 12000 gives 3000 > 0, so 12000 comes first.
     */
    @Override
    public int compareTo(AdScore t) {
        return t.score - this.score;
    }

    @Override
    public String toString() {
        return "AdScore{" + "adId=" + adId + ", _adId=" + _adId + ", score=" + score + '}';
    }
}
