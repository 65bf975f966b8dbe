/*
 * Checks that MultiMap keeps a list per key in the order values were added, that add returns the
 * value it added, and that remove returns the key's whole list and drops the key from keys().
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class MultiMapTest {

    @Test
    public void keepsEveryValueOfAKeyInOrderUntilTheKeyIsRemoved() {
        MultiMap<String, Integer> map = new MultiMap<>();
        assertEquals(Integer.valueOf(1), map.add("a", 1));
        map.add("b", 2);
        map.add("a", 3);
        assertEquals(Arrays.asList(1, 3), map.get("a"));
        assertEquals(Collections.singletonList(2), map.get("b"));
        assertEquals(Arrays.asList(1, 3), map.remove("a"));
        assertNull(map.get("a"));
        assertEquals(Collections.singleton("b"), map.keys());
    }
}
