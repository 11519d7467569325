/*
 * Gathers candidate storage root paths from the environment, /proc/mounts, the app's external
 * files folders, /storage and a fixed list. It also formats byte counts for display. Each method
 * returns its own list. getAllStorageLocationsPath merges the environment and mount sources
 * without repeats. None of these methods checks that a path exists.
 */
package api.folderchoice;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The storage paths a device may offer, each found its own way.
 */
public class FolderChoiceController {

    /**
     * From the environment: the primary external storage and the storages the system names.
     */
    public static String[] getStorageDirectories() {
        // LinkedHashSet keeps first-seen order and drops repeats, so the primary storage stays
        // first.
        Set<String> paths = new LinkedHashSet<>();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        for (String variable : new String[]{"EXTERNAL_STORAGE", "SECONDARY_STORAGE", "EMULATED_STORAGE_TARGET"}) {
            String value = System.getenv(variable);
            if (value != null && !value.isEmpty()) {
                // One variable may hold several paths joined by the path separator.
                for (String path : value.split(File.pathSeparator)) {
                    paths.add(path);
                }
            }
        }
        return paths.toArray(new String[0]);
    }

    /**
     * The mount points of /proc/mounts that look like removable storage.
     */
    public static List<String> getExternalMounts() {
        List<String> mounts = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A /proc/mounts line is device, mount point, type, options and more, so parts[1]
                // is the mount point and parts[3] the options.
                String[] parts = line.split(" ");
                // The pattern is matched against the whole lowercased line, device and type
                // included, not only the mount point.
                if (parts.length > 3 && line.toLowerCase(Locale.US).matches(".*(vold|/mnt/media_rw|/storage/).*")
                        && parts[3].startsWith("rw")) {
                    mounts.add(parts[1]);
                }
            }
        } catch (Exception e) {
            // On a read error the mounts collected so far are still returned.
            e.printStackTrace();
        }
        return mounts;
    }

    /**
     * The app's own folders on each external storage.
     */
    public static String[] getDirs(Context context) {
        List<String> dirs = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            // getExternalFilesDirs holds null for a storage that is not currently available.
            if (dir != null) {
                dirs.add(dir.getAbsolutePath());
            }
        }
        return dirs.toArray(new String[0]);
    }

    public static String[] getAllStorageLocationsPath() {
        Set<String> paths = new LinkedHashSet<>();
        for (String path : getStorageDirectories()) {
            paths.add(path);
        }
        // Environment paths come first. A mount already present is not added twice.
        paths.addAll(getExternalMounts());
        return paths.toArray(new String[0]);
    }

    /**
     * The storages under /storage other than the emulated one.
     */
    public static String[] getExternalSdCardPath() {
        List<String> paths = new ArrayList<>();
        File[] files = new File("/storage").listFiles();
        if (files != null) {
            for (File file : files) {
                // "emulated" and "self" are left out; any other directory, readable or not, is
                // kept.
                if (file.isDirectory() && !file.getName().equals("emulated") && !file.getName().equals("self")) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        return paths.toArray(new String[0]);
    }

    /**
     * The usual fixed mount points of SD cards, beside the app's files folder.
     */
    public static String[] getHardcodedStoragePointProvider(Context context) {
        return new String[]{"/mnt/sdcard", "/mnt/extSdCard", "/storage/sdcard1", "/storage/extSdCard",
                "/mnt/external_sd", context.getFilesDir().getAbsolutePath()};
    }

    /**
     * 1536 gives "1.5 KB".
     */
    public static String bytesToHuman(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Divides until the value is under 1024 or the unit is TB. 1572864 becomes 1536, then 1.5,
        // giving "1.5 MB". 500 stays in bytes and prints as "500 B".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, unit == 0 ? "%.0f %s" : "%.1f %s", value, units[unit]);
    }
}
