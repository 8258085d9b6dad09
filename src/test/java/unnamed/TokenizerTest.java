/*
 * Checks Tokenizer splitting and the StringUtil and TimeUtil helpers by comparing fixed inputs
 * with expected outputs. No emulator or server is started. The only global state touched, the
 * TimeUtil offset, is reset to 0 in a finally block.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Tokenizer, and the string and clock rules the program's callers rely on. */
public class TokenizerTest {

    /**
     * Drains the tokenizer and brackets each token, so an empty token or a merged pair would show
     * in the compared string.
     */
    private static String join(Tokenizer t) {
        StringBuffer sb = new StringBuffer();
        while (t.hasMoreElements()) sb.append('[').append(t.nextToken()).append(']');
        return sb.toString();
    }

    @Test
    public void splitsAtAnyDelimiterAndSkipsEmptyTokens() {
        assertEquals("[r=0][e=ann][p=x]", join(new Tokenizer("r=0\r\ne=ann\r\n\r\np=x\r\n", "\r\n")));
        assertEquals("[home][web][files]", join(new Tokenizer(";home;web;;files", ";")));
        // A null source behaves like an empty one and yields no tokens rather than throwing.
        assertEquals("", join(new Tokenizer(null, ";")));
        assertEquals("", join(new Tokenizer(";;", ";")));
        Tokenizer t = new Tokenizer("a", ";");
        assertEquals("a", t.nextToken());
        // Past the last token, nextToken returns null instead of throwing.
        assertNull(t.nextToken());
    }

    @Test
    public void bytesAndTextRoundTrip() {
        String s = "Gr\u00fc\u00dfe \u4e2d";
        assertEquals(s, StringUtil.fromBytes(StringUtil.toBytes(s)));
        assertEquals(0, StringUtil.toBytes(null).length);
        assertEquals("", StringUtil.fromBytes(null));
    }

    @Test
    public void addressesAndUrls() {
        assertEquals("ann@localhost", StringUtil.withDomain("ann", "@localhost"));
        assertEquals("ann@x.org", StringUtil.withDomain("ann@x.org", "@localhost"));
        // Spaces become '+', while '&', '=' and the accented letter are percent-encoded from their
        // UTF-8 bytes, two bytes for the letter.
        assertEquals("a+b%26c%3D%C3%A9", StringUtil.encode("a b&c=\u00e9"));
        // A relative path replaces the base's last segment, a leading slash replaces the whole
        // path, a reference with its own scheme is kept as is, and a null reference returns the
        // base.
        assertEquals("http://h:1/a/b", StringUtil.resolve("http://h:1/a/x", "b"));
        assertEquals("http://h:1/c", StringUtil.resolve("http://h:1/a/x", "/c"));
        assertEquals("moapp:home", StringUtil.resolve("http://h/a", "moapp:home"));
        assertEquals("http://h/a", StringUtil.resolve("http://h/a", null));
    }

    @Test
    public void clockAddsTheUserOffset() {
        long t = 1700000000000L;
        String plain = TimeUtil.formatTime(t);
        assertTrue(plain.matches("\\d\\d:\\d\\d"));
        try {
            TimeUtil.setOffset(30 * 60 * 1000);
            // GeneralSettingsScreen.applyClock: formatTime(t - offset) is the unadjusted clock
            assertEquals(plain, TimeUtil.formatTime(t - TimeUtil.getOffset()));
            assertFalse(plain.equals(TimeUtil.formatTime(t)));
        } finally {
            TimeUtil.setOffset(0);
        }
        // sameMinute compares whole minutes: 60000 and 119999 ms both fall in minute 1, while
        // 120000 starts minute 2.
        assertTrue(TimeUtil.sameMinute(60000, 119999));
        assertFalse(TimeUtil.sameMinute(119999, 120000));
    }
}
