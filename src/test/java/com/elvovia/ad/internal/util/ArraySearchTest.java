/*
 * Checks that binarySearch returns the index of the last element not greater than the key, or -1
 * below the first; 45 lies between 31 and 61, so it gives index 1.
 */
package com.elvovia.ad.internal.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArraySearchTest {

    @Test
    public void givesTheLastIndexAtOrBelowTheKey() {
        long[] syncSamples = {1, 31, 61, 91};
        assertEquals(-1, ArraySearch.binarySearch(syncSamples, 0));
        assertEquals(0, ArraySearch.binarySearch(syncSamples, 1));
        assertEquals(2, ArraySearch.binarySearch(syncSamples, 61));
        assertEquals(1, ArraySearch.binarySearch(syncSamples, 45));
        assertEquals(3, ArraySearch.binarySearch(syncSamples, 500));
    }
}
