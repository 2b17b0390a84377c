/*
 * Produces PNG copies of pictures. copyImage writes downscaled versions into numbered size
 * directories and the thumbnail directory, and texturePreparation overwrites texture files in
 * place with power-of-two sizes capped at a maximum edge. Both read with ImageIO and choose an
 * output type the BufferedImage constructor accepts. They then draw the source scaled with
 * Graphics2D and log read or write errors instead of throwing them.
 */
package com.solsadex.showcase.util;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.application.ApplicationPaths;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class PictureUtil {

	private static final LoggerIF LOGGER = Logger.getLogger(PictureUtil.class);

	/**
	 * Largest texture edge in pixels before power-of-two rounding; it is a float so the scale
	 * division in texturePreparation keeps its fraction.
	 */
	private static final float TEXTURE_MAX_SIZE = 16384.0f;

	private PictureUtil() {

	}

	public static void copyImage(final Path thumbnail, final String filename) throws IOException {
		// Directories 1 to 4 get the image divided by 1 to 4, e.g. 1200x800 becomes 1200x800,
		// 600x400, 400x266 and 300x200, and the thumbnail divides by 10 to give 120x80.
		for (var i = 1; i < 5; i++) {
			final var sizedDirectory = ApplicationPaths.getImagesDirectory().resolve(String.valueOf(i));
			resizeImage(thumbnail.toFile(), sizedDirectory.resolve(filename), i);
		}
		resizeImage(thumbnail.toFile(), ApplicationPaths.getThumbnailsDirectory().resolve(filename), 10);
	}

	public static void resizeImage(final File src, final Path tgt, final int scale) {
		try {
			final var source = ImageIO.read(src);
			// A file that no image reader reads fails as an IOException, logged below.
			if (source == null) {
				throw new IOException(String.format("%s is not a readable image", src));
			}
			// The BufferedImage constructor rejects TYPE_CUSTOM, and an indexed type would get a
			// default palette, so ARGB is used instead.
			final var type = source.getType() == BufferedImage.TYPE_CUSTOM || source.getColorModel() instanceof IndexColorModel
					? BufferedImage.TYPE_INT_ARGB : source.getType();
			// Integer division truncates, e.g. a width of 1001 at scale 3 gives 333.
			final var width = source.getWidth()/scale;
			final var height = source.getHeight()/scale;
			final var target = new BufferedImage(width, height, type);
			final var g = target.createGraphics();
			g.drawImage(source, 0, 0, width, height, null, null);
			g.dispose();
			ImageIO.write(target, "png", tgt.toFile());
		} catch (IOException ioe) {
			LOGGER.error(ioe);
		}
	}

	public static void texturesPreparation(final Path texturesDir) {
		// A non-image file reads as null and is logged by texturePreparation, so the loop goes on
		// to the next file.
		for(var f : texturesDir.toFile().listFiles()) {
			texturePreparation(f);
		}
	}

	public static void texturePreparation(final File textureFile) {
		try {
			final var source = ImageIO.read(textureFile);
			if (source == null) {
				throw new IOException(String.format("%s is not a readable image", textureFile));
			}
			final var type = source.getType() == BufferedImage.TYPE_CUSTOM || source.getColorModel() instanceof IndexColorModel
					? BufferedImage.TYPE_INT_ARGB : source.getType();
			var width = source.getWidth();
			var height = source.getHeight();
			float scale = 1.0f;

			if(width > TEXTURE_MAX_SIZE || height > TEXTURE_MAX_SIZE) {
				// Shrinks the longer edge to 16384, e.g. 20000x10000 gives scale 0.8192 and so
				// 16384x8192 before rounding.
				scale = TEXTURE_MAX_SIZE/Math.max(width, height);
			}

			// Rounds each edge down to a power of two via floor(log2), e.g. 3000 becomes 2048 and
			// 1500 becomes 1024.
			width = (int) Math.pow(2, Math.floor(Math.log(scale*width)/Math.log(2)));
			height = (int) Math.pow(2, Math.floor(Math.log(scale*height)/Math.log(2)));

			// Halves once when both edges are large, e.g. 4096x2048 becomes 2048x1024, while
			// 4096x1024 and 2048x2048 meet neither condition and stay as they are.
			if((width > 2048 && height > 1024) || (height > 2048 && width > 1024)) {
				width = Math.round(width / 2.0f);
				height = Math.round(height / 2.0f);
			}

			final var target = new BufferedImage(width, height, type);
			final var g = target.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.drawImage(source, 0, 0, width, height, null, null);
			g.dispose();
			// Writes PNG data over the original file whatever its extension.
			ImageIO.write(target, "png", textureFile);
		} catch (IOException ioe) {
			LOGGER.error("Error while preparing texture", ioe);
		}
	}

}
