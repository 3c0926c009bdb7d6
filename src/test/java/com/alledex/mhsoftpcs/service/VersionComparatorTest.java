/*
 * Pins down how VersionComparator orders dotted version strings: each component compares by
 * number, then by its letter suffix. Missing or empty components count as zero, and null input is
 * rejected.
 */
package com.alledex.mhsoftpcs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionComparatorTest {

    private final VersionComparator comparator = new VersionComparator();

    private int sign(String a, String b) {
        return Integer.signum(comparator.compare(a, b));
    }

    @Test
    public void componentsCompareByNumberThenSuffix() {
        assertEquals(1, sign("1.10", "1.9"));
        assertEquals(-1, sign("1.0.03", "1.0.4"));
        // A number without a suffix ranks above the same number with one, so 1.2 sorts after 1.2b.
        // Suffixes compare case-sensitively, with B before b.
        assertEquals(1, sign("1.2", "1.2b"));
        assertEquals(-1, sign("1.2a", "1.2b"));
        assertEquals(-1, sign("1.2B", "1.2b"));
        assertEquals(1, sign("10b", "9"));
    }

    @Test
    public void trailingComponentsCountOnlyWithAValue() {
        assertTrue(comparator.isSameVersion("1.2", "1.2.0.0"));
        assertTrue(comparator.isSameVersion("1.", "1"));
        assertTrue(comparator.isSameVersion("", "0"));
        assertEquals(1, sign("1.2.1", "1.2"));
        assertEquals(1, sign("1.2.a", "1.2"));
        assertEquals(-1, sign("1.2", "1.2.0.1"));
        // An empty middle component counts as zero, so 1..2 reads as 1.0.2 and falls below 1.1.
        assertEquals(-1, sign("1..2", "1.1"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullIsRejected() {
        comparator.compare(null, "1");
    }
}
