/*
 * Assembles large uploads sent in pieces and files the result by type. A client first gets an id
 * through the getUuid action, then posts each piece as a "file" part, stored under its submitted
 * name in the inherited parts directory. A later post with a "build" part names the id, extension
 * and type. The pieces for that id are then merged into a temporary file, which is copied into the
 * directory for that type and deleted. Before this class writes or copies a file into a directory,
 * the name taken from the request is checked with resolveInside.
 */
package com.solsadex.showcase.servlet;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.Constants;
import com.solsadex.showcase.application.ApplicationPaths;
import com.solsadex.showcase.util.PictureUtil;
import com.solsadex.showcase.util.Util;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * A servlet to upload parts of big files, merge them and import the merged
 * file according to its type.
 */
@WebServlet(name = "/upload", urlPatterns = "/servlet/upload")
@MultipartConfig(fileSizeThreshold = Constants.FILE_SIZE_THRESHOLD, maxFileSize = Constants.MAX_FILE_SIZE, maxRequestSize = Constants.MAX_REQUEST_SIZE)
public class UploadServlet extends AbstractPartsServlet {

	private static final LoggerIF LOGGER = Logger.getLogger(UploadServlet.class);

	/**
	 * @see jakarta.servlet.http.HttpServlet#doPost(jakarta.servlet.http.HttpServletRequest,
	 *      jakarta.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Part file = request.getPart("file");

		// getPart returns null when the request lacks that part, so one request may carry a piece,
		// a build order, or both; the piece is written out before the build part is read.
		if (file != null) {
			file.write(resolveInside(parts, file.getSubmittedFileName()).toString());
			// delete removes the container's own stored copy of the part once it has been written
			// to its target.
			file.delete();
		}

		Part build = request.getPart("build");
		if (build != null) {
			ServletUtil.writeJsonInHttpResponse(response, build(build.getInputStream()));
		}
	}

	/**
	 * Process the action specified in the request parameters.<br>
	 * 
	 * @param request  the servlet request
	 * @param response the servlet response
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	final void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {

		String action = request.getParameter("action");
		try {
			// getUuid replies with a new id; every other action is handed to the inherited GET
			// handling, and I/O or servlet errors there become a 500 reply carrying the exception
			// message.
			switch (action) {
			case "getUuid":
				writeResponse(response, Util.getUUID());
				break;
			default:
				super.doGet(request, response);
				break;
			}
		} catch (IOException | ServletException e) {
			LOGGER.error(String.format("Error during action : %s", action), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/**
	 * Resolves name against base and rejects any result that lies outside base once both are made
	 * absolute and their . and .. segments are removed. Path.startsWith compares whole name
	 * elements. With base /data/parts, "a.bin" passes, "../etc/a" normalizes to /data/etc/a and
	 * fails, and a path under /data/parts2 also fails. The returned path is the resolve result
	 * without normalizing.
	 */
	private static Path resolveInside(Path base, String name) throws IOException {
		Path target = base.resolve(name);
		if (!target.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize())) {
			throw new IOException(String.format("Invalid file name : %s", name));
		}
		return target;
	}

	/**
	 * Create a temporary file where the uploaded pieces are going to be merged.<br>
	 * Return the corresponding Path object.
	 * 
	 * @param parts     the directory data
	 * @param uuid      a unique identifier to discern a particular component and
	 *                  its parts
	 * @param extension the file extension
	 * @return a temporary {@link Path}
	 * @throws IOException if an I/O error occurs
	 */
	private Path mergeParts(Path parts, String uuid, String extension) throws IOException {
		LOGGER.trace(String.format("mergeParts %s %s %s", parts.toString(), uuid, extension));
		// The merge target is a fresh empty file with the prefix showcase in the application
		// temporary directory, so separate builds never write into the same file.
		Path mergedFile = Files.createTempFile(ApplicationPaths.getTemporaryDirectory(), "showcase", "");
		merge(mergedFile, uuid, parts);
		return mergedFile;
	}

	private JsonObject build(InputStream is) throws IOException {
		LOGGER.trace("build");

		Path buildFilePath = null;

		try (JsonReader jr = Json.createReader(is)) {
			JsonObject jo = jr.readObject();

			String uuid = jo.getString("uuid");
			String extension = jo.getString("extension");
			String type = jo.getString("type");

			// The stored name comes from uuid and extension, not from the names the pieces were
			// uploaded under.
			String name = Util.getFilename(uuid, extension);

			buildFilePath = mergeParts(parts, uuid, extension);

			// Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException when the
			// target exists, so only texture may overwrite. background and floor pass the merged
			// file through texturePreparation before copying it. An unknown type still merges,
			// deletes the merged file and reports success.
			switch (type) {
			case "background":
				Path backgroundsDirectory = ApplicationPaths.getBackgroundsDirectory();
				Path background = resolveInside(backgroundsDirectory, name);
				PictureUtil.texturePreparation(buildFilePath.toFile());
				Files.copy(buildFilePath, background);
				break;
			case "document":
				Path documentsDirectory = ApplicationPaths.getDocumentsDirectory();

				String folder = jo.getString("folder");

				Path modelFolder = resolveInside(documentsDirectory, folder);

				if (Files.notExists(modelFolder)) {
					// createDirectory makes only the last level, so the documents directory itself
					// must already exist.
					Files.createDirectory(modelFolder);
				}

				Files.copy(buildFilePath, resolveInside(modelFolder, name));
				break;
			case "floor":
				Path floorsDirectory = ApplicationPaths.getFloorsDirectory();
				Path floor = resolveInside(floorsDirectory, name);
				PictureUtil.texturePreparation(buildFilePath.toFile());
				Files.copy(buildFilePath, floor);
				break;
			case "package":
				Path originalDirectory = ApplicationPaths.getOriginalsDirectory();
				Files.copy(buildFilePath, resolveInside(originalDirectory, name));
				break;
			case "palette":
				Path temporaryPaletteDirectory = ApplicationPaths.getTemporaryPalettesDirectory();
				Files.copy(buildFilePath, resolveInside(temporaryPaletteDirectory, name));
				break;
			case "partPicture":
				Path partsDirectory = ApplicationPaths.getPartsDirectory();
				Files.copy(buildFilePath, resolveInside(partsDirectory, name));
				break;
			case "texture":
				Path variants = ApplicationPaths.getVariantsImagesDirectory();
				Files.copy(buildFilePath, resolveInside(variants, name), StandardCopyOption.REPLACE_EXISTING);
				break;
			case "thumbnail":
				Path thumbnailsDirectory = ApplicationPaths.getThumbnailsDirectory();
				Files.copy(buildFilePath, resolveInside(thumbnailsDirectory, name));
				break;
			case "viewPicture":
				PictureUtil.copyImage(buildFilePath, name);
				break;
			default:
				break;
			}
		} finally {
			// Deletes the merged file whether copying succeeded or threw; the path is still null
			// when the JSON could not be read.
			if (buildFilePath != null) {
				Files.delete(buildFilePath);
			}
		}

		JsonObjectBuilder job = Json.createObjectBuilder();
		job.add("build", "successfull");
		return job.build();
	}

}
