/*
 * Stores each string value as a UTF-8 file named by the MD5 hex digest of its key, all in one
 * directory. Every public method is synchronized on the instance, so file accesses don't
 * interleave. After each put, trim totals the folder's file sizes and deletes files, oldest
 * modification time first, until the total is within maxSize. Reads return null when the file is
 * absent or reading fails.
 */
package sg.landevik.core.util.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Strings kept as files in one folder, one file a key. When the folder grows past its size, the
 * least recently written files go first.
 */
public class DiskCache {
    public static final int DISK_CACHE_SIZE = 10 * 1024 * 1024; // 10MB

    private final File directory;
    private final long maxSize;

    public DiskCache(Context context, String name, int maxSize) {
        this(new File(context.getCacheDir(), name), maxSize);
    }

    protected DiskCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
        // Creates the folder and any missing parents; an existing folder is left as it is.
        directory.mkdirs();
    }

    private File file(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            // BigInteger(1, …) reads the digest as positive, and %032x pads it to 32 hex digits,
            // so a digest starting with a zero byte still gives a fixed-length name.
            return new File(directory, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException | IOException e) {
            // MD5 and UTF-8 are both required on every Java platform, so this only turns a checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public synchronized void put(String key, String value) {
        try {
            OutputStream out = new FileOutputStream(file(key));
            try {
                out.write(value.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even when the write failed, so the folder is still held within its size.
        trim();
    }

    public synchronized String getResponse(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length) {
                    read += in.read(data, read, data.length - read);
                }
                return new String(data, "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized boolean containsKey(String key) {
        return file(key).exists();
    }

    public synchronized void remove(String key) {
        file(key).delete();
    }

    public synchronized void clear() {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void trim() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        // Deletion stops once the running total is at or below maxSize. For example, with files of
        // 4, 5 and 6 MB, oldest first, and a 10 MB limit, the total is 15 MB. Removing 4 MB leaves
        // 11 MB, and removing 5 MB leaves 6 MB, so the loop stops there.
        for (int i = 0; size > maxSize && i < files.length; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
