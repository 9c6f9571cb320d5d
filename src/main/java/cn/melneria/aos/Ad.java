/*
 * Holds one ad placement's targeting data and converts it between a comma-separated positional
 * string and fields. decode walks the string once, fills fields by position, and turns colon lists
 * into arrays through decodeIntArray, decodeLongArray, decodeAutoIntArray and decodeBinary. The
 * encode helpers produce the same colon and bit-label forms, and toString uses them for a readable
 * dump. getSpecs and isSpecSite relate location and site to strings of the form name:number.
 * equals and hashCode rest on adId alone, and an Ad built without decode has empty area and
 * preference arrays.
 */
package cn.melneria.aos;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告
 *
 */
public class Ad {

    // 默认仅供读取
    static final long[] EMPTY_INTRESTS = new long[0];
    /**
     * Zero-length arrays have no elements to overwrite, so one instance can be the default for
     * every Ad; decodeIntArray also returns EMPTY_AREAS for "0".
     */
    static final int[] EMPTY_AREAS = new int[0];
    /**
     * Default for the twelve preference arrays; decodeAutoIntArray returns a fresh empty array
     * instead of this one.
     */
    static final int[] EMPTY_AUTO_INTRESTS = new int[0];

    // 投放编号
    long adId;
    // 广告编号
    long _adId;
    // 投放位置
    byte site;
    // 投放版块
    String location;
    // 投放性别
    byte gender;
    // 投放年龄,按位与
    byte age;
    // 投放消费力,按位与
    byte consumption;
    // 投放地域
    int[] area = EMPTY_AREAS;
    // 投放权重
    byte weight;
    // 投放兴趣
    long[] interests = EMPTY_INTRESTS;
    // 出价
    float bid_price;
    //客户标示
    String customer_flag;
    //购车阶段
    int[] buyStage = EMPTY_AUTO_INTRESTS;
    //关注重点
    int[] focusPoint = EMPTY_AUTO_INTRESTS;
    ////车型用途
    int[] carPurpose = EMPTY_AUTO_INTRESTS;
    ///购车预算范围
    int[] budget = EMPTY_AUTO_INTRESTS;
    ///内容偏好
    int[] contentPreference = EMPTY_AUTO_INTRESTS;
    ///产地偏好
    int[] placeOrigin = EMPTY_AUTO_INTRESTS;
    ///燃料偏好
    int[] fuelPreference = EMPTY_AUTO_INTRESTS;
    ///国产车系偏好
    int[] countryPreference = EMPTY_AUTO_INTRESTS;
    ///车身结构偏好
    int[] sitPreference = EMPTY_AUTO_INTRESTS;
    ///变速箱偏好
    int[] transmissionPreference = EMPTY_AUTO_INTRESTS;
    ///驱动方式偏好
    int[] drivingModePreference = EMPTY_AUTO_INTRESTS;
    ///排气量偏好
    int[] displacementPreference = EMPTY_AUTO_INTRESTS;

    //弹窗广告类型
    int dx_ad_type;

    /**
     * True only when gender, age and consumption are 0 and area plus all twelve preference arrays
     * are null or empty. Interests, site, location, weight and bid price are not looked at, so an
     * Ad with no interests and no other targeting also returns true.
     */
    boolean isOnlyInterest() {
        return gender == 0 && age == 0 && consumption == 0
                && (area == null || area.length == 0)
                && (buyStage == null || buyStage.length == 0)
                && (focusPoint == null || focusPoint.length == 0)
                && (carPurpose == null || carPurpose.length == 0)
                && (budget == null || budget.length == 0)
                && (contentPreference == null || contentPreference.length == 0)
                && (placeOrigin == null || placeOrigin.length == 0)
                && (fuelPreference == null || fuelPreference.length == 0)
                && (countryPreference == null || countryPreference.length == 0)
                && (sitPreference == null || sitPreference.length == 0)
                && (transmissionPreference == null || transmissionPreference.length == 0)
                && (drivingModePreference == null || drivingModePreference.length == 0)
                && (displacementPreference == null || displacementPreference.length == 0);
    }

