/*
 * Checks the gate on diagnostic archive names and share folders. It also checks that copying an
 * archive into the share folder succeeds once and leaves no extra files behind.
 */
package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiagnosticShareFilesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void onlyArchiveNamesAndTheAppCacheFolderPass() {
        assertTrue(DiagnosticShareFiles.name("LumaCurve-analysis-20261216-201500-0a1b2c.zip"));
        // A leading parent-directory step makes the same name fail.
        assertFalse(DiagnosticShareFiles.name("../LumaCurve-analysis-20261216-201500-0a1b2c.zip"));
        assertTrue(DiagnosticShareFiles.directoryPath(
                "/storage/emulated/0/Android/data/top.pribenix.lumacurve/cache/diagnostic-shares"));
        // The same path under another package's data folder fails.
        assertFalse(DiagnosticShareFiles.directoryPath(
                "/storage/emulated/0/Android/data/other.app/cache/diagnostic-shares"));
    }

    @Test
    public void copyPlacesTheArchiveOnceAndLeavesNoPartialFile() throws Exception {
        File source = folder.newFile("LumaCurve-analysis-20261216-201500-0a1b2c.zip");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        File shares = folder.newFolder("shares");
        DiagnosticShareFiles.copy(source, shares);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(shares, source.getName()).toPath()));
        // A second copy to the same name throws instead of overwriting.
        assertThrows(IOException.class, () -> DiagnosticShareFiles.copy(source, shares));
        // After the failed copy, the folder still lists only the archive, with no leftover partial
        // file.
        assertArrayEquals(new String[]{source.getName()}, shares.list());
    }
}
