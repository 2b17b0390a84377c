/*
 * Handles advisory locks: a name counts as locked while "<name>.lock" exists in the data
 * directory, lock creates that file and unlock deletes it.
 */
package com.solsadex.showcase.util;

import com.solsadex.showcase.application.ApplicationPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileLocker {

	private FileLocker() {

	}

	private static Path getPath(final String file) {
		final var filename = String.format("%s.lock", file);
		return ApplicationPaths.getDataDirectory().resolve(filename);
	}

	public static boolean isLocked(final String file) {
		if (Files.exists(getPath(file))) {
			return true;
		}
		return false;
	}

	public static boolean lock(final String file) {
		try {
			// createFile fails when the file already exists, so only one concurrent caller gets
			// true; any other I/O error also returns false.
			Files.createFile(getPath(file));
			return true;
		} catch (IOException ioe) {
			return false;
		}
	}

	public static boolean unlock(final String file) throws IOException {
		return Files.deleteIfExists(getPath(file));
	}

}
