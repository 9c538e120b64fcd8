/*
 * Finds content packages on storage volumes or in a user-picked document tree, decrypts them with
 * a key derived from a device serial, and records their books and resources in the database. It
 * later copies single resources out of a package into local offline storage. Scans and imports run
 * on a single-thread executor, add parsed packages to the shared offlinePackages list, and end in
 * finishOfflineScan, which writes the results and posts the listener callback to the main thread.
 * The volatile scanning flag makes a second scan or import return false until the running one
 * finishes. init must run before any scan, import or download, because it creates the handler and
 * executor those use.
 */
package com.lanreza.kaman_reincarnated.core;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.widget.Toast;

import com.lanreza.kaman_reincarnated.activity.Application;
import com.lanreza.kaman_reincarnated.core.events.ContentType;
import com.lanreza.kaman_reincarnated.models.ModelBook;
import com.lanreza.kaman_reincarnated.models.ModelOfflinePackage;
import com.lanreza.kaman_reincarnated.models.ModelOfflineResource;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;
import com.lanreza.kaman_reincarnated.education.StudymapRepository;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Scans device for offline package files.
 * Imports offline packages from SD Card
 */
public class OfflinePackageManager {

    /**
     * Created in init on the main looper; every toast and listener callback from worker code goes
     * through it so UI work stays on the main thread.
     */
    protected Handler mainHandler;
    /**
     * One core and one maximum thread, so scans, imports and downloads run one at a time in the
     * order they were queued.
     */
    protected ExecutorService executor;

    /**
     * Unbounded backing queue of the executor, so queued tasks wait rather than being rejected.
     */
    protected LinkedBlockingQueue<Runnable> taskQueue;
    /**
     * Stays null until init has run; the worker tasks use it for the content resolver, toasts and
     * serial lookups.
     */
    private Context context;

    /**
     * Called on the main thread after a scan or import, and also once per package parsed during an
     * import.
     */
    public interface OnScanFinishedListener {
        void onFinished();
    }

    /**
     * For each download request, one of these is called on the main thread, carrying the local
     * file path or a user-facing error text.
     */
    public interface OnResourceDownloadListener {
        void onDownloaded(ModelStudyMap studyMap, String path);
        void onDownloadError(ModelStudyMap studyMap, String errorText);
    }

    /**
     * Filled from the worker thread and cleared only when scanOfflinePackages starts, so an import
     * adds to whatever the last scan left.
     */
    public ArrayList<ModelOfflinePackage> offlinePackages = new ArrayList<>();

    /**
     * State carried between importPackageDocument calls during one import walk: set when an
     * entry's name matches a package suffix, cleared after an encrypted entry is loaded and on
     * entering each subfolder.
     */
    protected DocumentFile selectedDocument;

    /**
     * The holder class is loaded on first call, so the single instance is created lazily.
     */
    public static synchronized OfflinePackageManager getInstance()  {
        return InstanceHolder.instance;
    }

    /**
     * Volatile so a check on the calling thread sees the reset made on the worker thread at the
     * end of finishOfflineScan.
     */
    protected volatile boolean scanning = false;

    /**
     * Only the first call, while context is still null, builds the handler and executor. If no
     * book row has flag bit 1 set yet, it also starts a scan that has no listener. Later calls
     * only replace the context.
     */
    public void init(Context context) {

        if (this.context == null) {

            mainHandler = new Handler(Looper.getMainLooper());
            taskQueue = new LinkedBlockingQueue<>();
            executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, taskQueue);

            // Counts books already marked offline by earlier scans; bit 1 is the flag
            // finishOfflineScan sets.
            int offlineCount = DatabaseManager.getInstance().queryIntValue(
                    "SELECT count(*) as offlines_count FROM books WHERE (flags & 1) != 0",
                    "offlines_count");

            if (offlineCount > 0) {
                Log.d("Nemo","Found already " + offlineCount + " books as offline.");
            } else {
                // Scan for existing offline packages
                Log.d("Nemo","No offline found, now searching");
                // Assigned before the scan is queued because the worker's loadPackageFile and
                // finishOfflineScan read it.
                this.context = context;
                scanOfflinePackages(null);
            }
        }

