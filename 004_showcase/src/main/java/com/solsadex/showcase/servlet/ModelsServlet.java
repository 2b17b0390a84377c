/*
 * Handles actions on the collection of models kept as one JSON array in a data file.
 * processRequest reads the "action" parameter and dispatches to a handler. Most handlers read the
 * whole array through getModels, rebuild it with one model changed or dropped, write it back with
 * Util.writeJsonArray, and return the array or the changed model as JSON. Other handlers rewrite
 * per-variant JSON files in the variants directory, unpack model zips into the temporary
 * directory, or drive a Selenium WebDriver to render pictures. Long actions report their progress
 * through a ProgressionIF bound to the response.
 */
package com.solsadex.showcase.servlet;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.basicee.json.JsonUtil;
import com.solsadex.showcase.Constants;
import com.solsadex.showcase.ProgressionIF;
import com.solsadex.showcase.application.ApplicationInfos;
import com.solsadex.showcase.application.ApplicationPaths;
import com.solsadex.showcase.deployment.DeployerUtil;
import com.solsadex.showcase.util.FileLocker;
import com.solsadex.showcase.util.PictureUtil;
import com.solsadex.showcase.util.User;
import com.solsadex.showcase.util.Util;
import com.solsadex.showcase.util.WebDriverUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Classe définissant les actions sur la collection des modèles sur le serveur.
 *
 */
@WebServlet(
    name = "/models",
    urlPatterns = { "/servlet/models" }
)
@MultipartConfig(
    fileSizeThreshold = Constants.FILE_SIZE_THRESHOLD,
    maxFileSize = Constants.MAX_FILE_SIZE,
    maxRequestSize = Constants.MAX_REQUEST_SIZE
)
public class ModelsServlet extends AbstractDataServlet {
    /** L' identifiant du logger de la classe */
    private static final LoggerIF LOGGER   = Logger.getLogger(ModelsServlet.class);

    /**
     * Constructeur.
     */
    public ModelsServlet() {
        // Hands the models file path to the parent servlet; dataFile, which every read and write
        // below uses, is inherited rather than declared here.
        super(ApplicationPaths.getModelsFile());
    }