    /**
     * A location without ':' yields six specs, e.g. "home" gives "home:1" to "home:6". Otherwise
     * the first part is paired with each later part, e.g. "home:2:4" gives "home:2" and "home:4".
     * split drops a trailing empty part, so "home:" also gives six specs. A null location throws
     * NullPointerException.
     */
    public String[] getSpecs() {
        String[] result = null;
        String[] items = location.split(":");
        if (items.length == 1) {
            result = new String[6];
            for (int i = 0; i < 6; i++) {
                result[i] = location + ':' + (i + 1);
            }
        } else {
            result = new String[items.length - 1];
            for (int i = 0, c = items.length - 1; i < c; i++) {
                result[i] = items[0] + ':' + items[i + 1];
            }
        }
        return result;
    }

    /**
     * The colon must sit right before the site digits, so site 3 matches "home:3" but not
     * "home:13".
     */
    public boolean isSpecSite(String spec) {
        return spec.endsWith(":" + site);
    }

    /**
     * Only adId decides equality, which keeps it consistent with hashCode. Two Ads with the same
     * adId but different targeting are equal, and the exact-class check keeps subclasses from
     * equaling an Ad.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Ad other = (Ad) obj;
        return adId == other.adId;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Folds the 64-bit adId into 32 bits by XOR of its two halves, the same formula as
        // Long.hashCode, then mixes in the constants 3 and 79.
        hash = 79 * hash + (int) (this.adId ^ (this.adId >>> 32));
        return hash;
    }

    /**
     * Builds a readable dump, not input for decode: fields carry name= labels, are separated by ";
     * " and follow a different order. Arrays print as colon lists, or "0" when empty, and age and
     * consumption print as bit labels. customer_flag appears only when non-empty, and dx_ad_type
     * is left out.
     */
    @Override
    public String toString() {
        StringBuffer resultBuf = new StringBuffer();
        resultBuf.append("Ad{");
        resultBuf.append("adId=");
        resultBuf.append(adId);
        resultBuf.append("; ");
        resultBuf.append("_adId=");
        resultBuf.append(_adId);
        resultBuf.append("; ");
        resultBuf.append("site=");
        resultBuf.append(site);
        resultBuf.append("; ");
        resultBuf.append("location=");
        resultBuf.append(location);
        resultBuf.append("; ");
        resultBuf.append("area=");
        resultBuf.append(encodeIntArray(area));
        resultBuf.append("; ");
        resultBuf.append("gender=");
        resultBuf.append(gender);
        resultBuf.append("; ");
        resultBuf.append("age=");
        resultBuf.append(encodeBinary(age));
        resultBuf.append("; ");
        resultBuf.append("consumption=");
        resultBuf.append(encodeBinary(consumption));
        resultBuf.append("; ");
        resultBuf.append("weight=");
        resultBuf.append(weight);
        resultBuf.append("; ");
        resultBuf.append("interests=");
        resultBuf.append(encodeLongArray(interests, "0"));
        resultBuf.append("; ");
        resultBuf.append("bid_price=");
        resultBuf.append(bid_price);
        resultBuf.append("; ");
        if (customer_flag != null && !"".equals(customer_flag)) {
            resultBuf.append("customer_flag=");
            resultBuf.append(customer_flag);
            resultBuf.append("; ");
        }
        resultBuf.append("buyStage=");
        resultBuf.append(encodeIntArray(buyStage));
        resultBuf.append("; ");
        resultBuf.append("focusPoint=");
        resultBuf.append(encodeIntArray(focusPoint));
        resultBuf.append("; ");
        resultBuf.append("carPurpose=");
        resultBuf.append(encodeIntArray(carPurpose));
        resultBuf.append("; ");
        resultBuf.append("budget=");
        resultBuf.append(encodeIntArray(budget));
        resultBuf.append("; ");
        resultBuf.append("contentPreference=");
        resultBuf.append(encodeIntArray(contentPreference));
        resultBuf.append("; ");
        resultBuf.append("placeOrigin=");
        resultBuf.append(encodeIntArray(placeOrigin));
        resultBuf.append("; ");
        resultBuf.append("fuelPreference=");
        resultBuf.append(encodeIntArray(fuelPreference));
        resultBuf.append("; ");
        resultBuf.append("countryPreference=");
        resultBuf.append(encodeIntArray(countryPreference));
        resultBuf.append("; ");
        resultBuf.append("sitPreference=");
        resultBuf.append(encodeIntArray(sitPreference));
        resultBuf.append("; ");
        resultBuf.append("transmissionPreference=");
        resultBuf.append(encodeIntArray(transmissionPreference));
        resultBuf.append("; ");
        resultBuf.append("drivingModePreference=");
        resultBuf.append(encodeIntArray(drivingModePreference));
        resultBuf.append("; ");
        resultBuf.append("displacementPreference=");
        resultBuf.append(encodeIntArray(displacementPreference));
        resultBuf.append("; ");
        resultBuf.append('}');
        return resultBuf.toString();
    }

