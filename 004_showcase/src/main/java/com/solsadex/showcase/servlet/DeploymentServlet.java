/*
 * Deploys an uploaded model package: a POST with action 'deploy' unpacks the zip stored for a uuid
 * and processes it according to the application named in its model.json. It then repackages it and
 * renders it in a Selenium-driven browser to compute surfaces and pictures, registers the model
 * and imports its palettes. Progress is reported through a ProgressionImpl tied to the response,
 * initialized before any work with a step count and per-step messages that getProgressionCount
 * derives from the package contents. Once deploy returns, the 'models' file lock is released.
 */
package com.solsadex.showcase.servlet;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.Constants;
import com.solsadex.showcase.ProgressionIF;
import com.solsadex.showcase.application.ApplicationInfos;
import com.solsadex.showcase.application.ApplicationPaths;
import com.solsadex.showcase.deployment.DeployerUtil;
import com.solsadex.showcase.util.FileLocker;
import com.solsadex.showcase.util.PaletteUtil;
import com.solsadex.showcase.util.PictureUtil;
import com.solsadex.showcase.util.Util;
import com.solsadex.showcase.util.WebDriverUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLStreamException;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.WebDriverWait;

@WebServlet(name = "/deployment", urlPatterns = { "/servlet/deployment" })
@MultipartConfig(fileSizeThreshold = Constants.FILE_SIZE_THRESHOLD, maxFileSize = Constants.MAX_FILE_SIZE, maxRequestSize = Constants.MAX_REQUEST_SIZE)
public class DeploymentServlet extends HttpServlet {

	private static final LoggerIF LOGGER = Logger.getLogger(DeploymentServlet.class);
	
	public DeploymentServlet() {
		super();
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		final String action = request.getParameter("action");
		final String uuid = request.getParameter("uuid");
		LOGGER.info(String.format("action : %s, uuid : %s", action, uuid));
		// Any other action is ignored and the response is left empty.
		if ("deploy".equals(action)) {
			final String parameters = request.getParameter("params");
			final String username = request.getParameter("username");
			deploy(uuid, parameters, username, request, response);
			// deploy catches the exceptions raised by its deployment steps, so this unlock also
			// runs after a failed deployment.
			FileLocker.unlock("models");
		}
	}

