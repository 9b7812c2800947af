package quaritia.mnf.islamicstoriesvoice.utiltes;

import android.content.Context;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

/**
 * Storage helpers for the save location dialogs.
 */
public class StorageUtil {

    /** The mount points of removable (vfat or fuse) storage listed in /proc/mounts. */
    public static HashSet<String> getExternalMounts() {
        HashSet<String> mounts = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] parts = line.split(" ");
                if (parts.length > 2 && (parts[2].equals("vfat") || parts[2].startsWith("fuse")) && !line.contains("asec")) {
                    mounts.add(parts[1]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mounts;
    }

    /** The size as readable text, e.g. "1.50 GB". */
    public static String getFileSize(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }
}
