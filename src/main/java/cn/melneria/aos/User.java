/*
 * Holds one visitor's profile decoded from a cached byte record: demographic bytes, an area code,
 * an algorithm byte, fifteen numeric slots i1 to i15, and twelve lists of interest codes grouped
 * by category. UserRepository.decodeBytes fills the fields in record order and appends to the
 * lists. toString prints every field in a fixed order. Two shared static instances stand in for
 * users with no stored profile, so code that receives them must not change their fields or lists.
 */
package cn.melneria.aos;

import java.util.ArrayList;
import java.util.List;

public class User {
    /**
     * Not part of the byte record; UserRepository.find sets it from the cache key after decoding.
     */
    public String userId;
    public byte gender;
    /**
     * Raw byte from the record; toString passes it, like consumption, through Ad.encodeBinary
     * instead of printing the number.
     */
    public byte age;
    public byte consumption;
    /**
     * Decoded from two unsigned bytes, so it lies between 0 and 65535.
     */
    public int area;

    /**
     * Package-private, unlike the other fields, so only code in cn.melneria.aos can read or set
     * it.
     */
    byte algorithm;
    /**
     * i1 to i15 each come from a four-byte signed value, so they stay in the int range even though
     * declared long.
     */
    public long i1;
    public long i2;
    public long i3;
    public long i4;
    public long i5;
    public long i6;
    public long i7;
    public long i8;
    public long i9;
    public long i10;
    public long i11;
    public long i12;
    public long i13;
    public long i14;
    public long i15;
    /**
     * The decoder never sets it, so it stays null unless other code assigns it, and toString then
     * prints null.
     */
    public String aiInterest;

    /**
     * Each instance gets its own empty list. The decoder adds codes whose decimal text starts with
     * a category prefix, from 221 for this list to 232 for displacementPreference, in record
     * order.
     */
    public List<Integer> buyStage = new ArrayList<Integer>();
    public List<Integer> focusPoint = new ArrayList<Integer>();
    public List<Integer> carPurpose = new ArrayList<Integer>();
    public List<Integer> budget = new ArrayList<Integer>();
    public List<Integer> contentPreference = new ArrayList<Integer>();
    public List<Integer> placeOrigin = new ArrayList<Integer>();
    public List<Integer> fuelPreference = new ArrayList<Integer>();
    public List<Integer> countryPreference = new ArrayList<Integer>();
    public List<Integer> sitPreference = new ArrayList<Integer>();
    public List<Integer> transmissionPreference = new ArrayList<Integer>();
    public List<Integer> drivingModePreference = new ArrayList<Integer>();
    public List<Integer> displacementPreference = new ArrayList<Integer>();

    public String toString() {
        // Every pair, including the last, is followed by "; ", so output ends with "; }". Lists
        // print through their own toString, for example [2210005], and empty ones as [].
        StringBuffer resultBuf = new StringBuffer();
        resultBuf.append("User{");

        resultBuf.append("userId=");
        resultBuf.append(userId);
        resultBuf.append("; ");

        resultBuf.append("gender=");
        resultBuf.append(gender);
        resultBuf.append("; ");

        resultBuf.append("age=");
        resultBuf.append(Ad.encodeBinary(age));
        resultBuf.append("; ");

        resultBuf.append("consumption=");
        resultBuf.append(Ad.encodeBinary(consumption));
        resultBuf.append("; ");

        resultBuf.append("area=");
        resultBuf.append(area);
        resultBuf.append("; ");

        resultBuf.append("algorithm=");
        resultBuf.append(algorithm);
        resultBuf.append("; ");

        resultBuf.append("i1=");
        resultBuf.append(i1);
        resultBuf.append("; ");

        resultBuf.append("i2=");
        resultBuf.append(i2);
        resultBuf.append("; ");

        resultBuf.append("i3=");
        resultBuf.append(i3);
        resultBuf.append("; ");

        resultBuf.append("i4=");
        resultBuf.append(i4);
        resultBuf.append("; ");

        resultBuf.append("i5=");
        resultBuf.append(i5);
        resultBuf.append("; ");

        resultBuf.append("i6=");
        resultBuf.append(i6);
        resultBuf.append("; ");

        resultBuf.append("i7=");
        resultBuf.append(i7);
        resultBuf.append("; ");

        resultBuf.append("i8=");
        resultBuf.append(i8);
        resultBuf.append("; ");

        resultBuf.append("i9=");
        resultBuf.append(i9);
        resultBuf.append("; ");

        resultBuf.append("i10=");
        resultBuf.append(i10);
        resultBuf.append("; ");

        resultBuf.append("i11=");
        resultBuf.append(i11);
        resultBuf.append("; ");

        resultBuf.append("i12=");
        resultBuf.append(i12);
        resultBuf.append("; ");

        resultBuf.append("i13=");
        resultBuf.append(i13);
        resultBuf.append("; ");

        resultBuf.append("i14=");
        resultBuf.append(i14);
        resultBuf.append("; ");

        resultBuf.append("i15=");
        resultBuf.append(i15);
        resultBuf.append("; ");

        resultBuf.append("buyStage=");
        resultBuf.append(buyStage);
        resultBuf.append("; ");

        resultBuf.append("focusPoint=");
        resultBuf.append(focusPoint);
        resultBuf.append("; ");

        resultBuf.append("carPurpose=");
        resultBuf.append(carPurpose);
        resultBuf.append("; ");

        resultBuf.append("budget=");
        resultBuf.append(budget);
        resultBuf.append("; ");

        resultBuf.append("contentPreference=");
        resultBuf.append(contentPreference);
        resultBuf.append("; ");

        resultBuf.append("placeOrigin=");
        resultBuf.append(placeOrigin);
        resultBuf.append("; ");

        resultBuf.append("fuelPreference=");
        resultBuf.append(fuelPreference);
        resultBuf.append("; ");

        resultBuf.append("countryPreference=");
        resultBuf.append(countryPreference);
        resultBuf.append("; ");

        resultBuf.append("sitPreference=");
        resultBuf.append(sitPreference);
        resultBuf.append("; ");

        resultBuf.append("transmissionPreference=");
        resultBuf.append(transmissionPreference);
        resultBuf.append("; ");

        resultBuf.append("drivingModePreference=");
        resultBuf.append(drivingModePreference);
        resultBuf.append("; ");

        resultBuf.append("displacementPreference=");
        resultBuf.append(displacementPreference);
        resultBuf.append("; ");

        resultBuf.append("aiInterest=");
        resultBuf.append(aiInterest);
        resultBuf.append("; ");

        resultBuf.append('}');
        return resultBuf.toString();
    }

    /**
     * Shared default for a missing or one-byte record; all fields are zero, null or empty.
     */
    public static final User NEW_USER = new User();
    /**
     * Same as NEW_USER except that age is 2; built once at class load.
     */
    public static final User NEW_AUTO_USER = createAutoUser();

    static User createAutoUser() {
        User u = new User();
        u.age = 2;
        return u;
    }
}
