/*
 * Prints three unrelated demonstrations to standard output: an HTML page built with the library's
 * HTML classes, colour conversions and distances from ColorUtil, and the text form of a small bean
 * from UniversalDataUtil.
 */
package com.solsadex.examples;

import java.awt.Color;
import java.nio.charset.StandardCharsets;

import com.solsadex.basic.html.Big;
import com.solsadex.basic.html.HTML;
import com.solsadex.basic.misc.ColorUtil;
import com.solsadex.basic.misc.UniversalDataUtil;

public final class BasicExample {

    public static void main(final String[] args) {
        final HTML page = new HTML("Solsadex example", StandardCharsets.UTF_8);
        page.add("Hello from 002_basic", true);
        page.add(new Big("big text"));
        // The page's toString gives the rendered document that is printed.
        System.out.println(page);

        // Hex strings like "#3366cc" are parsed here, and the "rgb(255,0,0)" form below as well.
        final Color blue = ColorUtil.stringToColor("#3366cc");
        final Color opposite = ColorUtil.oppositeColor(blue);
        System.out.println("colour " + ColorUtil.colorToString(blue) + ", opposite " + ColorUtil.colorToString(opposite)
                           + ", distance " + ColorUtil.distance(blue, opposite));
        // distance also has a form taking packed RGB ints. 0xff0000 and 0xfe0000 differ by one
        // step of red.
        System.out.println("rgb(255,0,0) -> " + ColorUtil.colorToString(ColorUtil.stringToColor("rgb(255,0,0)"))
                           + ", distance to #fe0000 " + ColorUtil.distance(0xff0000, 0xfe0000));

        // Fruit is handed over as a bean with public getters for name, weight and colours.
        System.out.println(UniversalDataUtil.toString(new Fruit("apple", 150, new String[] {"red", "green"})));
    }

    /** Small bean for UniversalDataUtil. */
    public static final class Fruit {
        private final String name;
        private final int weight;
        private final String[] colours;

        public Fruit(final String name, final int weight, final String[] colours) {
            this.name = name;
            this.weight = weight;
            this.colours = colours;
        }

        public String getName() {
            return name;
        }

        public int getWeight() {
            return weight;
        }

        public String[] getColours() {
            return colours;
        }
    }

    private BasicExample() {
    }
}