    /**
     * Field positions are 0 adId, 1 _adId, 2 site, 3 location, 4 area, 5 gender, 6 age, 7
     * consumption, 8 weight, 9 bid_price, 10 interests, 11 customer_flag, 12 to 23 the preference
     * arrays, and 24 dx_ad_type. Fields not reached keep their defaults, and fields past index 24
     * are ignored. A malformed number throws NumberFormatException, and no partial Ad is returned.
     */
    public static Ad decode(String encoded) {
        Ad ad = new Ad();
        char ch;
        int start = 0, size = 0;
         for(int i = 0,c = encoded.length();i < c;i++) {
            ch = encoded.charAt(i);
            // A field is stored only when its closing comma is seen, so location and customer_flag
            // cannot contain commas.
            if (ch == ',') {
                switch (size) {
                    case 0:
                        ad.adId = Long.parseLong(encoded.substring(start, i));
                        break;
                    case 1:
                        ad._adId = Long.parseLong(encoded.substring(start, i));
                        break;
                    case 2:
                        ad.site = Byte.parseByte(encoded.substring(start, i));
                        break;
                    case 3:
                        ad.location = encoded.substring(start, i);
                        break;
                    case 4:
                        ad.area = decodeIntArray(encoded.substring(start, i));
                        break;
                    case 5:
                        ad.gender = Byte.parseByte(encoded.substring(start, i));
                        break;
                    case 6:
                        ad.age = decodeBinary(encoded.substring(start, i));
                        break;
                    case 7:
                        ad.consumption = decodeBinary(encoded.substring(start, i));
                        break;
                    case 8:
                        ad.weight = Byte.parseByte(encoded.substring(start, i));
                        break;
                    case 9:
                        ad.bid_price = Float.parseFloat(encoded.substring(start, i));
                        break;
                    case 10:
                        ad.interests = decodeLongArray(encoded.substring(start, i));
                        break;
                    case 11:
                        // From index 11 on each segment is trimmed; earlier numeric fields are
                        // not, so a space around them makes parsing throw.
                        ad.customer_flag = encoded.substring(start, i).trim();
                        break;
                    case 12:
                        ad.buyStage = decodeAutoIntArray(encoded.substring(start, i).trim());
                        break;
                    case 13:
                        ad.focusPoint = decodeAutoIntArray(encoded.substring(start, i).trim());
                        break;
                    case 14:
                        ad.carPurpose = decodeAutoIntArray(encoded.substring(start, i).trim());
                        break;
                    case 15:
                        ad.budget = decodeAutoIntArray(encoded.substring(start, i).trim());
                        break;
                    case 16:
                        ad.contentPreference = decodeAutoIntArray(encoded.substring(start, i).trim());
                        break;
                    case 17:
                        ad.placeOrigin = decodeAutoIntArray(encoded.substring(start, i).trim());
                        break;
                    case 18:
                        ad.fuelPreference = decodeAutoIntArray(encoded.substring(start, i).trim());
                        break;
                    case 19:
                        ad.countryPreference = decodeAutoIntArray(encoded.substring(start, i).trim());
                        break;
                    case 20:
                        ad.sitPreference = decodeAutoIntArray(encoded.substring(start, i).trim());
                        break;
                    case 21:
                        ad.transmissionPreference = decodeAutoIntArray(encoded.substring(start, i).trim());
                        break;
                    case 22:
                        ad.drivingModePreference = decodeAutoIntArray(encoded.substring(start, i).trim());
                        break;
                    case 23:
                        ad.displacementPreference = decodeAutoIntArray(encoded.substring(start, i).trim());
                        break;
                    case 24:
                        ad.dx_ad_type = Integer.parseInt(encoded.substring(start, i).trim());
                        break;
                }
                // start moves past the comma and size becomes the position of the next field.
                start = i + 1;
                size++;
            }
        }
        // An unterminated last segment is kept only when exactly 24 earlier fields have been read,
        // and then it is taken as the popup ad type. With fewer or more fields the tail is dropped
        // without an error.
        if (start != encoded.length()) {
            if (size == 24) {
                //最后一段未以逗号结尾时，作为弹窗广告类型解析
                int nextComma = encoded.indexOf(",", start);
                if (nextComma == -1) {
                    // E.g. 24 comma-terminated fields followed by " 2" leave start at the space,
                    // and trimming gives dx_ad_type 2.
                    ad.dx_ad_type = Integer.parseInt(encoded.substring(start).trim());
                } else {
                    ad.dx_ad_type = Integer.parseInt(encoded.substring(start, nextComma).trim());
                }
            }
        }
        return ad;
    }

