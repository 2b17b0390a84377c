/*
 * Checks the markup HTML builds from a title, a charset, a Big item and a line.
 */
package com.solsadex.basic.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HTMLTest {

    @Test
    void pageHoldsHeadBigItemAndFooter() {
        final HTML page = new HTML("Title", StandardCharsets.UTF_8);
        page.add(new Big("big"), true);
        page.addLine();

        assertEquals("<html>\n<head><title>Title</title>"
                + "<META HTTP-EQUIV= \"Content-Type\" CONTENT=\"text/html;charset=UTF-8\"></head>\n<body>"
                + "<BIG>big</BIG><BR>\n<HR>\n</body></html>", page.toString());
        // An empty HTML prints nothing, so only the Big item's text is left.
        assertEquals("<BIG>x</BIG>", new HTML().toString() + new Big("x"));

        page.add("more");
        // Calling toString twice gives the same text, and text added after it still lands before
        // the closing tags.
        assertEquals(page.toString(), page.toString());
        assertEquals("<HR>more\n</body></html>", page.toString().substring(page.toString().indexOf("<HR>")));
    }
}
