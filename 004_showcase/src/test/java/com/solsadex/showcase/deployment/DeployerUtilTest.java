/*
 * Runs the deployment steps on a small package in a temporary folder. Geometry is compressed at
 * level 0 and zipped without its .obj files, and the zip is unzipped again. Models are then added
 * to models.json, with a later add replacing by uuid. ApplicationPaths.initialize must come first,
 * since zip and addModel write under the data directory it sets. The second test checks that unzip
 * refuses an entry that escapes its target folder.
 */
package com.solsadex.showcase.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.solsadex.showcase.ProgressionIF;
import com.solsadex.showcase.application.ApplicationPaths;
import com.solsadex.showcase.util.Util;

import jakarta.json.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeployerUtilTest {

    @TempDir
    Path root;

    @Test
    void stepsOnASmallPackage() throws Exception {
        Files.createDirectories(root.resolve("users"));
        // This sets the users and data directories. The models folder and models.json used below
        // derive from it.
        ApplicationPaths.initialize(root.resolve("users").toString(), root.resolve("data").toString());
        final Path geometry = Files.createDirectories(root.resolve("package/geometry"));
        // This is 100 lines of 8 characters, so each .obj holds 800 bytes.
        final String obj = "v 0 0 0\n".repeat(100);
        Files.writeString(geometry.resolve("a.obj"), obj);
        Files.writeString(geometry.resolve("b.obj"), obj);
        Files.writeString(geometry.resolve("b.mtl"), "newmtl x");
        final ProgressionIF progression = mock(ProgressionIF.class);

        DeployerUtil.compressGeometry(geometry, Json.createObjectBuilder().add("compressionLevel", 0).build(), progression);
        // Only the two .obj files count, while b.mtl is skipped, so there are two increments.
        verify(progression, times(2)).increment();
        try (InflaterInputStream in = new InflaterInputStream(Files.newInputStream(geometry.resolve("a.obj.deflate")))) {
            assertEquals(obj, new String(in.readAllBytes()));
        }
        // level 0 stores, so the deflated file is a little larger than the obj
        assertTrue(Files.size(geometry.resolve("a.obj.deflate")) > obj.length());

        // The predicate drops the .obj files, leaving a.obj.deflate, b.obj.deflate and b.mtl.
        // Entries are named relative to "package", such as geometry/b.mtl.
        final long size = DeployerUtil.zip("m.zip", root.resolve("package"), p -> !p.toString().endsWith(".obj"));
        final Path zip = ApplicationPaths.getModelsDirectory().resolve("m.zip");
        assertEquals(Files.size(zip), size);
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            assertEquals(3, zipFile.size());
            assertTrue(zipFile.getEntry("geometry/b.mtl") != null);
        }
        // Unzipping into a new folder restores the entry paths beneath it.
        DeployerUtil.unzip(zip, root.resolve("again"));
        assertEquals("newmtl x", Files.readString(root.resolve("again/geometry/b.mtl")));

        DeployerUtil.addModel("u1", Json.createObjectBuilder().add("uuid", "u1").add("name", "first").build());
        DeployerUtil.addModel("u2", Json.createObjectBuilder().add("uuid", "u2").build());
        // The third add replaces u1 in place, so u1 stays first and the array keeps 2 entries. Its
        // name becomes "second", and buildModel with a null username leaves that field out.
        DeployerUtil.addModel("u1", DeployerUtil.buildModel(Json.createObjectBuilder().add("name", "second"), "u1", null, 3));
        assertEquals("second", Util.getJsonArray(ApplicationPaths.getModelsFile()).getJsonObject(0).getString("name"));
        assertEquals(2, Util.getJsonArray(ApplicationPaths.getModelsFile()).size());
    }

    @Test
    void unzipRefusesEntriesOutsideItsFolder() throws Exception {
        final Path zip = root.resolve("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // "../outside.txt" normalises to a path outside the target folder, so unzip throws
            // before writing anything there.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.closeEntry();
        }
        assertThrows(IOException.class, () -> DeployerUtil.unzip(zip, root.resolve("in")));
        assertTrue(Files.notExists(root.resolve("outside.txt")));
    }
}
