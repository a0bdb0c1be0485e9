/*
 * ScoreCounter keeps any int given: it starts at 0, 305 - 310 gives -5, and 0 and
 * Integer.MAX_VALUE read back unchanged.
 */
package com.calrilin.colortiles;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ScoreCounterTest {
    @Test
    public void scoresKeepTheirDigitsAndSign() {
        ScoreCounter score = new ScoreCounter();
        assertEquals(0, score.getScore());
        score.setScore(305);
        assertEquals(305, score.getScore());
        score.addScore(-310);
        assertEquals(-5, score.getScore());
        score.setScore(0);
        assertEquals(0, score.getScore());
        score.setScore(Integer.MAX_VALUE);
        assertEquals(Integer.MAX_VALUE, score.getScore());
    }
}
