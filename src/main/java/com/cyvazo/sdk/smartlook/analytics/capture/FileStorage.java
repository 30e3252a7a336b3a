/*
 * Manages the SDK's on-disk session store under the app's files directory, at
 * sessions/<sessionId><path>, and also generates random strings from fixed alphabets. It writes
 * and reads whole text files, loads Gson-serialized objects and event batches, deletes files and
 * folder trees, and compares disk use with free space. getSessionPath creates the directories
 * along the path it builds, while sessionFileExists, sessionDirHasFiles and deleteSessionFile
 * build the same path without creating anything. Failures are swallowed throughout: readers return
 * null or skip the file, and writers and deleters report nothing.
 */
package com.cyvazo.sdk.smartlook.analytics.capture;

import android.os.StatFs;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvazo.sdk.smartlook.analytics.event.AnalyticsEvent;
import com.cyvazo.sdk.smartlook.core.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public final class FileStorage {
    /**
     * Replaces the file's whole content with the string, using the platform default charset.
     * createNewFile only creates a missing file, and a FileOutputStream opened without append mode
     * truncates an existing one. An IOException, such as one from a missing parent directory, is
     * caught and not reported, so the caller cannot tell whether the write happened.
     */
    public static void writeFile(String string, String filePath) {
        File file = new File(filePath);
        try {
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(string);
            myOutWriter.close();
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            new StringBuilder(" : Exception setting error : ").append(e.toString());
        }
    }

    /**
     * Reads line by line and rejoins the lines with a newline after each. A final line without a
     * newline gains one, and \r\n endings become \n. An empty file gives an empty string. Because
     * every Throwable is caught, a file that cannot be opened or read gives null.
     */
    public static String readFile(String filePath) {
        String content = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            StringBuilder unserializedData = new StringBuilder();
            String line = reader.readLine();

            while (line != null) {
                unserializedData.append(line).append("\n");
                line = reader.readLine();
            }

            content = unserializedData.toString();
            reader.close();
        }
        catch (Exception e) {}
        catch (Throwable t) {}

        return content;
    }

    /**
     * Builds the path by plain concatenation, so path should start with a separator. mkdirs treats
     * the whole string as a directory, so a path that ends in a file name creates a directory of
     * that name. Frame and screenshot callers instead append the file name to the returned string.
     */
    public static String getSessionPath(String path, String sessionId) {
        String sessionPath = AppContext.getContext().getFilesDir() + "/sessions/" + sessionId + path;
        File f = new File(sessionPath);
        if (!f.exists()) f.mkdirs();
        return sessionPath;
    }

    /**
     * Checks the sessions folder's total size against the free space on the files directory's
     * volume, as a percentage, and passes below 40. Example: 200 MB used and 1000 MB free gives
     * 200 / 10 = 20, so true; 500 MB used gives 50, so false. With zero free space, the float
     * division gives infinity or NaN, both fail the comparison, and the result is false.
     */
    public static boolean hasEnoughMemory() {
        String folder = AppContext.getContext().getFilesDir() + "/sessions/";
        File f = new File(folder);

        long currentDiskUsed = getFolderSize(f);

        new StringBuilder("MEMORY : CURRENT : ").append(formatBytes(currentDiskUsed));
        float percent = (float)((currentDiskUsed)/((float)(getFreeMemory()) / 100));
        if(percent < 40){
            return true;
        } else return false;
    }

    /**
     * Returns 0 for a null or missing path and the file length for a plain file. For a directory,
     * it walks the tree breadth-first and adds File.length of every entry, subdirectories
     * included, but not the root's own length. Directories whose listFiles returns null or nothing
     * add nothing.
     */
    private static long getFolderSize(File dir) {
        if (dir == null || !dir.exists())
            return 0;
        if (!dir.isDirectory())
            return dir.length();

        long dirSize = 0;

        // Use a LinkedList to represent the directories left to examine.
        // Pop the directory off first, then push any child directories back on for later examination.
        List<File> toExamine = new LinkedList<File>();

        toExamine.add(dir);

        while (!toExamine.isEmpty()) {
            File file = toExamine.remove(0);
            if (!file.exists())
                continue;

            File[] files = file.listFiles();
            if (files == null || files.length == 0)
                continue;

            for (File f : files) {
                dirSize += f.length();
                if (f.isDirectory())
                    toExamine.add(f);
            }
        }

        return dirSize;
    }

    public static long getTotalMemory(){
        // Volume size is block count times block size; both are widened to long before
        // multiplying, so large volumes do not overflow int.
        StatFs stat = new StatFs(AppContext.getContext().getFilesDir().toString());
        new StringBuilder("MEMORY : TOTAL : ").append(formatBytes((long)(stat.getBlockCount()) * (long)(stat.getBlockSize())));
        return (long)(stat.getBlockCount()) * (long)(stat.getBlockSize());
    }

    /**
     * Returns the amount of free memory in the File directory
     */
    private static long getFreeMemory() {
        StatFs stat = new StatFs(AppContext.getContext().getFilesDir().toString());
        new StringBuilder("MEMORY : FREE : ").append((long) (stat.getAvailableBlocks()) * (long) (stat.getBlockSize()));
        new StringBuilder("MEMORY : FREE : ").append(formatBytes((long) (stat.getAvailableBlocks()) * (long) (stat.getBlockSize())));
        // getAvailableBlocks counts the blocks available to the app, which can be fewer than all
        // free blocks; the long product avoids int overflow.
        return (long) (stat.getAvailableBlocks()) * (long) (stat.getBlockSize());
    }

    /**
     * Formats a double to a decimal format
     * @param d the double to be converted
     * @return a decimal formatted string
     */
    private static String formatNumber(double d) {
        // #.## prints at most two decimals and drops trailing zeros, using the default locale's
        // decimal separator, so 1.5 prints as 1.5 and 2.0 as 2.
        String pattern = "#.##";
        DecimalFormat myFormatter = new DecimalFormat(pattern);
        return myFormatter.format(d);
    }

    /**
     * Formats bytes to a readable format (Kb, Mb, ..)
     * @param bytes the number of bytes to be formatted
     * @return a formatted string
     */
    private static String formatBytes(long bytes) {
        // Picks the largest power-of-1024 unit not above the value: 1536 prints as 1.5 Kb, and
        // 5,000,000 prints as 4.77 Mb. Negative values take this first branch and print as bytes.
        // Products up to 1024^3 fit in int, and larger ones start from 1024L so they are computed
        // in long.
        if (bytes < (long)1024) return formatNumber((double)bytes) + " byte";
        if (bytes >= (long)1024 && bytes < (long)(1024 * 1024)) return formatNumber(
            (double)bytes / (double)1024) + " Kb";
        if (bytes >= (long)(1024 * 1024) && bytes < (long)(1024 * 1024 * 1024)) return formatNumber(
            (double)bytes / (double)(1024 * 1024)) + " Mb";
        if (bytes >= (long)(1024 * 1024 * 1024) && bytes < 1024L * 1024 * 1024 * 1024)
            return formatNumber((double)bytes / (double)(1024 * 1024 * 1024)) + " Gb";
        if (bytes >= 1024L * 1024 * 1024 * 1024 && bytes < 1024L * 1024 * 1024 * 1024
            * 1024) return formatNumber(
            (double)bytes / (double)(1024L * 1024 * 1024 * 1024)) + " Tb";
        if (bytes >= 1024L * 1024 * 1024 * 1024 * 1024 && bytes < 
            1024L * 1024 * 1024 * 1024 * 1024 * 1024) return formatNumber(
            (double)bytes / (double)(1024L * 1024 * 1024 * 1024 * 1024)) + " Pb";
        if (bytes >= 1024L * 1024 * 1024 * 1024 * 1024 * 1024) return formatNumber(
            (double)bytes / (double)(1024L * 1024 * 1024 * 1024 * 1024 * 1024)) + " Eb";
        return "???";
    }

    /**
     * Same path as getSessionPath, but nothing is created, so checking existence leaves the disk
     * unchanged.
     */
    public static boolean sessionFileExists(String path, String sessionId) {
        String sessionPath = AppContext.getContext().getFilesDir() + "/sessions/" + sessionId + path;
        File f = new File(sessionPath);
        return f.exists();
    }

    public static boolean sessionDirHasFiles(String path, String sessionId) {
        String sessionPath = AppContext.getContext().getFilesDir() + "/sessions/" + sessionId + path;
        File f = new File(sessionPath);
        // True only when the path exists and its listing has at least one entry.
        return f.exists() && f.listFiles().length > 0;
    }

    /**
     * Parses the file at the session path into theClass with Gson, and a parse error gives null.
     * The result is typed Object, so callers cast it. The path is built as in sessionFileExists,
     * creating nothing, so a settings file that is missing can still be written later; readFile
     * then returns null, and Gson returns null for null input.
     */
    public static <T> Object loadObjectFromCache(String path, String sessionId, Class<T> theClass) {
        String rawFile = FileStorage.readFile(AppContext.getContext().getFilesDir() + "/sessions/" + sessionId + path);
        new StringBuilder(" : CACHE : loadObjectFromCache : ").append(theClass.getSimpleName());
        try {
            return new Gson().fromJson(rawFile, theClass);
        }
        catch(Exception e){
            return null;
        }
    }

    /**
     * Parameters come in the order (sessionId, path), the reverse of getSessionPath. Treats every
     * entry in the folder as one JSON array of AnalyticsEvent and concatenates them; the order
     * follows listFiles, which is not sorted. An entry that cannot be read, fails to parse, or
     * parses to null (addAll then throws and is caught) is skipped without affecting the rest. A
     * missing folder is created first, so the result is an empty list.
     */
    public static ArrayList<AnalyticsEvent> loadCachedAnalyticsEvents(String sessionId, String path) {
        ArrayList<AnalyticsEvent> batches = new ArrayList<>();

        File folder = new File(FileStorage.getSessionPath(path, sessionId));

        new StringBuilder(" : Tracker : loadCachedAnalyticsEventsFromFolder : ").append(folder.getPath());
        File[] files = folder.listFiles();

        if(files != null) for (final File fileEntry : files) {
            String rawFile = FileStorage.readFile(fileEntry.getPath());
            if (rawFile != null) {
                try {
                    ArrayList<AnalyticsEvent> batch = new Gson().fromJson(rawFile, new TypeToken<ArrayList<AnalyticsEvent>>() {}.getType());
                    batches.addAll(batch);
                } catch (Exception e) {

                }
            }
        }

        return batches;
    }

    /**
     * Deletes every child tree and then the folder itself; the children must go first because
     * File.delete does not remove a non-empty directory.
     */
    public static void deleteFolder(@NonNull String path){

        File folder = new File(path);
        File[] files = folder.listFiles();

        if(files != null)
        for(File f: files){
            deleteRecursively(f);
        }

        new StringBuilder(" : removing file : ").append(folder.getPath());
        deleteFile(folder);
    }

    /**
     * Removes only direct children whose names end in .jpg or .txt; subfolders and the folder
     * itself remain.
     */
    public static void deleteMediaFiles(@NonNull String path){
        File folder = new File(path);
        File[] files = folder.listFiles();
        if(files != null)
        for(File f: files){
            if(f.getName().endsWith(".jpg") || f.getName().endsWith(".txt")) f.delete();
        }
    }

    /**
     * Deletes in post-order, so each directory is already empty when its own delete runs. A plain
     * file lists as null and is deleted directly. Recursion depth equals the depth of the tree.
     */
    public static void deleteRecursively(@NonNull File file) {
        File[] files = file.listFiles();
        if(files != null)
        for(File f: files) {
            deleteRecursively(f);
        }
        new StringBuilder(" : removing file : ").append(file.getPath());
        deleteFile(file);
    }

    /**
     * A single file is deleted directly, and anything else, a directory or a missing path, goes to
     * deleteRecursively.
     */
    public static void deletePath(@NonNull String path) {
        File file = new File(path);
        if (file.isFile()) {
            deleteFile(file);
        }
        else {
            deleteRecursively(file);
        }
    }

    /**
     * Deletes each entry without recursion, so non-empty directories among them remain; a null
     * array does nothing.
     */
    public static void deleteFiles(File[] files) {
        if(files != null)
        for (File f : files) {
            deleteFile(f);
        }
    }

    /**
     * Deletes one path under the session folder without recursion, so a non-empty directory there
     * is left in place.
     */
    public static void deleteSessionFile(@NonNull String path, @NonNull String sessionId) {
        String sessionPath = AppContext.getContext().getFilesDir() + "/sessions/" + sessionId + path;
        File f = new File(sessionPath);
        deleteFile(f);
    }

    public static void deleteFile(@NonNull File file) {
        new StringBuilder(" : Tracker : deleting : ").append(file.getPath());
        // The boolean result of File.delete is ignored, so a failed delete is silent.
        file.delete();
    }

    /**
     * 36 characters: uppercase letters and digits.
     */
    private static String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

    public static String randomAlphanumeric(int count) {
        StringBuilder builder = new StringBuilder();
        Random r = new Random();

        while (builder.length() < count) {
            // nextFloat lies in [0, 1), so the product truncates to an index from 0 to 35. Each
            // call creates a fresh Random, and a count of zero or less returns an empty string.
            int character = (int)(r.nextFloat() * ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }

    /**
     * 64 characters: uppercase letters, digits, '-', '_' and lowercase letters.
     */
    private static String URL_SAFE_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_abcdefghijklmnopqrstuvwxyz";

    public static String randomToken(int count) {
        StringBuilder builder = new StringBuilder();
        Random r = new Random();
        while (builder.length() < count) {
            // The index ranges from 0 to 63, by the same truncation as in randomAlphanumeric.
            int character = (int)(r.nextFloat() * URL_SAFE_STRING.length());
            builder.append(URL_SAFE_STRING.charAt(character));
        }
        return builder.toString();
    }

}