    /**
     * Exécution d'une action suivant le paramètre action.
     *
     * @param request    une requête HTTP.
     * @param response   une réponse HTTP.
     *
     * @throws IOException {@inheritDoc}
     */
    @SuppressWarnings("squid:S1192")
    @Override
    final void processRequest(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        JsonArray ja;
        JsonObject jo;
        // Both parameters are read once for all branches; uuid is simply null for actions that do
        // not send it.
        final String action = request.getParameter("action");
        final String uuid = request.getParameter("uuid");
        // Built for every request, but only the cleanup and updatePictures branches use it to
        // stream progress through the response.
        final ProgressionIF progressionImpl = new ProgressionImpl(response);
        LOGGER.info(String.format("action : %s, uuid : %s", action, uuid));
        try {
            // A missing action makes the switch on a null String throw NullPointerException, which
            // the catch below turns into a 500 response.
            switch (action) {
                // Abort runs exactly the same code as remove: the model entry and the files named
                // after its uuid are deleted.
                case "abort" -> ServletUtil.writeJsonInHttpResponse(response, remove(uuid)); // Idem que remove
                case "addDocument" -> {
                    // A null variantUuid means the document is attached to the model itself rather
                    // than to one of its variants.
                    final String variantUuid = request.getParameter("variantUuid");
                    final String document = request.getParameter("document");
                    jo = addDocument(uuid, variantUuid, document);
                    ServletUtil.writeJsonInHttpResponse(response, jo);
                }
                case "addVariant" -> {
                    final Part variant = request.getPart("variant");
                    jo = addVariant(request, uuid, variant);
                    ServletUtil.writeJsonInHttpResponse(response, jo);
                }
                case "changeVariantsOrder" -> {
                    final String variantOrder = request.getParameter("order");
                    ja = changeVariantsOrder(uuid, variantOrder);
                    ServletUtil.writeJsonInHttpResponse(response, ja);
                }
               case "get" -> {
                    ja = getModels();
                    ServletUtil.writeJsonInHttpResponse(response, ja);
                }
                case "getModel" -> {
                    jo = getModel(uuid);
                    ServletUtil.writeJsonInHttpResponse(response, jo);
                }
                case "getModelById" -> {
                    // A missing or non-numeric id throws NumberFormatException and ends in the 500
                    // branch.
                    final int modelId = Integer.parseInt(request.getParameter("id"));
                    jo = getModelById(modelId);
                    ServletUtil.writeJsonInHttpResponse(response, jo);
                }
                // Returns a freshly generated UUID through the parent's writeResponse instead of a
                // JSON body.
                case "getUuid" -> writeResponse(response, Util.getUUID());
                case "isDeployed" -> {
                    LOGGER.info("MODELSERVLET ISDEPLOYED");
                    final int id = Integer.parseInt(request.getParameter("id"));
                    final String rev = request.getParameter("rev");
                    ServletUtil.setTextPlainContentType(response);
                    // The answer is the plain text "true" or "false", not JSON.
                    response.getWriter().write(isDeployed(id, rev));
                }
                case "isLock", "isLocked" -> {
                    ServletUtil.setTextPlainContentType(response);
                    // Reports whether the "models" lock key is held, as plain text; both action
                    // spellings are accepted.
                    response.getWriter().write(Boolean.toString(FileLocker.isLocked("models")));
                }
                case "rate" -> {
                    final String username = request.getParameter("username");
                    // A rate of 0 or less removes the user's rating instead of storing it; see
                    // rate.
                    final long value = Long.parseLong(request.getParameter("rate"));
                    jo = rate(uuid, username, value);
                    ServletUtil.writeJsonInHttpResponse(response, jo);
                }
                case "remove" -> ServletUtil.writeJsonInHttpResponse(response, remove(uuid));
                case "cleanup" -> {
                    final String minimalExportVersion = request.getParameter("version");
                    // No JSON is written here; the only output is what the progression sends.
                    cleanupModels(minimalExportVersion, progressionImpl);
                }
                case "updateModel" -> {
                    ja = updateModel(uuid);
                    ServletUtil.writeJsonInHttpResponse(response, ja);
                }
                case "updatePictures" -> {
                    final String lighting = request.getParameter("lighting");
                    updatePictures(request, progressionImpl, uuid, lighting);
                }
                case "updateVisibility" -> {
                    // Boolean.valueOf gives false for null or for anything other than "true" in
                    // any letter case.
                    final Boolean visible = Boolean.valueOf(request.getParameter("visible"));
                    ja = updateVisibility(uuid, visible.booleanValue());
                    ServletUtil.writeJsonInHttpResponse(response, ja);
                }
                // Rewrites variant files only and sends no response body.
                case "addMatCatType" -> addMatCatType();
                // Unknown actions fall through to the parent's GET handling.
                default -> super.doGet(request, response);
            }
        } catch (Exception e) { // NOSONAR
            LOGGER.error("Error during action : " + action, e);
            // Any failure, including bad numbers and missing JSON keys, is logged with the action
            // and reported as HTTP 500 carrying the exception message.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Change l'ordre des variants d'un modèle.
     *
     * @param uuid    l'identifiant universel unique du modèle.
     * @param order   l'ordre des variants.
     *
     * @return la liste des modèles.
     */
    private JsonArray changeVariantsOrder(final String uuid, final String order) throws IOException {
        // The order is a JSON array of variant uuid strings, for example ["C","A","B"].
        final JsonArray orderJa = Util.getJsonArray(order);
        final JsonArray models = getModels();
        final JsonArrayBuilder modelsJA = Json.createArrayBuilder();
        for (final Iterator<JsonValue> i = models.iterator(); i.hasNext();) {
            final JsonObject modelJO = (JsonObject)i.next();
            final String modelUuid = modelJO.getString("uuid");
            // Only the model with the requested uuid is rebuilt; every other model is copied as it
            // is.
            if(uuid.equals(modelUuid)) { // Si modèle revu
                final JsonObjectBuilder job = Json.createObjectBuilder(modelJO);
                final JsonArray variants = modelJO.getJsonArray("variants");
                // A model without a variants array is kept unchanged, apart from being rebuilt.
                if(variants != null) {
                    final JsonArrayBuilder variantsJab = Json.createArrayBuilder();
                    // The outer loop walks the requested order, so the result follows it. With
                    // variants [A,B,C] and order ["C","A"], the result is [C,A]. A variant missing
                    // from the order is left out, and a uuid listed twice adds that variant twice.
                    orderJa.forEach(oj -> {
                        variants
                            .forEach(v -> {
                                final JsonObject vo = v.asJsonObject();
                                // toString on a JSON string keeps its quotes, for example "\"A\"",
                                // so the quotes are stripped before comparing with the plain uuid.
                                if(oj.toString().replace("\"", "").equals(vo.getString("uuid"))) {
                                    variantsJab.add(v);
                                }
                            });
                    });
                    job.add("variants", variantsJab);
                }
                modelsJA.add(job.build());
            } else { // Sinon
                modelsJA.add(modelJO);
            }
        }

        final JsonArray ja = modelsJA.build();
        // The whole rebuilt array replaces the file content, and the same array is returned to the
        // client.
        Util.writeJsonArray(dataFile, ja);

        return ja;
    }

    /**
     * Nettoie les modèles avant la version passé en paramètre.
     *
     * @param version  la version minimale d'export.
     *
     * @throws IOException
     */
    private void cleanupModels(final String version, final ProgressionIF progression) throws IOException {
        // Parses the version as a double, for example "2.1"; a malformed version throws before
        // anything is changed.
        final double minimalVersion = Double.parseDouble(version);
        final JsonArray models = getModels();
        final JsonArrayBuilder jab = Json.createArrayBuilder();
        // One unit per model plus one, so the count only reaches its total when complete runs
        // after the final write.
        progression.initialize(models.size() + 1, null);
        models.forEach(jv -> {
            final JsonObject model = jv.asJsonObject();
            final double modelVersion = JsonUtil.getDouble(model, "version");
            // Models already at or above the minimal version are kept without opening their zip.
            if(modelVersion < minimalVersion) {
                final String uuid = model.getString("uuid");
                final JsonObjectBuilder job = Json.createObjectBuilder(model);
                try {
                    final Path temporaryPath = ApplicationPaths.getTemporaryDirectory().resolve(uuid);
                    // Unpacks the model's <uuid>.zip from the models directory into a temporary
                    // folder named after the uuid, so it can be inspected.
                    DeployerUtil.unzip(ApplicationPaths.getModelsDirectory().resolve(uuid+".zip"), temporaryPath);
                    try(Stream<Path> walk = Files.walk(temporaryPath)) {
                        // Looks for any regular file whose lower-cased name ends in "mtl", so
                        // "shoe.MTL" matches as well as "shoe.mtl".
                        final boolean existMtlFile = walk
                            .filter(p -> !Files.isDirectory(p))
                            .map(p -> p.toString().toLowerCase())
                            .anyMatch(f -> f.endsWith("mtl"));
                        // A model whose zip holds such a file is dropped from the list. The files
                        // of the model and of each of its variants are deleted, because their
                        // uuids are all collected below.
                        if(existMtlFile) {
                            final List<String> uuids = new ArrayList<>();
                            uuids.add(uuid);
                            final JsonArray variantsJv = model.getJsonArray("variants");
                            if(variantsJv != null) {
                                variantsJv.forEach(vjv -> uuids.add(vjv.asJsonObject().getString("uuid")));
                            }
                            removeModelsFiles(uuids);
                        } else {
                            // Without such a file the old model is kept; job was built from the
                            // model unchanged, so the entry is identical.
                            jab.add(job);
                        }
                    }
                } catch (IOException ioe) {
                    // If unpacking or walking fails, the model is logged and kept, so one bad zip
                    // does not stop the cleanup.
                    LOGGER.error("error when reading zip", ioe);
                    // the model stays as it was
                    jab.add(model);
                }
            } else {
                jab.add(model);
            }
            try {
                // Each model counts one unit. A reporting failure is only logged, because the
                // lambda cannot throw a checked exception.
                progression.increment();
            } catch (IOException ioe) {
                LOGGER.error(ioe);
            }
        });
        final JsonArray ja = jab.build();
        // Writes the filtered array, which lacks the dropped models, before signalling completion.
        Util.writeJsonArray(dataFile, ja);
        progression.complete();
    }

    /**
     * Ajoute le type de catégorie de matière sur chaque items.
     *
     * @throws IOException
     */
    private void addMatCatType() throws IOException {
        final JsonArray models = getModels();
        final JsonArrayBuilder jab = Json.createArrayBuilder();
        models.forEach(jv -> {
            final JsonObject model = jv.asJsonObject();
            final JsonObjectBuilder job = Json.createObjectBuilder(model);
            // Only models whose application is "rcsdm" are handled; getString throws if a model
            // has no application.
            if(model.getString("application").equals("rcsdm")) {
                final JsonArray variants = model.getJsonArray("variants");
                // An rcsdm model is expected to hold a variants array. Each variant has its own
                // <uuid>.json file in the variants directory.
                variants.forEach(vjv -> {
                    final JsonObject variant = vjv.asJsonObject();
                    final String vUuid = variant.getString("uuid");
                    final Path newPath = ApplicationPaths.getVariantsDirectory().resolve( vUuid +".json");
                    try {
                        final JsonObject jo = Util.getJsonObject(newPath);
                        final JsonArray vItems = jo.getJsonArray("items");
                        final JsonArrayBuilder vItemsJab = Json.createArrayBuilder();
                        vItems.forEach(vItem -> {
                            final JsonObject itemJo = vItem.asJsonObject();
                            // Items that already carry a materialCategoryType are copied
                            // untouched, so running the action again changes nothing.
                            if(!itemJo.containsKey("materialCategoryType")) {
                                final JsonObjectBuilder itemJob = Json.createObjectBuilder(itemJo);
                                final JsonObject materialCategoryJo = itemJo.getJsonObject("materialCategory");
                                if(materialCategoryJo != null) {
                                    final Integer materialCategoryId = materialCategoryJo.getInt("id");
                                    // Maps the category id to a type: 10 and 137 give "upper", 30
                                    // gives "lining_and_sock", and 40, 101, 112, 113 and 115 give
                                    // "outer_sole". For example, id 112 becomes "outer_sole". Any
                                    // other id leaves the item without a type.
                                    switch(materialCategoryId) {
                                        case 10, 137-> itemJob.add("materialCategoryType", "upper");
                                        case 30-> itemJob.add("materialCategoryType", "lining_and_sock");
                                        case 40, 101, 112, 113, 115 -> itemJob.add("materialCategoryType", "outer_sole");
                                        default -> {
                                        }
                                    }
                                }
                                // Items without a materialCategory object, or with an unmapped id,
                                // are still copied into the new list.
                                vItemsJab.add(itemJob);
                            } else {
                                vItemsJab.add(itemJo);
                            }
                        });
                        final JsonObjectBuilder variantJob = Json.createObjectBuilder(jo);
                        variantJob.add("items", vItemsJab);
                        // The variant file is rewritten in full with the rebuilt items array; its
                        // other keys are kept from jo.
                        Util.writeJsonObject(newPath, variantJob.build());
                    } catch (IOException ioe) {
                        // A variant whose file cannot be read or written is logged and skipped;
                        // the other variants are still processed.
                        LOGGER.error(ioe);
                    }
                });
                jab.add(job);
            }
        });

    }

    /**
     * Update les models avec les mises à jours apparues suite à des évolutions du Showcase.
     *
     * @param uuid    l'identifiant universel unique du modèle.
     *
     * @return la liste des modèles.
     *
     * @throws IOException
     */
    private JsonArray updateModel(final String uuid) throws IOException {
        // Only the model with the given uuid is reworked; the others are copied unchanged.
        final JsonArray models = getModels();
        final JsonArrayBuilder jab = Json.createArrayBuilder();
        models.forEach(jv -> {
            final JsonObject model = jv.asJsonObject();
            final String modelUuid = model.getString("uuid");
            if(uuid.equals(modelUuid)) {
                final JsonObjectBuilder job = Json.createObjectBuilder(model);
                try {
                    final Path temporaryPath = ApplicationPaths.getTemporaryDirectory().resolve(uuid);
                    // Unpacks the model's zip into the temporary directory, under a folder named
                    // after the uuid.
                    DeployerUtil.unzip(ApplicationPaths.getModelsDirectory().resolve(uuid+".zip"), temporaryPath);
                    // Non-rcsdm zips hold items.json and materials.json at their root. These are
                    // merged into variants/<model uuid>.json.
                    if(!model.getString("application").equals("rcsdm")) {
                        mergeItemsAndMaterialsFiles(temporaryPath.resolve("items.json"), temporaryPath.resolve("materials.json"), uuid, false);
                    } else {
                        final JsonArray variants = model.getJsonArray("variants");
                        variants.forEach(vjv -> {
                            final JsonObject variant = vjv.asJsonObject();
                            final String vUuid = variant.getString("uuid");
                            try {
                                // Variants without a "showcase" key come from the zip, in a
                                // subfolder named by the variant id; for example, id 42 reads
                                // <temp>/<uuid>/42/items.json.
                                if(!variant.containsKey("showcase")) {
                                    final Integer vId = variant.getInt("id");
                                    final Path variantPath = temporaryPath.resolve(vId.toString());
                                    mergeItemsAndMaterialsFiles(variantPath.resolve("items.json"), variantPath.resolve("materials.json"), vUuid, false);
                                } else {
                                    final Path variantsDir = ApplicationPaths.getVariantsDirectory();
                                    // Showcase variants already live in the variants directory.
                                    // Their .json and .mtl.json files are merged with overwrite
                                    // enabled, and then the .mtl.json file is removed.
                                    mergeItemsAndMaterialsFiles(variantsDir.resolve(vUuid+".json"), variantsDir.resolve(vUuid+".mtl.json"), vUuid, true);
                                    Files.deleteIfExists(variantsDir.resolve(vUuid+".mtl.json"));
                                }
                            } catch (IOException variantIoe) {
                                // A failing variant is logged only, so the model is still stamped
                                // with the new version below.
                                LOGGER.error(variantIoe);
                            }
                        });
                    }
                    // The model's version is set to the current export version only when unpacking
                    // succeeded.
                    job.add("version", Constants.EXPORT_VERSION);
                    jab.add(job);
                } catch (IOException ioe) {
                    // An unpacking failure keeps the model exactly as it was, including its old
                    // version.
                    LOGGER.error("error when reading zip", ioe);
                    // the model stays as it was
                    jab.add(model);
                }
            } else {
                jab.add(model);
            }
        });
        final JsonArray ja = jab.build();
        Util.writeJsonArray(dataFile, ja);

        return ja;
    }

    /**
     * Merge le contenu des fichiés items.json et materials.json en un seul JSON Object puis l'écrit dans un fichier json.
     *
     * @param items       le fichier des items.
     * @param materials   le fichier des matières.
     * @param uuid        l'identifiant du fichier à écrire.
     * @param showcase    true pour écraser un fichier existant.
     * @throws IOException
     */
    private void mergeItemsAndMaterialsFiles(final Path items, final Path materials, final String uuid, final boolean showcase) throws IOException {
        // The target is always <uuid>.json in the variants directory, whatever paths the sources
        // have.
        final Path newPath = ApplicationPaths.getVariantsDirectory().resolve(uuid + ".json");
        // An existing target is left alone unless showcase is true, so merges from a zip never
        // overwrite earlier output.
        if(!Files.exists(newPath) || showcase) {
            JsonObject itemsJo;
            JsonObject materialsJo;
            // Both sources are read fully before the target is written. This matters for showcase
            // variants, where the items source is the target file itself.
            itemsJo = Util.getJsonObject(items);
            materialsJo = Util.getJsonObject(materials);
            final JsonObjectBuilder newJob = Json.createObjectBuilder();
            // Only the "items" and "materials" members are kept; a source lacking its member makes
            // add fail with a null value.
            newJob.add("items", itemsJo.get("items"));
            newJob.add("materials", materialsJo.get("materials"));
            Util.writeJsonObject(newPath, newJob.build());
        }
    }

    /**
     * Mets à jours les photos des variants d'un modèle.
     *
     * @param request    une requête HTTP.
     * @param uuid       l'identifiant universel unique du modèle.
     *
     * @throws IOException
     */
    private void updatePictures(final HttpServletRequest request, final ProgressionIF progression, final String uuid, final String lighting) throws IOException {
        // getModel returns null for an unknown uuid, and the next line then fails with an
        // exception that ends as a 500 response.
        final JsonObject model = getModel(uuid);
        final JsonArray variants = model.getJsonArray("variants");
        // A model without variants counts as having none.
        final int variantsSize = variants != null? variants.size() : 0;
        // Sets 2 × variants + 1 units, for example 7 for 3 variants. One unit is used after
        // loading the model, and the rest come from generatePictures and from the copy loop below.
        progression.initialize(variantsSize * 2 + 1, null);
        // The WebDriver is shared from ApplicationInfos. The window is maximized and the cookies
        // cleared so each rendering starts from the same browser state.
        final WebDriver wd = ApplicationInfos.getWebDriver();
        wd.manage().window().maximize();
        wd.manage().deleteAllCookies();
        final String url = String.format("%s://%s:%d%s/%s", request.getScheme(), request.getLocalName(), request.getLocalPort(), request.getContextPath(), "service.html");
        wd.get(url);
        // Waits up to 60 × 30 = 1800 seconds, that is 30 minutes, for the browser-side steps.
        final WebDriverWait w = new WebDriverWait(wd, Duration.ofSeconds(60 * 30));
        final JavascriptExecutor je = (JavascriptExecutor) wd;
        // Chargement du modèle
        WebDriverUtil.loadModel(w, je, model);
        progression.increment();
        WebDriverUtil.generatePictures(w, je, variantsSize, lighting, progression);
        final AtomicInteger fileCounter = new AtomicInteger(0);
        // Rendered pictures land in the temporary pictures directory; only files whose names start
        // with the model uuid belong to this run.
        try(Stream<Path> walker = Files.walk(ApplicationPaths.getTemporaryPicturesDirectory())) {
            walker
            .filter(p -> p.getFileName().toString().startsWith(uuid))
            .forEach(f -> {
                try {
                    // Each picture is copied under its own file name and then deleted from the
                    // temporary directory, so later runs do not pick it up again.
                    PictureUtil.copyImage(f, f.getFileName().toString());
                    Files.deleteIfExists(f);
                    final int count = fileCounter.incrementAndGet();
                    // One unit is reported per ten files, so 25 files give 2 increments.
                    if(count % 10 == 0) {
                        progression.increment();
                    }
                } catch (IOException ioe) {
                    // A picture that fails to copy or delete is logged, and the rest are still
                    // processed.
                    LOGGER.error(ioe);
                }
            });
        }
        progression.complete();
    }

    /**
     * Ajout un variant dans un modèle.
     *
     * @param request    une requête HTTP.
     * @param uuid       l'identifiant universel unique du modèle.
     * @param variant    le variant.
     *
     * @return le modèle.
     *
     * @throws IOException
     */
    private JsonObject addVariant(final HttpServletRequest request, final String uuid, final Part variant) throws IOException {
        // Stays null if no model has the uuid; the unchanged array is then still written back.
        JsonObject jo = null;
        final JsonArray models = getModels();
        final JsonArrayBuilder modelsJA = Json.createArrayBuilder();
        for (final Iterator<JsonValue> i = models.iterator(); i.hasNext();) {
            final JsonObject modelJO = (JsonObject)i.next();
            final String modelUuid = modelJO.getString("uuid");
            if(!uuid.equals(modelUuid)) {
                modelsJA.add(modelJO);
            } else {
                final JsonObjectBuilder modelJob = Json.createObjectBuilder(modelJO);
                final JsonArrayBuilder variantsJAB = Json.createArrayBuilder();
                final JsonArray variantsJa = modelJO.getJsonArray("variants");
                // The existing variants are copied first, so the new variant is appended last. The
                // model must already have a variants array.
                variantsJa.forEach(variantsJAB::add);
                // The uploaded part must contain exactly one JSON object, which becomes the new
                // variant.
                try(JsonReader jr = Json.createReader(variant.getInputStream())) {
                    final JsonObject variantJO = jr.readObject();
                    final JsonObjectBuilder variantJOB = Json.createObjectBuilder(variantJO);
                    // getSession(false) returns null when there is no session, so this action only
                    // works for a logged-in session.
                    final User user = ApplicationInfos.getSessionsService().getUser(request.getSession(false).getId());
                    // The creator fields are added only when the user has a company; otherwise the
                    // variant is stored as uploaded.
                    if(Objects.nonNull(user.getCompany())) {
                        variantJOB.add("creator_username", user.getUsername());
                        variantJOB.add("creator_name", user.getName());
                        variantJOB.add("creator_company", user.getCompany());
                    }
                    variantsJAB.add(variantJOB.build());
                    modelJob.add("variants", variantsJAB.build());
                    jo = modelJob.build();
                    modelsJA.add(jo);
                }
            }
        }

        final JsonArray ja = modelsJA.build();
        Util.writeJsonArray(dataFile, ja);

        return jo;
    }

    /**
     * Ajout un document dans un modèle ou dans un variant.
     *
     * @param uuid          l'identifiant unique du modèle
     * @param variantUuid   l'identifiant unique du variant
     * @param document      le document
     *
     * @return le modèle.
     *
     * @throws IOException
     */
    private JsonObject addDocument(final String uuid, final String variantUuid, final String document) throws IOException {
        JsonObject jo = null;
        final JsonArray models = getModels();
        final JsonArrayBuilder modelsJA = Json.createArrayBuilder();
        // Collects the rebuilt variants of the target model for the branch that attaches to a
        // variant.
        final JsonArrayBuilder variantsJAB = Json.createArrayBuilder();
        for (final Iterator<JsonValue> i = models.iterator(); i.hasNext();) {
            final JsonObject modelJO = (JsonObject)i.next();
            final String mUuid = modelJO.getString("uuid");
            if(uuid.equals(mUuid)) {
                // The document parameter must be a JSON object; malformed text throws and ends as
                // a 500 response.
                try(JsonReader jr = Json.createReader(new StringReader(document))) {
                    final JsonObject documentJO = jr.readObject();
                    final JsonObjectBuilder modelJOB = Json.createObjectBuilder(modelJO);
                    // Without a variant uuid, the document is appended to the model's own
                    // documents list.
                    if(variantUuid == null) {
                        modelJOB.add("documents", getDocumentsArray(documentJO, modelJO));
                    } else {
                        final JsonArray variantsJA = modelJO.getJsonArray("variants");
                        // The target model must have a variants array here; only the variant with
                        // the matching uuid receives the document.
                        for (final Iterator<JsonValue> j = variantsJA.iterator(); j.hasNext();) {
                            final JsonObject variantJO = (JsonObject)j.next();
                            final String vUuid = variantJO.getString("uuid");
                            if(variantUuid.equals(vUuid)) {
                                final JsonObjectBuilder variantJOB = Json.createObjectBuilder(variantJO);
                                variantJOB.add("documents", getDocumentsArray(documentJO, variantJO));
                                variantsJAB.add(variantJOB);
                            } else {
                                variantsJAB.add(variantJO);
                            }
                        }
                        // The rebuilt list keeps every variant in its original order.
                        modelJOB.add("variants", variantsJAB);
                    }
                    jo = modelJOB.build();
                    modelsJA.add(jo);
                }
            } else {
                modelsJA.add(modelJO);
            }
        }

        final JsonArray ja = modelsJA.build();
        Util.writeJsonArray(dataFile, ja);

        return jo;
    }

    /**
     * Retourne la liste des modèles.
     */
    private JsonArray getModels() throws IOException {
        // The file is read again on every call, so each action works on the current file content
        // and nothing is cached.
        return Util.getJsonArray(dataFile);
    }

    /**
     * Retourne le modèle corespondant à uuid.
     *
     * @param uuid l'identifiant unique universel du modèle.
     *
     * @return le modèle.
     */
    private JsonObject getModel(final String uuid) throws IOException {
        final JsonArray models = getModels();
        for (final Iterator<JsonValue> i = models.iterator(); i.hasNext();) {
            final JsonObject modelJO = (JsonObject)i.next();
            final String modelUuid = modelJO.getString("uuid");
            // Returns the first model with a matching uuid, or null when none matches.
            if(uuid.equals(modelUuid)) {
                return modelJO;
            }
        }
        return null;
    }

    /**
     * Retourne le modèle corespondant à id.
     *
     * @param id l'identifiant du modèle.
     *
     * @return le modèle.
     */
    private JsonObject getModelById(final int id) throws IOException {
        final JsonArray models = getModels();
        for (final Iterator<JsonValue> i = models.iterator(); i.hasNext();) {
            final JsonObject modelJO = (JsonObject)i.next();
            // getInt throws if a model lacks a numeric id; the first match is returned, or null if
            // none matches.
            final int modelId = modelJO.getInt("id");
            if(id == modelId) {
                return modelJO;
            }
        }
        return null;
    }

    /**
     * Retourne true si le revisionnable est déployé.
     *
     * @param id    un identifiant revisionnable.
     * @param rev   une revision.
     *
     * @return true si le revision nable est déployé.
     */
    private String isDeployed(final int id, final String rev) throws IOException {
        final JsonArray models = getModels();
        for (final Iterator<JsonValue> i = models.iterator(); i.hasNext();) {
            final JsonObject modelJO = (JsonObject)i.next();
            final String application = modelJO.getString("application");
            // Only rcsdm models are considered, so the id and rev are read only from those.
            if("rcsdm".equals(application)) {
                final int modelId = modelJO.getInt("id");
                // A missing rev reads as null.
                final String modelRev = modelJO.getString("rev", null);
                // The model matches on the same id when both revisions are null or both are equal.
                // For id 12 with no rev, a model with id 12 and no rev matches, but one with rev
                // "B" does not.
                if(id == modelId && (rev == null ? modelRev == null : rev.equals(modelRev))) {
                    return Boolean.TRUE.toString();
                }
            }
        }
        return Boolean.FALSE.toString();
    }

    /**
     * Mets à jour la visibilité de la liste des modèles.
     *
     * @param uuid      l'identifiant universel unique du modèle.
     * @param visible   la visibilité.
     *
     * @return la liste des modèles.
     */
    private JsonArray updateVisibility(final String uuid, final boolean visible) throws IOException {
        final JsonArray models = getModels();
        final JsonArrayBuilder modelsJA = Json.createArrayBuilder();
        for (final Iterator<JsonValue> i = models.iterator(); i.hasNext();) {
            final JsonObject modelJO = (JsonObject)i.next();
            final String modelUuid = modelJO.getString("uuid");
            if(!uuid.equals(modelUuid)) {
                modelsJA.add(modelJO);
            } else {
                final JsonObjectBuilder job = Json.createObjectBuilder(modelJO);
                // Adds the visible flag or overwrites an existing one. An unknown uuid leaves the
                // array unchanged, but it is still rewritten.
                job.add("visible", visible);
                modelsJA.add(job.build());
            }
        }

        final JsonArray ja = modelsJA.build();
        Util.writeJsonArray(dataFile, ja);

        return ja;
    }

    /**
     * Ajout ou supprime une note de l'utilisateur au modèle selon la valeur.
     *
     * @param uuid      l'identifiant universel unique du modèle.
     * @param username  l'identifiant de l'utilisateur.
     * @param rate      la note à enregistrer ou 0 si l'on veut supprimer la note.
     *
     * @return le modèle.
     */
    private JsonObject rate(final String uuid, final String username, final long rate) throws IOException {
        final JsonArray models = getModels();
        final JsonArrayBuilder modelsJA = Json.createArrayBuilder();
        JsonObject modelJO;
        JsonObjectBuilder modelToReturnJOB;
        JsonObject dataJO;
        JsonObjectBuilder dataJob;
        JsonArray ratingJa;
        JsonArrayBuilder ratingJab;
        JsonArrayBuilder rateJab;
        JsonObject modelToReturnJO = null;

        for(int i = 0; i < models.size(); i++) {
            boolean found = false;
            modelJO = models.getJsonObject(i);
            // Only the model with the given uuid has its rating rebuilt; the others are copied.
            if(modelJO.getString("uuid").equals(uuid)) {
                modelToReturnJOB = Json.createObjectBuilder(modelJO);
                // The model must have a data object, or building from it fails.
                dataJO = modelJO.getJsonObject("data");
                dataJob = Json.createObjectBuilder(dataJO);
                // The rating list holds [username, value] pairs, for example [["a",3],["b",5]].
                ratingJa = dataJO.getJsonArray("rating");
                ratingJab = Json.createArrayBuilder();
                if(ratingJa != null) {
                    for(int j = 0; j < ratingJa.size(); j++) {
                        // An existing pair for the user is replaced in place when the rate is
                        // positive, or dropped otherwise. With [["a",3]], user "a" with rate 0
                        // gives [].
                        if(ratingJa.get(j).asJsonArray().getString(0).equals(username)) {
                            if(rate > 0) {
                                rateJab = Json.createArrayBuilder();
                                rateJab.add(username);
                                rateJab.add(rate);
                                ratingJab.add(rateJab);
                            }
                            found = true;
                        } else {
                            ratingJab.add(ratingJa.get(j).asJsonArray());
                        }
                    }
                }
                // A user with no existing pair is appended only for a positive rate. With
                // [["a",3]], user "b" with rate 5 gives [["a",3],["b",5]].
                if(!found && rate > 0) {
                    rateJab = Json.createArrayBuilder();
                    rateJab.add(username);
                    rateJab.add(rate);
                    ratingJab.add(rateJab);
                }
                dataJob.add("rating", ratingJab);
                modelToReturnJOB.add("data", dataJob);
                modelToReturnJO = modelToReturnJOB.build();
                modelsJA.add(modelToReturnJO);
            } else {
                modelsJA.add(modelJO);
            }
        }

        final JsonArray ja = modelsJA.build();
        Util.writeJsonArray(dataFile, ja);

        // Returns null when no model has the uuid; the array is written back in either case.
        return modelToReturnJO;
    }

    /**
     * Retourne l'ensemble des documents du JsonObject.
     *
     * @param documentJO    Le document
     * @param jsonObject    Le model ou le variant
     *
     * @return  l'ensemble des documents.
     */
    private JsonArrayBuilder getDocumentsArray(final JsonObject documentJO, final JsonObject jsonObject) {
        // Copies the existing documents, or starts an empty list, and appends the new document at
        // the end without checking for duplicates.
        final JsonArray docsJA = jsonObject.getJsonArray("documents");
        JsonArrayBuilder docsJAB;
        if(docsJA == null) {
            docsJAB = Json.createArrayBuilder();
        } else {
            docsJAB = Json.createArrayBuilder(docsJA);
        }
        docsJAB.add(documentJO);
        return docsJAB;
    }

    /**
     * Supprime les fichiers des modèles.
     *
     * @param uuids    les UUIDs des modèles.
     *
     * @throws IOException
     */
    private void removeModelsFiles(final List<String> uuids) throws IOException {
        // All matches are collected before any deletion, so the tree walks are not disturbed by
        // files vanishing.
        final List<Path> toDelete = new ArrayList<>();
        uuids.forEach(uuid -> {
            // Walks the whole data directory once per uuid. Any file or directory whose name
            // contains the uuid is matched, for example <uuid>.zip, <uuid>.json and
            // <uuid>.mtl.json.
            try(Stream<Path> walker = Files.walk(ApplicationPaths.getDataDirectory())) {
                toDelete.addAll(walker
                                .filter(p -> p.getFileName().toString().contains(uuid))
                                .toList());
            } catch (IOException ioe) {
                // A walk failure for one uuid is logged, and the other uuids are still searched.
                LOGGER.error("error when searching for files to delete", ioe);
            }
        });
        toDelete.forEach(p -> {
            try {
                // A directory is emptied of its direct children first, because deleting a
                // non-empty directory fails. Only one level is listed, so the delete succeeds only
                // when there are no nested subdirectories.
                if(Files.isDirectory(p)) {
                    try(Stream<Path> d = Files.list(p)) {
                        d.forEach(f ->  {
                            try {
                                // Children that were also matched by name may already be gone;
                                // deleteIfExists tolerates that.
                                Files.deleteIfExists(f);
                            } catch (IOException ioe1) {
                                LOGGER.error(String.format("file not found %s", f.toString()), ioe1);
                            }
                        });
                    }
                }
                Files.deleteIfExists(p);
            } catch (IOException ioe) {
                LOGGER.error(String.format("file not found %s", p.toString()), ioe);
            }
        });
    }

    /**
     * Supprime le modèle définit par son UUID.
     *
     * @param uuid l'identifiant unique universel du modèle.
     *
     * @return la collection des modèles.
     */
    private JsonArray remove(final String uuid) throws IOException {
        final JsonArray models = getModels();
        final JsonArrayBuilder modelsJA = Json.createArrayBuilder();
        for (final Iterator<JsonValue> i = models.iterator(); i.hasNext();) {
            final JsonObject modelJO = (JsonObject)i.next();
            final String modelUuid = modelJO.getString("uuid");
            if(uuid.equals(modelUuid)) {
                // Deletes only the files named after the model uuid, whereas the cleanup also
                // passes the uuids of the model's variants.
                removeModelsFiles(Collections.singletonList(uuid));
            } else {
                modelsJA.add(modelJO);
            }
        }

        final JsonArray ja = modelsJA.build();
        // Writes the array without the removed model; an unknown uuid leaves the content
        // unchanged.
        Util.writeJsonArray(dataFile, ja);

        return ja;
    }
}
