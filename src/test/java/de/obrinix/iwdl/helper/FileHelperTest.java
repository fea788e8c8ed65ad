/*
 * Checks that FileHelper.createFileIfNonExistent treats a path ending in the separator as a
 * directory and creates it, parents included, inside a temporary folder.
 */
package de.obrinix.iwdl.helper;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHelperTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createFileIfNonExistentMakesADirectoryForADirectoryPath() {

        final File directory = new File(folder.getRoot(), "audio/new");

        // audio does not exist yet either, so it has to be created along the way.
        assertTrue(FileHelper.createFileIfNonExistent(directory.getPath() + File.separator));
        assertTrue(directory.isDirectory());
    }
}
