package com.solsadex.showcase.servlet;

import com.solsadex.showcase.application.ApplicationInfos;
import com.solsadex.showcase.application.ApplicationPaths;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

@WebServlet(name = "/resource", urlPatterns = "/servlet/resource/*")
public class ResourceServlet extends HttpServlet {

	public ResourceServlet() {
	}

	/**
	 * Handles the HTTP
	 * <code>GET</code> method.
	 *
	 * @param req  servlet request
	 * @param resp servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException      if an I/O error occurs
	 */
	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		processRequest(req, resp);
	}

	/**
	 * Handles the HTTP
	 * <code>POST</code> method.
	 *
	 * @param req  servlet request
	 * @param resp servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException      if an I/O error occurs
	 */
	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		processRequest(req, resp);
	}

	/**
	 * Processes requests for both HTTP
	 * <code>GET</code> and
	 * <code>POST</code> methods.
	 *
	 * @param request  servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException      if an I/O error occurs
	 */
	private void processRequest(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		String prefixURI = request.getContextPath() + "/servlet/resource/";
		String partURI = request.getRequestURI().substring(prefixURI.length());
		if (partURI.endsWith("palette.json")) {
			Path p = ApplicationPaths.getDataDirectory().resolve("palette.json");
			ServletUtil.setApplicationOctetStreamContentType(response);
			response.getOutputStream().write(Files.readAllBytes(p));
		} else {
			String type = partURI.split("/")[0];
			switch (type) {
			case "documents":
				String pathURI = partURI.substring(10);
				Path p = resolveInside(ApplicationPaths.getDocumentsDirectory(), pathURI);
				String mimeType = Files.probeContentType(p);
				response.setContentType(mimeType);
				response.getOutputStream().write(Files.readAllBytes(p));
				break;
			case "images":
				pathURI = partURI.substring(7);
				p = resolveInside(ApplicationPaths.getImagesDirectory(), pathURI);
				BufferedImage image = ImageIO.read(p.toFile());
				ImageIO.write(image, "PNG", response.getOutputStream());
				break;
			case "models":
				pathURI = partURI.substring(7);
				p = resolveInside(ApplicationPaths.getModelsDirectory(), pathURI);
				ServletUtil.setApplicationOctetStreamContentType(response);
				response.getOutputStream().write(Files.readAllBytes(p));
				break;
			case "test":
				if (ApplicationInfos.getProjectMode().equals("development")) {
					p = resolveInside(ApplicationPaths.getDataDirectory(), partURI);
					ServletUtil.setApplicationOctetStreamContentType(response);
					response.getOutputStream().write(Files.readAllBytes(p));
				}
				break;
			case "variants":
				pathURI = partURI.substring(9);
				p = resolveInside(ApplicationPaths.getVariantsDirectory(), pathURI);
				ServletUtil.setApplicationOctetStreamContentType(response);
				response.getOutputStream().write(Files.readAllBytes(p));
				break;
			default:
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
	}

	private static Path resolveInside(final Path base, final String other) throws ServletException {
		Path root = base.toAbsolutePath().normalize();
		Path p = root.resolve(other).normalize();
		if (!p.startsWith(root)) {
			throw new ServletException("Resource path outside of its directory: " + other);
		}
		return p;
	}
}
