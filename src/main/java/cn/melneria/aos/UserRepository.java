/*
 * Reads and writes user records in memcached and turns stored byte arrays into User objects. find
 * fetches a key, decodes it with decodeBytes and falls back to User.NEW_USER. decodeBytes reads
 * fixed offsets with decodeByte2 and decodeByte4, then passes each trailing four-byte value to
 * autoInterest, which files it by decimal prefix. setMemCachedClient must run before any other
 * instance method, since all cache access goes through mcc.
 */
package cn.melneria.aos;

import com.whalin.MemCached.MemCachedClient;

import java.util.Date;

/**
 * User的存储仓库
 * 
 * @see User
 */
public class UserRepository {

    MemCachedClient mcc;

    void setMemCachedClient(MemCachedClient mcc) {
        this.mcc = mcc;
    }

    /**
     * 通用方法
     */
    public User find(String userId) {
        User result = null;
        // A key that exists but holds null still ends in the default below.
        if (mcc.keyExists(userId)) {
            byte[] bytes = (byte[]) mcc.get(userId);
            if (bytes != null) {
                result = decodeBytes(bytes);
                if (result != User.NEW_USER) {
                    result.userId = userId;
                }
            }
        }

        if (result == null) {
            // Callers receive the shared instance, not a copy.
            result = User.NEW_USER;
        }

        return result;

    }

    /**
     * 根据cookie设置获得用户行为数据
     */
    public void setUserCookie4MC(String cookie, byte[] value) {
        // The entry expires one hour (3600000 ms) after the write.
        mcc.set(cookie, value, new Date(System.currentTimeMillis() + 3600000));
    }

    /**
     * 根据cookie或者用户ID获得数据
     */
    public String findValue(String key) {
        // An absent key yields the empty string; any other stored object is returned through its
        // toString.
        Object value = mcc.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * decode bytes to an user
     */
    public static User decodeBytes(byte[] bytes) {
        // A one-byte record means no profile.
        if (bytes.length == 1) {
            return User.NEW_USER;
        } else {
            User result = new User();
            result.gender = bytes[0];
            result.age = bytes[1];
            result.consumption = bytes[2];
            // Layout: 0 gender, 1 age, 2 consumption, 3-4 area, 5 algorithm, then i1 to i15 at 6,
            // 10, …, 62, ending at byte 65.
            result.area = decodeByte2(bytes, 3);
            result.algorithm = bytes[5];
            result.i1 = decodeByte4(bytes, 6);
            result.i2 = decodeByte4(bytes, 10);
            result.i3 = decodeByte4(bytes, 14);
            result.i4 = decodeByte4(bytes, 18);
            result.i5 = decodeByte4(bytes, 22);
            result.i6 = decodeByte4(bytes, 26);
            result.i7 = decodeByte4(bytes, 30);
            result.i8 = decodeByte4(bytes, 34);
            result.i9 = decodeByte4(bytes, 38);
            result.i10 = decodeByte4(bytes, 42);
            result.i11 = decodeByte4(bytes, 46);
            result.i12 = decodeByte4(bytes, 50);
            result.i13 = decodeByte4(bytes, 54);
            result.i14 = decodeByte4(bytes, 58);
            result.i15 = decodeByte4(bytes, 62);
            if (bytes.length > 65) {
                // Extra values start at byte 66 in steps of four, and a shorter tail is ignored: a
                // 73-byte record yields only the value at 66, while a 74-byte record also yields
                // the one at 70.
                for (int i = 66; i + 4 <= bytes.length; i += 4) {
                    autoInterest(result, decodeByte4(bytes, i));
                }
            }
            return result;
        }
    }

    /**
     * 兴趣自动置位
     */
    static void autoInterest(User result, long userI) {
        String interestStr = String.valueOf(userI);
        // Matching uses the decimal text, so 2240003 goes to budget. Negative values and unmatched
        // prefixes are dropped silently.
        if (interestStr.startsWith("221")) {
            result.buyStage.add(Integer.valueOf(interestStr));
        } else if (interestStr.startsWith("222")) {
            result.focusPoint.add(Integer.valueOf(interestStr));
        } else if (interestStr.startsWith("223")) {
            result.carPurpose.add(Integer.valueOf(interestStr));
        } else if (interestStr.startsWith("224")) {
            result.budget.add(Integer.valueOf(interestStr));
        } else if (interestStr.startsWith("225")) {
            result.contentPreference.add(Integer.valueOf(interestStr));
        } else if (interestStr.startsWith("226")) {
            result.placeOrigin.add(Integer.valueOf(interestStr));
        } else if (interestStr.startsWith("227")) {
            result.fuelPreference.add(Integer.valueOf(interestStr));
        } else if (interestStr.startsWith("228")) {
            result.countryPreference.add(Integer.valueOf(interestStr));
        } else if (interestStr.startsWith("229")) {
            result.sitPreference.add(Integer.valueOf(interestStr));
        } else if (interestStr.startsWith("230")) {
            result.transmissionPreference.add(Integer.valueOf(interestStr));
        } else if (interestStr.startsWith("231")) {
            result.drivingModePreference.add(Integer.valueOf(interestStr));
        } else if (interestStr.startsWith("232")) {
            result.displacementPreference.add(Integer.valueOf(interestStr));
        }
    }

    static long decodeByte4(byte[] bytes, int start) {
        // Big-endian. The first byte is sign-extended and the rest are masked, so {0,1,2,3} gives
        // 66051.
        return ((long) bytes[start] << 24) | ((0xffL & bytes[start + 1]) << 16) | ((0xffL & bytes[start + 2]) << 8)
                | ((0xffL & bytes[start + 3]));
    }

    static int decodeByte2(byte[] bytes, int start) {
        // Both bytes are masked, so {0x01,0x02} gives 258.
        return ((0xff & bytes[start]) << 8) | (0xff & bytes[start + 1]);
    }

}
