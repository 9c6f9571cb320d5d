/*
 * Decodes comma-separated ad lines with Ad.decode and checks the bit-slot helpers and the specs an
 * ad is served on. List fields use ':' separators. Age and consumption become bit sets, where slot
 * n sets bit n-1.
 */
package cn.melneria.aos;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Decoding of ad lines and the specs an ad is served on.
 */
public class AdTest {

    @Test
    public void decodesAll25FieldsByPosition() {
        // Worked values: location "news:2:4" yields specs news:2 and news:4. Age "1:3" sets bits 0
        // and 2, giving 5. Consumption "2:5" gives 0x2 | 0x10 = 0x12. The spaces around " cA " and
        // " 2 " are trimmed. Targeting fields are set, so the ad is not interest-only.
        Ad ad = Ad.decode("5,105,3,news:2:4,4401:4402,1,1:3,2:5,-1,2.5,1001:1002, cA ,2210001,2220001,"
                + "2230001,2240001:2240002,2250001,2260001,2270001,2280001,2290001,2300001,2310001,2320001, 2 ");
        assertEquals(5, ad.adId);
        assertEquals(105, ad._adId);
        assertEquals(3, ad.site);
        assertArrayEquals(new int[]{4401, 4402}, ad.area);
        assertEquals(1, ad.gender);
        assertEquals(5, ad.age);
        assertEquals(0x12, ad.consumption);
        assertEquals(-1, ad.weight);
        assertEquals(2.5f, ad.bid_price, 0f);
        assertArrayEquals(new long[]{1001, 1002}, ad.interests);
        assertEquals("cA", ad.customer_flag);
        assertArrayEquals(new int[]{2210001}, ad.buyStage);
        assertArrayEquals(new int[]{2240001, 2240002}, ad.budget);
        assertArrayEquals(new int[]{2320001}, ad.displacementPreference);
        assertEquals(2, ad.dx_ad_type);
        assertArrayEquals(new String[]{"news:2", "news:4"}, ad.getSpecs());
        assertFalse(ad.isOnlyInterest());

        // This line has 26 fields. The 25th sets dx_ad_type to 1, and the extra trailing 9 is
        // ignored.
        assertEquals(1, Ad.decode("5,105,3,news,0,0,0,0,0,0,0,c,0,0,0,0,0,0,0,0,0,0,0,0,1,9").dx_ad_type);
    }

    @Test
    public void aShortLineKeepsDefaultsForTheMissingFields() {
        // A 14-field line fills the first 14 fields. focusPoint stays empty and dx_ad_type stays
        // 0, while area "0" decodes to an empty array.
        Ad ad = Ad.decode("5,105,3,news,0,0,0,0,0,0,1001,c,2210001,3");
        assertArrayEquals(new int[]{2210001}, ad.buyStage);
        assertEquals(0, ad.focusPoint.length);
        assertEquals(0, ad.dx_ad_type);
        assertEquals(0, ad.area.length);
        // buyStage is set, so the ad is not interest-only.
        assertFalse(ad.isOnlyInterest());
        // Only interests are set and the car fields are 0 or empty, so this ad is interest-only.
        assertTrue(Ad.decode("5,105,3,news,0,0,0,0,0,0,1001,c,0,0,").isOnlyInterest());
    }

    @Test(expected = NumberFormatException.class)
    public void aTrailingColonInAListThrows() {
        // The empty element after the colon is parsed as a number and throws.
        Ad.decode("5,105,3,news,0,0,0,0,0,0,1001:,c,");
    }

    @Test
    public void aLocationWithoutSpecsServesAllSixSitesAndSitesMatchWholeNumbers() {
        // A location without ':' expands to all six specs, home:1 to home:6. isSpecSite compares
        // whole numbers, so home:13 matches neither home:1 nor home:3.
        Ad ad = Ad.decode("5,105,3,home,0,0,0,0,0,0,0,c,");
        assertArrayEquals(new String[]{"home:1", "home:2", "home:3", "home:4", "home:5", "home:6"}, ad.getSpecs());
        assertTrue(ad.isSpecSite("home:3"));
        assertFalse(ad.isSpecSite("home:13"));
    }

    @Test
    public void bitSlotsEncodeAndDecode() {
        // "1:3" gives bits 0 and 2, which is 5, and 5 encodes back to "1:3". 0x11 gives "1:5", and
        // 0 gives "0". AutoUserMc.decodeBinary reads digits 1, 3 and 5 as 0x15 and skips the 'x'.
        assertEquals(5, Ad.decodeBinary("1:3"));
        assertEquals("1:3", Ad.encodeBinary((byte) 5));
        assertEquals("1:5", Ad.encodeBinary((byte) 0x11));
        assertEquals("0", Ad.encodeBinary((byte) 0));
        assertEquals(0x15, AutoUserMc.decodeBinary("135x"));
    }
}
