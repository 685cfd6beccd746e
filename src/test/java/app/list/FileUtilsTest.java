/*
 * Tests the FileUtils path helpers against real files in a JUnit temporary folder that is made
 * fresh for each test and removed afterwards. The tests cover copying, with overwriting and a
 * missing source. They cover recursive deletion, including paths already gone, blank or null. They
 * also cover deriving parent paths and creating parent directories.
 */
package app.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class FileUtilsTest {
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void copyFileCopiesOverwritesAndRefusesAMissingSource() throws Exception {
        File source = temp.newFile("source.apk");
        Files.write(source.toPath(), "new".getBytes());
        // The out folder does not exist yet, so the first copy has to create the destination's
        // parent directory.
        File destination = new File(temp.getRoot(), "out/copy.apk");
        assertTrue(FileUtils.copyFile(source.getPath(), destination.getPath()));
        // A second copy onto the existing destination must succeed and carry the new content.
        Files.write(source.toPath(), "newer".getBytes());
        assertTrue(FileUtils.copyFile(source.getPath(), destination.getPath()));
        assertEquals("newer", new String(Files.readAllBytes(destination.toPath())));
        // A missing source gives false rather than an exception.
        assertFalse(FileUtils.copyFile(new File(temp.getRoot(), "missing").getPath(), destination.getPath()));
    }

    @Test
    public void deleteRecursivelyRemovesATreeAndTakesMissingOrBlankPathsAsDone() throws Exception {
        // newFolder makes tree/inner, and a file sits at each level, so the deletion has to empty
        // inner before tree can go.
        File tree = temp.newFolder("tree", "inner");
        Files.write(new File(tree, "a.apk").toPath(), new byte[1]);
        Files.write(new File(tree.getParentFile(), "b.apk").toPath(), new byte[1]);
        assertTrue(FileUtils.deleteRecursively(tree.getParent()));
        assertFalse(tree.getParentFile().exists());
        // Deleting again after the folder is gone still returns true, as do a blank path and null.
        assertTrue(FileUtils.deleteRecursively(tree.getParent()));
        assertTrue(FileUtils.deleteRecursively("  "));
        assertTrue(FileUtils.deleteRecursively(null));
    }

    @Test
    public void parentPathsFollowTheCommentsExamples() throws Exception {
        assertEquals("/a", FileUtils.getParentPath("/a/b.apk"));
        // A bare name and a file directly under the root both have an empty parent path.
        assertEquals("", FileUtils.getParentPath("b.apk"));
        assertEquals("", FileUtils.getParentPath("/b.apk"));
        assertNull(FileUtils.getParentPath(null));

        // Paths whose parent path is empty give false.
        assertFalse(FileUtils.createParentDirs("b.apk"));
        assertFalse(FileUtils.createParentDirs("/b.apk"));
        File nested = new File(temp.getRoot(), "x/y/z.apk");
        // One call creates both x and y; a repeat call when they already exist still returns true.
        assertTrue(FileUtils.createParentDirs(nested.getPath()));
        assertTrue(nested.getParentFile().isDirectory());
        assertTrue(FileUtils.createParentDirs(nested.getPath()));
        File plain = temp.newFile("plain");
        // The parent here is an existing plain file, which cannot become a folder, so the call
        // returns false.
        assertFalse(FileUtils.createParentDirs(new File(plain, "c.apk").getPath()));
    }
}
