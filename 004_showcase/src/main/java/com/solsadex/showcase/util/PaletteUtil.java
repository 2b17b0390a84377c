/*
 * Turns palette XML files into JSON palette items and merges them into the application's stored
 * palette. Palette files are read with StAX: the root element's attributes give the palette's type
 * and shared infos, and a type-specific reader walks the rest of the file, building one JSON
 * object per item and writing each Base64 image as a texture file named by a fresh UUID in the
 * palettes directory. Counting applies, per palette type, the element rules the readers use for
 * progress, so a total is known beforehand. addPalette hands the converted array to a browser page
 * through the shared WebDriver, follows its progress counter and reads back the page's parsed
 * array. It then merges that array into the stored palette by item id, reusing existing texture
 * file names and moving new thumbnails out of the temporary pictures directory.
 */
package com.solsadex.showcase.util;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.basic.xml.XmlUtil;
import com.solsadex.showcase.ProgressionIF;
import com.solsadex.showcase.application.ApplicationInfos;
import com.solsadex.showcase.application.ApplicationPaths;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holder of static helpers only; it keeps no state of its own besides the logger, and all data
 * lives in the files it reads and writes and in the shared WebDriver.
 */
public class PaletteUtil {
    
    private static final LoggerIF LOGGER = Logger.getLogger(PaletteUtil.class);
    
    private PaletteUtil() {}
    
    /**
     * Maps each entry directly in palettesDir (not recursively) to its item count. A missing
     * directory gives an empty map, and an unreadable file maps to 0 because getItemCount logs and
     * swallows its errors. An IOException from listing the directory itself still propagates.
     */
    public static Map<Path, Integer> getPaletteItemsSize(Path palettesDir) throws IOException {
        Map<Path, Integer> palettesAndSizes = new HashMap<>();
        if (Files.exists(palettesDir)) {
            try (Stream<Path> paths = Files.list(palettesDir)) {
                paths.forEach(path -> palettesAndSizes.put(path, getItemCount(path)));
            }
        }
        return palettesAndSizes;
    }
    
    /**
     * Fast path: when the root element has an item_count attribute, its value is trusted as the
     * count and the rest of the file is not read. Otherwise the file is reopened and scanned in
     * full by countUsingStAX. The first event after the document start must be the root element; a
     * leading comment or doctype sends this path to the full scan, which then finds no type and
     * gives 0. IO and XML errors are logged and also give 0, so callers cannot tell an unreadable
     * file from an empty one.
     */
    public static int getItemCount(Path xmlFilePath) {
        try (InputStream is = Files.newInputStream(xmlFilePath)) {
            XMLInputFactory factory = XmlUtil.getXmlInputFactory();
            XMLStreamReader reader = factory.createXMLStreamReader(is, StandardCharsets.UTF_8.name());
            if (reader.hasNext() && reader.next() == START_ELEMENT) {
                String countS = reader.getAttributeValue(null, "item_count");
                if (countS != null) {
                    int count = Integer.parseInt(countS);
                    // Closing a StAX reader does not close the stream beneath it; the
                    // try-with-resources does that.
                    reader.close();
                    return count;
                }
            }
            return countUsingStAX(xmlFilePath);
        } catch (IOException | XMLStreamException e) {
            LOGGER.error("problem to count palette items", e);
        }
        return 0;
    }
    
