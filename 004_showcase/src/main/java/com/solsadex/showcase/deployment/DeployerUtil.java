package com.solsadex.showcase.deployment;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.ProgressionIF;
import com.solsadex.showcase.application.ApplicationPaths;
import com.solsadex.showcase.util.Util;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Steps of the deployment of a model package into the data directory.
 */
public class DeployerUtil {

	private static final LoggerIF LOGGER = Logger.getLogger(DeployerUtil.class);

	/**
	 * Suffix of the deflated copy written beside each .obj file.
	 */
	public static final String DEFLATED_EXTENSION = ".deflate";

	private DeployerUtil() {
	}

	public static void unzip(final Path zip, final Path directory) throws IOException {
		final Path root = directory.toAbsolutePath().normalize();
		Files.createDirectories(root);
		try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				final Path target = root.resolve(entry.getName()).normalize();
				if (!target.startsWith(root)) {
					throw new IOException(String.format("Invalid entry %s in %s", entry.getName(), zip));
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * Deflates each .obj file of the folder into a file of the same name plus
	 * {@link #DEFLATED_EXTENSION}; the parameters may set the level as "compressionLevel" (0 to 9).
	 */
	public static void compressGeometry(final Path geometryDir, final JsonObject parameters, final ProgressionIF progression)
			throws IOException {
		final int level = parameters.getInt("compressionLevel", Deflater.DEFAULT_COMPRESSION);
		final List<Path> objFiles;
		try (Stream<Path> paths = Files.list(geometryDir)) {
			objFiles = paths.filter(p -> p.getFileName().toString().endsWith(".obj")).sorted().toList();
		}
		for (final Path obj : objFiles) {
			final Deflater deflater = new Deflater(level);
			final Path deflated = obj.resolveSibling(obj.getFileName() + DEFLATED_EXTENSION);
			try (OutputStream os = new DeflaterOutputStream(Files.newOutputStream(deflated), deflater)) {
				Files.copy(obj, os);
			} finally {
				deflater.end();
			}
			progression.increment();
		}
	}

	/**
	 * Moves the package's documents to documents/&lt;uuid&gt;/.
	 */
	public static void moveDocuments(final String uuid, final Path documentsDir) throws IOException {
		if (Files.notExists(documentsDir)) {
			return;
		}
		final Path target = ApplicationPaths.getDocumentsDirectory().resolve(uuid);
		Files.createDirectories(target);
		try (Stream<Path> documents = Files.list(documentsDir)) {
			for (final Path document : documents.toList()) {
				Files.move(document, target.resolve(document.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Gives each variant its own uuid, a data object and its visibility, and writes its items and
	 * materials (read from &lt;deploymentDir&gt;/&lt;variant id&gt;/) to variants/&lt;variant uuid&gt;.json.
	 */
	public static JsonArray addVariants(final String uuid, final JsonArray variants, final double version,
			final Path deploymentDir, final ProgressionIF progression) throws IOException {
		LOGGER.debug(String.format("model %s (version %s) : %d variants", uuid, version, variants.size()));
		final JsonArrayBuilder jab = Json.createArrayBuilder();
		for (final JsonValue jv : variants) {
			final JsonObject variant = jv.asJsonObject();
			final String variantUuid = Util.getUUID();
			final Path variantDir = deploymentDir.resolve(String.valueOf(variant.getInt("id")));
			writeVariantFile(variantDir, variantUuid);
			final JsonObjectBuilder job = Json.createObjectBuilder(variant);
			job.add("uuid", variantUuid);
			job.add("data", variant.getOrDefault("data", JsonValue.EMPTY_JSON_OBJECT));
			job.add("visible", variant.getOrDefault("visible", JsonValue.TRUE));
			jab.add(job);
			progression.increment();
		}
		return jab.build();
	}

	/**
	 * For an rcs package: its items and materials, at the root of the package, go to
	 * variants/&lt;uuid&gt;.json as for a variant.
	 */
	public static void rcsMoveFile(final String modelId, final String uuid, final double version, final Path deploymentDir)
			throws IOException {
		LOGGER.debug(String.format("rcs model %s (version %s) deployed as %s", modelId, version, uuid));
		writeVariantFile(deploymentDir, uuid);
	}

	private static void writeVariantFile(final Path directory, final String uuid) throws IOException {
		final JsonObject items = Util.getJsonObject(directory.resolve("items.json"));
		final JsonObject materials = Util.getJsonObject(directory.resolve("materials.json"));
		final JsonObjectBuilder job = Json.createObjectBuilder();
		job.add("items", items.getOrDefault("items", JsonValue.EMPTY_JSON_ARRAY));
		job.add("materials", materials.getOrDefault("materials", JsonValue.EMPTY_JSON_ARRAY));
		Util.writeJsonObject(ApplicationPaths.getVariantsDirectory().resolve(uuid + ".json"), job.build());
	}

	/**
	 * Writes models/&lt;filename&gt; with the files of the directory that the predicate accepts.
	 *
	 * @return the size of the zip in bytes
	 */
	public static long zip(final String filename, final Path directory, final Predicate<Path> predicate) throws IOException {
		final Path zipFile = ApplicationPaths.getModelsDirectory().resolve(filename);
		try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipFile));
				Stream<Path> walker = Files.walk(directory)) {
			for (final Path file : walker.filter(Files::isRegularFile).filter(predicate).toList()) {
				zos.putNextEntry(new ZipEntry(directory.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, zos);
				zos.closeEntry();
			}
		}
		return Files.size(zipFile);
	}

	/**
	 * @return the models.json entry: the package's model fields plus the deployment's own
	 */
	public static JsonObject buildModel(final JsonObjectBuilder job, final String uuid, final String username, final long size) {
		job.add("uuid", uuid);
		if (username != null) {
			job.add("username", username);
		}
		job.add("size", size);
		job.add("time", new Date().getTime());
		job.add("visible", true);
		job.add("data", JsonValue.EMPTY_JSON_OBJECT);
		return job.build();
	}

	/**
	 * Adds the model to models.json, in place of the one with the same uuid.
	 */
	public static void addModel(final String uuid, final JsonObject model) throws IOException {
		final Path modelsFile = ApplicationPaths.getModelsFile();
		final JsonArrayBuilder jab = Json.createArrayBuilder();
		boolean replaced = false;
		for (final JsonValue jv : Util.getJsonArray(modelsFile)) {
			final boolean same = uuid.equals(jv.asJsonObject().getString("uuid", null));
			jab.add(same ? model : jv);
			replaced |= same;
		}
		if (!replaced) {
			jab.add(model);
		}
		Util.writeJsonArray(modelsFile, jab.build());
	}
}
