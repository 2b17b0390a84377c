/*
 * Handles variant uploads and edits: multipart POSTs either store a variant's JSON in the variants
 * directory or turn it into an XML export, and requests with an action parameter read, hide,
 * comment on, rate or delete variants. Each edit action loads the shared models JSON array through
 * getModels, rebuilds it with the matching variants or model changed, writes the whole array back
 * to modelsFile and returns the last changed model, or null when nothing matched. The export and
 * comment paths can also fill and send a JMS BytesMessage, setting its properties through
 * SetMessagePropertyIF while the data is processed. File names taken from a request are resolved
 * through resolveInside so they stay below their base directory.
 */
package com.solsadex.showcase.servlet;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.Constants;
import com.solsadex.showcase.application.ApplicationInfos;
import com.solsadex.showcase.application.ApplicationNotifications;
import com.solsadex.showcase.application.ApplicationPaths;
import com.solsadex.showcase.util.Util;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Upload size limits for the parts read in doPost come from Constants.
 */
@WebServlet(name = "/variants", urlPatterns = {"/servlet/variants"})
@MultipartConfig(
		fileSizeThreshold = Constants.FILE_SIZE_THRESHOLD,
		maxFileSize = Constants.MAX_FILE_SIZE,
		maxRequestSize = Constants.MAX_REQUEST_SIZE)
public class VariantsServlet extends AbstractPartsServlet {
	private static final LoggerIF LOGGER = Logger.getLogger(VariantsServlet.class);
	// Key of the per-variant object that holds notes and ratings.
	private static final String DATA = "data";
	// Key inside data that maps each username to a boolean rating.
	private static final String RATING = "rating";
	// Property sink used when notifications are disabled: it drops every property and reports
	// notification as unavailable, so export runs through the same code without a message.
	private static final SetMessagePropertyIF emptyImpl = new SetMessagePropertyIF() {
		public void setStringProp(final String name, final String value) {
			// do nothing
		}
		public void setIntProp(final String name, final int value) {
			// do nothing
		}
		public void setNotificationUnavailable() {
			// do nothing
		}
		public boolean isNotificationAvailable() {
			return false;
		}
	};

	// Both paths are fetched once when the servlet is created, so later changes in
	// ApplicationPaths do not reach an existing instance.
	private final Path variantsDirectory = ApplicationPaths.getVariantsDirectory();
	private final Path modelsFile = ApplicationPaths.getModelsFile();

	public VariantsServlet() {
		// do nothing
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// Each part is routed by its submitted file name, which acts as a type tag ("variant" or
		// "xml"), while the part name supplies the target file name.
		for (final Part part : request.getParts()) {
			final String partFileName = part.getSubmittedFileName();
			final String partName = part.getName();
			try (
				InputStream is = part.getInputStream();
			) {
				switch (partFileName) {
				case "variant":
					createVariantFile(partName, is);
					break;
				case "xml":
					// resolveInside throws IOException for names that leave the variants
					// directory, which ends the whole request rather than just this part.
					final Path exportFilename = resolveInside(variantsDirectory, partName);
					exportAndNotify(exportFilename, is);
					break;
				default:
					LOGGER.warn(String.format("Unknown item %s", partFileName));
					// Unknown tags are logged and handed to the superclass POST handling, once for
					// each such part.
					super.doPost(request, response);
				}
			} catch (final XMLStreamException xmlse) {
				// Only XMLStreamException is absorbed here, after logging, so later parts are
				// still processed; an IOException leaves doPost and skips the remaining parts and
				// their delete.
				LOGGER.error(xmlse);
			}
			// Removes the container's stored copy of the part, which may sit on disk once it
			// exceeds the file size threshold.
			part.delete();
		}
	}