    /**
     * Scans the whole file and counts, per root type, the elements the palette readers advance
     * progress for. Example for a RAW_MATERIAL_INSTANCE palette with three raw_material_instance
     * elements, one lacking color_id, and raw_material elements with rmc_id 5, 5 and 7: 2
     * instances + 2 distinct materials = 4. Element names match ignoring case, but the type value
     * must match the case labels exactly; any other type counts 0.
     */
    public static int countUsingStAX(Path xmlFilePath) throws XMLStreamException, IOException {
        int count = 0;
        try (InputStream is = Files.newInputStream(xmlFilePath)) {
            XMLInputFactory factory = XmlUtil.getXmlInputFactory();
            String type = "";
            final XMLStreamReader reader = factory.createXMLStreamReader(is, StandardCharsets.UTF_8.name());
            // The root's type attribute selects the counting rule; a root without it counts no item.
            if (reader.hasNext() && reader.next() == START_ELEMENT) {
                type = Objects.requireNonNullElse(reader.getAttributeValue(null, "type"), "");
            }
            
            // materials already counted, so each one is counted only once
            List<String> materialIds = new ArrayList<>();
            while (reader.hasNext()) {
                final int event = reader.next();
                if (event == START_ELEMENT) {
                    switch (type) {
                        // Same rules as readMaterialInstancePalette: an instance counts only when
                        // it has all three ids, and a raw_material counts only the first time its
                        // rmc_id appears.
                        case "RAW_MATERIAL_INSTANCE":
                            if (reader.getName().toString().equalsIgnoreCase(RAW_MATERIAL_INSTANCE)) {
                                if (reader.getAttributeValue(null, "rmi_id") != null
                                        && reader.getAttributeValue(null, "rmc_id") != null
                                        && reader.getAttributeValue(null, "color_id") != null) {
                                    count++;
                                }
                            } else if (reader.getName().toString().equalsIgnoreCase(RAW_MATERIAL)) {
                                // A missing rmc_id is stored as null in the list, so all
                                // raw_material elements without one count once together.
                                String id = reader.getAttributeValue(null, "rmc_id");
                                if (!materialIds.contains(id)) {
                                    materialIds.add(id);
                                    count++;
                                }
                            }
                            break;
                        // Counts as readGoodiesPalette reads: every raw_material_instance.
                        case "GOODIES":
                            if (reader.getName().toString().equalsIgnoreCase(RAW_MATERIAL_INSTANCE)) {
                                count++;
                            }
                            break;
                        case "COLOR":
                        case "RAW_MATERIAL":
                            // Here the type name doubles as the element name, so COLOR counts
                            // color elements and RAW_MATERIAL counts raw_material elements; the
                            // root was consumed before the loop and is never counted.
                            if (reader.getName().toString().equalsIgnoreCase(type)) {
                                count++;
                            }
                            break;
                    }
                }
            }
            reader.close();
        }
        return count;
    }
    
    /**
     * Builds the JSON items of one palette file. Returns null when the first event is not the root
     * element. The root gives the palette infos shared by every item. A for_customization value of
     * true, in any case, makes it a goodies palette whatever its type. Otherwise type must be
     * exactly one of the PaletteType constant names, or valueOf throws.
     */
    public static JsonArray convertXmlToJson(Path xmlFilePath, ProgressionIF progression) throws IOException, XMLStreamException {
        JsonArray paletteJA = null;
        try (InputStream is = Files.newInputStream(xmlFilePath)) {
            XMLInputFactory factory = XmlUtil.getXmlInputFactory();
            XMLStreamReader reader = factory.createXMLStreamReader(is, StandardCharsets.UTF_8.name());
            if (reader.hasNext() && reader.next() == START_ELEMENT) {
                
                JsonObjectBuilder paletteInfosJob = Json.createObjectBuilder();
                String id = reader.getAttributeValue(null, "palette_id");
                String name = reader.getAttributeValue(null, "name");
                String activity = reader.getAttributeValue(null, "activity");
                String externalId = reader.getAttributeValue(null, "external_id");
                String customization = reader.getAttributeValue(null, "for_customization");
                boolean goodies = Boolean.parseBoolean(customization);
                String type = reader.getAttributeValue(null, "type");
                PaletteType paletteType = goodies ? PaletteType.GOODIES : PaletteType.valueOf(type);
                paletteInfosJob.add("id", id);
                paletteInfosJob.add("name", name);
                paletteInfosJob.add("activity", Boolean.parseBoolean(activity));
                paletteInfosJob.add("externalId", externalId);
                // The JSON type is the enum's lower-case value, e.g. RAW_MATERIAL gives
                // "material", the same string the item readers write into each item's own type
                // field.
                paletteInfosJob.add("type", paletteType.getValue());
                // Comparable infos are read only when they are the first child element of the
                // root; any other first child is an item, which the palette reader gets first.
                if (reader.nextTag() == START_ELEMENT && reader.getName().toString().equalsIgnoreCase("comparable_infos")) {
                    // readComparableInfos leaves the reader on the comparable_infos end tag, so
                    // the palette reader's next() moves on to the first item.
                    paletteInfosJob.add("data", readComparableInfos(reader));
                } else {
                    // Without the replay wrapper, the palette reader's first next() would step
                    // past this start tag and lose the first item. When the root is empty, nextTag
                    // lands on its end tag, which is replayed and ignored by every reader.
                    reader = startingAtCurrentEvent(reader);
                }
                JsonObject paletteInfos = paletteInfosJob.build();
                
                // The switch covers every PaletteType constant, so no default is needed; whichever
                // reader runs consumes the rest of the document.
                paletteJA = switch (paletteType) {
                    case COLOR -> readColorPalette(reader, paletteInfos, progression);
                    case GOODIES -> readGoodiesPalette(reader, paletteInfos, progression);
                    case RAW_MATERIAL -> readMaterialPalette(reader, paletteInfos, progression);
                    case RAW_MATERIAL_INSTANCE -> readMaterialInstancePalette(reader, paletteInfos, progression);
                };
            }
        } finally {
            // The source file is removed even when parsing throws, so a failed conversion cannot
            // be retried from it.
            Files.delete(xmlFilePath);
        }
        return paletteJA;
    }
    
