/*
 * Stream-based file helpers for copying, recursive deletion, parent-path handling and size
 * formatting. copyFile opens the source and hands the stream to writeFile, which goes through
 * writeFileWithMode to writeStreamToFile. That last one creates missing parent folders, copies in
 * 1024-byte chunks and closes both streams. The helpers report failure through their return value
 * instead of throwing, printing the stack trace where they catch an exception.
 */
package app.list;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class FileUtils {
    /**
     * Returns false when the source cannot be opened; otherwise it returns the result of writing,
     * which replaces any existing destination content.
     */
    public static boolean copyFile(String source, String destination) {
        boolean result = false;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(source);
            result = writeFile(destination, inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Blank or whitespace-only paths, and paths that don't exist, count as success. For a folder,
     * each child is deleted first and the child results are ignored. The final delete of the
     * folder then fails, returning false, if anything was left inside. An exception, including one
     * from a folder that cannot be listed, also gives false.
     */
    public static boolean deleteRecursively(String path) {
        try {
            if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(path.trim())) {
                File file = new File(path);
                if (!file.exists()) {
                    return true;
                }
                if (file.isFile()) {
                    return file.delete();
                }
                if (!file.isDirectory()) {
                    return false;
                }
                for (File f : file.listFiles()) {
                    if (f.isFile()) {
                        f.delete();
                    } else if (f.isDirectory()) {
                        deleteRecursively(f.getAbsolutePath());
                    }
                }
                return file.delete();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Cuts at the last separator: "/sdcard/a/b.apk" gives "/sdcard/a", "b.apk" gives "", and
     * "/b.apk" also gives "" because the cut is at index 0. Null or empty input is returned
     * unchanged.
     */
    public static String getParentPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        int last = path.lastIndexOf(File.separator);
        return last == -1 ? "" : path.substring(0, last);
    }

    /**
     * False when the path has no parent part; true when the folder already exists or mkdirs
     * creates it.
     */
    public static boolean createParentDirs(String path) {
        String parentPath = getParentPath(path);
        if (TextUtils.isEmpty(parentPath)) {
            return false;
        }
        File file = new File(parentPath);
        if (file.exists() && file.isDirectory()) {
            return true;
        }
        return file.mkdirs();
    }

    public static boolean writeStreamToFile(File file, InputStream inputStream, boolean append) {
        if (file == null) {
            return false;
        }
        OutputStream os = null;
        try {
            // The result is ignored; if the folders are still missing, opening the output stream
            // throws and the method returns false.
            createParentDirs(file.getAbsolutePath());
            os = new FileOutputStream(file, append);
            byte[] buffer = new byte[1024];
            while (true) {
                // read returns up to 1024 bytes per call, and only the count actually read is
                // written.
                int numBytesRead = inputStream.read(buffer);
                //代表文件末尾
                if (numBytesRead == -1) {
                    break;
                }
                os.write(buffer, 0, numBytesRead);
            }
            os.flush();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The input stream is closed here too, so callers give up the stream they pass in.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static boolean writeFile(String destination, InputStream inputStream) {
        return writeFileWithMode(destination, inputStream, false);
    }

    /**
     * With append true, bytes are added after existing content; with false, the file is truncated
     * first.
     */
    public static boolean writeFileWithMode(String destination, InputStream inputStream,
                                            boolean append) {
        return writeStreamToFile(destination != null ? new File(destination) : null, inputStream,
                append);
    }

    /**
     * The size in the largest unit that keeps it at 1 or more, with one decimal: 1536 gives
     * "1.5 KB", 1023 gives "1023 B".
     */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Stops at TB, so 2^50 bytes gives "1024.0 TB". Plain bytes print as an integer. Negative
        // sizes never enter the loop and print as e.g. "-5 B". Locale.US keeps the dot as the
        // decimal separator.
        return unit == 0 ? size + " B" : String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