    /**
     * Bits 0 to 3 become labels "1" to "4" joined by ':'. Any of bits 4 to 7 adds a final "5",
     * which uses the colon already appended as its separator. E.g. 5 gives "1:3", 19 gives
     * "1:2:5", 16 gives "5" and 0 gives "0".
     */
    static String encodeBinary(byte b) {
        if (b == 0) {
            return "0";
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int e = (1 << i) & b;
            if (e > 0) {
                buf.append(i + 1).append(":");
            }
        }
        // Masking with 0xff stops a negative byte from sign-extending, so -128 (bit 7 alone) still
        // reaches this branch and yields "5"; without a "5" the trailing colon is removed below.
        if (((b & 0xff) >> 4) > 0) {
            buf.append(5);
        } else if (buf.length() > 1) {
            buf.deleteCharAt(buf.length() - 1);
        }// end if
        return buf.toString();
    }

    /**
     * Reverses encodeBinary one character at a time: each of '1' to '5' sets bit 0 to 4, and every
     * other character, including ':' and '0', is skipped. "1:3" gives 5, "1:2:5" gives 19 and "0"
     * gives 0. A mask that had bits 5 to 7 comes back as bit 4.
     */
    static byte decodeBinary(String s) {
        int result = 0;
        char ch;
        for (int i = 0, c = s.length(); i < c; i++) {
            ch = s.charAt(i);
            switch (ch) {
                case '1':
                    result = result | 1 << 0;
                    break;
                case '2':
                    result = result | 1 << 1;
                    break;
                case '3':
                    result = result | 1 << 2;
                    break;
                case '4':
                    result = result | 1 << 3;
                    break;
                case '5':
                    result = result | 1 << 4;
                    break;
                default:
            }// end switch
        }// end for
        return (byte) result;
    }

    /**
     * 对Long值数组进行编码
     *
     * @param data 数组
     * @return 编码结果，空数组将编码为 "0"。
     */
    static String encodeLongArray(long[] data, String default_value) {
        // Joins the values with ':' and drops the final colon, e.g. {100001, 100004} gives
        // "100001:100004"; null and empty give "0".
        if (data == null || data.length == 0) {
            return "0";
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0, c = data.length; i < c; i++) {
            buf.append(data[i]).append(':');
        }// end for
        buf.deleteCharAt(buf.length() - 1);
        return buf.toString();
    }

    /**
     * 对int值数组进行编码
     *
     * @param data 数组
     * @return 编码结果，空数组将编码为 "0"。
     */
    static String encodeIntArray(int[] data, String default_value) {
        // Produces the same colon list as the one-argument encodeIntArray.
        if (data == null || data.length == 0) {
            return "0";
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0, c = data.length; i < c; i++) {
            buf.append(data[i]).append(':');
        }// end for
        buf.deleteCharAt(buf.length() - 1);
        return buf.toString();
    }