    /**
     * The reader whose first next() answers the current event again instead of moving on.
     */
    private static XMLStreamReader startingAtCurrentEvent(XMLStreamReader reader) {
        // Only next() is replayed; hasNext() and the getters still answer for the wrapped reader's
        // current event, which is the same event at that point.
        return new StreamReaderDelegate(reader) {
            private boolean replayed = false;

            @Override
            public int next() throws XMLStreamException {
                if (!replayed) {
                    replayed = true;
                    return getEventType();
                }
                return super.next();
            }
        };
    }
    
    public static void addPalette(Path file, int size, HttpServletRequest request, ProgressionIF progression) throws XMLStreamException, IOException {
        JsonArray ja = convertXmlToJson(file, progression);
        WebDriver wd = ApplicationInfos.getWebDriver();
        wd.manage().window().maximize();
        // Cookies are cleared before loading the page, so the shared driver does not carry cookies
        // from an earlier visit into it.
        wd.manage().deleteAllCookies();
        String url = String.format("%s://%s:%d%s/%s", request.getScheme(), request.getLocalName(), request.getLocalPort(), request.getContextPath(), "service.html");
        wd.get(url);
        // The 1800-second (30 minute) limit applies only to the two waits after the progress loop;
        // the loop itself has no time limit and polls without pausing.
        WebDriverWait wait = new WebDriverWait(wd, Duration.ofSeconds(1800));
        JavascriptExecutor je = (JavascriptExecutor) wd;
        String script = "addPalette(arguments[0]);";
        // The array goes to the page's addPalette function as a JSON string, not as a JavaScript
        // object.
        je.executeScript(script, ja.toString());
        
        // follows the page's progression until the palette items are processed
        long prog = 0;
        do {
            // Selenium returns JavaScript whole numbers as Long, so the page's progression must be
            // a whole number for this cast; the comparison below unboxes it and compares values.
            Long progObj = (Long) je.executeScript("return progression");
            // Each change seen between polls adds one increment per step the page's counter moved;
            // complete() then writes what is left of the announced count.
            if (progObj != prog) {
                // Example: prog 3 and a page counter of 7 give four increments, after which prog
                // becomes 7.
                for (long step = prog; step < progObj; step++) {
                    progression.increment();
                }
                prog = progObj;
            }
        } while (prog < size - 1);
        
        // Waits until the page marks parsing as finished, then until its parsed string is
        // available; either wait running out throws TimeoutException out of this method.
        wait.until(ExpectedConditions.jsReturnsValue("return paletteParsed"));
        String s = (String) wait.until(ExpectedConditions.jsReturnsValue("return paletteParsedString"));
        
        try (JsonReader jr = Json.createReader(new StringReader(s))) {
            // The new palette starts as a copy of every stored item, in order, so stored positions
            // stay valid for set() below and page items without a match are appended after them.
            JsonArrayBuilder newPaletteJab = Json.createArrayBuilder();
            JsonArray scPalette = getPalettes();
            scPalette.iterator().forEachRemaining(paletteItem -> newPaletteJab.add(paletteItem.asJsonObject()));
            JsonArray paletteToAdd = jr.readArray();
            paletteToAdd.iterator().forEachRemaining(item -> {
                JsonObject paletteItem = item.asJsonObject();
                // Matching is by the string id alone, e.g. rmi_1|rmc_2|color_3; a matched item is
                // replaced in place by its merged version.
                JsonObject paletteItemToUpdate = findInPalette(scPalette, paletteItem);
                if (paletteItemToUpdate != null) {
                    try {
                        JsonObject paletteItemUpdated = updatePaletteItem(paletteItem, paletteItemToUpdate);
                        // The position is looked up by JSON equality in the unchanged stored
                        // array, which lines up with the copied builder.
                        int index = scPalette.indexOf(paletteItemToUpdate);
                        newPaletteJab.set(index, paletteItemUpdated);
                    } catch (IOException ioe) {
                        // On failure the stored item stays unchanged in the new palette.
                        LOGGER.error("problem to delete palette item picture", ioe);
                    }
                } else {
                    newPaletteJab.add(paletteItem);
                }
            });
            
            // moves and renames palette item pictures
            try (Stream<Path> walker = Files.walk(ApplicationPaths.getTemporaryPicturesDirectory())) {
                // Files.walk descends into subdirectories. Each picture named palette_<rest> is
                // copied to the thumbnails directory as <rest>; the 8 characters cut are exactly
                // the "palette_" prefix, so palette_ab.png becomes ab.png. The copy does not
                // replace an existing thumbnail: that case throws, is logged, and leaves the
                // temporary file in place.
                walker.filter(path -> path.getFileName().toString().startsWith("palette_")).forEach(picture -> {
                    try {
                        Path thumbnailsDirectory = ApplicationPaths.getThumbnailsDirectory();
                        String filename = picture.getFileName().toString().substring(8);
                        Files.copy(picture, thumbnailsDirectory.resolve(filename));
                        Files.deleteIfExists(picture);
                    } catch (IOException ioe) {
                        LOGGER.error(ioe);
                    }
                });
            }
            JsonArray newPaletteArray = newPaletteJab.build();
            if (!Files.exists(ApplicationPaths.getPaletteFile()))
                Files.createFile(ApplicationPaths.getPaletteFile());
            // The merged array holds every stored item plus the new ones, so writing it keeps the
            // items of earlier palettes.
            Util.writeJsonArray(ApplicationPaths.getPaletteFile(), newPaletteArray);
            progression.complete();
        }
    }
    
