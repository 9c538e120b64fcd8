/*
 * Manages the app's files under the first app-specific external files directory, which holds
 * hidden folders for downloads, documents, videos, exams and avatars. A single shared instance
 * must be initialized with a Context first, because every folder path stays null until that
 * succeeds on mounted storage. A finished download moves from its resume file in the downloads
 * folder to a video or PDF with a random name. For an exam, the download is instead unpacked into
 * a new folder, and that folder's metadata.json is passed to the exam repository. Static helpers
 * format byte sizes, copy streams, search folders by name prefix or suffix, and list likely
 * storage volume paths.
 */
package com.lanreza.kaman_reincarnated.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.lanreza.kaman_reincarnated.activity.Application;
import com.lanreza.kaman_reincarnated.core.events.ContentType;
import com.lanreza.kaman_reincarnated.education.ExamRepository;
import com.lanreza.kaman_reincarnated.models.ModelDownload;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OfflineStorage {
    /**
     * Set by initialize; getStorageVolumes also reads it through getInstance, so that method needs
     * initialize to have run first.
     */
    protected Context context;

    /**
     * All folder paths below are absolute. They stay null if initialize has not run, if external
     * storage was not mounted on the first call, or if the first external files directory was
     * null.
     */
    protected String avatarsDir;
    protected String documentsDir;
    protected String videosDir;
    protected String downloadsDir;
    protected String examDir;
    protected String storageRoot;

    /**
     * The holder's static field is created when the holder class is first loaded, which happens on
     * the first getInstance call. JVM class-initialization rules make that creation lazy and
     * thread-safe.
     */
    static class InstanceHolder {
        static final OfflineStorage instance = new OfflineStorage();
    }

    public static synchronized OfflineStorage getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Only the first call, while the context is still null, computes and creates the folders.
     * Later calls just replace the context. So if storage was unmounted the first time, the paths
     * stay null for the rest of the process.
     */
    public void initialize(Context context) {

        if (this.context == null) {
            this.context = context;

            if (isExternalStorageMounted()) {
                try {
                    // Index 0 is the primary external volume. A null entry there throws
                    // NullPointerException, which the catch below swallows, leaving storageRoot
                    // and every folder path null.
                    storageRoot = ContextCompat.getExternalFilesDirs(this.context, null)[0].getAbsolutePath();
                    downloadsDir = storageRoot + File.separator + ".downloads";
                    documentsDir = storageRoot + File.separator + ".documents";
                    examDir = storageRoot + File.separator + ".exam";
                    videosDir = storageRoot + File.separator + ".videos";
                    avatarsDir = storageRoot + File.separator + ".avatars";

                    // mkdirs returns false when the folder already exists from an earlier run, so
                    // a logged false does not by itself mean creation failed.
                    Log.i("Nemo", "Creating directories... [" + new File(downloadsDir).mkdirs() + "]");
                    Log.i("Nemo", "Creating directories... [" + new File(documentsDir).mkdirs() + "]");
                    Log.i("Nemo", "Creating directories... [" + new File(videosDir).mkdirs() + "]");
                    Log.i("Nemo", "Creating directories... [" + new File(examDir).mkdirs() + "]");
                    Log.i("Nemo", "Creating directories... [" + new File(avatarsDir).mkdirs() + "]");

                } catch (NullPointerException e) {
                }
            }
        } else {
            this.context = context;
        }
    }

    /**
     * Returns the free space of the storage root, or 0 if it does not exist.
     */
    public long getFreeSpace() {
        if (storageRoot != null && new File(storageRoot).exists())
            return new File(storageRoot).getFreeSpace();

        return 0;
    }

    /**
     * Exams are located by LocalPath, while documents and videos are located by
     * TemplateOfflinePath.
     */
    public void deleteStudyMap(ModelStudyMap studyMap) {
        // delete the files
        if (studyMap.Type == ContentType.Exam.getValue()) {
            deleteLocalFile(studyMap.LocalPath, studyMap.Type);
        } else {
            deleteLocalFile(studyMap.TemplateOfflinePath, studyMap.Type);
        }

    }

    /**
     * localPath is relative to the folder for the given type. Any type other than exam, white
     * paper or video is ignored. For an exam, only the folder's direct children are deleted before
     * the folder itself.
     */
    public void deleteLocalFile(String localPath, int type) {
        if (type == ContentType.Exam.getValue()) {
            File localFile = new File(examDir, localPath);
            if (localFile.isDirectory()) {
                for (String s : localFile.list()) {
                    new File(localFile,s).delete();
                }
                localFile.delete();
            } else {
                Log.e("Nemo", "OOPS! exam local path should be a folder but it's not! localPath:" + localPath);
            }
        } else if (type == ContentType.WhitePaper.getValue()) {
            File localFile = new File(documentsDir, localPath);
            if (localFile.exists())
                localFile.delete();
        } else if (type == ContentType.Video.getValue()) {
            File localFile = new File(videosDir, localPath);
            if (localFile.exists())
                localFile.delete();
        }
    }

    /**
     * Returns true only when the resume file was moved or unpacked. Callers must check the result,
     * because for videos and PDFs LocalPath is set to the new name before the rename and keeps
     * that name even if the rename fails.
     */
    public boolean completeDownload(ModelDownload download) {
        boolean result = false;
        if (download.isResumeAvailable()) {
            // finalize the download
            if (download.StudymapType == ContentType.Video.getValue()) {
                File resumeFile = getResumeFile(download);
                if (resumeFile != null) {
                    String fileName = randomName();
                    File localFile = new File(videosDir, fileName + ".mp4");
                    download.LocalPath = fileName + ".mp4";
                    result = resumeFile.renameTo(localFile);
                }
            } else if (download.StudymapType == ContentType.WhitePaper.getValue()) {
                File resumeFile = getResumeFile(download);
                if (resumeFile != null) {
                    String fileName = randomName();
                    File localFile = new File(documentsDir, fileName + ".pdf");
                    download.LocalPath = fileName + ".pdf";
                    result = resumeFile.renameTo(localFile);
                }
            } else if (download.StudymapType == ContentType.Exam.getValue()) {
                // importExamArchive returns null when it fails, so a null LocalPath here is what
                // leaves result false.
                download.LocalPath = importExamArchive(getResumeFile(download));
                if (download.LocalPath != null) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Unpacks the archive into a new random-named folder under examDir and returns that folder's
     * name relative to examDir. It returns null if the folder cannot be created, if metadata.json
     * is missing, or if ExamRepository rejects the metadata. The archive is deleted once unpacking
     * has run, whatever the metadata outcome.
     */
    public String importExamArchive(File zipFile) {
        if (zipFile != null) {
            String localFile = randomName();
            String path = examDir + File.separator + localFile;

            // extract the zip file
            boolean success = new File(path).mkdirs();

            // When mkdirs fails, for example because the random name already exists, nothing is
            // unpacked and the archive is kept.
            if (success) {
                unzip(zipFile, path);
                zipFile.delete();

                File metaDataFile = new File(path, "metadata.json");
                if (metaDataFile.exists()) {
                    boolean result = ExamRepository.getInstance().loadMetaData(metaDataFile);
                    if (!result)
                        localFile = null;
                } else {
                    localFile = null;
                }
                return localFile;

            } else {
                localFile = null;
            }
            return localFile;
        }
        return null;
    }

    /**
     * Both methods name a new download target with a random 20-character name and no extension.
     * Neither creates the file on disk.
     */
    public Uri getNewDownloadUri() {
        return Uri.fromFile(new File(downloadsDir, randomName()));
    }

    public File getNewDownloadFile() {
        return new File(downloadsDir, randomName());
    }

    /**
     * ResumeFilename is resolved relative to the downloads folder. A File object is always
     * returned, whether or not the file exists.
     */
    public File getResumeFile(ModelDownload download) {
        return new File(downloadsDir, download.ResumeFilename);
    }

    public String getDownloadsPath() {
        return downloadsDir;
    }

    /**
     * Uses LocalPath when the study map reports a local copy. Otherwise it falls back to a
     * non-empty TemplateOfflinePath. Exams use getExamPath, which reads LocalPath in both
     * branches. Returns null for any other type, or when there is neither a local copy nor a
     * template path.
     */
    public File getLocalFile(ModelStudyMap studyMap) {

        if (studyMap.isLocalAvailable()) {
            if (studyMap.Type == ContentType.WhitePaper.getValue()) {
                return new File(documentsDir, studyMap.LocalPath);
            } else if (studyMap.Type == ContentType.Video.getValue()) {
                return new File(videosDir, studyMap.LocalPath);
            } else if (studyMap.Type == ContentType.Exam.getValue()) {
                return new File(getExamPath(studyMap));
            }
        } else {
            if (studyMap.TemplateOfflinePath != null && !studyMap.TemplateOfflinePath.equals("")) {
                if (studyMap.Type == ContentType.WhitePaper.getValue()) {
                    return new File(documentsDir, studyMap.TemplateOfflinePath);
                } else if (studyMap.Type == ContentType.Video.getValue()) {
                    return new File(videosDir, studyMap.TemplateOfflinePath);
                } else if (studyMap.Type == ContentType.Exam.getValue()) {
                    return new File(getExamPath(studyMap));
                }
            }

        }
        return null;
    }

    public void deleteOfflineFiles() {
        // Depth 1 covers files directly in each folder plus files one subfolder down whose names
        // start with "offline-".
        ArrayList<String> pfiles = findFilesByPrefix(documentsDir, new String[]{"offline-"}, 1);
        pfiles.addAll(findFilesByPrefix(videosDir, new String[]{"offline-"}, 1));
        for (String p : pfiles) {
            File fp = new File(p);
            if (fp.exists()) {
                fp.delete();
            }
        }
    }


    /**
     * Java string concatenation turns a null LocalPath into a path ending in "null" rather than
     * throwing.
     */
    public String getExamPath(ModelStudyMap studyMap) {
        return examDir + File.separator + studyMap.LocalPath;
    }

    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Each character is drawn uniformly from a 36-symbol alphabet of lowercase letters and digits.
     * A 20-character name therefore has 36^20 possible values. A new Random is created on every
     * call.
     */
    public static String randomString(final int length) {
        Random random = new Random();
        StringBuilder result = new StringBuilder();
        String alphabet = "abcdefghijklmnopqrstuvwxyz0987654321";
        for (int i = 0; i < length; ++i) {
            result.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }

        return result.toString();
    }


    public static String randomName() {
        return randomString(20);
    }

    /**
     * Writes every entry as a plain file under path and returns false on the first exception.
     * Entries already written stay on disk when that happens.
     */
    private boolean unzip(File archive, String path) {
        boolean result = true;

        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(archive)));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            // The trailing separator matters for the prefix check below. Without it, a target such
            // as /x/exam would also accept an entry that resolves into /x/exam2.
            String targetPath = new File(path).getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(path, ze.getName());
                // Reject entries that would be written outside the target folder
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Zip entry outside target folder: " + ze.getName());
                }
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive, so each output file receives exactly one entry's bytes.
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
            }
        } catch (Exception ex) {
            result = false;

            Log.e("Nemo", "Failed extracting zip file: " + ex.getLocalizedMessage());
        } finally {
            closeQuietly(zis);
        }

        return result;
    }

    /**
     * Accepts null and ignores an IOException thrown while closing.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes the bitmap as a PNG into the avatars folder, recreating the folder if needed. It
     * returns only the file name, not the full path, which is the form loadAvatar and
     * getAvatarPath expect. Returns null when the file could not be opened. The quality argument
     * has no effect, since PNG is lossless.
     */
    public String saveBitmap(Bitmap bitmap) {
        FileOutputStream fos = null;
        String fileName = randomName() + ".png";
        try {
            String filePath = avatarsDir + File.separator + fileName;
            File dir = new File(avatarsDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(filePath);
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            // The name is returned whenever the opened file could be closed
            if (fos != null) {
                try {
                    fos.close();
                    return fileName;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public Bitmap loadAvatar(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
        // callers must handle a null avatar.
        Bitmap avatar = BitmapFactory.decodeFile(avatarsDir + File.separator + fileName, options);
        return avatar;
    }

    public String getAvatarPath(String fileName) {
        return avatarsDir + File.separator + fileName;
    }

    /**
     * Takes ownership of input and closes it. The nested finally closes the output even if closing
     * the input throws. FileOutputStream truncates any existing content, so the file ends up
     * holding exactly the stream's bytes.
     */
    public static void copyStream(InputStream input, File outputFile) throws IOException {
        if (!outputFile.exists())
            outputFile.createNewFile();
        OutputStream output = new FileOutputStream(outputFile);
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        try {
            while ((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            try {
                input.close();
            } finally {
                output.close();
            }
        }
    }


    /**
     * Uses decimal units of 1000. For example, 1536000 gives log ratio 2.06, so exponent 2 selects
     * 'M', and 1536000 / 1000^2 = 1.536 prints as "1.5 MB". Values under 1000, negatives included,
     * print as a plain byte count. Locale.UK fixes the decimal point as a dot.
     */
    public static String formatSize(long size) {
        String result = "";
        if (size < 1000) {
            result = size + " B";
        } else {

            int exponent = (int) (Math.log(size) / Math.log(1000));
            String s = "" + "kMGTPE".charAt(exponent - 1);
            result = String.format(Locale.UK, "%.1f %sB", size / Math.pow(1000, exponent), s);
        }
        return result;
    }


    /**
     * Builds a list of candidate storage paths from several sources, in order: two environment
     * variables, ancestors of the app's external files directories, fixed sdcard paths, matching
     * folders under /storage, and read-write vold mounts. The list can hold duplicates. It can
     * also hold the fallback path, which is added without any existence check.
     */
    public static ArrayList<String> getStorageVolumes() {
        ArrayList<String> res = new ArrayList<>();
        File[] fs = ContextCompat.getExternalFilesDirs(getInstance().context, "");
        try {
            String strSDCardPath = System.getenv("SECONDARY_STORAGE");
            if (strSDCardPath != null) {
                //We may get the sdcard path
                File storage_dir = new File(strSDCardPath);
                strSDCardPath = storage_dir.getPath();
                if (strSDCardPath.contains(":")) {
                    // Several paths separated by ':'
                    String[] str = strSDCardPath.split(":");
                    for (String s : str) {
                        File candidate = new File(s);
                        if ((candidate.exists()) && (candidate.isDirectory())) {
                            res.add(candidate.getAbsolutePath());
                        }
                    }
                } else {
                    if (storage_dir.isDirectory()) {
                        res.add(storage_dir.getAbsolutePath());
                    }
                }
            } else {
                // The fallback is added whenever SECONDARY_STORAGE is unset, without checking that
                // the path exists. The same applies to EXTERNAL_STORAGE below.
                res.add("/sdcard/external_sd/");
            }
            strSDCardPath = System.getenv("EXTERNAL_STORAGE");
            if (strSDCardPath != null) {
                //We may get the sdcard path
                File storage_dir = new File(strSDCardPath);
                strSDCardPath = storage_dir.getPath();
                if (strSDCardPath.contains(":")) {
                    // Several paths separated by ':'
                    String[] str = strSDCardPath.split(":");
                    for (String s : str) {
                        File candidate = new File(s);
                        if ((candidate.exists()) && (candidate.isDirectory())) {
                            res.add(candidate.getAbsolutePath());
                        }
                    }
                } else {
                    if (storage_dir.isDirectory()) {
                        res.add(storage_dir.getAbsolutePath());
                    }
                }
            } else {
                res.add("/sdcard/external_sd/");
            }
        } catch (Exception ex) {
            Log.e("Nemo", "Error openning SECONDARY_STORAGE");
        }

        // Climbs from each app files directory through its parents. Every ancestor except the root
        // and paths containing the package name is added. For a folder such as
        // /storage/emulated/0/Android/data/<package>/files, this adds
        // /storage/emulated/0/Android/data and each parent up to /storage.
        for (File inFile : fs) {
            if (inFile != null) {
                File child = inFile;
                while ( child != null && child.isDirectory() ){
                    String p = child.getAbsolutePath();
                    if (!p.equals("/") && !p.contains(Application.packageName)) {
                        res.add(p);
                    }
                    child = child.getParentFile();
                }
            }
        }

        File sdCard1 = new File("/storage/sdcard1/");
        if (sdCard1.exists() && sdCard1.isDirectory()) {
            res.add(sdCard1.getAbsolutePath());
        }

        File sdCard0 = new File("/storage/sdcard0/");
        if (sdCard0.exists() && sdCard0.isDirectory()) {
            res.add(sdCard0.getAbsolutePath());
        }

        // listFiles returns null when /storage is missing or unreadable, which the null check
        // covers. Only the lowercased path is matched against the keywords.
        File storage_devices[] = new File("/storage").listFiles();
        if (storage_devices != null && storage_devices.length > 0) {
            for (File sd : storage_devices){
                if (sd.isDirectory()){
                    String p = sd.getPath().toLowerCase();
                    if (p.contains("usb") || p.contains("device") || p.contains("sdcard") || p.contains("disk")) {
                        if (sd.canRead()) {
                            res.add(sd.getAbsolutePath());
                        }
                    }
                }
            }
        }

        // Try to find USB
        HashSet<String> mountSet = new HashSet<String>();

        // Any failure in running or reading the mount command is swallowed, so those paths are
        // simply left out of the result.
        try {
            String mountInfo = "";

            //
            // Execute the mount command
            //

            Process process = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();

            //
            // Read all the output from the process
            //

            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                mountInfo = mountInfo + new String(buffer, 0, read);
            }
            is.close();
            // All output is read before waitFor. This keeps the process from blocking on a full
            // output pipe.
            process.waitFor();

            //
            // Extract all lines from the output, and discard
            // those that don't correspond to a file system
            //

            String[] mountLines = mountInfo.split("\n");
            // A line is kept only if it lacks "asec" and, case-insensitively, mentions vold, then
            // one of the listed file system types, then "rw" later on. From each kept line, every
            // space-separated token that starts with "/" and does not contain "vold" is collected.
            for (String line : mountLines) {
                if (!line.toLowerCase(Locale.US).contains("asec")
                        && line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    for (String part : line.split(" ")) {
                        if (part.startsWith("/"))
                            if (!part.toLowerCase(Locale.US).contains("vold"))
                                mountSet.add(part);
                    }
                }
            }

            // The set removes duplicates among mount points. These may still repeat paths already
            // added from the earlier sources.
            for (String sfolder : mountSet) {
                res.add(sfolder);
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * deep is the number of subfolder levels to enter: 0 means only files directly in pathBase,
     * and 1 adds files one folder down. A file matching several prefixes is added once per match.
     * A null or non-folder pathBase yields an empty list.
     */
    public static ArrayList<String> findFilesByPrefix(String pathBase, String[] prefixes, int deep) {

        if (pathBase != null) {
            File folder = new File(pathBase);

            if (folder.isDirectory()) {
                ArrayList<String> strfiles = new ArrayList<>();
                File[] files = folder.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isFile()) {
                            for (String p : prefixes) {
                                if (file.getName().startsWith(p)) {
                                    strfiles.add(file.getAbsolutePath());
                                }
                            }
                        } else if (file.isDirectory() && deep > 0) {
                            strfiles.addAll(findFilesByPrefix(file.getAbsolutePath(), prefixes, deep - 1));
                        }
                    }

                }
                return strfiles;
            }
        }
        return new ArrayList<>();
    }

    /**
     * Works like findFilesByPrefix but matches name endings. Unlike that method, path must not be
     * null, because new File(null) throws NullPointerException.
     */
    public static ArrayList<String> findFilesBySuffix(String path, String[] suffixes, int deep) {
        File folder = new File(path);
        ArrayList<String> strfiles = new ArrayList<>();
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        for (String p : suffixes) {
                            if (file.getName().endsWith(p)) {
                                strfiles.add(file.getAbsolutePath());
                            }
                        }
                    } else if (file.isDirectory() && deep > 0) {
                        strfiles.addAll(findFilesBySuffix(file.getAbsolutePath(), suffixes, deep - 1));
                    }
                }
            }

        }
        return strfiles;
    }
}
