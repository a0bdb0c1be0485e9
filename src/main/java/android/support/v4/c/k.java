package android.support.v4.c;

import java.io.PrintWriter;

/**
 * Formats millisecond durations such as "+1d2h3m4s5ms" into a shared buffer.
 */
public final class k {
    /**
     * Lock for the shared buffer b. Every formatting call holds it until the finished string has
     * been copied out.
     */
    private static final Object a = new Object();
    /**
     * Grows when a caller asks for a wider field and never shrinks.
     */
    private static char[] b = new char[24];

    // Number of characters a field takes, including its unit character
    private static int a(int value, int baseWidth, boolean alwaysTwoDigits, int digitsSoFar) {
        // baseWidth is the unit's length: 1 for d, h, m and s, and 2 for ms. A padded field counts
        // the zero digits it will be given.
        if (value > 99 || (alwaysTwoDigits && digitsSoFar >= 3)) {
            return baseWidth + 3;
        }
        if (value > 9 || (alwaysTwoDigits && digitsSoFar >= 2)) {
            return baseWidth + 2;
        }
        if (alwaysTwoDigits || value > 0) {
            return baseWidth + 1;
        }
        return 0;
    }

    // Writes the duration into the shared buffer and returns the number of chars written
    private static int a(long baseTime, int baseWidth) {
        if (b.length < baseWidth) {
            b = new char[baseWidth];
        }
        char[] tmpBuffer = b;
        // With baseWidth 0 the pad loop does not run and the result is just "0".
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
        // Example: 90061005 ms gives ms 5, secs 1, minutes 1, hours 1 and days 1, printed
        // "+1d1h1m1s5ms". The tests below are strict, so exactly 3600000 ms prints "+60m0s0ms".
        int ms = (int) (baseTime % 1000);
        int secs = (int) Math.floor((double) (baseTime / 1000));
        int days = 0;
        int hours = 0;
        int minutes = 0;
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
        if (baseWidth != 0) {
            accum = 0 + a(days, 1, false, 0);
            accum += a(hours, 1, accum > 0, 2);
            accum += a(minutes, 1, accum > 0, 2);
            accum += a(secs, 1, accum > 0, 2);
            // The extra 1 is for the sign, and ms uses base width 2 for "ms". The total is only
            // used to left-pad the output so it ends at baseWidth.
            int pad = accum + (a(ms, 2, true, accum > 0 ? 3 : 0) + 1);
            accum = 0;
            while (pad < baseWidth) {
                tmpBuffer[accum] = ' ';
                accum++;
                pad++;
            }
        } else {
            accum = 0;
        }
        tmpBuffer[accum] = (char) prefix;
        int pos = accum + 1;
        boolean z = baseWidth != 0;
        // A zero field is skipped until some field has been written, and zeros are kept after
        // that. With baseWidth set, later fields are padded to two digits and ms to three.
        int i2 = a(tmpBuffer, days, 'd', pos, false, 0);
        int start = i2;
        i2 = a(tmpBuffer, hours, 'h', start, start != pos, z ? 2 : 0);
        start = i2;
        i2 = a(tmpBuffer, minutes, 'm', start, start != pos, z ? 2 : 0);
        start = i2;
        i2 = a(tmpBuffer, secs, 's', start, start != pos, z ? 2 : 0);
        start = i2;
        // ms is always written. Its 'm' and the 's' below form "ms".
        accum = a(tmpBuffer, ms, 'm', start, true, (!z || start == pos) ? 0 : 3);
        tmpBuffer[accum] = 's';
        return accum + 1;
    }

    // Appends one field followed by its unit character and returns the next position
    private static int a(char[] buffer, int value, char unit, int pos, boolean always, int width) {
        if (always || value > 0) {
            int cur = pos;
            // Testing cur != pos for the tens digit keeps the inner zero in values like 105.
            if ((always && width >= 3) || value > 99) {
                int digit = value / 100;
                // Adding 48 turns a digit 0-9 into its ASCII character.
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
        return pos;
    }

    /**
     * 0 prints "--". Any other value prints the time relative to now, negative when value is
     * earlier.
     */
    public static void a(long value, long now, PrintWriter pw) {
        if (value == 0) {
            pw.print("--");
        } else {
            a(value - now, pw, 0);
        }
    }

    public static void a(long value, PrintWriter pw) {
        a(value, pw, 0);
    }

    public static void a(long value, PrintWriter pw, int baseWidth) {
        // Held because the formatter writes into the static buffer b.
        synchronized (a) {
            int len = a(value, baseWidth);
            pw.print(new String(b, 0, len));
        }
    }
}
