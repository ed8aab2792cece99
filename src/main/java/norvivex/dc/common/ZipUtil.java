package norvivex.dc.common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zip util
 * 
 */
public class ZipUtil {

    private static final Logger logger = LoggerFactory.getLogger(ZipUtil.class);

    /**
     * Unzips file to one in a specified output directory
     * 
     * @param zipFilePath the file to unzip
     * @param unzipDirectoryPath the output directory
     *
     * @return the output directory
     */
    public static String unzip(String zipFilePath, String unzipDirectoryPath) {
        // Always returns unzipDirectoryPath, even on failure, so the result cannot show whether
        // anything was extracted.
        ZipInputStream zipIn = null;
        try {
            // Create output directory if needed
            File destDir = new File(unzipDirectoryPath);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            // read zip file
            zipIn = new ZipInputStream(new FileInputStream(zipFilePath));

            // in a cycle read all zip file entries
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                String filePath = unzipDirectoryPath + "/" + entry.getName();
                try {

                    // skip entries that would end up outside the output directory
                    if (!new File(filePath).getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                        logger.warn("Skipping zip entry outside output directory: {}", entry.getName());
                    } else if (!entry.isDirectory()) {
                        // if zip entry is a file, extract it
                        extractFile(zipIn, filePath);
                    } else {
                        // also create output directory if needed
                        File dir = new File(filePath);
                        dir.mkdirs();
                    }
                } catch (Exception exception) {
                    // log and go next
                    logger.error(ExceptionUtils.buildStackTrace(exception));
                } finally {
                    // Runs even when an entry fails, so one bad entry does not stop the loop. An
                    // exception from getNextEntry ends the whole extraction.
                    zipIn.closeEntry();
                    entry = zipIn.getNextEntry();
                }
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.buildStackTrace(e));
            return unzipDirectoryPath;
        } finally {
            IOUtils.closeQuietly(zipIn);
        }

        return unzipDirectoryPath;
    }

    /**
     * Zip directory contents to a zip file
     * 
     * @param sourceDirectoryPath the source directory
     * @param zipFilePath the output zip file
     */
    public static void zip(String sourceDirectoryPath, String zipFilePath) {
        // ZIP entry names need "/". Replacing a character with one keeps the lengths equal, so the
        // substring offsets below still line up with absolute paths.
        sourceDirectoryPath = sourceDirectoryPath.replace("\\", "/");
        zipFilePath = zipFilePath.replace("\\", "/");

        ZipOutputStream zos = null;
        try {
            FileOutputStream fos = new FileOutputStream(zipFilePath);
            zos = new ZipOutputStream(fos);
            // The base path is passed as the source, so entries are named relative to it. A
            // missing source leaves an empty archive.
            zipDirectory(zos, sourceDirectoryPath, sourceDirectoryPath);
        } catch (Exception e) {
            logger.error(ExceptionUtils.buildStackTrace(e));
        } finally {
            IOUtils.closeQuietly(zos);
        }
    }

    /*
     * Recursively writes a file or directory to the zip stream, naming entries relative to baseDirectoryPath.
     */
    private static void zipDirectory(ZipOutputStream zipOutputStream, String sourceDirectoryPath, String baseDirectoryPath) throws IOException {
        File file = new File(sourceDirectoryPath);

        // check the file or dir exist
        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {

            // the base directory itself gets no entry
            if (!Files.isSameFile(new File(sourceDirectoryPath).toPath(), new File(baseDirectoryPath).toPath())) {
                // The +1 skips the separator after the base path. With base "src", "src/a" becomes
                // "a/". The trailing "/" marks a directory entry.
                String parentInnerZipPath = sourceDirectoryPath.substring(baseDirectoryPath.length() + 1, sourceDirectoryPath.length()) + "/";
                ZipEntry zipEntry = new ZipEntry(parentInnerZipPath.replace("\\", "/"));
                zipOutputStream.putNextEntry(zipEntry);
            }

            File[] fileList = file.listFiles();
            // if dir, go through all files to write in
            for (int i = 0; i < fileList.length; i++) {
                zipDirectory(zipOutputStream, fileList[i].getAbsolutePath(), baseDirectoryPath);
            }
        } else {
            // make the entry name the part from the end of source
            // directory
            String fileInnerZipPath = sourceDirectoryPath.substring(baseDirectoryPath.length() + 1, sourceDirectoryPath.length());
            ZipEntry zipEntry = new ZipEntry(fileInnerZipPath.replace("\\", "/"));
            zipOutputStream.putNextEntry(zipEntry);

            // output file's content
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(sourceDirectoryPath);
                int len;
                byte[] buffer = new byte[1024];
                while ((len = fileInputStream.read(buffer)) > 0) {
                    zipOutputStream.write(buffer, 0, len);
                }

                zipOutputStream.closeEntry();
            } catch (Exception e) {
                logger.error(ExceptionUtils.buildStackTrace(e));
            } finally {
                IOUtils.closeQuietly(fileInputStream);
            }
        }
    }

    private static void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        // Overwrites an existing file at filePath. It reads until the current entry ends, at -1,
        // not the whole archive.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));

        byte[] bytesIn = new byte[1024];
        int read;
        while ((read = zipIn.read(bytesIn)) != -1) {
            bos.write(bytesIn, 0, read);
        }
        bos.close();
    }
}
