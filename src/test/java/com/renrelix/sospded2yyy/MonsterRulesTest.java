/*
 * Checks Monster.getElementMultiplier against a four-element cycle: a strong pair yields 1500, its
 * reverse 500, and other pairs 1000.
 */
package com.renrelix.sospded2yyy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MonsterRulesTest {

    @Test
    public void elementsBeatEachOtherInACycle() {
        // 1 beats 0, 0 beats 3, 3 beats 2 and 2 beats 1.
        int[][] strong = {{1, 0}, {0, 3}, {3, 2}, {2, 1}};
        for (int[] pair : strong) {
            assertEquals(1500, Monster.getElementMultiplier(pair[0], pair[1]));
            // Swapping the pair checks the weak direction, so each link of the cycle is tested
            // both ways.
            assertEquals(500, Monster.getElementMultiplier(pair[1], pair[0]));
        }
        assertEquals(1000, Monster.getElementMultiplier(2, 2));
        assertEquals(1000, Monster.getElementMultiplier(0, 2));
        assertEquals(1000, Monster.getElementMultiplier(4, 1));
    }
}