	@Override
	final void processRequest(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// action is required: a missing one makes the String switch throw NullPointerException,
		// which the catch below does not cover.
		final String action = request.getParameter("action");
		final String uuid = request.getParameter("uuid");
		try {
			switch(action) {
			case "get":
				ServletUtil.writeJsonInHttpResponse(response, getVariant(uuid));
				break;
			case "updateVisibility":
				// Boolean.valueOf yields true only for "true" in any letter case; a missing or
				// other value hides the variant.
				final Boolean visible = Boolean.valueOf(request.getParameter("visible"));
				ServletUtil.writeJsonInHttpResponse(response, updateVisibility(uuid, visible));
				break;
			case "updateComment":
				final String username = request.getParameter("username");
				final String comment = request.getParameter("comment");
				ServletUtil.writeJsonInHttpResponse(response, updateComment(uuid, username, comment));
				break;
			case "rate":
				final String rateUsername = request.getParameter("username");
				final String rateText = request.getParameter("rate");
				// An absent rate parameter stays null, which rate and rateAll treat as removing
				// the user's rating; any present value other than "true" rates false.
				final Boolean value = rateText == null ? null : Boolean.valueOf(rateText);
				ServletUtil.writeJsonInHttpResponse(response, rate(uuid, rateUsername, value));
				break;
			// Here uuid names a model, not a variant: every variant with data in that model gets
			// the same rating.
			case "rateAll":
				final String rateAllUsername = request.getParameter("username");
				final String rateAllText = request.getParameter("rate");
				final Boolean rateAllValue = rateAllText == null ? null : Boolean.valueOf(rateAllText);
				ServletUtil.writeJsonInHttpResponse(response, rateAll(uuid, rateAllUsername, rateAllValue));
				break;
			case "remove":
				ServletUtil.writeJsonInHttpResponse(response, remove(uuid));
				break;
			default:
				// Unknown actions fall back to the superclass GET handling.
				super.doGet(request, response);
			}
		} catch (final IOException | ServletException e) {
			// I/O and servlet failures are logged with the action and reported to the client as
			// status 500 carrying the exception message.
			LOGGER.error(String.format("Error during action : %s", action), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
	/*
	 * ensure variants json is also stored on server
	 */
	private void createVariantFile(final String partName, final InputStream is) throws IOException {
		// The part body must be a single JSON object; it is written as read to the named file
		// inside the variants directory.
		try (
			final JsonReader jr = Json.createReader(is);
		) {
			Util.writeJsonObject(resolveInside(variantsDirectory, partName), jr.readObject());
		}
	}

	private static void exportAndNotify(final Path exportFilename, final InputStream is) throws IOException, XMLStreamException {
		// With notifications off, export still writes the XML file but its properties go to
		// emptyImpl and nothing is sent.
		if (!ApplicationInfos.notificationEnabled()) {
			export(exportFilename, is, emptyImpl);
		} else {
			final BytesMessage message = ApplicationNotifications.createBytesMessage();
			// Collects the properties that export sets onto the message; a failing property is
			// logged and skipped, so one bad value does not stop the export.
			final SetMessagePropertyIF impl = new SetMessagePropertyIF() {
				// Starts true and is switched off by export when the JSON has no usable rev.
				private boolean notificationAvailable = true;
				private void logSetPropertyError(final String name, final String value, final Exception ex) {
					LOGGER.error(String.format("Error while setting message property %s => %s", name, value), ex);
				}
				public void setStringProp(final String name, final String value) {
					try {
						message.setStringProperty(name, value);
					} catch (final JMSException ex) {
						logSetPropertyError(name, value, ex);
					}
				}
				public void setIntProp(final String name, final int value) {
					try {
						message.setIntProperty(name, value);
					} catch (final JMSException ex) {
						logSetPropertyError(name, Integer.toString(value), ex);
					}
				}
				public void setNotificationUnavailable() {
					notificationAvailable = false;
				}
				public boolean isNotificationAvailable() {
					return notificationAvailable;
				}
			};
			try {
				export(exportFilename, is, impl);
				// export has written the XML file before this check; the message is sent only when
				// rev was present and not blank.
				if (!impl.isNotificationAvailable()) {
					LOGGER.warn("Unable to send notification, some data are not defined - probably old model package");
				} else {
					// The finished XML file is read back from disk and becomes the message body,
					// so the body matches what was saved.
					try (
						final InputStream inputStream = new FileInputStream(exportFilename.toFile());
					) {
						final byte[] buffer = inputStream.readAllBytes();
						message.writeBytes(buffer);
					}
					ApplicationNotifications.send(message, "importVariant");
				}
			} catch (final JMSException ex) {
				// JMS failures while writing the body or sending are logged and not rethrown, so
				// the upload still completes with the XML file saved.
				LOGGER.error("Error while sending notifications", ex);
			}
		}
	}
	// Reads one variant JSON object and writes an XML document with a variants root holding one
	// variant element, setting each field also as a message property through setPropertyImpl. Keys
	// modelId, variantId, modelName, variantName, variantNameLocale, uuid and items must be
	// present; rev, creatorName, creatorCompany, comment and image may be missing.
	private static void export(final Path exportFilename, final InputStream is, final SetMessagePropertyIF setPropertyImpl) throws IOException, XMLStreamException {
		final XMLOutputFactory factory = XMLOutputFactory.newInstance();
		try (
			final JsonReader jr = Json.createReader(is);
			final OutputStream os = Files.newOutputStream(exportFilename);
		) {
			// The output file is already opened, and truncated, by the try header before any JSON
			// is read.
			final JsonObject mainJo = jr.readObject();
			final int modelId = mainJo.getInt("modelId");
			final int variantId = mainJo.getInt("variantId");
			setPropertyImpl.setIntProp("variantId", variantId);
			final String rev = mainJo.getString("rev", "");
			// A missing or blank rev marks the notification unavailable; the XML still gets an
			// empty reference_rev and the reference_rev property is set to the empty string below.
			if (rev.isBlank()) {
				setPropertyImpl.setNotificationUnavailable();
			} else {
				setPropertyImpl.setStringProp("rev", rev);
			}
			final String modelName = mainJo.getString("modelName");
			setPropertyImpl.setStringProp("modelName", modelName);
			final String variantName = mainJo.getString("variantName");
			final String variantNameLocale = mainJo.getString("variantNameLocale");
			// Only the language part of the tag reaches the XML, e.g. "de-CH" gives locale="de".
			final Locale l = Locale.forLanguageTag(variantNameLocale);
			final JsonArray ja = mainJo.getJsonArray("items");

			final XMLStreamWriter writer = factory.createXMLStreamWriter(os, StandardCharsets.UTF_8.name());
			writer.writeStartDocument();
			writer.writeStartElement("variants");

			// Each XML field written below is paired with a message property of the same name, so
			// the properties repeat the body's header values.
			writer.writeStartElement("variant");
			writer.writeStartElement("reference_code");
			writer.writeCharacters(String.valueOf(modelId));
			writer.writeEndElement();// reference_code
			setPropertyImpl.setIntProp("reference_code", modelId);

			writer.writeStartElement("reference_rev");
			writer.writeCharacters(rev);
			writer.writeEndElement();// reference_rev
			setPropertyImpl.setStringProp("reference_rev", rev);

			writer.writeStartElement("variant_from_id");
			writer.writeCharacters(String.valueOf(variantId));
			writer.writeEndElement();// variant_from_id
			setPropertyImpl.setIntProp("variant_from_id", variantId);

			writer.writeStartElement("variantName");
			writer.writeAttribute("locale", l.getLanguage());
			writer.writeCharacters(variantName);
			writer.writeEndElement();// variantName
			setPropertyImpl.setStringProp("variantName", variantName);

			final String creator = mainJo.getString("creatorName", "");
			final String company = mainJo.getString("creatorCompany", "");
			final String comment = mainJo.getString("comment", "");

			writer.writeStartElement("comment");
			// Creator, company and comment are joined into one text, e.g. "creator:A; company:B;
			// comment: C", while the properties keep them separate.
			writer.writeCharacters(String.format("creator:%s; company:%s; comment: %s", creator, company, comment));
			writer.writeEndElement();// comment
			setPropertyImpl.setStringProp("creatorName", creator);
			setPropertyImpl.setStringProp("creatorCompany", company);
			setPropertyImpl.setStringProp("comment", comment);

			// trade_channel_id is written as an empty element.
			writer.writeStartElement("trade_channel_id");
			writer.writeEndElement();// trade_channel_id

			final String uuid = mainJo.getString("uuid");
			writer.writeStartElement("external_id");
			writer.writeCharacters(uuid);
			writer.writeEndElement();// external_id
			setPropertyImpl.setStringProp("external_id", uuid);

			// When image is given it names a file in the images subdirectory "4", embedded as
			// Base64 text; a name escaping that directory throws IOException and aborts the
			// export.
			final String image = mainJo.getString("image", null);
			if (Objects.nonNull(image)) {
				writer.writeStartElement("image_url");
				writer.writeCharacters(encodeToBase64(resolveInside(ApplicationPaths.getImagesDirectory().resolve("4"), image)));
				writer.writeEndElement(); // image_url
			}

			// Entries of items that are not JSON objects are skipped; each object becomes an
			// element named by its type value.
			ja.forEach(o -> {
				if (o instanceof JsonObject) {
					final JsonObject jo = (JsonObject) o;
					try {
						final String type = jo.getString("type");
						final String material = jo.getString("material");
						// material is a |-separated list; each piece is recognised by prefix and
						// the prefix plus one separator character is cut off, e.g.
						// "color:7|rmc:2|rmi:9" gives color 7, class 2, instance 9. Missing pieces
						// stay empty strings.
						final String[] splitMaterial = material.split("\\|");
						String colorId = "";
						String materialClassId = "";
						String materialInstanceId = "";
						for (final String splitMaterialPart : splitMaterial) {
							if (splitMaterialPart.startsWith("color")) {
								colorId = splitMaterialPart.substring(6);
							} else if (splitMaterialPart.startsWith("rmc")) {
								materialClassId = splitMaterialPart.substring(4);
							} else if (splitMaterialPart.startsWith("rmi")) {
								materialInstanceId = splitMaterialPart.substring(4);
							}
						}
						// visible and materialInformations must be present; transformations may be
						// missing, in which case no transformations element is written.
						final Boolean visible = jo.getBoolean("visible");
						final JsonObject materialInformations = jo.getJsonObject("materialInformations");
						final JsonObject transformations = materialInformations.getJsonObject("transformations");
						writer.writeStartElement(type);
						
						writer.writeStartElement("id");
						writer.writeCharacters(String.valueOf(jo.getInt("id")));
						writer.writeEndElement();// id
						
						writer.writeStartElement("color_id");
						writer.writeCharacters(colorId);
						writer.writeEndElement();// color_id
						
						writer.writeStartElement("material_class_id");
						writer.writeCharacters(materialClassId);
						writer.writeEndElement();// material_class_id
						
						writer.writeStartElement("material_instance_id");
						writer.writeCharacters(materialInstanceId);
						writer.writeEndElement();// material_instance_id

						if (transformations != null) {
							writer.writeStartElement("transformations");
							writer.writeStartElement("scale_x");
							// Repeat counts are stored inverted as scales, e.g. repeatX 4 gives
							// scale_x 0.25; a repeat of 0 gives Infinity by double division.
							writer.writeCharacters(String.valueOf(1.0 / transformations.getJsonNumber("repeatX").doubleValue()));
							writer.writeEndElement();// scale_x
							writer.writeStartElement("scale_y");
							writer.writeCharacters(String.valueOf(1.0 / transformations.getJsonNumber("repeatY").doubleValue()));
							writer.writeEndElement();// scale_y
							writer.writeStartElement("offset_x");
							writer.writeCharacters(String.valueOf(transformations.getJsonNumber("offsetX").doubleValue()));
							writer.writeEndElement();// offset_x
							writer.writeStartElement("offset_y");
							writer.writeCharacters(String.valueOf(transformations.getJsonNumber("offsetY").doubleValue()));
							writer.writeEndElement();// offset_y
							writer.writeStartElement("rotation");
							writer.writeCharacters(String.valueOf(transformations.getJsonNumber("rotation").doubleValue()));
							writer.writeEndElement();// rotation
							writer.writeEndElement();// transformations
						}

						writer.writeStartElement("visible");
						writer.writeCharacters(String.valueOf(visible));
						writer.writeEndElement();// visible

						writer.writeEndElement();// part type
					} catch (final XMLStreamException xmlse) {
						// An XML error inside one item is logged and the remaining items are still
						// processed, since the forEach lambda cannot throw the checked exception.
						LOGGER.error(xmlse);
					}
				}
			});

			writer.writeEndElement();// variant
			writer.writeEndElement();// variants

			writer.writeEndDocument();
			// The writer is flushed and closed before try-with-resources closes the underlying
			// output stream.
			writer.flush();
			writer.close();
		} catch (XMLStreamException | IOException e) {
			// The rethrown XMLStreamException reaches doPost, where it is only logged.
			LOGGER.error(e);
			// the caller must not send a partial export
			throw e;
		}
	}

	// Drops every variant with the given uuid from all models, deletes files carrying that uuid
	// under the data directory for each match, and returns the last model that lost a variant, or
	// null. Models without a variants key are copied as they are.
	private JsonObject remove(final String uuid) throws IOException {
		final JsonArray models = getModels();
		final JsonArrayBuilder modelsJA = Json.createArrayBuilder();
		final JsonArrayBuilder variantsJAB = Json.createArrayBuilder();
		JsonObject modelToReturnJO = null;
		for (int i = 0; i < models.size(); i++) {
			boolean removed = false;
			final JsonObject modelJO = models.getJsonObject(i);
			if (modelJO.containsKey("variants")) {
				final JsonArray variantsJA = modelJO.getJsonArray("variants");
				for (int j = 0; j < variantsJA.size(); j++) {
					final JsonObject variantJO = variantsJA.getJsonObject(j);
					final String variantUuid = variantJO.getString("uuid");
					if (!uuid.equals(variantUuid)) {
						variantsJAB.add(variantJO);
					} else {
						removed = true;
						// File deletion happens during the scan, before the new models array is
						// written.
						removeFiles(variantUuid);
					}
				}
				// JSON-P objects are immutable, so a copy is built with the filtered variants
				// array replacing the old one.
				final JsonObjectBuilder modelJOB = Json.createObjectBuilder(modelJO);
				modelJOB.add("variants", variantsJAB);
				final JsonObject jo = modelJOB.build();
				modelsJA.add(jo);
				if (removed) {
					modelToReturnJO = jo;
				}
			} else {
				modelsJA.add(modelJO);
			}
		}
		final JsonArray ja = modelsJA.build();
		// The full array is rewritten even when no variant matched.
		Util.writeJsonArray(modelsFile, ja);
		return modelToReturnJO;
	}
	// Matches by substring of the file name anywhere below the data directory, so any file or
	// directory whose name contains the uuid is targeted; File.delete returns false rather than
	// throwing, e.g. for a non-empty directory.
	private void removeFiles(final String variantUuid) throws IOException {
		try (
			final Stream<Path> walker = Files.walk(ApplicationPaths.getDataDirectory());
		) {
			walker.filter(p -> p.getFileName().toString().contains(variantUuid))
				.map(Path::toFile)
				.forEach(File::delete);
		}
	}

	// Sets visible on each variant whose uuid matches, adding the key if absent or replacing it,
	// and returns the last model containing such a variant, or null.
	private JsonObject updateVisibility(final String uuid, final boolean visible) throws IOException {
		final JsonArray models = getModels();
		final JsonArrayBuilder modelsJA = Json.createArrayBuilder();
		final JsonArrayBuilder variantsJAB = Json.createArrayBuilder();
		JsonObject modelToReturnJO = null;
		for (int i = 0; i < models.size(); i++) {
			boolean found = false;
			final JsonObject modelJO = models.getJsonObject(i);
			if (modelJO.containsKey("variants")) {
				final JsonArray variantsJA = modelJO.getJsonArray("variants");
				for (int j = 0; j < variantsJA.size(); j++) {
					final JsonObject variantJO = variantsJA.getJsonObject(j);
					if (uuid.equals(variantJO.getString("uuid"))) {
						final JsonObjectBuilder job = Json.createObjectBuilder(variantJO);
						job.add("visible", visible);
						found = true;
						variantsJAB.add(job.build());
					} else {
						variantsJAB.add(variantJO);
					}
				}
				final JsonObjectBuilder modelJOB = Json.createObjectBuilder(modelJO);
				modelJOB.add("variants", variantsJAB);
				final JsonObject jo = modelJOB.build();
				modelsJA.add(jo);
				if (found) {
					modelToReturnJO = jo;
				}
			} else {
				// just clone
				modelsJA.add(modelJO);
			}
		}
		final JsonArray ja = modelsJA.build();
		Util.writeJsonArray(modelsFile, ja);
		return modelToReturnJO;
	}

	// Appends a note with user, time in epoch milliseconds and text to data.notes of the matching
	// variant, creating data and notes when missing. After saving, a comment notification is sent
	// when notifications are enabled and a variant matched.
	private JsonObject updateComment(final String uuid, final String username, final String text) throws IOException {
		final JsonArray models = getModels();
		final JsonArrayBuilder modelsJA = Json.createArrayBuilder();
		final JsonArrayBuilder variantsJAB = Json.createArrayBuilder();
		JsonObject modelToReturnJO = null;
		Integer variantId = null;
		for (int i = 0; i < models.size(); i++) {
			boolean found = false;
			final JsonObject modelJO = models.getJsonObject(i);
			if (modelJO.containsKey("variants")) {
				final JsonArray variantsJA = modelJO.getJsonArray("variants");
				for (int j = 0; j < variantsJA.size(); j++) {
					final JsonObject variantJO = variantsJA.getJsonObject(j);
					if (uuid.equals(variantJO.getString("uuid"))) {
						try {
							// JSON-P getInt throws NullPointerException when the key is missing,
							// which here selects from_id as the fallback identifier; from_id must
							// then exist.
							variantId = variantJO.getInt("id");
						} catch (final NullPointerException npe) {
							variantId = variantJO.getInt("from_id");
						}
						final JsonObjectBuilder job = Json.createObjectBuilder(variantJO);
						final JsonObject djo = variantJO.getJsonObject(DATA);
						final JsonObjectBuilder dataJob;
						// Existing data fields are kept and only notes is replaced with the
						// extended array.
						if (variantJO.containsKey(DATA)) {
							dataJob = Json.createObjectBuilder(variantJO.getJsonObject(DATA));
						} else {
							dataJob = Json.createObjectBuilder();
						}
						final JsonArrayBuilder notesJab;
						if (djo != null && djo.containsKey("notes")) {
							notesJab = Json.createArrayBuilder(djo.getJsonArray("notes"));
						} else {
							notesJab = Json.createArrayBuilder();
						}
						final JsonObjectBuilder userComJob = Json.createObjectBuilder();
						// JSON-P builders reject null values, so the username and comment
						// parameters must be present.
						userComJob.add("user", username);
						userComJob.add("time", new Date().getTime());
						userComJob.add("text", text);
						notesJab.add(userComJob);
						dataJob.add("notes", notesJab);
						job.add(DATA, dataJob);
						found = true;
						variantsJAB.add(job.build());
					} else {
						variantsJAB.add(variantJO);
					}
				}
				final JsonObjectBuilder modelJOB = Json.createObjectBuilder(modelJO);
				modelJOB.add("variants", variantsJAB);
				final JsonObject jo = modelJOB.build();
				modelsJA.add(jo);
				if (found) {
					modelToReturnJO = jo;
				}
			} else {
				// just clone
				modelsJA.add(modelJO);
			}
		}
		final JsonArray ja = modelsJA.build();
		Util.writeJsonArray(modelsFile, ja);
		// variantId is null when no variant matched, so nothing is sent; with several matches it
		// holds the last one.
		if (ApplicationInfos.notificationEnabled() && variantId != null) {
			notifyComment(variantId, text);
		}
		return modelToReturnJO;
	}

	// Finds models by their own uuid and applies the same rating merge as rate to every variant of
	// each match; variants lacking data are copied unchanged. Every model must have a uuid, and a
	// matched model must have a variants array.
	private JsonObject rateAll(final String uuid, final String username, final Boolean rate) throws IOException {
		final JsonArray models = getModels();
		final JsonArrayBuilder  modelsJA = Json.createArrayBuilder();
		JsonObject modelToReturnJO = null;
		for (final JsonValue modeljv : models) {
			final JsonObject model = modeljv.asJsonObject();
			if (!model.getString("uuid").equals(uuid)) {
				modelsJA.add(model);
			} else {
				final JsonObjectBuilder modelJOB = Json.createObjectBuilder(model);
				final JsonArrayBuilder variantsJab = Json.createArrayBuilder();
				model.getJsonArray("variants").forEach(variantjv -> {
					final JsonObject variant = variantjv.asJsonObject();
					final JsonObjectBuilder vjob = Json.createObjectBuilder(variant);
					final JsonObject data = variant.getJsonObject(DATA);
					// a variant without data is kept as it is, as rate does
					if (data == null) {
						variantsJab.add(vjob);
						return;
					}
					final JsonObjectBuilder djob = Json.createObjectBuilder(data);
					final JsonObjectBuilder rjob = Json.createObjectBuilder();
					final JsonObject rjo = data.getJsonObject(RATING);
					if (rjo == null) {
						// With no rating object yet, the new one holds just this user, or stays
						// empty when rate is null.
						addToIfNotNull(rjob, username, rate);
					} else {
						// AtomicBoolean lets the lambda record the match, since locals captured by
						// a lambda must be effectively final.
						final AtomicBoolean foundRating = new AtomicBoolean(false);
						// Other users are copied, this user's entry is replaced and a null rate
						// drops it; e.g. {u1:true,u2:false} with u2 and true gives
						// {u1:true,u2:true}, with null gives {u1:true}.
						rjo.entrySet().stream().forEach(e -> {
							if (e.getKey().equals(username)) {
								foundRating.set(true);
								addToIfNotNull(rjob, username, rate);
							} else {
								rjob.add(e.getKey(), e.getValue());
							}
						});
						// A user not yet in the object is appended at the end.
						if (!foundRating.get()) {
							addToIfNotNull(rjob, username, rate);
						}
					}
					djob.add(RATING, rjob);
					vjob.add(DATA, djob);
					variantsJab.add(vjob);
				});
				modelJOB.add("variants", variantsJab);
				final JsonObject jo = modelJOB.build();
				modelsJA.add(jo);
				modelToReturnJO = jo;
			}
		}
		final JsonArray ja = modelsJA.build();
		Util.writeJsonArray(modelsFile, ja);
		return modelToReturnJO;
	}

	// Same merge as rateAll, but targeted at variants by their uuid across all models; returns the
	// last model holding a match, or null. A matched variant without data is copied without adding
	// any rating.
	private JsonObject rate(final String uuid, final String username, final Boolean rate) throws IOException {
		final JsonArray models = getModels();
		final JsonArrayBuilder modelsJA = Json.createArrayBuilder();
		JsonObject modelToReturnJO = null;
		for (int i = 0; i < models.size(); i++) {
			final JsonObject modelJO = models.getJsonObject(i);
			if (!modelJO.containsKey("variants")) {
				modelsJA.add(modelJO);
			} else {
				final JsonArrayBuilder vjab = Json.createArrayBuilder();
				final AtomicBoolean foundVariant = new AtomicBoolean(false);
				modelJO.getJsonArray("variants").stream()
					.forEach(vjv -> {
						final JsonObject vjo = vjv.asJsonObject();
						if (!uuid.equals(vjo.getString("uuid"))) {
							vjab.add(vjo);
						} else {
							foundVariant.set(true);
							final JsonObjectBuilder vjob = Json.createObjectBuilder(vjo);
							final JsonObject djo = vjo.getJsonObject(DATA);
							if (djo != null) {
								final JsonObjectBuilder djob = Json.createObjectBuilder(djo);
								final JsonObjectBuilder rjob = Json.createObjectBuilder();
								final JsonObject rjo = djo.getJsonObject(RATING);
								if (rjo == null) {
									addToIfNotNull(rjob, username, rate);
								} else {
									final AtomicBoolean foundRating = new AtomicBoolean(false);
									rjo.entrySet().stream().forEach(e -> {
										if (e.getKey().equals(username)) {
											foundRating.set(true);
											addToIfNotNull(rjob, username, rate);
										} else {
											rjob.add(e.getKey(), e.getValue());
										}
									});
									if (!foundRating.get()) {
										addToIfNotNull(rjob, username, rate);
									}
								}
								djob.add(RATING, rjob);
								vjob.add(DATA, djob);
							}
							vjab.add(vjob);
						}
					});
				final JsonObjectBuilder modelJOB = Json.createObjectBuilder(modelJO);
				modelJOB.add("variants", vjab);
				final JsonObject jo = modelJOB.build();
				modelsJA.add(jo);
				if (foundVariant.get()) {
					modelToReturnJO = jo;
				}
			}
		}
		final JsonArray ja = modelsJA.build();
		Util.writeJsonArray(modelsFile, ja);
		return modelToReturnJO;
	}
	// Null means no rating, so the key is left out instead of storing a JSON null.
	private void addToIfNotNull(final JsonObjectBuilder job, final String key, final Boolean value) {
		if (value != null) {
			job.add(key, value.booleanValue());
		}
	}
	// Builds a BytesMessage with only the variantId and comment properties and no body, sent under
	// updateComment; failing properties and send errors are logged, and setNotificationUnavailable
	// is not used on this path.
	private void notifyComment(final Integer variantId, final String comment) throws IOException {
		final BytesMessage message = ApplicationNotifications.createBytesMessage();
		final SetMessagePropertyIF impl = new SetMessagePropertyIF() {
			private boolean notificationAvailable = true;
			private void logSetPropertyError(final String name, final String value, final Exception ex) {
				LOGGER.error(String.format("Error while setting message property %s => %s", name, value), ex);
			}
			public void setStringProp(final String name, final String value) {
				try {
					message.setStringProperty(name, value);
				} catch (final JMSException ex) {
					logSetPropertyError(name, value, ex);
				}
			}
			public void setIntProp(final String name, final int value) {
				try {
					message.setIntProperty(name, value);
				} catch (final JMSException ex) {
					logSetPropertyError(name, Integer.toString(value), ex);
				}
			}
			public void setNotificationUnavailable() {
				notificationAvailable = false;
			}
			public boolean isNotificationAvailable() {
				return notificationAvailable;
			}
		};
		try {
			impl.setIntProp("variantId", variantId);
			impl.setStringProp("comment", comment);
			ApplicationNotifications.send(message, "updateComment");
		} catch (final JMSException jmse) {
			LOGGER.error("Error while sending notification", jmse);
		}
	}

	// Reads the whole models array from disk on each call, so each edit starts from the last saved
	// state.
	private JsonArray getModels() throws IOException {
		return Util.getJsonArray(modelsFile);
	}
	// Reads the whole image into memory and returns basic Base64 without line breaks.
	private static String encodeToBase64(final Path image) throws IOException {
		try (
			final InputStream imageInFile = Files.newInputStream(image);
		) {
			final byte[] imageData = imageInFile.readAllBytes();
			return Base64.getEncoder().encodeToString(imageData);
		}
	}
	// Looks up the uuid followed by ".json" in the variants directory; a uuid that escapes it is
	// rejected by resolveInside.
	private JsonObject getVariant(final String uuid) throws IOException {
		return Util.getJsonObject(resolveInside(variantsDirectory, uuid + ".json"));
	}
	// Normalises both paths and requires the result to lie strictly below base, e.g. base /srv/v
	// with "a.json" gives /srv/v/a.json, while "../x" or "." throw IOException. An absolute name
	// resolves to itself and passes only if it already lies below base.
	private static Path resolveInside(final Path base, final String name) throws IOException {
		final Path absoluteBase = base.toAbsolutePath().normalize();
		final Path resolved = absoluteBase.resolve(name).normalize();
		if (!resolved.startsWith(absoluteBase) || resolved.equals(absoluteBase)) {
			throw new IOException(String.format("Invalid file name %s", name));
		}
		return resolved;
	}

	// Lets export and notifyComment set message properties whether or not a real message exists;
	// setNotificationUnavailable and isNotificationAvailable carry the send decision from export
	// back to exportAndNotify.
	private interface SetMessagePropertyIF {
		void setStringProp(String name, String value);
		void setIntProp(String name, int value);
		void setNotificationUnavailable();
		boolean isNotificationAvailable();
	}
}
