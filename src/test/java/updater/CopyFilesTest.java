/*
 * Checks Main.CopyFiles against a temporary install folder. Each test builds an updates folder
 * under the root, calls CopyFiles with the updates path and the install path, then checks the
 * returned number and which files moved. The tests expect 0 when every file is installed, the
 * count of failed copies when files cannot replace existing folders, and -2 when updates holds no
 * files.
 */
package updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopyFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String install() throws Exception
    {
        // As main passes it: the install folder's path with a trailing separator.
        return tmp.getRoot().getCanonicalPath() + File.separator;
    }

    /**
     * Creates missing parent folders first, so a nested path such as updates/lib/ext/a.jar takes
     * one call; an existing file is overwritten.
     */
    private static void write(Path file, String text) throws Exception
    {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    public void installsNestedAndReplacingUpdatesAndDeletesThem() throws Exception
    {
        Path root = tmp.getRoot().toPath();
        write(root.resolve("client.cfg"), "old");
        write(root.resolve("updates/client.cfg"), "new");
        write(root.resolve("updates/lib/ext/a.jar"), "jar");

        // The source is the updates folder with no trailing separator, while the destination keeps
        // one.
        assertEquals(0, Main.CopyFiles(install() + "updates", install()));

        assertEquals("new", Files.readString(root.resolve("client.cfg")));
        assertEquals("jar", Files.readString(root.resolve("lib/ext/a.jar")));
        // A successful install moves the file: it must be gone from updates.
        assertFalse(Files.exists(root.resolve("updates/client.cfg")));
        assertFalse(Files.exists(root.resolve("updates/lib/ext/a.jar")));
    }

    @Test
    public void countsFailedCopiesInEachFolderEvenWhenNoneSucceedsAndKeepsTheFiles() throws Exception
    {
        Path root = tmp.getRoot().toPath();
        Files.createDirectories(root.resolve("conf"));
        Files.createDirectories(root.resolve("lib/conf"));
        // Each update has the name of an existing folder at the destination, one at top level and
        // one nested, so both copies fail and the expected result is 2.
        write(root.resolve("updates/conf"), "cannot replace a folder");
        write(root.resolve("updates/lib/conf"), "cannot replace a folder");

        assertEquals(2, Main.CopyFiles(install() + "updates", install()));
        // Files that failed to copy stay in updates.
        assertTrue(Files.exists(root.resolve("updates/conf")));
        assertTrue(Files.exists(root.resolve("updates/lib/conf")));
    }

    @Test
    public void reportsNoUpdatesWhenUpdatesHoldsOnlyEmptyFolders() throws Exception
    {
        // Only an empty nested folder exists, so no file is found at any depth, and -2 is expected
        // rather than 0.
        Files.createDirectories(tmp.getRoot().toPath().resolve("updates/lib"));

        assertEquals(-2, Main.CopyFiles(install() + "updates", install()));
    }
}
