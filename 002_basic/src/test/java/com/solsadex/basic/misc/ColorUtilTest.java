/*
 * Checks ColorUtil's color helpers: distances measured in CIE Lab, opposite, disabled and HTML
 * forms, and reading colors back from their string forms.
 */
package com.solsadex.basic.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ColorUtilTest {

    @Test
    void distanceIsMeasuredInCIELab() {
        // L* runs from 0 for black to 100 for white
        assertEquals(100.0, ColorUtil.distance(Color.BLACK, Color.WHITE), 0.5);
        // The int overload takes 0xRRGGBB values.
        assertEquals(100.0, ColorUtil.distance(0x000000, 0xFFFFFF), 0.5);
        assertEquals(0.0, ColorUtil.distance(Color.RED, new Color(255, 0, 0)), 1e-6);
        // sRGB red is about L=54, a=81, b=70 in D50 Lab, far from its own L only
        assertEquals(Math.sqrt(81 * 81 + 70 * 70), ColorUtil.distance(Color.RED, new Color(119, 119, 119)), 6.0);
    }

    @Test
    void oppositeDisabledAndHtmlColors() {
        // Each channel becomes 255 minus itself: 255−100=155, 255−150=105 and 255−200=55. Null
        // gives black.
        assertEquals(new Color(155, 105, 55), ColorUtil.oppositeColor(new Color(100, 150, 200)));
        assertEquals(Color.BLACK, ColorUtil.oppositeColor(null));
        assertEquals(new Color(230, 115, 115), ColorUtil.getDisabledColor(Color.RED));
        // Two lower-case hex digits per channel: 10 is 0a and 11 is 0b.
        assertEquals("#0a0bff", ColorUtil.getHtmlColor(new Color(10, 11, 255)));
    }

    @Test
    void stringToColorReadsEachForm() {
        assertEquals(new Color(10, 11, 255), ColorUtil.stringToColor(ColorUtil.colorToString(new Color(10, 11, 255))));
        assertEquals(new Color(1, 2, 3), ColorUtil.stringToColor("rgb(1,2,3)"));
        // A bare number is read as a packed RGB int, so 255 is full blue.
        assertEquals(new Color(0, 0, 255), ColorUtil.stringToColor("255"));
        // Bad hex digits, unknown text and a blank string give null rather than an exception.
        assertNull(ColorUtil.stringToColor("#zz0000"));
        assertNull(ColorUtil.stringToColor("not a color"));
        assertNull(ColorUtil.stringToColor(" "));
    }

    @Test
    void pictureUseLimits() {
        assertEquals(true, PictureUse.FULL.isOriginalSize());
        assertEquals(false, PictureUse.SMALL.isOriginalSize());
    }
}
