/*
 * Checks the two conversions StreamManager makes to start-code form: avccToAnnexB on a
 * configuration record and lengthPrefixedToAnnexB on length-prefixed units. Each output is
 * compared with START placed before each unit. Separate tests cover input cut short, where the
 * output keeps what was converted before the cut, and input the methods cannot parse, which comes
 * back as the same array. The static helpers are reused by StreamManagerTest.
 */
package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnexBTest {
    static final byte[] START = {0, 0, 0, 1};
    /**
     * 25 bytes, matching the two-byte length 0, 25 that avcc() writes before it.
     */
    static final byte[] SPS = filled(25, 0x67);
    /**
     * Four bytes, matching the length 0, 4 that avcc() writes before it.
     */
    static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /**
     * Joins the parts in argument order into one new array.
     */
    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** The comment's example: 01 xx xx xx FF E1 00 19 SPS 01 00 04 PPS. */
    static byte[] avcc() {
        return concat(new byte[]{1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE1, 0, 25}, SPS, new byte[]{1, 0, 4}, PPS);
    }

    @Test
    public void avccBecomesStartCodedSpsAndPps() {
        byte[] annexB = StreamManager.INSTANCE.avccToAnnexB(avcc());
        // SPS and PPS each come out after their own four-byte START, with their length fields
        // gone.
        assertArrayEquals(concat(START, SPS, START, PPS), annexB);
    }

    @Test
    public void truncatedAvccKeepsWhatWasWritten() {
        byte[] avcc = avcc();
        // Dropping the last byte cuts PPS short, so only the start-coded SPS is expected.
        assertArrayEquals(concat(START, SPS), StreamManager.INSTANCE.avccToAnnexB(Arrays.copyOf(avcc, avcc.length - 1)));
    }

    @Test
    public void avccPassesThroughWhatItCannotParse() {
        // Starts with 2 where avcc() starts with 1.
        byte[] notAvcc = {2, 1, 2, 3, 4, 5, 6, 7};
        byte[] annexB = concat(START, SPS);
        // assertSame requires the very same array back, not an equal copy.
        assertSame(notAvcc, StreamManager.INSTANCE.avccToAnnexB(notAvcc));
        assertSame(annexB, StreamManager.INSTANCE.avccToAnnexB(annexB));
        // Empty input gives null here, whereas lengthPrefixedToAnnexB hands an empty array back
        // unchanged.
        assertNull(StreamManager.INSTANCE.avccToAnnexB(new byte[0]));
    }

    @Test
    public void lengthPrefixedNalsBecomeStartCoded() throws IOException {
        byte[] first = {0x65, 1, 2, 3, 4};
        byte[] second = {0x41, 9};
        // The four-byte prefixes 0, 0, 0, 5 and 0, 0, 0, 2 give the lengths of first and second.
        byte[] data = concat(new byte[]{0, 0, 0, 5}, first, new byte[]{0, 0, 0, 2}, second);
        assertArrayEquals(concat(START, first, START, second), StreamManager.INSTANCE.lengthPrefixedToAnnexB(data));
        // A length that overruns the data stops parsing after what was already converted.
        byte[] overrun = concat(new byte[]{0, 0, 0, 5}, first, new byte[]{0, 0, 0, 9}, second);
        // The second prefix claims 9 bytes where only 2 follow.
        assertArrayEquals(concat(START, first), StreamManager.INSTANCE.lengthPrefixedToAnnexB(overrun));
    }

    @Test
    public void lengthPrefixedPassesThroughWhatItCannotParse() throws IOException {
        byte[] annexB = concat(START, PPS);
        // A zero length followed by one byte makes the input unparseable, so it comes back
        // unchanged.
        byte[] zeroLength = {0, 0, 0, 0, 7};
        byte[] empty = new byte[0];
        assertSame(annexB, StreamManager.INSTANCE.lengthPrefixedToAnnexB(annexB));
        assertSame(zeroLength, StreamManager.INSTANCE.lengthPrefixedToAnnexB(zeroLength));
        assertSame(empty, StreamManager.INSTANCE.lengthPrefixedToAnnexB(empty));
    }
}