    /**
     * Linear search by the string id field; every stored item and the new item must carry a string
     * id, or getString throws. When ids repeat, the last match is returned; null means the item is
     * new.
     */
    private static JsonObject findInPalette(JsonArray palette, JsonObject item) {
        JsonObject found = null;
        String itemId = item.getString("id");
        for (int i = 0; i < palette.size(); i++) {
            JsonObject paletteItem = palette.getJsonObject(i);
            String paletteItemId = paletteItem.getString("id");
            if (paletteItemId.equals(itemId)) {
                found = paletteItem;
            }
        }
        return found;
    }
    
    /**
     * Builds the merged item from the page's new item while keeping the list of palettes the item
     * belongs to. A stored paletteInfos is either one object or an array; both branches produce an
     * array. Example: stored {id:p1} and new {id:p2} give [{id:p1},{id:p2}], while a new {id:p1}
     * gives [{id:p1}], so importing the same palette again adds no entry. Pictures are then
     * reconciled with the stored item's files.
     */
    private static JsonObject updatePaletteItem(JsonObject newObject, JsonObject currentObject) throws IOException {
        JsonObjectBuilder updatedObjectJob = Json.createObjectBuilder(newObject);
        JsonObject newObjectPaletteInfos = newObject.getJsonObject("informations").getJsonObject("paletteInfos");
        JsonObject currentInformationsJo = currentObject.getJsonObject("informations");
        JsonValue jv = currentInformationsJo.get("paletteInfos");
        if (jv.getValueType() == JsonValue.ValueType.OBJECT) {
            JsonObject currentPaletteInfosJo = currentObject.getJsonObject("informations").getJsonObject("paletteInfos");
            JsonArrayBuilder paletteInfosJab = Json.createArrayBuilder();
            paletteInfosJab.add(currentPaletteInfosJo);
            // Ids are compared as JSON values, so the string "7" and the number 7 count as
            // different.
            if (!newObjectPaletteInfos.get("id").equals(currentPaletteInfosJo.get("id"))) {
                paletteInfosJab.add(newObjectPaletteInfos);
            }
            // Every other informations field comes from the new item; only paletteInfos is
            // replaced.
            JsonObjectBuilder informationsJob = Json.createObjectBuilder(newObject.getJsonObject("informations"));
            informationsJob.add("paletteInfos", paletteInfosJab.build());
            updatedObjectJob.add("informations", informationsJob.build());
        } else {
            JsonArray currentPaletteInfosJa = currentInformationsJo.getJsonArray("paletteInfos");
            JsonArrayBuilder paletteInfosJab = Json.createArrayBuilder();
            for (int i = 0; i < currentPaletteInfosJa.size(); i++) {
                paletteInfosJab.add(currentPaletteInfosJa.get(i));
            }
            if (!existInPaletteInfos(currentPaletteInfosJa, newObjectPaletteInfos)) {
                paletteInfosJab.add(newObjectPaletteInfos);
            }
            JsonObjectBuilder informationsJob = Json.createObjectBuilder(newObject.getJsonObject("informations"));
            informationsJob.add("paletteInfos", paletteInfosJab.build());
            updatedObjectJob.add("informations", informationsJob.build());
        }
        return updateObjectPictures(updatedObjectJob.build(), currentObject);
    }
    
