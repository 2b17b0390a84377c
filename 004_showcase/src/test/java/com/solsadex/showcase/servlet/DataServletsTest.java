/*
 * Drives the upload, backgrounds, floors, options, environments, walls, service and resource
 * servlets through Servlets.Exchange and checks what they leave on disk or send back. Each test
 * first starts the application on its own temporary root and then reads results back through the
 * ApplicationPaths folders. Files reach the server through upload, which posts the bytes as two
 * numbered parts and then a build request that says where the merged file goes by type. Pictures
 * are made in memory with ImageIO, so widths after resizing and a pixel colour can be checked.
 */
package com.solsadex.showcase.servlet;

import static com.solsadex.showcase.servlet.Servlets.create;
import static com.solsadex.showcase.servlet.Servlets.get;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.solsadex.showcase.TestApplication;
import com.solsadex.showcase.application.ApplicationPaths;
import com.solsadex.showcase.util.FileLocker;
import com.solsadex.showcase.util.PictureUtil;

import jakarta.json.JsonArray;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataServletsTest {

    /**
     * JUnit gives each test method a fresh directory because the field is not static, so no test
     * sees another test's files.
     */
    @TempDir
    Path root;

    /** uploads the data in two parts, then builds them as the given type */
    private static void upload(final String uuid, final byte[] data, final String build) throws Exception {
        // The same servlet instance takes both parts and the build, so the build can find the
        // parts posted just before it.
        final UploadServlet upload = new UploadServlet();
        // Integer division puts any odd byte in the second part. For example, the 27-byte document
        // below is split into 13 and 14 bytes.
        final int half = data.length / 2;
        new Servlets.Exchange("POST").part("file", uuid + "_0.part", Arrays.copyOfRange(data, 0, half)).run(upload);
        new Servlets.Exchange("POST").part("file", uuid + "_1.part", Arrays.copyOfRange(data, half, data.length)).run(upload);
        // The build part has no file name and carries the JSON as its content. The answer's
        // "build" field must equal the servlet's success string, so every upload call also checks
        // that the build did not fail.
        assertEquals("successfull", new Servlets.Exchange("POST").part("build", null, build).run(upload).object().getString("build"));
    }

    /**
     * Returns a black RGB picture of the given size, encoded as PNG in memory, for tests that only
     * care about dimensions.
     */
    private static byte[] png(final int width, final int height) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }

    @Test
    void uploadMergesPartsAndBuildsByType() throws Exception {
        TestApplication.start(root);
        final byte[] document = "a document of several bytes".getBytes();
        // A document with a folder is stored as documents/<folder>/<uuid>.<extension>, here
        // documents/m1/d1.txt.
        upload("d1", document, "{\"uuid\":\"d1\",\"extension\":\"txt\",\"type\":\"document\",\"folder\":\"m1\"}");
        assertArrayEquals(document, Files.readAllBytes(ApplicationPaths.getDocumentsDirectory().resolve("m1/d1.txt")));
        // The parts folder is empty after the build, so merging consumes the uploaded parts.
        assertTrue(Files.list(ApplicationPaths.getTemporaryPartsDirectory()).findAny().isEmpty());

        // A package goes to the originals folder without a subfolder, named <uuid>.<extension>.
        upload("p1", document, "{\"uuid\":\"p1\",\"extension\":\"zip\",\"type\":\"package\"}");
        assertArrayEquals(document, Files.readAllBytes(ApplicationPaths.getOriginalsDirectory().resolve("p1.zip")));
        upload("v1", png(100, 40), "{\"uuid\":\"v1\",\"extension\":\"png\",\"type\":\"viewPicture\"}");
        // The 100 by 40 source is stored 25 pixels wide in images/4, and the next line checks a
        // 10-pixel-wide thumbnail.
        assertEquals(25, ImageIO.read(ApplicationPaths.getImagesDirectory().resolve("4/v1.png").toFile()).getWidth());
        assertEquals(10, ImageIO.read(ApplicationPaths.getThumbnailsDirectory().resolve("v1.png").toFile()).getWidth());

        // The test checks only the length: 36 characters, the length of a canonical UUID string
        // with hyphens.
        final String uuid = new Servlets.Exchange("GET", "action", "getUuid").run(new UploadServlet()).text();
        assertEquals(36, uuid.length());

        // a palette picture keeps its colours; a file that is no picture is only logged
        final BufferedImage indexed = new BufferedImage(40, 40, BufferedImage.TYPE_BYTE_INDEXED,
            new IndexColorModel(8, 2, new byte[] {10, 0}, new byte[] {(byte) 200, 0}, new byte[] {30, 0}));
        // A new indexed image starts with every pixel at index 0, so the whole picture has palette
        // entry 0, which is red 10, green 200 and blue 30.
        final ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(indexed, "gif", gif);
        upload("v2", gif.toByteArray(), "{\"uuid\":\"v2\",\"extension\":\"png\",\"type\":\"viewPicture\"}");
        // The mask drops the alpha byte, and 0x0ac81e is 10, 200 and 30 in hex. The stored PNG in
        // images/2 therefore still has the palette colour rather than a shifted one.
        assertEquals(0x0ac81e, ImageIO.read(ApplicationPaths.getImagesDirectory().resolve("2/v2.png").toFile()).getRGB(5, 5) & 0xffffff);
        // The bytes are text and not a picture, yet upload still asserts a successful build, so
        // the failed picture step does not fail the request.
        upload("v3", document, "{\"uuid\":\"v3\",\"extension\":\"png\",\"type\":\"viewPicture\"}");
        final Path textures = Files.createDirectories(root.resolve("textures"));
        Files.write(textures.resolve("a.txt"), document);
        Files.write(textures.resolve("b.png"), png(300, 200));
        // The folder holds a non-picture and a 300 by 200 PNG. The text file must not stop the
        // run, and the PNG is rewritten in place at 256 pixels wide.
        PictureUtil.texturesPreparation(textures);
        assertEquals(256, ImageIO.read(textures.resolve("b.png").toFile()).getWidth());
    }

    @Test
    void backgroundsAndFloorsKeepTheirPictures() throws Exception {
        TestApplication.start(root);
        // Once resized, the stored background is read back from the backgrounds folder rather than
        // from the upload.
        upload("b1", png(300, 200), "{\"uuid\":\"b1\",\"extension\":\"png\",\"type\":\"background\"}");
        final Path background = ApplicationPaths.getBackgroundsDirectory().resolve("b1.png");
        // textures are resized to powers of two
        assertEquals(256, ImageIO.read(background.toFile()).getWidth());

        // create builds the servlet for the test, and get sends a GET with the given name and
        // value pairs.
        final BackgroundsServlet backgrounds = create(BackgroundsServlet.class);
        // The add answer is the whole list of backgrounds. Its only entry carries the uuid that
        // the servlet assigned.
        final JsonArray added = get(backgrounds, "action", "add", "background", "{\"type\":\"image\",\"value\":\"b1.png\"}").array();
        final String uuid = added.getJsonObject(0).getString("uuid");
        assertFalse(get(backgrounds, "action", "updateVisibility", "uuid", uuid, "visible", "false").array().getJsonObject(0).getBoolean("visible"));
        assertEquals(1, get(backgrounds, "action", "get").array().size());
        // Removing the last background answers an empty list, and the next line shows that the
        // picture file it named is deleted too.
        assertTrue(get(backgrounds, "action", "remove", "uuid", uuid).array().isEmpty());
        assertFalse(Files.exists(background));

        upload("f1", png(64, 64), "{\"uuid\":\"f1\",\"extension\":\"png\",\"type\":\"floor\"}");
        final FloorsServlet floors = create(FloorsServlet.class);
        // The floor refers to the uploaded texture by its diffuse file name, which the remove step
        // then deletes from the floors folder.
        final String floor = get(floors, "action", "add", "floor", "{\"diffuse\":\"f1.png\"}").array().getJsonObject(0).getString("uuid");
        assertFalse(get(floors, "action", "updateVisibility", "uuid", floor, "visible", "false").array().getJsonObject(0).getBoolean("visible"));
        assertEquals(1, get(floors, "action", "get").array().size());
        assertTrue(get(floors, "action", "remove", "uuid", floor).array().isEmpty());
        assertFalse(Files.exists(ApplicationPaths.getFloorsDirectory().resolve("f1.png")));
        assertEquals(36, get(floors, "action", "getFloorUuid").text().length());

        // a floor naming a file outside the floors folder leaves that file alone
        final Path outside = Files.writeString(root.resolve("outside.txt"), "keep");
        // The diffuse name climbs three levels from the floors folder to root/outside.txt.
        final String escaping = get(floors, "action", "add", "floor", "{\"diffuse\":\"../../../outside.txt\"}").array().getJsonObject(0).getString("uuid");
        // The remove still succeeds and answers an empty list, while the next line shows that the
        // named file is left in place.
        assertTrue(get(floors, "action", "remove", "uuid", escaping).array().isEmpty());
        assertTrue(Files.exists(outside));
    }

    @Test
    void optionsEnvironmentsAndWalls() throws Exception {
        // The extra setting is passed as a name=value string, which resetLeases below runs with.
        TestApplication.start(root, "LICENSE_SERVER=localhost");
        final OptionsServlet options = create(OptionsServlet.class);
        // Before any save, the theme is light-theme.
        assertEquals("light-theme", get(options, "action", "getTheme").text());
        get(options, "action", "save", "options", "{\"theme\":\"dark-theme\"}");
        // After a save, both get and getTheme read the same stored value.
        assertEquals("dark-theme", get(options, "action", "get").object().getString("theme"));
        assertEquals("dark-theme", get(options, "action", "getTheme").text());
        get(options, "action", "resetLeases", "nbDays", "30");
        // resetLeases writes users/leases.xml under the application root.
        assertTrue(Files.exists(root.resolve("users/leases.xml")));

        final EnvironmentsServlet environments = create(EnvironmentsServlet.class);
        get(environments, "action", "add", "environment", "{\"uuid\":\"e1\",\"name\":\"room\"}");
        // Adding a second environment with uuid e1 still yields one entry, so the same uuid
        // replaces the earlier one. The next line shows that the later name wins.
        assertEquals(1, get(environments, "action", "add", "environment", "{\"uuid\":\"e1\",\"name\":\"hall\"}").array().size());
        assertEquals("hall", get(environments, "action", "get", "uuid", "e1").object().getString("name"));
        // An unknown uuid yields an empty object, not an error.
        assertTrue(get(environments, "action", "get", "uuid", "e2").object().isEmpty());

        final WallsServlet walls = create(WallsServlet.class);
        // Walls are sent as a multipart POST. items is a list of lists, and membership is found
        // through each item's parentUuid.
        final String wall = new Servlets.Exchange("POST", "action", "add")
            .part("wall", null, "{\"name\":\"w\",\"items\":[[{\"parentUuid\":\"m1\"}]]}").run(walls).array().getJsonObject(0).getString("uuid");
        assertEquals("true", get(walls, "action", "isInWall", "uuid", "m1").text());
        assertEquals("false", get(walls, "action", "isInWall", "uuid", "m2").text());
        // Updating the wall with no items removes m1 from it, so isInWall then answers false.
        new Servlets.Exchange("POST", "action", "update").part("wall", null, "{\"uuid\":\"" + wall + "\",\"items\":[]}").run(walls);
        assertEquals("false", get(walls, "action", "isInWall", "uuid", "m1").text());
        assertTrue(get(walls, "action", "remove", "uuid", wall).array().isEmpty());
    }

    @Test
    void serviceDispatchesAndResourcesAreServed() throws Exception {
        TestApplication.start(root);
        final Servlets.Exchange upload = new Servlets.Exchange("POST", "action", "upload");
        final RequestDispatcher dispatcher = mock(RequestDispatcher.class);
        // The request mock answers the dispatcher only for the name "upload". The forward check
        // then proves that the upload action is routed there.
        when(upload.request.getRequestDispatcher("upload")).thenReturn(dispatcher);
        upload.run(create(ServiceServlet.class));
        verify(dispatcher).forward(upload.request, upload.response);
        // The upload action leaves the "models" lock held.
        assertTrue(FileLocker.isLocked("models"));
        final Servlets.Exchange deploy = new Servlets.Exchange("POST", "action", "deploy");
        when(deploy.request.getRequestDispatcher("deployment")).thenReturn(dispatcher);
        deploy.run(create(ServiceServlet.class));
        // Both forwards use one dispatcher mock. Each verify names its own request and response
        // pair, so the two calls are told apart.
        verify(dispatcher).forward(deploy.request, deploy.response);

        Files.writeString(ApplicationPaths.getPaletteFile(), "[]");
        Files.createDirectories(ApplicationPaths.getDocumentsDirectory().resolve("m1"));
        Files.writeString(ApplicationPaths.getDocumentsDirectory().resolve("m1/notice.txt"), "notice");
        Files.writeString(ApplicationPaths.getVariantsDirectory().resolve("v1.json"), "{}");
        Files.writeString(ApplicationPaths.getModelsDirectory().resolve("m1.zip"), "zip");
        Files.writeString(ApplicationPaths.getDataDirectory().resolve("test.json"), "test");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", ApplicationPaths.getImagesDirectory().resolve("1/i.png").toFile());
        final ResourceServlet resource = create(ResourceServlet.class);
        for (final String[] served : new String[][] {{"palette.json", "[]"}, {"documents/m1/notice.txt", "notice"},
                {"variants/v1.json", "{}"}, {"models/m1.zip", "zip"}, {"test/../test.json", "test"}}) {
            final Servlets.Exchange exchange = new Servlets.Exchange("GET");
            when(exchange.request.getRequestURI()).thenReturn("/showcase/servlet/resource/" + served[0]);
            // The served path is the assertion message, so a failure names the case.
            assertEquals(served[1], exchange.run(resource).text(), served[0]);
        }
        final Servlets.Exchange image = new Servlets.Exchange("GET");
        when(image.request.getRequestURI()).thenReturn("/showcase/servlet/resource/images/1/i.png");
        // Pictures come back as raw bytes, which decode to the 4-pixel-wide PNG written above.
        assertEquals(4, ImageIO.read(new java.io.ByteArrayInputStream(image.run(resource).bytes())).getWidth());
        final Servlets.Exchange outside = new Servlets.Exchange("GET");
        // This path climbs two levels from documents, above the folder the other paths are served
        // from. Serving it must end in a ServletException rather than a body.
        when(outside.request.getRequestURI()).thenReturn("/showcase/servlet/resource/documents/../../users/users.json");
        assertThrows(ServletException.class, () -> outside.run(resource));
    }
}