	private void deploy(String uuid, String parameters, String username, HttpServletRequest request, HttpServletResponse response) throws IOException {
		final ProgressionIF progression = new ProgressionImpl(response);
		try {
			final String filename = Util.getFilename(uuid, "zip");
			final Path originals = ApplicationPaths.getOriginalsDirectory().toAbsolutePath().normalize();
			final Path file = originals.resolve(filename).normalize();
			// The normalized file must stay inside the originals directory and be readable;
			// otherwise the method returns without any progression message.
			if (file.startsWith(originals) && Util.isReadable(file)) {
				final String temporaryUuid = Util.getUUID();
				// A fresh UUID names the working directory, so each deployment unpacks into its
				// own place.
				final Path deploymentTempDirectory = ApplicationPaths.getTemporaryDirectory().resolve(temporaryUuid);
				DeployerUtil.unzip(file, deploymentTempDirectory);
				final Path modelPath = deploymentTempDirectory.resolve("model.json");
				JsonObject model = Util.getJsonObject(modelPath);
				final JsonObjectBuilder job = Json.createObjectBuilder(model);
				final String application = model.getString("application", "");
				final String version = model.getString("version", "");
				LOGGER.debug(String.format("application: %s, version: %s", application, version));
				// A missing version gives '' and parseDouble throws, ending in the generic error
				// below. A package older than MINIMAL_EXPORT_VERSION gets a localized error and
				// its uploaded zip is deleted; the thrown exception then reaches the catch, which
				// reports a second error.
				if (Double.parseDouble(version) < Constants.MINIMAL_EXPORT_VERSION) {
					final ResourceBundle rb = ResourceBundle.getBundle("com.solsadex.util.localization.bundles.localbundle",
							request.getLocale());
					progression.error(rb.getString("dic_format_not_supported"));
					Files.delete(file);
					throw new IOException(rb.getString("dic_format_not_supported"));
				}
				final Path geometryDir = deploymentTempDirectory.resolve("geometry");
				final JsonArray variants = model.getJsonArray("variants");
				final int variantsSize = (variants!=null)?variants.size():0;
				final Path palettesDir = deploymentTempDirectory.resolve("palettes");
				final Map<Path, Integer> palettesAndSizes = PaletteUtil.getPaletteItemsSize(palettesDir);
				// Sum of the item counts of all palettes, used for both the palette parsing steps
				// and the palette import steps of the progression.
				final long paletteItemSize = palettesAndSizes.values().stream().collect(Collectors.summingInt(Integer::intValue)).intValue();
				// get the progression count
				final JsonObject progressionCount = getProgressionCount(geometryDir, variantsSize, paletteItemSize);
				progression.initialize(progressionCount.getInt("count"), progressionCount.getJsonObject("message").toString());
				// An unrecognized application is only logged; packaging, rendering and
				// registration still run.
				switch (application) {
				case "rcs": {
					final JsonObject parametersJO = Util.getJsonObject(parameters);
					DeployerUtil.compressGeometry(geometryDir, parametersJO, progression);
					progression.increment();
					
					Path textures = deploymentTempDirectory.resolve("textures");
					
					if(Files.exists(textures)) {
						PictureUtil.texturesPreparation(textures);
					}
									
					// move model in models directory
					String modelID = model.get("id").toString();
					// toString on a JSON value yields its JSON text, so a string id is passed with
					// its surrounding quotes.
					DeployerUtil.rcsMoveFile(modelID, uuid, Double.parseDouble(version), deploymentTempDirectory);
					
					job.add("version", Constants.EXPORT_VERSION);
					progression.increment();
					break;
				}
				case "rcsdm": {
					final JsonObject jo = Util.getJsonObject(parameters);
					DeployerUtil.compressGeometry(geometryDir, jo, progression);
					
					final Path documentsDir = deploymentTempDirectory.resolve("documents");
					DeployerUtil.moveDocuments(uuid, documentsDir);
					progression.increment();
					
					// Without variants, the version field keeps the value read from the package.
					if (variants != null) {
						job.add("variants", DeployerUtil.addVariants(uuid, variants, Double.parseDouble(version), deploymentTempDirectory, progression));
						job.add("version", Constants.EXPORT_VERSION);
					}
					progression.increment();
					break;
				}
				default:
					LOGGER.error(String.format("application '%s' not recognized", application));
				}			
				// zip the deployment directory except .obj files and palettes
				Predicate<Path> exclude = p -> {		
					// Returns true for paths to keep. .obj files, the palettes directory and its
					// direct children are left out, while files deeper in palettes subdirectories
					// are kept.
					return !isObjFile(p) && p.compareTo(palettesDir) != 0 && p.getParent().compareTo(palettesDir) != 0;	
				};       
				long size = DeployerUtil.zip(filename, deploymentTempDirectory, exclude);
				// buildModel receives the zip size along with uuid and username, and its result is
				// what the browser loads and what job2 extends.
				model = DeployerUtil.buildModel(job, uuid, username, size);
				progression.increment();
				final WebDriver wd = ApplicationInfos.getWebDriver();
				wd.manage().window().maximize();
				wd.manage().deleteAllCookies();
				// The browser opens service.html on the same scheme, local host name, port and
				// context path that served this request.
				final String url = String.format("%s://%s:%d%s/%s", request.getScheme(), request.getLocalName(), request.getLocalPort(),
						request.getContextPath(), "service.html");
				wd.get(url);
				// Each wait on the page may last up to 1800 seconds, that is 30 minutes.
				final WebDriverWait w = new WebDriverWait(wd, Duration.ofSeconds(1800));
				final JavascriptExecutor je = (JavascriptExecutor) wd;
				// charger le model
				WebDriverUtil.loadModel(w, je, model);
				progression.increment();
				JsonObjectBuilder job2 = Json.createObjectBuilder(model);
				// Only rcsdm models get computed surfaces added before registration.
				if (application.equals("rcsdm")) {
					final JsonObject surfaces = WebDriverUtil.getComputedSurfaces(w, je);
					job2.add("surfaces", surfaces);
				}
				progression.increment();
				// generate the pictures ...
				WebDriverUtil.generatePictures(w, je, variantsSize, null, progression);
				// ... and copy them to images directory
				final AtomicInteger fileCounter = new AtomicInteger(0);
				// Pictures whose file name starts with the uuid are copied to the images and then
				// removed. The progression advances once per ten files, so 25 pictures give two
				// increments. A failing file is logged and the rest continue.
				try (final Stream<Path> walker = Files.walk(ApplicationPaths.getTemporaryPicturesDirectory())) {
					walker.filter(p -> p.getFileName().toString().startsWith(uuid)).forEach(f -> {
						try {
							PictureUtil.copyImage(f, f.getFileName().toString());
							Files.deleteIfExists(f);
							final int count = fileCounter.incrementAndGet();
							if (count % 10 == 0) {
								progression.increment();
							}
						} catch(IOException ioe) {
							LOGGER.error(ioe);
						}
					});
				}
				// append the deployed JsonObject in models.json
				DeployerUtil.addModel(uuid, job2.build());
				progression.increment();
				// import palettes
				if (!palettesAndSizes.isEmpty()) {
					// Each palette is imported with its item count; a failure is logged and the
					// remaining palettes still run.
					palettesAndSizes.forEach((p,i) -> {
						try {
							PaletteUtil.addPalette(p, i, request, progression);
						} catch (IOException | XMLStreamException e1) {
							LOGGER.error("problem to import palette ... ", e1);
						}
					});
				}
				// remove temporary directory
				try (final Stream<Path> walker = Files.walk(deploymentTempDirectory)) {
					// Reverse order deletes children before their directories, since File.delete
					// cannot remove a non-empty directory; its boolean result is ignored.
					walker.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
				progression.complete();
				LOGGER.info(String.format("deploying for %s successfull", file));
			}
		} catch (Exception e) {
			LOGGER.error("deployment error : " + e.getMessage(), e);
			progression.error("deployment in error");
			LOGGER.error("deployment error : " + e.getMessage(), e);
		}
	}
	
	// Builds {count, message}, where message maps each step number from '0' to count onto the
	// localization key shown at that step, so count = obj files + variants + 2 × max(variants, 1)
	// + 2 × palette items + 7. Example with 2 obj files, no variants and no palettes: geometry
	// 1–2, documents 3, import 4, checks 5–6, picture generation 7, download 8, thumbnails 9,
	// finalization 10, completion 11, so count is 11 with twelve message keys.
	private JsonObject getProgressionCount(Path geometryDir, int variantsSize, long palettesItemsSize) throws IOException {
		final JsonObjectBuilder job = Json.createObjectBuilder();
		final long geometrySize;
		// Only .obj files directly inside the geometry directory are counted, and a missing
		// directory makes Files.list throw.
		try (Stream<Path> paths = Files.list(geometryDir)) {
			geometrySize = paths.filter(this::isObjFile).count();
		}
		// unzip package
		int totalcount = 0;
		job.add(String.valueOf(totalcount), "dic_file_deployment");
		// deflate geometry
		for (int i = 0; i < geometrySize; i++) {
			++totalcount;
			job.add(String.valueOf(totalcount), "dic_file_deployment");
		}
		// deflate variants
		for (int i = 0; i < variantsSize; i++) {
			++totalcount;
			job.add(String.valueOf(totalcount), "dic_file_deployment");
		}
		// move documents
		++totalcount;		
		job.add(String.valueOf(totalcount), "dic_file_deployment");
		// import the model
		++totalcount;
		job.add(String.valueOf(totalcount), "dic_file_deployment");
		// check the deployment
		++totalcount;
		job.add(String.valueOf(totalcount), "dic_model_verification");
		// compute the surfaces
		++totalcount;
		job.add(String.valueOf(totalcount), "dic_model_verification");
		// generate variants picture(s)
		if (variantsSize == 0) {
			++totalcount;
			job.add(String.valueOf(totalcount), "dic_images_creation");
		} else {
			for (int i = 0; i < variantsSize; i++) {
				++totalcount;
				job.add(String.valueOf(totalcount), "dic_images_creation");	
			}
		}
		// download variants picture(s)
		if (variantsSize == 0) {
			++totalcount;
			job.add(String.valueOf(totalcount), "dic_images_creation");
		} else {
			for (int i = 0; i < variantsSize; i++) {
				++totalcount;
				job.add(String.valueOf(totalcount), "dic_images_creation");
			}
		}
		// copy thumbnail(s)
		++totalcount;
		job.add(String.valueOf(totalcount), "dic_images_creation");
		// parse palette(s)
		for (int i = 0; i < palettesItemsSize; i++) {
			++totalcount;
			job.add(String.valueOf(totalcount), "dic_palette_reading");
		}
		// import palette(s)
		for (int i = 0; i < palettesItemsSize; i++) {
			++totalcount;
			job.add(String.valueOf(totalcount), "dic_palette_import");
		}
		++totalcount;
		// end of ...
		job.add(String.valueOf(totalcount), "dic_finalization");
		++totalcount;
		job.add(String.valueOf(totalcount), "dic_deployment_completed");
		final JsonObjectBuilder retJob = Json.createObjectBuilder();
		retJob.add("count", totalcount);
		retJob.add("message", job);
		return retJob.build();
	}

	private boolean isObjFile(Path p) {
		// Case-sensitive check on the last path element, so '.OBJ' does not match.
		return p.getFileName().toString().endsWith(".obj");
	}
	
}
