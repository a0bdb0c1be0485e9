/*
 * Checks what TimeUtils.formatDuration prints into a PrintWriter, with and without a pad width and
 * relative to a given now.
 */
package android.support.v4.util;

import org.junit.Test;

import java.io.PrintWriter;
import java.io.StringWriter;

import static org.junit.Assert.assertEquals;

/** Durations printed into a PrintWriter. */
public class DurationFormatTest {
    static String format(long millis, int width) {
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        TimeUtils.formatDuration(millis, pw, width);
        pw.flush();
        return out.toString();
    }

    @Test
    public void durationsPrintEachUnitThatIsSet() {
        assertEquals("+1d1h1m1s5ms", format(90061005, 0));
        assertEquals("-1s500ms", format(-1500, 0));
        assertEquals("0", format(0, 0));
    }

    @Test
    public void unitBoundariesAreStrict() {
        assertEquals("+60m0s0ms", format(3600000, 0));
        assertEquals("+60s0ms", format(60000, 0));
    }

    @Test
    public void aWidthPadsOnTheLeftAndFillsInnerDigits() {
        // "+1s005ms" is 8 characters, so width 11 adds 3 leading spaces; ms gets three digits
        // because a seconds field came before it.
        assertEquals("   +1s005ms", format(1005, 11));
        assertEquals("         0", format(0, 10));
    }

    @Test
    public void relativeTimesAndTheUnsetMark() {
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        TimeUtils.formatDuration(0, 5000, pw);
        TimeUtils.formatDuration(1000, 3500, pw);
        TimeUtils.formatDuration(250, pw);
        pw.flush();
        // 0 prints "--", 1000 - 3500 = -2500 prints "-2s500ms", and 250 prints "+250ms", with
        // nothing between them.
        assertEquals("---2s500ms+250ms", out.toString());
    }
}
