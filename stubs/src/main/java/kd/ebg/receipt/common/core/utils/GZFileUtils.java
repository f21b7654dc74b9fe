/*
 * Stand-in for the host's archive helper: unpacks a zip archive with java.util.zip.
 */
package kd.ebg.receipt.common.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GZFileUtils {

    /**
     * Unpacks every file of the archive flat into destDir; false when the archive can't be read.
     */
    public static boolean unZipFiles(String zipPath, String destDir) {
        try (InputStream in = Files.newInputStream(Paths.get(zipPath)); ZipInputStream zip = new ZipInputStream(in)) {
            Path dir = Files.createDirectories(Paths.get(destDir));
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    Files.copy(zip, dir.resolve(Paths.get(entry.getName()).getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
