/*
 * Checks UserRepository both against a running memcached and on hand-built byte arrays. The live
 * test encodes JSON profiles with AutoUserMc, stores them with setUserCookie4MC, reads them back
 * with find and compares each decoded field. The other two tests call the static decoders directly
 * and need no server. The arrays show a 66-byte fixed head followed by 4-byte car preference
 * codes.
 */
package cn.melneria.aos;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Visitor profiles stored in memcached on 127.0.0.1:11211 and the byte layout they are read from.
 */
public class UserRepositoryTest {

    /**
     * Runs AutoUserMc's encoder on the parsed JSON, giving the bytes a stored profile holds.
     */
    private static byte[] encode(String json) {
        return new AutoUserMc(JSONObject.parseObject(json), "u").encodeBytes();
    }

    @Test
    public void storesAndReadsAVisitorProfile() {
        AOSFactory factory = AOSFactoryTest.newFactory();
        try {
            UserRepository repository = factory.getUserRepository();
            // The nanoTime suffix gives each run fresh keys, so entries left by earlier runs
            // cannot satisfy the lookups.
            String id = "profile-" + System.nanoTime();
            byte[] bytes = encode("{\"consumption\":\"13\",\"area\":\"4401\",\"interests\":\"1001,-2,3000000000\"}");
            assertEquals(66, bytes.length);
            repository.setUserCookie4MC(id, bytes);

            User user = repository.find(id);
            assertEquals(id, user.userId);
            assertEquals(5, user.consumption);
            assertEquals(4401, user.area);
            assertEquals(1, user.algorithm);
            assertEquals(1001, user.i1);
            assertEquals(-2, user.i2);
            // 3000000000 does not fit in an int, so its four bytes read back signed: 3000000000 -
            // 4294967296 = -1294967296.
            assertEquals(3000000000L - (1L << 32), user.i3);
            // Only three interests were given, so the fourth slot stays 0.
            assertEquals(0, user.i4);
            assertSame(User.NEW_USER, repository.find(id + "-missing"));
            repository.setUserCookie4MC(id + "-blank", new byte[]{0});
            // A one-byte value is too short to decode and yields the shared NEW_USER instance, the
            // same as an absent key.
            assertSame(User.NEW_USER, repository.find(id + "-blank"));
            assertNull(User.NEW_USER.userId);

            bytes = encode("{\"consumption\":\"1\",\"area\":\"\",\"interests\":\"1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,2210005\"}");
            // The sixteenth interest adds four bytes past the 66-byte head, and decodeBytes reads
            // it as a car preference code, so 2210005 lands in buyStage.
            assertEquals(70, bytes.length);
            assertEquals(Collections.singletonList(2210005), UserRepository.decodeBytes(bytes).buyStage);

            // findValue gives an empty string, not null, for a key never set; a raw string stored
            // with mcc.set reads back unchanged.
            assertEquals("", repository.findValue("rt_" + id));
            repository.mcc.set("rt_" + id, "{\"serialIds\":\"1002\"}");
            assertEquals("{\"serialIds\":\"1002\"}", repository.findValue("rt_" + id));
        } finally {
            // Runs in finally so the factory is shut down even when an assertion fails.
            factory.shutdown();
        }
    }

    @Test
    public void carPreferenceCodesAfterByte66GoToTheirListsByPrefix() {
        byte[] head = encode("{\"consumption\":\"1\",\"area\":\"\",\"interests\":\"7\"}");
        int[] tail = {2210005, 2240003, 2320001, 2330001, -2210005};
        // Leaves room for five 4-byte codes after the 66-byte head, plus three trailing bytes.
        byte[] bytes = Arrays.copyOf(head, head.length + tail.length * 4 + 3);
        for (int i = 0; i < tail.length; i++) {
            for (int b = 0; b < 4; b++) {
                // Writes each code big-endian by shifting 24, 16, 8, then 0 and keeping the low
                // byte, so 2210005 becomes 00 21 B8 D5.
                bytes[66 + i * 4 + b] = (byte) (tail[i] >> (24 - 8 * b));
            }
        }
        // The three trailing bytes, one set to 0x21, are fewer than a code's four and add nothing
        // to the checked lists.
        bytes[bytes.length - 3] = 0x21;

        User user = UserRepository.decodeBytes(bytes);
        assertEquals(7, user.i1);
        assertEquals(Collections.singletonList(2210005), user.buyStage);
        assertEquals(Collections.singletonList(2240003), user.budget);
        assertEquals(Collections.singletonList(2320001), user.displacementPreference);
        // Neither 2330001 nor -2210005 reaches any checked list, so focusPoint stays empty.
        assertEquals(Collections.emptyList(), user.focusPoint);
    }

    @Test
    public void fixedFieldsAreBigEndianWithSignedFourByteValues() {
        // Two bytes are read unsigned, high byte first: 1*256 + 2 = 258, and 0xffff gives 65535,
        // not -1.
        assertEquals(258, UserRepository.decodeByte2(new byte[]{1, 2}, 0));
        assertEquals(65535, UserRepository.decodeByte2(new byte[]{(byte) 0xff, (byte) 0xff}, 0));
        // Four bytes from offset 1 give 0x00010203 = 65536 + 512 + 3 = 66051, while four 0xff
        // bytes read as signed -1.
        assertEquals(66051, UserRepository.decodeByte4(new byte[]{9, 0, 1, 2, 3}, 1));
        assertEquals(-1, UserRepository.decodeByte4(new byte[]{-1, -1, -1, -1}, 0));
        assertSame(User.NEW_USER, UserRepository.decodeBytes(new byte[]{3}));
    }
}
