/*
 * Stores multipart uploads as part files in a shared temporary parts directory and reassembles
 * them, while subclasses handle GET requests through processRequest. A POST copies each request
 * part under its submitted file name, after resolvePart has confined that name to the parts
 * directory, and then deletes the container's copy of the part. merge later joins the numbered
 * parts of one upload into a single file and deletes them as it goes.
 */
package com.solsadex.showcase.servlet;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.application.ApplicationPaths;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;

abstract class AbstractPartsServlet extends HttpServlet {

	private static final LoggerIF LOGGER = Logger.getLogger(AbstractPartsServlet.class);

	/**
	 * Set once in the constructor from the application's temporary parts directory, and used by
	 * doPost through resolvePart and by subclasses.
	 */
	protected final Path parts;
	
	abstract void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException;

	protected AbstractPartsServlet() {
		parts = ApplicationPaths.getTemporaryPartsDirectory();
	}

	protected void writeResponse(HttpServletResponse response, String responseText) throws IOException {
		ServletUtil.setTextPlainContentType(response);
		try(final PrintWriter pw = response.getWriter()) {
			pw.write(responseText);
		}
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// An IOException from processRequest is only logged, so the client receives whatever had
		// already been written.
		try {
			processRequest(request, response);
		} catch (IOException e) {
			LOGGER.warn(e);
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			LOGGER.trace("doPost");
			for (final Part part : request.getParts()) {
				try (final InputStream is = part.getInputStream()) {
					// Files.copy without options fails if a file of that name already exists; the
					// IOException skips the remaining parts and produces a 500 response.
					Files.copy(is, resolvePart(part.getSubmittedFileName()));
				}
				part.delete();
			}
		}
		catch (ServletException |IOException e) {
			LOGGER.warn(e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	private Path resolvePart(String name) throws IOException {
		// Both paths are normalized before comparing, so 'a_0.part' becomes root/a_0.part, '../x'
		// lands outside root and is rejected, and '' or '.' resolve to root itself and are
		// rejected too.
		final Path root = parts.toAbsolutePath().normalize();
		final Path target = root.resolve(name).normalize();
		if (target.equals(root) || !target.startsWith(root)) {
			throw new IOException(String.format("invalid part name '%s'", name));
		}
		return target;
	}
	
	/**
	 * Concatenates the parts "uniqueId_0.part", "uniqueId_1.part", ... into the target file,
	 * deleting each part once copied, until the next part is missing.
	 */
	static void merge(Path target, String uniqueId, Path parts) throws IOException {
		// Example with uniqueId 'abc': abc_0.part, abc_1.part and so on are appended in order up
		// to the first missing index; if abc_0.part is absent, the target is still created or
		// truncated and left empty.
		try (OutputStream os = Files.newOutputStream(target)) {
			int i = 0;
			while (true) {
				Path part = parts.resolve(String.format("%s_%d.part", uniqueId, i));
				LOGGER.trace(String.format("build %s", part.toString()));
				if (Files.notExists(part)) {
					break;
				}
				LOGGER.trace(String.format("add part %d (%s into %s)", i, part.toString(), target.toString()));
				Files.copy(part, os);
				Files.delete(part);
				i++;
			}
		}
	}
}
