/*
 * Checks how TTPathClassLoader.findLibrary resolves a library name against its library search
 * path, running under Robolectric with real files in a JUnit temporary folder. One test searches
 * plain folders in order and expects a missing name to give null. The other builds a zip archive
 * and expects only an uncompressed entry to resolve, to the archive path joined to the entry. It
 * also expects a missing archive to produce one log line.
 */
package de.robv.android.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TTPathClassLoaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private TTPathClassLoader loader(String librarySearchPath) {
        // The dex path is empty, so only the library search path is exercised.
        return new TTPathClassLoader("", librarySearchPath, getClass().getClassLoader());
    }

    @Test
    public void findsLibraryInFirstFolderThatHoldsIt() throws Exception {
        File first = tmp.newFolder("a"), second = tmp.newFolder("b");
        File lib = new File(second, "libfoo.so");
        lib.createNewFile();
        // Folder "a" stays empty, so the lookup must move on to "b".
        TTPathClassLoader loader = loader(first + File.pathSeparator + second);
        assertEquals(lib.getPath(), loader.findLibrary("foo"));
        assertNull(loader.findLibrary("bar"));
    }

    @Test
    public void findsOnlyStoredArchiveEntriesAndLogsBadArchives() throws Exception {
        File apk = tmp.newFile("base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry stored = new ZipEntry("lib/arm64-v8a/libstored.so");
            // ZipOutputStream needs size and CRC before putNextEntry for STORED entries; zero
            // bytes give CRC32's initial value.
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(0);
            stored.setCrc(new CRC32().getValue());
            zip.putNextEntry(stored);
            // This entry uses the default DEFLATED method, so it is compressed.
            zip.putNextEntry(new ZipEntry("lib/arm64-v8a/libdeflated.so"));
        }
        // Each element is an archive, then "<0,0>", then a folder inside it; "missing.apk" does
        // not exist.
        TTPathClassLoader loader = loader(apk + "<0,0>lib/arm64-v8a" + File.pathSeparator + "missing.apk<0,0>lib");
        assertEquals(apk + "<0,0>lib/arm64-v8a/libstored.so", loader.findLibrary("stored"));
        assertNull(loader.findLibrary("deflated"));
        // Only the missing archive should log.
        assertEquals(1, ShadowLog.getLogsForTag("<0,0>").size());
    }
}
