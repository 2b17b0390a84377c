/*
 * Checks UniversalDataUtil's property-based helpers on a small bean. toString lists properties and
 * leaves out no-value ones, equals compares property by property, and copy fills one bean from
 * another. It also checks that NumberUtil parsing and ValuesConstants.isNull agree on the
 * no-number values.
 */
package com.solsadex.basic.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UniversalDataUtilTest {

    public static class Bean {
        private String name;
        /**
         * count starts at Integer.MIN_VALUE, the no-value for int, so an unset count is left out
         * of toString.
         */
        private int count = Integer.MIN_VALUE;
        private List<String> tags;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }
    }

    private static Bean bean(String name, int count, List<String> tags) {
        final Bean b = new Bean();
        b.setName(name);
        b.setCount(count);
        b.setTags(tags);
        return b;
    }

    @Test
    void toStringLeavesOutNoValues() {
        // The count of MIN_VALUE is dropped. The "; " separator is used both between properties
        // and between list elements, and the list is shown with its class name.
        assertEquals("Bean [name=a; tags=ArrayList [x; y]]", UniversalDataUtil.toString(bean("a", Integer.MIN_VALUE, new ArrayList<>(List.of("x", "y"))), "; "));
        // Null tags are dropped and the default separator is ", ". The properties appear in name
        // order.
        assertEquals("Bean [count=3, name=a]", UniversalDataUtil.toString(bean("a", 3, null)));
    }

    @Test
    void equalsComparesPropertiesAndCopyCopiesThem() throws Exception {
        // Lists with the same elements in a different order compare equal.
        assertTrue(UniversalDataUtil.equals(bean("a", 1, List.of("x", "y")), bean("a", 1, List.of("y", "x"))));
        assertFalse(UniversalDataUtil.equals(bean("a", 1, null), bean("a", 2, null)));
        assertFalse(UniversalDataUtil.equals(new HashMap<>(Map.of("k", 1)), new HashMap<>(Map.of("k", 2)), false));
        // Map values that are distinct bean instances compare equal through their properties.
        assertTrue(UniversalDataUtil.equals(new HashMap<>(Map.of("k", bean("a", 1, null))), new HashMap<>(Map.of("k", bean("a", 1, null)))));

        final Bean copy = new Bean();
        // Properties are copied from the first bean to the second, which then compares equal to a
        // fresh bean with the same values.
        UniversalDataUtil.copy(bean("b", 2, List.of("z")), copy);
        assertTrue(UniversalDataUtil.equals(bean("b", 2, List.of("z")), copy));
    }

    @Test
    void numbersParseOrGiveTheNoNumberValue() {
        assertEquals(12, NumberUtil.intValue("12"));
        assertEquals(Integer.MIN_VALUE, NumberUtil.intValue("1x"));
        // Null gives the no-number value instead of throwing.
        assertEquals(Long.MIN_VALUE, NumberUtil.longValue(null));
        assertEquals(2.5, NumberUtil.doubleValue("2.5"));
        // An empty string gives Double.MIN_VALUE, which isNull recognises, while 0 counts as a
        // real value.
        assertTrue(ValuesConstants.isNull(NumberUtil.doubleValue("")));
        assertFalse(ValuesConstants.isNull(0));
    }
}
