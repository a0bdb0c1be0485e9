package com.calrilin.colortiles;

// Keeps the score as digits offset by 'a' and terminated by -1
public class ScoreCounter {
    private boolean negative;
    /**
     * 11 bytes hold up to 10 digits plus the terminator, which covers any int magnitude.
     */
    private byte[] digits = new byte[11];

    ScoreCounter() {
        setScore(0);
    }

    /**
     * Returns -1 when no terminator is found; the constructor stores 0, so a new counter has one.
     */
    public int getScore() {
        int value = 0;
        for(int i = 0; i < digits.length; i++) {
            if(digits[i] == -1) {
                if(negative) {
                    return -value;
                }
                return value;
            }
            value *= 10;
            value += digits[i] - 97;
        }
        return -1;
    }

    public void setScore(int value) {
        if(value < 0) {
            negative = true;
            value = -value;
        } else {
            negative = false;
        }
        int i = 0;
        int rest = value;
        // Counts digits to place the terminator first. For 305, i = 3, so digits[3] = -1 and
        // digits 0..2 get 'a'+3, 'a'+0, 'a'+5. Zero is stored as one digit.
        do {
            i++;
            rest /= 10;
        } while(rest > 0);
        digits[i] = (byte)0xff;
        i--;
        do {
            digits[i--] = (byte)(97 + (value % 10));
            value /= 10;
        } while(value > 0);
    }

    public void addScore(int val) {
        int prev = getScore();
        prev += val;
        setScore(prev);
    }
}
