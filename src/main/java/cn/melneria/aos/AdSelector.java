/*
 * Keeps a fixed-size ring of the most recently recorded ad ids and uses it to avoid picking an ad
 * that appeared in the last few records. Each slot pairs an ad id with a userAlgo value and an
 * interest list. add writes at pos and wraps it to zero; recover and notRecently walk backwards
 * from pos-1. The select methods call notRecently on candidates, starting from a random index.
 * specListMapping remembers which slots each spec wrote, so reset(String) can blank them.
 */
package cn.melneria.aos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AdSelector {
    /**
     * Shared by every instance and seeded once from the clock when the class loads.
     */
    static Random random = new Random(System.currentTimeMillis());
    /**
     * Row 0 holds ad ids and row 1 the userAlgo value written into the same slot; both rows always
     * have the constructor's size.
     */
    private long[][] ring;
    /**
     * Maps a slot index to the interest list recorded with it; a later add into the same slot
     * replaces the list.
     */
    private Map<Integer, List<Interest>> interestsListMapping;
    /**
     * Maps each spec to the slot indexes it last wrote; a slot written again leaves the lists of
     * other specs, and reset() empties them all.
     */
    private Map<String, List<Integer>> specListMapping;
    /**
     * Next slot to write, so pos-1 (wrapped) is the newest record.
     */
    private int pos;
    /**
     * Counts all adds since the last reset() and is not capped at the ring size; the scans use it
     * to skip slots that were never written.
     */
    private int count;
    /**
     * Read here only by toString.
     */
    public short area;

    public AdSelector(int size) {
        ring = new long[2][size];
        interestsListMapping = new HashMap<Integer, List<Interest>>();
        specListMapping = new HashMap<String, List<Integer>>();
    }

    /**
     * Records only an ad id; row 1 and the mappings for that slot keep whatever an earlier add
     * left there.
     */
    @Deprecated
    public synchronized void add(long v) {
        if (pos < ring[0].length) {
            ring[0][pos++] = v;
        }
        if (pos == ring[0].length) {
            pos = 0;
        }
        count++;
    }

    /**
     * Writes all three parts of one record into the same slot, so recover can return them
     * together; the slot index is also appended to spec's list.
     */
    public synchronized void add(long adId, long userAlgo, List<Interest> interests, String spec) {
        if (pos < ring[0].length) {
            ring[0][pos] = adId;
            ring[1][pos] = userAlgo;
            interestsListMapping.put(pos, interests);
            List<Integer> posList = specListMapping.get(spec);
            if (null == posList) {
                posList = new ArrayList<Integer>();
                specListMapping.put(spec, posList);
            }
            for (List<Integer> owned : specListMapping.values()) {
                owned.remove(Integer.valueOf(pos));
            }
            posList.add(pos);
            pos++;
        }
        // Wrapping right after the write keeps pos in range; with size 0 nothing is stored and pos
        // stays 0, though count still grows.
        if (pos == ring[0].length) {
            pos = 0;
        }
        count++;
    }

    /**
     * Scans up to recent slots, newest first, and returns {userAlgo as a boxed Long, interest
     * list} for the first slot whose id is adId, or null when none matches.
     */
    public synchronized Object[] recover(long adId, int recent) {
        int length = ring[0].length;
        if (recent > length) {
            recent = length;
        }
        // Before the ring has filled, this keeps the scan from reaching slots that were never
        // written.
        if (recent > count) {
            recent = count;
        }
        for (int i = 0; i < recent; i++) {
            // Steps back from the newest slot and wraps: with size 4, pos 1 and recent 3, the
            // slots checked are 0, 3, then 2.
            int j = pos - i - 1;
            if (j < 0) {
                j = length + j;
            }
            if (adId == ring[0][j]) {
                Object[] resultArray = new Object[2];
                resultArray[0] = ring[1][j];
                resultArray[1] = interestsListMapping.get(j);
                return resultArray;
            }
        }
        return null;
    }

    public int size() {
        return count;
    }

    /**
     * Runs the same backward scan as recover but only compares ids. Returns true when v is absent
     * from the last recent records, and also when recent or count is 0. Unlike add and recover, it
     * does not lock the instance.
     */
    public boolean notRecently(int recent, long v) {
        int length = ring[0].length;
        if (recent > length) {
            recent = length;
        }
        if (recent > count) {
            recent = count;
        }
        for (int i = 0; i < recent; i++) {
            int j = pos - i - 1;
            if (j < 0) {
                j = length + j;
            }
            if (v == ring[0][j]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for an empty list; for a single ad, mustSelect returns it whatever its history.
     */
    public Ad selectAd(List<Ad> adList, boolean mustSelect, int recent) {
        int size = adList.size();
        if (size == 0) {
            return null;
        }
        if (size == 1) {
            Ad ad = adList.get(0);
            if (mustSelect) {
                return ad;
            } else {
                if (notRecently(recent, ad.adId)) {
                    return ad;
                }
                return null;
            }
        }
        // Starts at a random index so repeated calls spread over the list. It then walks forward
        // to the end and backward from index-1, so every ad is tried before giving up.
        int index = random.nextInt(size);
        Ad ad = adList.get(index);
        if (notRecently(recent, ad.adId)) {
            return ad;
        }
        for (int i = index; i < size; i++) {
            Ad ad2 = adList.get(i);
            if (notRecently(recent, ad2.adId)) {
                return ad2;
            }
        }
        for (int i = index - 1; i >= 0; i--) {
            Ad ad2 = adList.get(i);
            if (notRecently(recent, ad2.adId)) {
                return ad2;
            }
        }
        // When every ad was shown recently, mustSelect falls back to the first random pick.
        if (mustSelect) {
            return ad;
        }
        return null;
    }

    /**
     * With randomly false, the first entry is returned without checking history. Otherwise it runs
     * the same random-start scan as selectAd, but returns null when everything was shown recently.
     */
    public AdScore selectAdScore(List<AdScore> adList, int recent, boolean randomly) {
        int size = adList.size();
        if (size == 0) {
            return null;
        }
        if (!randomly) {
            return adList.get(0);
        }
        if (size == 1) {
            AdScore adScore = adList.get(0);
            if (notRecently(recent, adScore.adId)) {
                return adScore;
            } else {
                return null;
            }
        }
        int index = random.nextInt(size);
        AdScore adScore = adList.get(index);
        if (notRecently(recent, adScore.adId)) {
            return adScore;
        }
        for (int i = index; i < size; i++) {
            AdScore adScore2 = adList.get(i);
            if (notRecently(recent, adScore2.adId)) {
                return adScore2;
            }
        }
        for (int i = index - 1; i >= 0; i--) {
            AdScore adScore2 = adList.get(i);
            if (notRecently(recent, adScore2.adId)) {
                return adScore2;
            }
        }
        return null;
    }

    /**
     * Zeroes both rows and drops the interest list for each slot this spec wrote, then empties the
     * spec's list. pos and count are left alone, so the zeroed slots still fall inside later
     * scans.
     */
    public synchronized void reset(String spec) {
        List<Integer> posList = specListMapping.get(spec);
        if (null != posList) {
            for (Integer pos : posList) {
                ring[0][pos] = 0;
                ring[1][pos] = 0;
                interestsListMapping.remove(pos);
            }
            posList.clear();
        }
    }

    /**
     * Rewinds pos and count, zeroes both rows and forgets every spec's slots and interest lists,
     * so later scans see no earlier records.
     */
    public synchronized void reset() {
        pos = 0;
        count = 0;
        specListMapping.clear();
        interestsListMapping.clear();
        for (long[] row : ring) {
            Arrays.fill(row, 0);
        }
    }

    @Override
    public String toString() {
        // Shows the id row, pos, count and area; row 1 and the mappings are not included.
        StringBuffer resultBuf = new StringBuffer();
        resultBuf.append("AdSelector{");
        resultBuf.append("ring=");
        resultBuf.append(Ad.encodeLongArray(ring[0], "0"));
        resultBuf.append("; ");
        resultBuf.append(", pos=");
        resultBuf.append(pos);
        resultBuf.append("; ");
        resultBuf.append(", count=");
        resultBuf.append(count);
        resultBuf.append("; ");
        resultBuf.append(", area=");
        resultBuf.append(area);
        resultBuf.append("; ");
        resultBuf.append('}');
        return resultBuf.toString();
    }
}