    /**
     * True when some entry has the same id as a JSON value; an entry lacking an id never matches.
     */
    private static boolean existInPaletteInfos(JsonArray currentPaletteInfos, JsonObject newObjectPaletteInfos) {
        for (int i = 0; i < currentPaletteInfos.size(); i++) {
            JsonObject jo = currentPaletteInfos.getJsonObject(i);
            if (newObjectPaletteInfos.get("id").equals(jo.get("id")))
                return true;
        }
        return false;
    }
    
    /**
     * Deletes the stored item's thumbnail file, leaving the thumbnail name carried by the new item
     * in use, then reconciles each of the ten texture keys one by one. The stored item must have a
     * string thumbnail.
     */
    private static JsonObject updateObjectPictures(JsonObject newObject, JsonObject currentObject) throws IOException {
        JsonObjectBuilder updatedObjectJob = Json.createObjectBuilder(newObject);
        String thumbnail = currentObject.getString("thumbnail");
        Files.deleteIfExists(ApplicationPaths.getThumbnailsDirectory().resolve(thumbnail));
        updatePicture(updatedObjectJob, newObject, currentObject, "ambientOcclusion");
        updatePicture(updatedObjectJob, newObject, currentObject, "bump");
        updatePicture(updatedObjectJob, newObject, currentObject, "diffuse");
        updatePicture(updatedObjectJob, newObject, currentObject, "displacement");
        updatePicture(updatedObjectJob, newObject, currentObject, "emissive");
        updatePicture(updatedObjectJob, newObject, currentObject, "metalness");
        updatePicture(updatedObjectJob, newObject, currentObject, "normal");
        updatePicture(updatedObjectJob, newObject, currentObject, "opacity");
        updatePicture(updatedObjectJob, newObject, currentObject, "roughness");
        updatePicture(updatedObjectJob, newObject, currentObject, "specular");
        return updatedObjectJob.build();
    }
    
    /**
     * Keeps stored texture file names stable across re-imports. When both items have the texture,
     * the JSON keeps the old name and the new file is moved onto the old path: new u2 and old u1
     * leave only file u1, holding u2's bytes. When only the stored item has it, its file is
     * deleted and the key stays absent, because the builder was seeded from the new item. When
     * only the new item has it, nothing changes here. Non-string values count as absent.
     */
    private static void updatePicture(JsonObjectBuilder job, JsonObject newObject, JsonObject currentObject, String texture) throws IOException {
        String newTexture = newObject.getString(texture, null);
        String oldTexture = currentObject.getString(texture, null);
        if (newTexture != null && oldTexture != null) {
            job.add(texture, oldTexture);
            Path newPicture = ApplicationPaths.getPalettesDirectory().resolve(newTexture);
            Path oldPicture = ApplicationPaths.getPalettesDirectory().resolve(oldTexture);
            Files.move(newPicture, oldPicture, StandardCopyOption.REPLACE_EXISTING);
        } else if (oldTexture != null) {
            Files.deleteIfExists(ApplicationPaths.getPalettesDirectory().resolve(oldTexture));
        }
    }

    /**
     * Current stored palette, read from the application's palette file.
     */
    private static JsonArray getPalettes() throws IOException {
        return Util.getJsonArray(ApplicationPaths.getPaletteFile());
    }
    
    /**
     * Element names are compared ignoring case; INFORMATIONS is the JSON key of each item's
     * descriptive data.
     */
    private static final String RAW_MATERIAL = "raw_material";
    private static final String RAW_MATERIAL_INSTANCE = "raw_material_instance";
    private static final String INFORMATIONS = "informations";
    
