/*
 * Renders a signed millisecond count as day, hour, minute, second and millisecond fields, each
 * followed by its unit letter, optionally right-aligned with leading spaces to a requested width.
 * The public formatDuration overloads take formatLock, let formatDurationLocked split the value
 * and fill the static buffer, then copy the written prefix into a String for the PrintWriter.
 * formatDurationLocked first measures the text with accumField to size the padding, then writes
 * the sign and fields with printField, each call starting where the previous one ended.
 */
package android.support.v4.util;

import java.io.PrintWriter;

/**
 * Formats millisecond durations such as "+1d2h3m4s5ms" into a shared buffer.
 */
public final class TimeUtils {
    /**
     * Lock for the shared buffer. Every formatting call holds it until the finished string has
     * been copied out.
     */
    private static final Object formatLock = new Object();
    /**
     * Only read or replaced while formatLock is held; formatDurationLocked swaps in a larger array
     * when baseWidth exceeds its length.
     */
    private static char[] formatBuffer = new char[24];

    // Number of characters a field takes, including its unit character
    private static int accumField(int value, int baseWidth, boolean alwaysTwoDigits, int digitsSoFar) {
        // The count includes the unit character through baseWidth; e.g. value 5 with
        // alwaysTwoDigits and digitsSoFar 2 skips the first test and returns baseWidth + 2.
        if (value > 99 || (alwaysTwoDigits && digitsSoFar >= 3)) {
            return baseWidth + 3;
        }
        if (value > 9 || (alwaysTwoDigits && digitsSoFar >= 2)) {
            return baseWidth + 2;
        }
        if (alwaysTwoDigits || value > 0) {
            return baseWidth + 1;
        }
        // A zero field that is not forced takes no room, matching printField, which skips it.
        return 0;
    }

    // Writes the duration into the shared buffer and returns the number of chars written
    private static int formatDurationLocked(long baseTime, int baseWidth) {
        if (formatBuffer.length < baseWidth) {
            formatBuffer = new char[baseWidth];
        }
        char[] tmpBuffer = formatBuffer;
        // Zero is printed as a bare "0", right-aligned; baseWidth 4 gives "   0", and baseWidth 0
        // leaves the loop empty and returns 1.
        if (baseTime == 0) {
            int pos = 0;
            for (int padEnd = baseWidth - 1; pos < padEnd; pos++) {
                tmpBuffer[pos] = ' ';
            }
            tmpBuffer[pos] = '0';
            return pos + 1;
        }
        char prefix;
        if (baseTime > 0) {
            prefix = '+';
        } else {
            prefix = '-';
            baseTime = -baseTime;
        }
        // E.g. 90061005 gives ms 5 and secs 90061, then 1 day, 1 hour, 1 minute and 1 second
        // below, printed as "+1d1h1m1s5ms".
        int ms = (int) (baseTime % 1000);
        int secs = (int) Math.floor(baseTime / 1000);
        int days = 0;
        int hours = 0;
        int minutes = 0;
        // Each unit is split off only when the seconds strictly exceed it, so exactly 60 seconds
        // stays in the seconds field.
        if (secs > 86400) {
            days = secs / 86400;
            secs -= 86400 * days;
        }
        if (secs > 3600) {
            hours = secs / 3600;
            secs -= hours * 3600;
        }
        if (secs > 60) {
            minutes = secs / 60;
            secs -= minutes * 60;
        }
        int accum;
        // Once an earlier field counts, later ones are measured at two digits and the milliseconds
        // at three, matching the padded printField calls; the extra 1 is the sign. E.g. 5005 with
        // baseWidth 10: secs 5 takes 2, ms takes 5, pad 8, so two spaces lead "  +5s005ms".
        if (baseWidth != 0) {
            accum = accumField(days, 1, false, 0);
            accum += accumField(hours, 1, accum > 0, 2);
            accum += accumField(minutes, 1, accum > 0, 2);
            accum += accumField(secs, 1, accum > 0, 2);
            int pad = accum + (accumField(ms, 2, true, accum > 0 ? 3 : 0) + 1);
            accum = 0;
            // Text already wider than baseWidth gets no spaces and runs past the width.
            while (pad < baseWidth) {
                tmpBuffer[accum] = ' ';
                accum++;
                pad++;
            }
        } else {
            accum = 0;
        }
        tmpBuffer[accum] = prefix;
        int pos = accum + 1;
        boolean padded = baseWidth != 0;
        // start != pos turns true once any field was written, forcing later zero fields to print;
        // 86401000 gives "+1d0h0m1s0ms".
        int start = printField(tmpBuffer, days, 'd', pos, false, 0);
        start = printField(tmpBuffer, hours, 'h', start, start != pos, padded ? 2 : 0);
        start = printField(tmpBuffer, minutes, 'm', start, start != pos, padded ? 2 : 0);
        start = printField(tmpBuffer, secs, 's', start, start != pos, padded ? 2 : 0);
        // Milliseconds always print, widened to three digits only when padding and a larger field
        // precedes them.
        accum = printField(tmpBuffer, ms, 'm', start, true, (!padded || start == pos) ? 0 : 3);
        tmpBuffer[accum] = 's';
        return accum + 1;
    }

    // Appends one field followed by its unit character and returns the next position
    private static int printField(char[] buffer, int value, char unit, int pos, boolean always, int width) {
        if (always || value > 0) {
            int cur = pos;
            // The tens test also fires once a hundreds digit was written, so 105 prints as "105",
            // not "15".
            if ((always && width >= 3) || value > 99) {
                int digit = value / 100;
                // Adding 48, the code of '0', turns a single digit into its character.
                buffer[cur] = (char) (digit + 48);
                cur++;
                value -= digit * 100;
            }
            if ((always && width >= 2) || value > 9 || cur != pos) {
                int digit = value / 10;
                buffer[cur] = (char) (digit + 48);
                cur++;
                value -= digit * 10;
            }
            buffer[cur] = (char) (value + 48);
            cur++;
            buffer[cur] = unit;
            return cur + 1;
        }
        // A skipped field writes nothing and leaves the position unchanged.
        return pos;
    }

    /**
     * A value of 0 prints "--"; otherwise the difference value - now is printed without padding.
     */
    public static void formatDuration(long value, long now, PrintWriter pw) {
        if (value == 0) {
            pw.print("--");
        } else {
            formatDuration(value - now, pw, 0);
        }
    }

    public static void formatDuration(long value, PrintWriter pw) {
        formatDuration(value, pw, 0);
    }

    public static void formatDuration(long value, PrintWriter pw, int baseWidth) {
        // Held because the formatter writes into the static buffer formatBuffer.
        synchronized (formatLock) {
            int len = formatDurationLocked(value, baseWidth);
            // The copy into a String happens inside the block, before another caller can overwrite
            // the buffer.
            pw.print(new String(formatBuffer, 0, len));
        }
    }
}
