package com.elvovia.ad.internal.util;

public final class ArraySearch {
    private ArraySearch() {
    }

    /**
     * Returns the index of the last element at or below key in the ascending array, or -1 when
     * every element is above it.
     */
    public static int binarySearch(long[] array, long key) {
        int low = 0;
        int high = array.length - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint right even when low + high overflows.
            final int mid = (low + high) >>> 1;
            if (array[mid] <= key) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        // [10, 20, 20, 30] with key 20 gives 2, the last equal element; an empty array gives -1.
        return high;
    }
}