    /**
     * Turns every color element into an item with one progress increment each; other elements are
     * ignored, and a null progression is allowed.
     */
    private static JsonArray readColorPalette(XMLStreamReader reader, JsonObject paletteInfos, ProgressionIF progression) throws XMLStreamException, IOException {
        JsonArrayBuilder paletteJab = Json.createArrayBuilder();
        while (reader.hasNext()) {
            int next = reader.next();
            if (next == START_ELEMENT && reader.getName().toString().equalsIgnoreCase("color")) {
                paletteJab.add(readColor(reader, paletteInfos));
                if (progression != null)
                    progression.increment();
            }
        }
        return paletteJab.build();
    }
    
    /**
     * rgb must be a decimal int, since Integer.parseInt reads it, and becomes the item's color.
     * The id gets a color_ prefix, so color_id 12 gives color_12. A fresh UUID feeds both the
     * thumbnail name and uuid on every import, so re-importing a color gives it a new uuid.
     */
    private static JsonObject readColor(XMLStreamReader reader, JsonObject paletteInfos) throws XMLStreamException {
        String id = reader.getAttributeValue(null, "color_id");
        String name = reader.getAttributeValue(null, "color_label");
        String rgb = reader.getAttributeValue(null, "rgb");
        JsonObjectBuilder job = Json.createObjectBuilder();
        job.add("color", Integer.parseInt(rgb));
        job.add("id", String.format("color_%s", id));
        JsonObjectBuilder subJob = Json.createObjectBuilder();
        JsonObjectBuilder subsubJob = Json.createObjectBuilder();
        subsubJob.add("en", name);
        subJob.add("colorName", subsubJob);
        subJob.add("paletteInfos", paletteInfos);
        job.add(INFORMATIONS, subJob);
        job.add("type", "color");
        String uuid = Util.getUUID();
        job.add("thumbnail", Util.getPngFilename(uuid));
        job.add("uuid", uuid);
        return job.build();
    }
    
    /**
     * readMaterial consumes each raw_material up to its end tag, so this loop resumes after it.
     */
    private static JsonArray readMaterialPalette(XMLStreamReader reader, JsonObject paletteInfos, ProgressionIF progression) throws XMLStreamException, IOException {
        JsonArrayBuilder paletteJab = Json.createArrayBuilder();
        while (reader.hasNext()) {
            int next = reader.next();
            if (next == START_ELEMENT && reader.getName().toString().equalsIgnoreCase(RAW_MATERIAL)) {
                paletteJab.add(readMaterial(reader, paletteInfos));
                if (progression != null)
                    progression.increment();
            }
        }
        return paletteJab.build();
    }
    
    /**
     * Instances lacking any of the three ids are skipped without progress. A raw_material is read
     * only for the first element with its rmc_id; later ones are passed over, and their image
     * children are ignored by this loop because their names match neither branch.
     */
    private static JsonArray readMaterialInstancePalette(XMLStreamReader reader, JsonObject paletteInfos, ProgressionIF progression) throws XMLStreamException, IOException {
        JsonArrayBuilder paletteJab = Json.createArrayBuilder();
        List<String> materialIds = new ArrayList<>();
        while (reader.hasNext()) {
            int next = reader.next();
            if (next == START_ELEMENT) {
                if (reader.getName().toString().equalsIgnoreCase(RAW_MATERIAL_INSTANCE)) {
                    JsonObject jo = readMaterialInstance(reader, paletteInfos, false);
                    if (jo != null) {
                        paletteJab.add(jo);
                        if (progression != null)
                            progression.increment();
                    }
                } else if (reader.getName().toString().equalsIgnoreCase(RAW_MATERIAL)) {
                    String id = reader.getAttributeValue(null, "rmc_id");
                    if (!materialIds.contains(id)) {
                        materialIds.add(id);
                        paletteJab.add(readMaterial(reader, paletteInfos));
                        if (progression != null)
                            progression.increment();
                    }
                }
            }
        }
        return paletteJab.build();
    }
    
