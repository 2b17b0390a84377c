/*
 * Serves as the default answer of the mocked FirefoxDriver, keeping the page's script state in a
 * map. A "return X" script reads key X from that map. Other recognised scripts change it: a model
 * load stores the parsed model, surface computation stores a fixed result, image creation writes
 * one picture per variant, and a palette writes one picture per item. State carries over between
 * calls, so image creation needs a model loaded earlier. Any call other than executeScript gets
 * deep stubs.
 */
package com.solsadex.showcase;

import com.solsadex.showcase.application.ApplicationPaths;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.mockito.Answers;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Test double of Firefox running service.html: answers the scripts that the server executes, and
 * "downloads" the pictures into the download folder as the page does.
 */
public class FakeRenderer implements Answer<Object> {

    /**
     * progression starts as a Long, since Selenium returns JavaScript integers as Long and callers
     * read them that way.
     */
    private final Map<String, Object> page = new HashMap<>(Map.of("progression", 0L));

    private static void writePicture(final String name) throws IOException {
        final Path picture = ApplicationPaths.getTemporaryPicturesDirectory().resolve(name);
        // Writes a blank 40x20 ARGB PNG, so each downloaded picture is a real image file.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", picture.toFile());
    }

    @Override
    public Object answer(final InvocationOnMock invocation) throws Throwable {
        if (!"executeScript".equals(invocation.getMethod().getName())) {
            // Deep stubs make chained calls on the driver return mocks instead of null.
            return Answers.RETURNS_DEEP_STUBS.answer(invocation);
        }
        final String script = invocation.getArgument(0);
        if (script.startsWith("return ")) {
            // substring(7) drops the 7 characters of "return ", so "return modelLoaded" reads the
            // key "modelLoaded"; unknown keys give null.
            return page.get(script.substring(7));
        }
        if (script.contains("loadModel(model)")) {
            // Takes the text between "JSON.stringify(" (15 characters) and the last ");
            // loadModel". For "...JSON.stringify({\"uuid\":\"u\"}); loadModel(model)" that is
            // {"uuid":"u"}.
            final String model = script.substring(script.indexOf("JSON.stringify(") + 15, script.lastIndexOf("); loadModel"));
            page.put("model", Json.createReader(new StringReader(model)).readObject());
            page.put("modelLoaded", true);
        } else if (script.startsWith("computeSurfaces")) {
            page.put("surfacesParsedString", "{\"area\":12.5}");
            page.put("surfacesComputed", true);
        } else if (script.contains("imagesCreation(")) {
            final JsonObject model = (JsonObject) page.get("model");
            final JsonArray variants = model.getJsonArray("variants");
            // A model without variants still gets one picture.
            final int count = variants == null ? 1 : variants.size();
            for (int i = 0; i < count; i++) {
                // A model with uuid "u" and two variants gives u_0.png and u_1.png, and
                // progression ends at 2.
                writePicture(model.getString("uuid") + "_" + i + ".png");
                page.put("progression", (long) i + 1);
            }
            page.put("imagesCreated", true);
        } else if (script.startsWith("addPalette(")) {
            // The second script argument holds the items as a JSON array text.
            final JsonArray items = Json.createReader(new StringReader(invocation.<String>getArgument(1))).readArray();
            for (int i = 0; i < items.size(); i++) {
                // as the page, an item without thumbnail gives "palette_undefined"
                writePicture("palette_" + items.getJsonObject(i).getString("thumbnail", "undefined"));
                // Here progression is the index, so for 3 items it ends at 2.
                page.put("progression", (long) i);
            }
            page.put("paletteParsedString", items.toString());
            page.put("paletteParsed", true);
        }
        return null;
    }
}