    /**
     * 对类似"100001:100004:100008"的字符串解码为Long值数组
     *
     * @param s 被解码的字符串
     * @return 解码结果
     */
    static long[] decodeLongArray(String s) {
        // Exactly "0" returns the shared EMPTY_INTRESTS, which matches how encodeLongArray writes
        // an empty array. A one-element {0} also encodes as "0" and so decodes as empty. Otherwise
        // each colon-separated part goes through Long.parseLong, and an empty part, as in "" or
        // "1::2", throws NumberFormatException.
        if (s.length() == 1 && s.charAt(0) == '0') {
            return EMPTY_INTRESTS;
        }
        char ch;
        // size starts at 1 and counts colons, so it equals the number of parts added, e.g. "3:7"
        // gives size 2.
        int start = 0, size = 1;
        List<Long> array = new ArrayList<Long>();
        for (int i = 0, c = s.length(); i < c; i++) {
            ch = s.charAt(i);
            if (ch == ':') {
                array.add(Long.parseLong(s.substring(start, i)));
                start = i + 1;
                size++;
            }// end if
        }// end for
        // The last part has no colon after it, so it is added after the loop.
        array.add(Long.parseLong(s.substring(start)));

        long[] result = new long[size];
        for (int i = 0, c = array.size(); i < c; i++) {
            result[i] = array.get(i);
        }// end for
        return result;
    }

    /**
     * 对int值数组进行编码
     *
     * @param data 数组
     * @return 编码结果，空数组将编码为 "0"。
     */
    static String encodeIntArray(int[] data) {
        if (data == null || data.length == 0) {
            return "0";
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0, c = data.length; i < c; i++) {
            buf.append(data[i]).append(':');
        }// end for
        buf.deleteCharAt(buf.length() - 1);
        return buf.toString();
    }

    /**
     * 对类似"100001:100004:100008"的字符串解码为int值数组
     *
     * @param s 被解码的字符串
     * @return 解码结果
     */
    static int[] decodeIntArray(String s) {
        // Parses the same way as decodeLongArray but with Integer.parseInt; "0" returns the shared
        // EMPTY_AREAS, and values outside int range throw NumberFormatException.
        if (s.length() == 1 && s.charAt(0) == '0') {
            return EMPTY_AREAS;
        }
        char ch;
        int start = 0, size = 1;
        List<Integer> array = new ArrayList<Integer>();
        for (int i = 0, c = s.length(); i < c; i++) {
            ch = s.charAt(i);
            if (ch == ':') {
                array.add(Integer.parseInt(s.substring(start, i)));
                start = i + 1;
                size++;
            }// end if
        }// end for
        array.add(Integer.parseInt(s.substring(start)));

        int[] result = new int[size];
        for (int i = 0, c = array.size(); i < c; i++) {
            result[i] = array.get(i);
        }// end for
        return result;
    }

    /**
     * 对类似"100001:100004:100008"的字符串解码为int值数组
     *
     * @param s 被解码的字符串
     * @return 解码结果
     */
    static int[] decodeAutoIntArray(String s) {
        // Null, blank or exactly "0" give a new empty array on each call. "0" is compared
        // untrimmed, but decode trims before calling. Other input is split on ':' as in
        // decodeIntArray, e.g. "2:5" gives {2, 5}.
        if (null == s || "".equals(s.trim()) || s.equals("0")) {
            return new int[0];
        }
        char ch;
        int start = 0, size = 1;
        List<Integer> array = new ArrayList<Integer>();
        for (int i = 0, c = s.length(); i < c; i++) {
            ch = s.charAt(i);
            if (ch == ':') {
                array.add(Integer.parseInt(s.substring(start, i)));
                start = i + 1;
                size++;
            }// end if
        }// end for
        array.add(Integer.parseInt(s.substring(start)));

        int[] result = new int[size];
        for (int i = 0, c = array.size(); i < c; i++) {
            result[i] = array.get(i);
        }// end for
        return result;
    }
}