    /**
     * Progress advances for every instance, including ones skipped for missing ids.
     */
    private static JsonArray readGoodiesPalette(XMLStreamReader reader, JsonObject paletteInfos, ProgressionIF progression) throws XMLStreamException, IOException {
        JsonArrayBuilder paletteJab = Json.createArrayBuilder();
        while (reader.hasNext()) {
            int next = reader.next();
            if (next == START_ELEMENT && reader.getName().toString().equalsIgnoreCase(RAW_MATERIAL_INSTANCE)) {
                JsonObject jo = readMaterialInstance(reader, paletteInfos, true);
                if (jo != null)
                    paletteJab.add(jo);
                if (progression != null)
                    progression.increment();
            }
        }
        return paletteJab.build();
    }
    
    /**
     * Reads one raw_material_instance starting on its start tag and returns with the reader on its
     * end tag. The id joins the three ids: rmi 1, rmc 2 and color 3 give rmi_1|rmc_2|color_3, the
     * key the palette merge matches on. If any id is missing, it advances one event and returns
     * null. Goodies items get type goodies and their thumbnail from the diffuse image; other
     * instances get type instance and a thumbnail name from a fresh UUID.
     */
    private static JsonObject readMaterialInstance(XMLStreamReader reader, JsonObject paletteInfos, boolean goodies) throws XMLStreamException, IOException {
        String rmiId = reader.getAttributeValue(null, "rmi_id");
        String rmcId = reader.getAttributeValue(null, "rmc_id");
        String colorId = reader.getAttributeValue(null, "color_id");
        if (rmiId == null || rmcId == null || colorId == null) {
            reader.next();
            return null;
        }
        JsonObjectBuilder job = Json.createObjectBuilder();
        JsonObjectBuilder informationsJob = Json.createObjectBuilder();
        job.add("id", String.format("rmi_%s|rmc_%s|color_%s", rmiId, rmcId, colorId));
        String rgb = reader.getAttributeValue(null, "rgb");
        // color is optional here, unlike in readColor.
        if (rgb != null)
            job.add("color", Integer.parseInt(rgb));
        JsonObjectBuilder cnJob = Json.createObjectBuilder();
        String colorName = reader.getAttributeValue(null, "color_label");
        cnJob.add("en", colorName);
        informationsJob.add("colorName", cnJob);
        String enName = reader.getAttributeValue(null, "raw_mat_label_en");
        String frName = reader.getAttributeValue(null, "raw_mat_label_fr");
        final JsonObjectBuilder mnJob = Json.createObjectBuilder();
        // Only the label languages present are added, so materialName may end up empty.
        if (enName != null)
            mnJob.add("en", enName);
        if (frName != null)
            mnJob.add("fr", frName);
        informationsJob.add("materialName", mnJob);
        informationsJob.add("paletteInfos", paletteInfos);
        job.add(INFORMATIONS, informationsJob);
        boolean read = true;
        while (reader.hasNext() && read) {
            int next = reader.next();
            // Each image's type attribute becomes the JSON key, e.g. diffuse or normal, holding
            // the UUID of its texture file.
            if (next == START_ELEMENT && reader.getName().toString().equalsIgnoreCase("image")) {
                String textureType = reader.getAttributeValue(null, "type");
                String uuid = Util.getUUID();
                // getElementText reads the text and leaves the reader on the image end tag; the
                // image must hold text only, or it throws.
                String imageBase64 = reader.getElementText();
                if (imageBase64 != null && !imageBase64.isEmpty()) {
                    readTexture(uuid, imageBase64);
                    job.add(textureType, uuid);
                }
                // For goodies the diffuse texture file, when one was written, is copied to serve as
                // the thumbnail under a PNG name.
                if (goodies && "diffuse".equals(textureType) && !imageBase64.isEmpty()) {
                    String thumbnailName = Util.getPngFilename(uuid);
                    Path paletteTexturePath = ApplicationPaths.getPalettesDirectory().resolve(uuid);
                    Path thumbnailTexturePath = ApplicationPaths.getThumbnailsDirectory().resolve(thumbnailName);
                    Files.copy(paletteTexturePath, thumbnailTexturePath);
                    job.add("thumbnail", thumbnailName);
                }
            } else if (next == END_ELEMENT && reader.getName().toString().equalsIgnoreCase(RAW_MATERIAL_INSTANCE)) {
                read = false;
            }
        }
        job.add("type", goodies ? "goodies" : "instance");
        // This UUID is separate from the texture UUIDs; it becomes the item's uuid and, for
        // non-goodies, the source of its thumbnail name.
        String uuid = Util.getUUID();
        if (!goodies)
            job.add("thumbnail", Util.getPngFilename(uuid));
        job.add("uuid", uuid);
        return job.build();
    }
    