        // Runs on every call, so the most recent context is used from then on.
        this.context = context;
    }

    /**
     * Returns false without queuing anything while another scan or import is running, otherwise
     * returns true at once. The listener is held weakly so a closed screen is not kept alive by
     * the queued task.
     */
    public boolean scanOfflinePackages(final WeakReference<OnScanFinishedListener> listener) {
        if (scanning) {
            return false;
        }
        scanning = true;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Drops the results of the previous scan so its packages are not written a second
                // time.
                offlinePackages.clear();

                try {
                    ArrayList<String> files;
                    ArrayList<String> storageNames = OfflineStorage.getStorageVolumes();
                    // Scanning every storage individually
                    HashSet<String> filenames = new HashSet<>();

                    // Every volume root is searched. Paths go into a set, so a file reported under
                    // more than one root is loaded only once.
                    for (String storageRoot: storageNames) {
                        files =
                                OfflineStorage.findFilesBySuffix(
                                        storageRoot,
                                        new String[] {
                                                "package.kamanacademy", "123456", "1234567", "1234567890"},
                                        1);

                        if (files != null && files.size() > 0) {
                            for (String filename: files) {

                                filenames.add(filename);
                            }
                        }
                    }

                    // Now process each file

                    for (String filename: filenames) {

                        loadPackageFile(filename);
                    }

                    // Saved only when something was found, so an empty scan leaves earlier stored
                    // paths in place.
                    if (filenames.size() > 0) {
                        AppSettings.getInstance().setOfflinePaths(filenames);
                    }
                } catch (Exception ex) {
                    Log.e("Nemo", "Error while checking for offline packages");
                }

                finishOfflineScan(listener);
            }
        });

        return true;
    }

    /**
     * Removes every row of the offline study map table without waiting for the database.
     */
    public void clearOfflineStudymap() {
        String sql = "DELETE FROM studymap_offline;";

        DatabaseManager.getInstance().executeSqlAsync(sql);
    }

    /**
     * Runs on the worker thread for each collected package. It sets bit 1 on each book's Flags and
     * writes the books. For the videos, exams and documents arrays that are not empty, it stamps
     * each resource with the serial and the package location before writing them.
     */
    protected void finishOfflineScan(final WeakReference<OnScanFinishedListener> listener) {

        StringBuilder bookNames = new StringBuilder();

        for (ModelOfflinePackage mop: getInstance().offlinePackages) {
            // Save into the DB
            String sdCardSerial = getSdCardSerial(context);
            if (sdCardSerial == null || sdCardSerial.equals(""))
                sdCardSerial = getStorageUuid(context);

            for (ModelBook book : mop.Books) {

                bookNames.append(book.Title).append("  (").append(KamanResources.studyYearName(book.Year)).append(")\n");

                // This is the bit that init's count query and isBookOffline test.
                book.Flags |= 1; // Set as offline

            }
            DatabaseManager.getInstance().updateRecordsBlocking(mop.Books);

            if (mop.Videos != null && mop.Videos.length > 0) {

                for (ModelOfflineResource res : mop.Videos) {
                    res.SDSerial = sdCardSerial;
                    if (mop.SDStoragePath != null) {
                        res.SDStoragePath = mop.SDStoragePath;
                    } else {
                        res.SDStoragePath = mop.ContentResolverURI.toString();
                    }
                }

                DatabaseManager.getInstance().updateRecordsBlocking(mop.Videos);
            }
            if (mop.Exams != null && mop.Exams.length > 0) {
                for (ModelOfflineResource res : mop.Exams) {
                    res.SDSerial = sdCardSerial;

                    if (mop.SDStoragePath != null) {
                        res.SDStoragePath = mop.SDStoragePath;
                    } else {
                        res.SDStoragePath = mop.ContentResolverURI.toString();
                    }
                }

                DatabaseManager.getInstance().updateRecordsBlocking(mop.Exams);
            }
            if (mop.Documents != null && mop.Documents.length > 0) {
                for (ModelOfflineResource res : mop.Documents) {
                    res.SDSerial = sdCardSerial;

                    if (mop.SDStoragePath != null) {
                        res.SDStoragePath = mop.SDStoragePath;
                    } else {
                        res.SDStoragePath = mop.ContentResolverURI.toString();
                    }
                }

                DatabaseManager.getInstance().updateRecordsBlocking(mop.Documents);
            }
        }



        if (!bookNames.toString().isEmpty()) {

            // The weak reference is checked when the runnable runs, so a listener collected in the
            // meantime is skipped silently.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && listener.get() != null) {
                        listener.get().onFinished();
                    }
                }
            });

        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && listener.get() != null) {
                        listener.get().onFinished();
                    }
                }
            });
        }

        // Cleared only after all database writes, so a new scan or import cannot start while these
        // records are still being written.
        scanning = false;
    }

    /**
     * The URI must be a document tree the user granted. Top-level files are handled with the root
     * as their parent; for each top-level folder, only its direct children are handled, with that
     * folder as parent. Unlike a scan, this does not clear offlinePackages first.
     */
    public boolean importPackagesFromUri(final Uri uri, final WeakReference<OnScanFinishedListener> listener) {
        if (scanning) {
            return false;
        }
        scanning = true;

        // Pick the main folder

        executor.execute(new Runnable() {
            @Override
            public void run() {

                DocumentFile rootDir =
                        DocumentFile.fromTreeUri(context, uri);

                // Reset so that a match seen during an earlier import is not reused.
                selectedDocument = null;

                for (DocumentFile contD: rootDir.listFiles()) {

                    if (contD.isDirectory()) {

                        // Reset per folder so that a package selected in one folder is not applied
                        // to entries of the next.
                        selectedDocument = null;

                        for (DocumentFile file : contD.listFiles()) {
                            importPackageDocument(contD, file, listener);
                        }

                    } else {

                        importPackageDocument(rootDir, contD, listener);
                    }
                }
                finishOfflineScan(listener);
            }
        });

        return true;
    }

    /**
     * A plain package entry is re-encrypted into serial-bound copies next to it; an entry with a
     * serial suffix is decrypted and parsed. The three serial suffixes cannot match each other,
     * because none of them ends with another; for example, a name ending in 1234567 ends in
     * 234567, so it does not match 123456.
     */
    private void importPackageDocument(DocumentFile parentDir, DocumentFile doc, WeakReference<OnScanFinishedListener> listener) {

        // decide to save or not

        if (doc != null && doc.getName() != null) {

            if (doc.getName().endsWith("123456") || doc.getName().endsWith("1234567") || doc.getName().endsWith("1234567890") || doc.getName().endsWith("package.kamanacademy")) {

                this.selectedDocument = doc;
            }

            if (this.selectedDocument != null) {

                // A plain package is re-encrypted into serial-bound copies beside it, and then the
                // plain file is deleted once a copy exists. Only the encrypted copies remain to be
                // loaded later.
                if (doc.getName().endsWith("package.kamanacademy")) {
                    // Package itself

                    try {
                        InputStream inputStream = context.getContentResolver().openInputStream(this.selectedDocument.getUri());
                        try {
                            // The parent folder is the target, so the encrypted copies are created
                            // beside the plain file and are found by the findFile checks that
                            // follow.
                            copyToStorages(parentDir, inputStream, "118abedf1c21efb6", listener);
                        } finally {
                            OfflineStorage.closeQuietly(inputStream);
                        }

                        // The plain file is removed only when at least one encrypted copy exists,
                        // so it survives on a device where no serial could be read.
                        if (parentDir.findFile("123456") != null || parentDir.findFile("1234567") != null || parentDir.findFile("1234567890") != null) {
                            doc.delete();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {

                    try {
                        InputStream inputStream = context.getContentResolver().openInputStream(this.selectedDocument.getUri());

                        String serial = null;

                        // The suffix picks which serial source the key comes from, mirroring the
                        // name copyToStorages gave the file.
                        if (doc.getName().endsWith("123456")) {
                            // SD card serial
                            serial = getSdCardSerial(context);
                        } else if (doc.getName().endsWith("1234567")) {
                            // Removable volume UUID
                            serial = getStorageUuid(context);
                        } else if (doc.getName().endsWith("1234567890")) {
                            // USB key serial
                            serial = getUsbSerial(context);
                        }

                        // The parent folder's URI, not the file's, is passed on; it becomes the
                        // package location that findDocument searches later.
                        loadPackageStream(parentDir.getUri(), inputStream, serial, "118abedf1c21efb6", listener);
                        OfflineStorage.closeQuietly(inputStream);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Cleared so the next entry in this folder has to match a suffix again before
                    // anything is loaded.
                    this.selectedDocument = null;

                }
            }
        }
    }

    /**
     * Reads the whole stream into memory and decodes it with the platform default charset. For
     * each serial suffix not already present in targetDir, it derives a key from that serial and
     * writes an encrypted copy under that name. Copies that already exist are never overwritten,
     * and a source whose serial is null is skipped, so zero to three files may be created.
     */
    private void copyToStorages(DocumentFile targetDir, InputStream inputStream, String password, WeakReference<OnScanFinishedListener> listener) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // get the string from stream
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // 10 KiB chunks; the full package text is held in memory before any encryption.
        byte[] buffer = new byte[1024 * 10];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }

        String packageText = new String(bytes.toByteArray());
        String encryptedText;

        String serial;

        OutputStream outputStream = null;

        AesCipherHelper cipherHelper = new AesCipherHelper();
        String keyRef = null;

        // for every serial
        // check if the file for the serial already exists
        // if not, encrypt with serial and write into document

        if (targetDir.findFile("1234567") == null) {
            // Removable volume
            serial = getStorageUuid(context);
            if (serial != null) {
                // The key is derived from the serial string, so the copy can only be decrypted
                // where the same serial is read back.
                keyRef = AesCipherHelper.sha256Hex(serial, 32);
                encryptedText = cipherHelper.encryptString(packageText, keyRef, "118abedf1c21efb6");
                outputStream = context.getContentResolver().openOutputStream(targetDir.createFile("", "1234567").getUri());
                outputStream.write(encryptedText.getBytes());
                outputStream.close();
            }
        }

        if (targetDir.findFile("123456") == null) {
            // SD Card
            serial = getSdCardSerial(context);
            if (serial != null) {
                keyRef = AesCipherHelper.sha256Hex(serial, 32);
                encryptedText = cipherHelper.encryptString(packageText, keyRef, "118abedf1c21efb6");
                outputStream = context.getContentResolver().openOutputStream(targetDir.createFile("", "123456").getUri());
                outputStream.write(encryptedText.getBytes());
                outputStream.close();
            }
        }

        if (targetDir.findFile("1234567890") == null) {
            // USB
            serial = getUsbSerial(context);
            if (serial != null) {
                keyRef = AesCipherHelper.sha256Hex(serial, 32);
                encryptedText = cipherHelper.encryptString(packageText, keyRef, "118abedf1c21efb6");
                outputStream = context.getContentResolver().openOutputStream(targetDir.createFile("", "1234567890").getUri());
                outputStream.write(encryptedText.getBytes());
                outputStream.close();
            }
        }
    }

    /**
     * Lists the children of the tree document for oaUri and returns the first file named docName.
     * A file at the top level is matched directly; a subfolder is searched one level deep, but
     * only when its name equals the name of oaUri's own document. Returns null when nothing
     * matches.
     */
    private DocumentFile findDocument(Uri oaUri, String docName) {
        DocumentFile parentFile = DocumentFile.fromTreeUri(context, oaUri);
        DocumentFile offlineFolder = DocumentFile.fromSingleUri(context, oaUri);

        for (DocumentFile contD : parentFile.listFiles()) {

            if (contD.isDirectory()) {

                if (contD.getName().equals(offlineFolder.getName())) {

                    for (DocumentFile file : contD.listFiles()) {

                        if (file != null && file.isFile()) {
                            if (file.getName() != null && file.getName().equals(docName)) {
                                return file;
                            }
                        }
                    }
                }

            } else {

                if (contD.getName() != null && contD.getName().equals(docName)) {
                    return contD;
                }
            }
        }

        return null;
    }

    /**
     * Only files ending in a serial suffix are parsed; a plain package file found by the scan is
     * opened and then ignored. If the serial for that suffix cannot be read, nothing is added.
     * Failures in decryption or parsing are logged with the filename, and the stream is closed in
     * every case.
     */
    private void loadPackageFile(final String filename) {
        FileInputStream fis = null;
        try {
            File packageFile = new File(filename);

            fis = new FileInputStream(packageFile);

            if (filename.endsWith("123456") || filename.endsWith("1234567") || filename.endsWith("1234567890")) {
                String jsonText = null;

                String serial = null;
                if (filename.endsWith("123456")) {
                    // SD card serial
                    serial = getSdCardSerial(context);
                } else if (filename.endsWith("1234567")) {
                    // Removable volume UUID
                    serial = getStorageUuid(context);
                } else if (filename.endsWith("1234567890")) {
                    // USB key serial
                    serial = getUsbSerial(context);
                }

                if  (serial != null) {

                    String serialHash = AesCipherHelper.sha256Hex(serial, 32);
                    // The serial is reduced with sha256Hex, the same way copyToStorages derived
                    // the key, so a copy made on this device decrypts here.
                    jsonText = new AesCipherHelper().decryptStream(fis, serialHash, "118abedf1c21efb6");

                    try {
                        final ModelOfflinePackage offlinePackage = ApiClient.getInstance().getGson().fromJson(jsonText, ModelOfflinePackage.class);

                        if (offlinePackage != null) {

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The toast names the first book of the package, so it reads
                                    // Books[0].
                                    Toast.makeText(context, "کتاب " + offlinePackage.Books[0].Title + " آفلاین پیدا شد", Toast.LENGTH_SHORT).show();
                                }
                            });

                            // The parent directory is recorded because downloadOfflineResource
                            // opens resource files by Filename inside this folder.
                            offlinePackage.StorageDirectory = packageFile.getParentFile().getAbsoluteFile();
                            offlinePackage.SDStoragePath = packageFile.getParentFile().getAbsolutePath();
                            offlinePackages.add(offlinePackage);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        Log.e("Nemo", "Package name " + filename + " is not a valid Kaman Package");

                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Nemo", "Package name " + filename + " is not a valid Kaman Package");

        } finally {
            OfflineStorage.closeQuietly(fis);
        }
    }

    /**
     * Here filename is the parent folder's URI. Decryption happens only with a non-null password;
     * otherwise jsonText stays null, Gson returns null for it, and nothing is added. Each package
     * parsed here notifies the listener once, and the import notifies it again when
     * finishOfflineScan runs.
     */
    private void loadPackageStream(final Uri filename, InputStream targetDocument, String serial, String password, final WeakReference<OnScanFinishedListener> listener) {

        String jsonText = null;
        try {
            InputStream fis = targetDocument;

            // Same key derivation as loadPackageFile, so a stream and a file with the same serial
            // decrypt alike.
            String serialHash = AesCipherHelper.sha256Hex(serial, 32);

            if (password != null) {
                jsonText = new AesCipherHelper().decryptStream(fis, serialHash, password);
            }

            final ModelOfflinePackage offlinePackage =
                    ApiClient.getInstance().getGson().fromJson(jsonText, ModelOfflinePackage.class);

            if (offlinePackage != null) {

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "کتاب " + offlinePackage.Books[0].Title + " پیدا شد", Toast.LENGTH_SHORT).show();
                        if (listener != null && listener.get() != null) {
                            listener.get().onFinished();
                        }
                    }
                });
                // The folder URI is stored twice: as the resolver location, and as the path string
                // finishOfflineScan falls back on.
                offlinePackage.ContentResolverURI = filename;
                offlinePackage.SDStoragePath = filename.toString();
                offlinePackages.add(offlinePackage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the cid of mmcblk1 when that block device exists, otherwise that of mmcblk0, by
     * running cat and taking the first line. A cid longer than 30 characters is cut to 30 and "00"
     * is appended, so a 32-character cid becomes its first 30 characters plus "00"; shorter values
     * are kept as they are. If no line is read on API 24 or later, it falls back to the volume
     * UUID. Any exception is reported and yields null.
     */
    public static String getSdCardSerial(Context context) {
        String cid = null;
        try {
            String serialNode = "mmcblk0";

            File fl = new File("/sys/block/mmcblk1");
            if (fl.exists() && fl.isDirectory()) {
                serialNode = "mmcblk1";

            }

            Process proc = Runtime.getRuntime().exec("cat /sys/block/" + serialNode + "/device/cid");
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            cid = reader.readLine();
            reader.close();
            proc.destroy();
            if (cid != null) {
                if (cid.length() > 30) {
                    cid = cid.substring(0, 30) + "00"; // Cut the string to 32 chars
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                cid = getStorageUuid(context);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Application.reportException(ex);
            cid = null;
        }
        // We will return a null if we couldn't get a serial #
        return cid;
    }

    /**
     * Before API 24, it always returns null. Otherwise it returns the UUID of the first volume
     * that is removable and not primary, or null if there is none or that volume reports no UUID.
     */
    public static String getStorageUuid(Context context) {
        String result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            StorageManager storageManager =
                    context.getSystemService(StorageManager.class);
            List<StorageVolume> deviceStorageList = storageManager.getStorageVolumes();

            if(deviceStorageList.size() > 0) {
                // Skip internal storages: take the first removable, non-primary volume
                for(StorageVolume volume : deviceStorageList) {
                    if(volume.isRemovable() && !volume.isPrimary()) {
                        result = volume.getUuid();
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lists each entry under /proc/scsi/usb-storage and reads it. It returns the text after the
     * first colon of the first row starting with "Serial Number", trimmed and right-padded with
     * '0' to 32 characters; for example, "AB12" becomes "AB12" followed by 28 zeros. Longer
     * serials are returned as they are. If nothing matches or a read fails, it returns null, and
     * any exception is reported.
     */
    public static String getUsbSerial(Context context) {
        String result = null;
        try {
            String[] usbDevices = listUsbStorageDevices(context);
            if (usbDevices != null) {
                for (String s : usbDevices) {
                    String content =
                            runShellCommand(context, "cat", "/proc/scsi/usb-storage/" + s);
                    String[] rows = content.split("\n");
                    for (String row : rows) {
                        String trimmedRow = row.trim();
                        if (trimmedRow.startsWith("Serial Number")
                                && trimmedRow.contains(":")) {
                            String serialNumber = trimmedRow.substring(trimmedRow
                                    .indexOf(':') + 1).trim();

                            // fill up
                            if (serialNumber.length() < 32) {
                                char[] filler = new char[32 - serialNumber.length()];
                                // Initiate the array
                                Arrays.fill(filler, '0');
                                serialNumber += new String(filler);
                            }
                            return serialNumber;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Application.reportException(ex);
        }
        return result;
    }

    /**
     * Executes a shell command.
     *
     * @param command The command and its arguments, passed to the process as they are.
     * @return If successful, the combined stdout and stderr output of the process, otherwise null.
     */
    public static String runShellCommand(Context context, final String... command) {
        String output = null;
        try {
            // Starts as an empty string, so a command that prints nothing yields "" rather than
            // the null that signals failure.
            output = "";
            ProcessBuilder pb = new ProcessBuilder()
                    .command(command)
                    .redirectErrorStream(true);
            Process process = pb.start();
            // Waits for the process to exit before reading; stderr is merged into the same stream,
            // so error text is returned as output.
            process.waitFor();
            InputStream out = process.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = out.read(buffer)) != -1) {
                // Each chunk is decoded separately with the default charset and appended.
                output += new String(buffer, 0, read);
            }
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            Application.reportException(ex);
            output = null;
        }
        return output;
    }

    /**
     * Splits the trimmed listing into one name per line. An empty listing gives a single empty
     * name, which getUsbSerial then reads without finding a serial row. Returns null when the
     * command fails.
     */
    public static String[] listUsbStorageDevices(Context context) {
        String[] result = null;
        try {
            String output = runShellCommand(context, "ls", "/proc/scsi/usb-storage");
            if (output != null) {
                result = output.trim().split("\n");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Application.reportException(ex);
        }
        return result;
    }

    public boolean hasOfflinePackages() {
        // True once a scan or import in this process has parsed at least one package.
        return offlinePackages.size() > 0;
    }

    public boolean isBookOffline(ModelBook book) {
        // Reads bit 1 of Flags, the same bit finishOfflineScan sets when a book comes from a
        // package.
        return (book.Flags & 1) != 0;
    }

    /**
     * Queued on the same single-thread executor, so it waits behind any running scan or import. It
     * first deletes earlier offline files. It then acts only when the study map has an offline
     * resource whose StudymapID matches its ID, and it fails early when free space is below
     * FileSize. Each outcome reaches the listener on the main thread.
     */
    public void downloadOfflineResource(final ModelStudyMap studyMap, final WeakObjectRef<OnResourceDownloadListener> listener) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                OfflineStorage.getInstance().deleteOfflineFiles();

                final ModelOfflineResource offlineRes = studyMap.OfflineResource;

                if (offlineRes != null && offlineRes.StudymapID == studyMap.ID) {
                    // Process the file
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    try {
                        File localFile = null;

                        if (OfflineStorage.getInstance().getFreeSpace() < offlineRes.FileSize) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String text = String.format("فضای کافی در دستگاه وجود ندارد، برای استفاده افلاین این فایل به %s" +
                                            " فضای خالی روی حافظه دستگاه احتیاج است.", OfflineStorage.formatSize(offlineRes.FileSize));

                                    if (listener != null && listener.get() != null) {
                                        listener.get().onDownloadError(studyMap, text);
                                    }
                                }
                            });
                            return;
                        }

                        if (offlineRes.SDStoragePath != null) {
                            if (offlineRes.SDStoragePath.contains("content://")) {

                                // doc file
                                DocumentFile contentFile =
                                        findDocument(Uri.parse(offlineRes.SDStoragePath), offlineRes.Filename);

                                if (contentFile != null) {
                                    inputStream = context.getContentResolver().openInputStream(contentFile.getUri());
                                } else {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null && listener.get() != null) {
                                                listener.get() .onDownloadError(studyMap, "فایل پیدا نشد!");
                                            }
                                        }
                                    });
                                    return;
                                }

                            } else {
                                // system file

                                File sourceFile =
                                        new File(offlineRes.SDStoragePath, offlineRes.Filename);
                                inputStream = new FileInputStream(sourceFile);
                            }
                        }

                        // Skips to the resource's offset inside the package. skip may return 0
                        // before the end of the stream, so a single read tells end of stream,
                        // which throws EOFException, apart from a stall, and counts as one byte.
                        // For example, with offset 5000, skip returning 4096 and then 0, the
                        // one-byte read leaves 903 to skip.
                        long toSkip = offlineRes.FileOffset;
                        while (toSkip > 0) {
                            long skipped = inputStream.skip(toSkip);
                            if (skipped <= 0) {
                                if (inputStream.read() == -1) {
                                    throw new EOFException();
                                }
                                skipped = 1;
                            }
                            toSkip -= skipped;
                        }


                        // Creating a temporary filename in offline directory
                        studyMap.TemplateOfflinePath = "offline-" + OfflineStorage.randomName();

                        // Get the local file path
                        localFile = OfflineStorage.getInstance().getLocalFile(studyMap);

                        // Removes any existing file at that path so the copy starts from an empty
                        // file.
                        if (localFile.exists()) {
                            localFile.delete();
                        }

                        final String filename = localFile.getPath();

                        outputStream = new FileOutputStream(localFile);

                        int bufferSize = 1024 * 10;
                        byte[] buffer = new byte[bufferSize];
                        int length;
                        int readCounter = 0;

                        // Copy only the resource's bytes out of the package
                        while ((length = inputStream.read(buffer, 0, (int)(Math.min((long)bufferSize, offlineRes.FileSize - readCounter)))) > 0) {
                            outputStream.write(buffer, 0, length);
                            readCounter += length;
                        }

                        inputStream.close();
                        outputStream.close();

                        // Exam resources are unpacked into local storage, and the resulting path
                        // is saved in the study map repository so it can be used after this call.
                        if (studyMap.Type == ContentType.Exam.getValue()) {
                            // Import the exam content and keep its local path
                            studyMap.LocalPath = OfflineStorage.getInstance().importExamArchive(localFile);

                            // Update in studymap
                            StudymapRepository.getInstance().setLocalPath(studyMap.ID, studyMap.LocalPath);
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null && listener.get() != null) {
                                    listener.get().onDownloaded(studyMap, filename);
                                }
                            }
                        });

                    } catch (final Exception ex) {
                        // Error
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null && listener.get() != null) {
                                    listener.get().onDownloadError(studyMap, ex.getMessage());
                                }
                            }
                        });
                    } finally {
                        OfflineStorage.closeQuietly(inputStream);
                        OfflineStorage.closeQuietly(outputStream);
                    }

                }
            }
        });
    }


    /**
     * Initialised by the class loader on first access, which makes creating the singleton
     * thread-safe without explicit locking.
     */
    private static class InstanceHolder {
        static final OfflinePackageManager instance = new OfflinePackageManager();
    }
}
