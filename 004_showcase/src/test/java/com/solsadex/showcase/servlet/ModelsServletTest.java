/*
 * Runs one application for the whole class. The @BeforeAll step builds a small zip package in the
 * originals folder and deploys it through DeploymentServlet. The ordered tests then work on that
 * model through the models, variants and palettes servlets. Each test relies on what the earlier
 * ones left, such as variant order, added variants, ratings and palette entries, so the @Order
 * values must be kept. JMS is replaced by Mockito mocks registered under JNDI names. Notifications
 * are therefore checked on the shared MESSAGE and PRODUCER mocks, whose calls add up over the
 * whole run.
 */
package com.solsadex.showcase.servlet;

import static com.solsadex.showcase.servlet.Servlets.create;
import static com.solsadex.showcase.servlet.Servlets.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.solsadex.showcase.TestApplication;
import com.solsadex.showcase.application.ApplicationInfos;
import com.solsadex.showcase.application.ApplicationPaths;
import com.solsadex.showcase.util.FileLocker;
import com.solsadex.showcase.util.PaletteUtil;
import com.solsadex.showcase.util.User;
import com.solsadex.showcase.util.Util;

import jakarta.jms.BytesMessage;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSContext;
import jakarta.jms.JMSProducer;
import jakarta.jms.Topic;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deploys a small rcsdm package with two variants and a palette, then works on it through the
 * models, variants and palettes servlets.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModelsServletTest {

    /**
     * The directory is static, so JUnit keeps it for the whole class and the ordered tests share
     * one application state.
     */
    @TempDir
    static Path root;

    /**
     * A fixed uuid makes the deployed file names predictable, such as originals/<UUID>.zip and
     * images/1/<UUID>_0.png.
     */
    private static final String UUID = "0a1b2c3d-0000-4000-8000-000000000001";
    /**
     * These mocks are static and never reset, so each verify counts calls made by every earlier
     * test as well.
     */
    private static final Topic TOPIC = mock(Topic.class);
    private static final JMSProducer PRODUCER = mock(JMSProducer.class);
    private static final BytesMessage MESSAGE = mock(BytesMessage.class);
    /**
     * Keeps the deploy exchange so the first ordered test can check its response.
     */
    private static Servlets.Exchange deployment;

    /**
     * Builds palette XML with one color element per id, giving color_id id, label C<id> and rgb id
     * times 100. item_count is the number of ids. For example, palette("p1", 1, 2) gives two
     * colours with rgb 100 and 200, and palette("p5") gives item_count 0 and no colours.
     */
    static String palette(final String id, final int... colors) {
        final StringBuilder xml = new StringBuilder(String.format(
            "<palette palette_id=\"%s\" name=\"Colors\" activity=\"true\" external_id=\"e1\" type=\"COLOR\" item_count=\"%d\">"
            + "<comparable_infos><season id=\"1\" text=\"Summer\"/></comparable_infos>", id, colors.length));
        for (final int color : colors) {
            xml.append(String.format("<color color_id=\"%d\" color_label=\"C%d\" rgb=\"%d\"/>", color, color, color * 100));
        }
        return xml.append("</palette>").toString();
    }

    /**
     * Writes one UTF-8 text entry into the zip.
     */
    private static void entry(final ZipOutputStream zip, final String name, final String content) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Reads the models file again on each call. The tests deploy one model, so index 0 is that
     * model.
     */
    private static JsonObject model() throws Exception {
        return Util.getJsonArray(ApplicationPaths.getModelsFile()).getJsonObject(0);
    }

    /**
     * The index follows the current stored order, which changeVariantsOrder later swaps. So
     * variantUuid(1) names the first deployed variant after the swap.
     */
    private static String variantUuid(final int index) throws Exception {
        return model().getJsonArray("variants").getJsonObject(index).getString("uuid");
    }

    @BeforeAll
    static void deploy() throws Exception {
        // The connection factory mock returns a context, which hands out the shared producer and
        // message. Both are registered under the JNDI names before start, whose topic setting
        // names the same topic.
        final ConnectionFactory connectionFactory = mock(ConnectionFactory.class);
        final JMSContext jmsContext = mock(JMSContext.class);
        when(connectionFactory.createContext()).thenReturn(jmsContext);
        when(jmsContext.createProducer()).thenReturn(PRODUCER);
        when(jmsContext.createBytesMessage()).thenReturn(MESSAGE);
        TestApplication.JNDI_NAMES.putAll(Map.of("java:/ConnectionFactory", connectionFactory, "java:/jms/topic/showcase", TOPIC));
        TestApplication.start(root, "NOTIFICATION_ENABLED=true", "NOTIFICATION_DESTINATION_TOPIC=java:/jms/topic/showcase");
        // Session s1 is set up for the first user of the users file. The later addVariant posts
        // send that session, and the variant they add takes its creator company from it.
        ApplicationInfos.getSessionsService().isSessionAvailable(Servlets.session("s1"),
            new User(Util.getJsonArray(ApplicationPaths.getUsersFile()).getJsonObject(0)));

        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(ApplicationPaths.getOriginalsDirectory().resolve(UUID + ".zip")))) {
            // model.json gives id 7, rev A, version 7.1 and two variants with ids 1 and 2. The
            // geometry, documents and palettes entries feed the later checks.
            entry(zip, "model.json", "{\"id\":7,\"rev\":\"A\",\"name\":\"Shoe\",\"application\":\"rcsdm\",\"version\":\"7.1\","
                + "\"variants\":[{\"id\":1,\"name\":\"red\"},{\"id\":2,\"name\":\"blue\"}]}");
            entry(zip, "geometry/sole.obj", "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
            for (final int id : new int[] {1, 2}) {
                // Each variant's items and materials sit in a folder named by its id.
                entry(zip, id + "/items.json", "{\"items\":[{\"id\":" + id + ",\"materialCategory\":{\"id\":10}}]}");
                entry(zip, id + "/materials.json", "{\"materials\":[{\"id\":\"rmc_" + id + "\"}]}");
            }
            entry(zip, "documents/notice.txt", "notice");
            entry(zip, "palettes/colors.xml", palette("p1", 1, 2));
        }
        // Deploys the package by its uuid for user demo at compression level 9.
        deployment = new Servlets.Exchange("POST", "action", "deploy", "uuid", UUID, "username", "demo", "params", "{\"compressionLevel\":9}")
            .run(create(DeploymentServlet.class));
    }

    @Test
    @Order(1)
    void deploymentPublishesModelPicturesVariantsAndPalette() throws Exception {
        // The deploy must send no error, and its declared content length must equal the body
        // written.
        verify(deployment.response, never()).sendError(anyInt(), anyString());
        verify(deployment.response).setContentLength(deployment.bytes().length);
        final JsonObject model = model();
        assertEquals(UUID, model.getString("uuid"));
        assertEquals("demo", model.getString("username"));
        // The deployed record holds values the package did not state: a surfaces area of 12.5 and
        // version 7.2, although model.json says 7.1.
        assertEquals(12.5, model.getJsonObject("surfaces").getJsonNumber("area").doubleValue());
        assertEquals(7.2, model.getJsonNumber("version").doubleValue());
        for (int i = 0; i < 2; i++) {
            final JsonObject variant = model.getJsonArray("variants").getJsonObject(i);
            // Each deployed variant starts visible, with an empty data object.
            assertTrue(variant.getBoolean("visible") && variant.getJsonObject("data").isEmpty());
            final JsonObject files = Util.getJsonObject(ApplicationPaths.getVariantsDirectory().resolve(variant.getString("uuid") + ".json"));
            // Variant index i is built from package folder i + 1, so its file joins that folder's
            // items.json and materials.json.
            assertEquals(i + 1, files.getJsonArray("items").getJsonObject(0).getInt("id"));
            assertEquals("rmc_" + (i + 1), files.getJsonArray("materials").getJsonObject(0).getString("id"));
            for (final String folder : new String[] {"1", "2", "3", "4", "thumbnails"}) {
                // Each variant gets a picture named <uuid>_<index>.png in images 1 to 4 and in
                // thumbnails.
                assertTrue(Files.exists(ApplicationPaths.getImagesDirectory().resolve(folder).resolve(UUID + "_" + i + ".png")));
            }
        }
        assertEquals("notice", Files.readString(ApplicationPaths.getDocumentsDirectory().resolve(UUID + "/notice.txt")));
        try (ZipFile zip = new ZipFile(ApplicationPaths.getModelsDirectory().resolve(UUID + ".zip").toFile())) {
            // The published archive stores the geometry as a .deflate entry. JSON entries stay as
            // they are, and the raw obj and the palette XML are left out.
            assertTrue(zip.getEntry("geometry/sole.obj.deflate") != null && zip.getEntry("1/items.json") != null);
            assertNull(zip.getEntry("geometry/sole.obj"));
            assertNull(zip.getEntry("palettes/colors.xml"));
        }
        final JsonArray palette = Util.getJsonArray(ApplicationPaths.getPaletteFile());
        // The package palette gives one palette entry per colour. Colour 1 becomes color_1, and
        // the season text ends up under informations.paletteInfos.data.season.name.
        assertEquals(2, palette.size());
        assertEquals("color_1", palette.getJsonObject(0).getString("id"));
        assertEquals("Summer", palette.getJsonObject(0).getJsonObject("informations").getJsonObject("paletteInfos")
            .getJsonObject("data").getJsonObject("season").getString("name"));
        assertTrue(Files.exists(ApplicationPaths.getThumbnailsDirectory().resolve(palette.getJsonObject(1).getString("thumbnail"))));
        assertEquals("false", get(create(ModelsServlet.class), "action", "isLock").text());
        // FileLocker.lock returns true here, so nothing held the models lock once deployment
        // ended. isLocked follows the lock until unlock.
        assertTrue(FileLocker.lock("models"));
        assertEquals("true", get(create(ModelsServlet.class), "action", "isLocked").text());
        FileLocker.unlock("models");
        assertEquals("false", get(create(ModelsServlet.class), "action", "isLocked").text());

        // a package named outside the originals folder is not deployed, nor deleted as too old
        final Path outside = ApplicationPaths.getOriginalsDirectory().resolveSibling("old.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(outside))) {
            entry(zip, "model.json", "{\"application\":\"rcsdm\",\"version\":\"6.0\"}");
        }
        // The uuid "../old" points at old.zip beside the originals folder. The next lines show
        // that the file survives the deploy.
        final Servlets.Exchange old = new Servlets.Exchange("POST", "action", "deploy", "uuid", "../old");
        when(old.request.getLocale()).thenReturn(java.util.Locale.ENGLISH);
        old.run(create(DeploymentServlet.class));
        assertTrue(Files.exists(outside));
    }

    @Test
    @Order(2)
    void modelsActions() throws Exception {
        final ModelsServlet models = create(ModelsServlet.class);
        assertEquals(1, get(models, "action", "get").array().size());
        // A model is found by uuid or by numeric id, and isDeployed matches both id and rev.
        assertEquals(7, get(models, "action", "getModel", "uuid", UUID).object().getInt("id"));
        assertEquals(UUID, get(models, "action", "getModelById", "id", "7").object().getString("uuid"));
        assertEquals(36, get(models, "action", "getUuid").text().length());
        assertEquals("true", get(models, "action", "isDeployed", "id", "7", "rev", "A").text());
        assertEquals("false", get(models, "action", "isDeployed", "id", "7", "rev", "B").text());

        // A rating is stored as a list of [user, value] pairs. Rating 0 removes the user's entry,
        // so the list becomes empty.
        assertEquals("[[\"demo\",4]]", get(models, "action", "rate", "uuid", UUID, "username", "demo", "rate", "4")
            .object().getJsonObject("data").getJsonArray("rating").toString());
        assertTrue(get(models, "action", "rate", "uuid", UUID, "username", "demo", "rate", "0")
            .object().getJsonObject("data").getJsonArray("rating").isEmpty());
        // updateVisibility answers the model list with the changed flag.
        assertFalse(get(models, "action", "updateVisibility", "uuid", UUID, "visible", "false").array().getJsonObject(0).getBoolean("visible"));

        final String first = variantUuid(0);
        final String second = variantUuid(1);
        get(models, "action", "changeVariantsOrder", "uuid", UUID, "order", "[\"" + second + "\",\"" + first + "\"]");
        assertEquals(second, variantUuid(0));
        get(models, "action", "addDocument", "uuid", UUID, "document", "{\"name\":\"notice.txt\"}");
        get(models, "action", "addDocument", "uuid", UUID, "variantUuid", first, "document", "{\"name\":\"v.txt\"}");
        assertEquals("notice.txt", model().getJsonArray("documents").getJsonObject(0).getString("name"));
        assertEquals("v.txt", model().getJsonArray("variants").getJsonObject(1).getJsonArray("documents").getJsonObject(0).getString("name"));

        // a variant made in the showcase: its files are posted to the variants servlet, then merged
        new Servlets.Exchange("POST").part("v3.json", "variant", "{\"items\":[{\"id\":9,\"materialCategory\":{\"id\":30}}]}")
            .part("v3.mtl.json", "variant", "{\"materials\":[{\"id\":\"rmc_9\"}]}").run(create(VariantsServlet.class));
        // The new variant is appended as index 2. Its creator company is filled from the s1
        // session's user.
        final JsonObject added = new Servlets.Exchange("POST", "action", "addVariant", "uuid", UUID).session(Servlets.session("s1"))
            .part("variant", null, "{\"uuid\":\"v3\",\"id\":3,\"showcase\":true,\"data\":{}}").run(models).object();
        assertEquals("Exemple", added.getJsonArray("variants").getJsonObject(2).getString("creator_company"));
        get(models, "action", "updateModel", "uuid", UUID);
        // After updateModel, v3.json holds the materials from v3.mtl.json, and the next line shows
        // the .mtl.json file is gone.
        assertEquals("rmc_9", Util.getJsonObject(ApplicationPaths.getVariantsDirectory().resolve("v3.json"))
            .getJsonArray("materials").getJsonObject(0).getString("id"));
        assertFalse(Files.exists(ApplicationPaths.getVariantsDirectory().resolve("v3.mtl.json")));

        get(models, "action", "addMatCatType");
        assertEquals("upper", Util.getJsonObject(ApplicationPaths.getVariantsDirectory().resolve(first + ".json"))
            .getJsonArray("items").getJsonObject(0).getString("materialCategoryType"));
        assertEquals("lining_and_sock", Util.getJsonObject(ApplicationPaths.getVariantsDirectory().resolve("v3.json"))
            .getJsonArray("items").getJsonObject(0).getString("materialCategoryType"));

        // Cleanup to version 7.3 sends no error and keeps the single model.
        final Servlets.Exchange cleanup = get(models, "action", "cleanup", "version", "7.3");
        verify(cleanup.response, never()).sendError(anyInt(), anyString());
        assertEquals(1, Util.getJsonArray(ApplicationPaths.getModelsFile()).size());
        // a model whose archive can't be read is kept as it is
        final Path archive = ApplicationPaths.getModelsDirectory().resolve(UUID + ".zip");
        // With the archive moved away, cleanup still keeps the model and updateModel still answers
        // it. The archive is moved back because updatePictures and the removal test need it.
        Files.move(archive, root.resolve("away.zip"));
        get(models, "action", "cleanup", "version", "7.3");
        assertEquals(1, get(models, "action", "updateModel", "uuid", UUID).array().size());
        assertEquals(1, Util.getJsonArray(ApplicationPaths.getModelsFile()).size());
        Files.move(root.resolve("away.zip"), archive);

        final Servlets.Exchange pictures = get(models, "action", "updatePictures", "uuid", UUID);
        verify(pictures.response).setContentLength(pictures.bytes().length);
        // Updating pictures also renders the variant added above, as <UUID>_2.png.
        assertTrue(Files.exists(ApplicationPaths.getImagesDirectory().resolve("4/" + UUID + "_2.png")));
    }

    @Test
    @Order(3)
    void variantsActionsAndNotifications() throws Exception {
        final VariantsServlet variants = create(VariantsServlet.class);
        // After the swap, index 1 is the variant deployed from folder 1, so its items carry id 1.
        final String variant = variantUuid(1);
        assertEquals(1, get(variants, "action", "get", "uuid", variant).object().getJsonArray("items").getJsonObject(0).getInt("id"));
        assertFalse(get(variants, "action", "updateVisibility", "uuid", variant, "visible", "false")
            .object().getJsonArray("variants").getJsonObject(1).getBoolean("visible"));

        final JsonObject commented = get(variants, "action", "updateComment", "uuid", variant, "username", "demo", "comment", "nice")
            .object().getJsonArray("variants").getJsonObject(1);
        assertEquals("nice", commented.getJsonObject("data").getJsonArray("notes").getJsonObject(0).getString("text"));
        // A comment publishes a JMS message carrying the variant's numeric id and the action name.
        verify(MESSAGE).setIntProperty("variantId", 1);
        verify(MESSAGE).setStringProperty("messageName", "updateComment");

        // Variant ratings are an object keyed by user with a boolean, unlike the model's list of
        // pairs.
        assertEquals("{\"demo\":true}", get(variants, "action", "rate", "uuid", variant, "username", "demo", "rate", "true")
            .object().getJsonArray("variants").getJsonObject(1).getJsonObject("data").getJsonObject("rating").toString());
        // rateAll sets the user's value on every variant of the model named by uuid.
        for (final var rated : get(variants, "action", "rateAll", "uuid", UUID, "username", "demo", "rate", "false").object().getJsonArray("variants")) {
            assertFalse(rated.asJsonObject().getJsonObject("data").getJsonObject("rating").getBoolean("demo"));
        }

        // The part is named export.xml, so the XML is written under that name in the variants
        // folder. The material string splits on "|" into instance 3, class 7 and colour 12. The
        // repeats of 2 and 4 become scales 0.5 and 0.25, and fr-FR is written as locale fr.
        new Servlets.Exchange("POST").part("export.xml", "xml", "{\"modelId\":7,\"variantId\":1,\"rev\":\"A\",\"modelName\":\"Shoe\","
            + "\"variantName\":\"rouge\",\"variantNameLocale\":\"fr-FR\",\"uuid\":\"" + variant + "\",\"image\":\"" + UUID + "_0.png\","
            + "\"items\":[{\"id\":4,\"type\":\"upper\",\"material\":\"rmi_3|rmc_7|color_12\",\"visible\":true,"
            + "\"materialInformations\":{\"transformations\":{\"repeatX\":2,\"repeatY\":4,\"offsetX\":0,\"offsetY\":0,\"rotation\":90}}}]}")
            .run(variants);
        final String xml = Files.readString(ApplicationPaths.getVariantsDirectory().resolve("export.xml"));
        assertTrue(xml.contains("<reference_code>7</reference_code><reference_rev>A</reference_rev><variant_from_id>1</variant_from_id>"
            + "<variantName locale=\"fr\">rouge</variantName>"));
        assertTrue(xml.contains("<upper><id>4</id><color_id>12</color_id><material_class_id>7</material_class_id>"
            + "<material_instance_id>3</material_instance_id><transformations><scale_x>0.5</scale_x><scale_y>0.25</scale_y>"));
        // The image named in the JSON is embedded as base64 text.
        assertTrue(xml.contains("<image_url>iVBOR"));
        // The import sends its own message, with the XML written as the message bytes.
        verify(MESSAGE).setStringProperty("messageName", "importVariant");
        verify(MESSAGE).writeBytes(any(byte[].class));

        // Removing a variant answers the model with the two variants left and deletes the
        // variant's file.
        assertEquals(2, get(variants, "action", "remove", "uuid", variant).object().getJsonArray("variants").size());
        assertFalse(Files.exists(ApplicationPaths.getVariantsDirectory().resolve(variant + ".json")));

        // a variant without data is kept as it is when all are rated
        new Servlets.Exchange("POST", "action", "addVariant", "uuid", UUID).session(Servlets.session("s1"))
            .part("variant", null, "{\"uuid\":\"v4\",\"id\":4}").run(create(ModelsServlet.class));
        // Variants are now the swapped second one, v3 and v4. The first is rated, while v4, added
        // without data, gets no data object.
        final JsonArray rated = get(variants, "action", "rateAll", "uuid", UUID, "username", "demo", "rate", "true").object().getJsonArray("variants");
        assertTrue(rated.getJsonObject(0).getJsonObject("data").getJsonObject("rating").getBoolean("demo"));
        assertFalse(rated.getJsonObject(2).containsKey("data"));

        // a part that can't be kept is answered as an error
        Files.writeString(ApplicationPaths.getTemporaryPartsDirectory().resolve("x_0.part"), "old");
        verify(new Servlets.Exchange("POST").part("x", "x_0.part", "new").run(variants).response).sendError(anyInt(), anyString());
    }

    @Test
    @Order(4)
    void palettesImportMergeAndRemove() throws Exception {
        // p2 shares colour 1 with p1 and adds colour 3.
        Files.writeString(ApplicationPaths.getTemporaryPalettesDirectory().resolve("p2.xml"), palette("p2", 1, 3));
        final PalettesServlet palettes = create(PalettesServlet.class);
        new Servlets.Exchange("POST", "action", "add", "uuid", "p2").run(palettes);
        final JsonArray merged = get(palettes, "action", "get").array();
        // The merge gives three entries. The shared colour_1 keeps both palettes, so its
        // paletteInfos becomes a two-element array.
        assertEquals(3, merged.size());
        assertEquals(2, merged.getJsonObject(0).getJsonObject("informations").getJsonArray("paletteInfos").size());

        final JsonArray removed = get(palettes, "action", "remove", "uuid", "p2").array();
        assertEquals(2, removed.size());
        // Removing p2 leaves p1's colours, with colour_1's paletteInfos back to a single object.
        // The next line shows the thumbnail of colour_3, which only p2 had, is deleted.
        assertEquals("p1", removed.getJsonObject(0).getJsonObject("informations").getJsonObject("paletteInfos").getString("id"));
        assertFalse(Files.exists(ApplicationPaths.getThumbnailsDirectory().resolve(merged.getJsonObject(2).getString("thumbnail"))));

        // a palette named outside the palettes folder is neither read nor deleted
        final Path outside = Files.writeString(ApplicationPaths.getTemporaryPalettesDirectory().resolveSibling("p3.xml"), palette("p3", 5));
        // The uuid "../p3" points at a file beside the palettes folder, so the add is answered
        // with an error.
        verify(new Servlets.Exchange("POST", "action", "add", "uuid", "../p3").run(palettes).response).sendError(anyInt(), anyString());
        assertTrue(Files.exists(outside));

        // without comparable infos the first item is read too; an empty palette ends at once
        Files.writeString(ApplicationPaths.getTemporaryPalettesDirectory().resolve("p4.xml"), palette("p4", 7, 8).replaceFirst("<comparable_infos>.*</comparable_infos>", ""));
        Files.writeString(ApplicationPaths.getTemporaryPalettesDirectory().resolve("p5.xml"), palette("p5"));
        // assertTimeoutPreemptively runs the two adds on another thread and fails if they take
        // more than 30 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            new Servlets.Exchange("POST", "action", "add", "uuid", "p4").run(palettes);
            new Servlets.Exchange("POST", "action", "add", "uuid", "p5").run(palettes);
        });
        // p4 adds colours 7 and 8, and p5 adds nothing.
        assertEquals(List.of("color_1", "color_2", "color_7", "color_8"), get(palettes, "action", "get").array().stream()
            .map(item -> item.asJsonObject().getString("id")).toList());

        // goodies: counted by their instances, and an empty diffuse image gives no thumbnail
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // A GOODIES palette has no item_count attribute. Its items are raw_material_instance
        // elements, the first with an empty diffuse image.
        final Path goodies = Files.writeString(ApplicationPaths.getTemporaryPalettesDirectory().resolve("g1.xml"),
            "<palette palette_id=\"g1\" name=\"G\" activity=\"true\" external_id=\"e\" type=\"GOODIES\">"
            + "<raw_material_instance rmi_id=\"1\" rmc_id=\"2\" color_id=\"3\" color_label=\"c\"><image type=\"diffuse\"></image></raw_material_instance>"
            + "<raw_material_instance rmi_id=\"4\" rmc_id=\"5\" color_id=\"6\" color_label=\"d\"><image type=\"diffuse\">"
            + Base64.getEncoder().encodeToString(png.toByteArray()) + "</image></raw_material_instance></palette>");
        assertEquals(2, PaletteUtil.getItemCount(goodies));
        // A palette without a type counts 0 items, even with a colour in it.
        assertEquals(0, PaletteUtil.getItemCount(Files.writeString(root.resolve("untyped.xml"), "<palette><color color_id=\"1\"/></palette>")));
        verify(new Servlets.Exchange("POST", "action", "add", "uuid", "g1").run(palettes).response, never()).sendError(anyInt(), anyString());
        final JsonArray withGoodies = get(palettes, "action", "get").array();
        // The two goodies follow the four colours, at indexes 4 and 5.
        assertEquals(6, withGoodies.size());
        assertFalse(withGoodies.getJsonObject(4).containsKey("thumbnail"));
        assertTrue(Files.exists(ApplicationPaths.getThumbnailsDirectory().resolve(withGoodies.getJsonObject(5).getString("thumbnail"))));
    }

    @Test
    @Order(5)
    void removeDeletesTheModelAndItsFiles() throws Exception {
        // Removing the only model answers an empty list, and no file under the data folder keeps
        // its uuid in its name.
        assertTrue(get(create(ModelsServlet.class), "action", "remove", "uuid", UUID).array().isEmpty());
        try (var files = Files.walk(ApplicationPaths.getDataDirectory())) {
            assertTrue(files.noneMatch(p -> p.getFileName().toString().contains(UUID)));
        }
        // PRODUCER is static, so this counts every send made across the class: exactly two.
        verify(PRODUCER, org.mockito.Mockito.times(2)).send(any(jakarta.jms.Destination.class), any(jakarta.jms.Message.class));
    }
}