    /**
     * Reads one raw_material starting on its start tag; its attributes are read first because StAX
     * exposes them only while on the start tag. Images are read up to the matching end tag in the
     * same way as in readMaterialInstance. The id is rmc_ plus rmc_id, e.g. rmc_5.
     */
    private static JsonObject readMaterial(XMLStreamReader reader, JsonObject paletteInfos) throws XMLStreamException, IOException {
        String id = reader.getAttributeValue(null, "rmc_id");
        String enName = reader.getAttributeValue(null, "raw_mat_label_en");
        String frName = reader.getAttributeValue(null, "raw_mat_label_fr");
        JsonObjectBuilder job = Json.createObjectBuilder();
        job.add("id", String.format("rmc_%s", id));
        boolean read = true;
        while (reader.hasNext() && read) {
            int next = reader.next();
            if (next == START_ELEMENT && reader.getName().toString().equalsIgnoreCase("image")) {
                String textureType = reader.getAttributeValue(null, "type");
                String uuid = Util.getUUID();
                String imageBase64 = reader.getElementText();
                if (imageBase64 != null && !imageBase64.isEmpty()) {
                    readTexture(uuid, imageBase64);
                    job.add(textureType, uuid);
                }
            } else if (next == END_ELEMENT && reader.getName().toString().equalsIgnoreCase(RAW_MATERIAL)) {
                read = false;
            }
        }
        JsonObjectBuilder informationsJob = Json.createObjectBuilder();
        JsonObjectBuilder subsubJob = Json.createObjectBuilder();
        if (enName != null)
            subsubJob.add("en", enName);
        if (frName != null)
            subsubJob.add("fr", frName);
        informationsJob.add("materialName", subsubJob);
        informationsJob.add("paletteInfos", paletteInfos);
        job.add(INFORMATIONS, informationsJob);
        job.add("type", "material");
        String uuid = Util.getUUID();
        job.add("thumbnail", Util.getPngFilename(uuid));
        job.add("uuid", uuid);
        return job.build();
    }
    
    /**
     * Writes the decoded image as a file named by the UUID alone, with no extension, in the
     * palettes directory, creating or overwriting it, then hands it to
     * PictureUtil.texturePreparation. The basic Base64 decoder rejects line breaks and other
     * characters outside its alphabet with IllegalArgumentException.
     */
    private static void readTexture(String uuid, String imageBase64) throws IOException {
        Path paletteTexturePath = ApplicationPaths.getPalettesDirectory().resolve(uuid);
        byte[] decodedBytes = Base64.getDecoder().decode(imageBase64);
        Files.write(paletteTexturePath, decodedBytes);
        PictureUtil.texturePreparation(paletteTexturePath.toFile());
    }
    
    /**
     * Constant names are the accepted values of the root's type attribute; getValue gives the type
     * string written to JSON.
     */
    private enum PaletteType {
        COLOR("color"),
        GOODIES("goodies"),
        RAW_MATERIAL("material"),
        RAW_MATERIAL_INSTANCE("instance");
        
        public String getValue() {
            return value;
        }
        
        private final String value;
        
        PaletteType(String value) {
            this.value = value;
        }
    }
    
    /**
     * Reads the children of comparable_infos up to its end tag into one object keyed by
     * lower-cased element name; <Brand id="3" text="X"/> gives brand: {id: 3, name: "X"}. Elements
     * at any depth are read the same way. Each needs a decimal id, or parseInt throws. A repeated
     * name keeps only the last element, because the builder replaces an existing key.
     */
    private static JsonObjectBuilder readComparableInfos(XMLStreamReader reader) throws XMLStreamException {
        JsonObjectBuilder comparableInfosJob = Json.createObjectBuilder();
        boolean read = true;
        while (reader.hasNext() && read) {
            int next = reader.next();
            if (next == START_ELEMENT) {
                String id = reader.getAttributeValue(null, "id");
                String name = reader.getAttributeValue(null, "text");
                JsonObjectBuilder subJob = Json.createObjectBuilder();
                subJob.add("id", Integer.parseInt(id));
                subJob.add("name", name);
                comparableInfosJob.add(reader.getName().toString().toLowerCase(), subJob.build());
            } else if (next == END_ELEMENT && reader.getName().toString().equalsIgnoreCase("comparable_infos")) {
                read = false;
            }
        }
        return comparableInfosJob;
    }
}
