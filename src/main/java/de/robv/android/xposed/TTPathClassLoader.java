/*
 * A PathClassLoader that finds native libraries with its own search. The constructor builds an
 * ordered directory list: the given library search path first, then directories read from a system
 * property. findLibrary walks that list and returns the first match. Entries containing a
 * separator string point inside an archive and match only an uncompressed entry. Plain directories
 * match a file that opens read-only.
 */
package de.robv.android.xposed;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import com.qihoo.util.u2ceu2c6u2bc;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class TTPathClassLoader extends PathClassLoader {
    /**
     * Marks a directory path that points inside an archive; decoded once at class load and shared
     * by every instance.
     */
    private static final String zipSeparator = u2ceu2c6u2bc.ʽʽʼ(new byte[]{}, new byte[]{});
    /**
     * Read once at class initialisation; if the property is absent, splitPaths returns an empty
     * list.
     */
    private static final List<File> systemNativeLibraryDirs = splitPaths(System.getProperty(u2ceu2c6u2bc.ʽʽʼ(new byte[]{}, new byte[]{})));

    private final List<File> nativeLibraryDirs = new ArrayList<>();

    public TTPathClassLoader(String dexPath, String librarySearchPath, ClassLoader parent) {
        super(dexPath, librarySearchPath, parent);
        // The caller's paths are added before the system ones, so a library there shadows a system
        // library of the same name.
        initNativeLibraryDirs(librarySearchPath);
    }

    private void initNativeLibraryDirs(String librarySearchPath) {
        this.nativeLibraryDirs.addAll(splitPaths(librarySearchPath));
        this.nativeLibraryDirs.addAll(systemNativeLibraryDirs);
    }

    private static List<File> splitPaths(String searchPath) {
        List<File> result = new ArrayList<>();
        if (searchPath == null) {
            return result;
        }
        // An empty string still yields one entry with an empty path, which fails the directory
        // check in findLibrary.
        for (String path : searchPath.split(File.pathSeparator)) {
            result.add(new File(path));
        }
        return result;
    }

    @Override
    public String findLibrary(String name) {
        // For example, "foo" maps to "libfoo.so" on Android.
        String fileName = System.mapLibraryName(name);
        for (File directory : this.nativeLibraryDirs) {
            String path = directory.getPath();
            if (path.contains(zipSeparator)) {
                // Library stored uncompressed inside an archive: "<archive><separator><dir>"
                String[] split = path.split(zipSeparator, 2);
                try (JarFile zipFile = new JarFile(split[0])) {
                    // For directory part "lib/arm64", this gives "lib/arm64/libfoo.so".
                    String entryName = split[1] + "/" + fileName;
                    ZipEntry zipEntry = zipFile.getEntry(entryName);
                    // Compressed entries are skipped, so only a stored copy counts as found.
                    if (zipEntry != null && zipEntry.getMethod() == ZipEntry.STORED) {
                        return split[0] + zipSeparator + entryName;
                    }
                } catch (IOException e) {
                    // An unreadable archive is logged and the search goes on to the next
                    // directory.
                    Log.e(u2ceu2c6u2bc.ʽʽʼ(new byte[]{}, new byte[]{}), u2ceu2c6u2bc.ʽʽʼ(new byte[]{}, new byte[]{}) + split[0], e);
                }
            } else if (directory.isDirectory()) {
                File file = new File(directory, fileName);
                String libraryPath = file.getPath();
                try {
                    // Opening and then closing the file proves it exists and is readable; an
                    // ErrnoException falls through silently to the next directory.
                    FileDescriptor fd = Os.open(libraryPath, OsConstants.O_RDONLY, 0);
                    Os.close(fd);
                    return libraryPath;
                } catch (ErrnoException e2) {
                }
            }
        }
        // Null tells the caller that no directory held the library.
        return null;
    }
}
