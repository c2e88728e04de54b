/*
 * Lists the phone's files from a singleton that keeps the application context. The root list,
 * folder listing and image-folder listing run synchronously on the caller's thread. setListener
 * starts a ScanThread that walks every root recursively, sorts its own lists and posts them to the
 * main thread, where publish swaps them in under the FileManager lock and notifies the listener.
 * release marks the scan stopped, which ends the walk and cancels a pending publish. The getters
 * return the current lists, which this class replaces rather than changes.
 */
package com.zalletia.escreen.debug;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.zalletia.eshare.MimeTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The phone's files for the file screens: the storage roots, a folder as the user browses it, and
 * the image folders, audio, video, documents and apks that a scan of the storage finds off the
 * main thread. Hidden entries (names starting with ".") are left out.
 */
public class FileManager {

    public interface FileManagerListener {
        /**
         * Called on the main thread when a scan brings new results.
         */
        void onFilesChanged();
    }

    /**
     * Matched case-insensitively against the end of the name, after the MIME and apk checks, so
     * only files not already sorted as audio, video or apk land here.
     */
    private static final String[] DOCUMENT_TYPES = {".txt", ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".epub"};

    /**
     * Case-insensitive, so "b.jpg" sorts before "C.jpg".
     */
    private static final Comparator<File> BY_NAME = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    private static FileManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ArrayList<File> imageFolders = new ArrayList<>();
    private ArrayList<File> audios = new ArrayList<>();
    private ArrayList<File> videos = new ArrayList<>();
    private ArrayList<File> documents = new ArrayList<>();
    private ArrayList<File> apks = new ArrayList<>();
    private FileManagerListener listener;
    private ScanThread scanThread;

    private FileManager(Context context) {
        // Keeps the application context, so the long-lived singleton doesn't hold an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context is used; later arguments are ignored.
     */
    public static synchronized FileManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileManager(context);
        }
        return instance;
    }

    /**
     * The primary storage, then each removable volume that holds one of the app's external folders.
     */
    public ArrayList<File> getRootDirectories() {
        ArrayList<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        // There is one entry per volume, or null for one that isn't available; e.g.
        // /storage/ABCD-1234/Android/data/x/files is cut to /storage/ABCD-1234.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int end = path.indexOf("/Android/data/");
            if (end > 0) {
                File root = new File(path.substring(0, end));
                // contains compares File paths, so the primary storage isn't added twice, and only
                // removable volumes are added.
                if (!roots.contains(root) && Environment.isExternalStorageRemovable(dir)) {
                    roots.add(root);
                }
            }
        }
        return roots;
    }

    public boolean isRootDirectory(File dir) {
        // The root list is rebuilt on every call, so a card that is mounted or removed is seen at
        // once.
        return getRootDirectories().contains(dir);
    }

    public boolean isImage(File file) {
        return MimeTypes.getMimeType(file.getName()).contains("image");
    }

    /**
     * Folders, then files, each by name. First comes a ".#" entry for the way up: it lies in the
     * folder that going up opens (a root's own ".#" leads to the root list).
     */
    public ArrayList<File> listDirectory(File dir) {
        ArrayList<File> folders = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (File f : entries) {
                if (f.isHidden()) {
                    continue;
                }
                if (f.isDirectory()) {
                    folders.add(f);
                } else {
                    files.add(f);
                }
            }
        }
        Collections.sort(folders, BY_NAME);
        Collections.sort(files, BY_NAME);
        ArrayList<File> result = new ArrayList<>();
        // For /storage/emulated/0/DCIM the entry is /storage/emulated/0/.#. At a root, the entry
        // is placed in the root itself only when there is more than one root, so with a single
        // volume there is no way up.
        if (!isRootDirectory(dir)) {
            result.add(new File(dir.getParentFile(), ".#"));
        } else if (getRootDirectories().size() > 1) {
            result.add(new File(dir, ".#"));
        }
        result.addAll(folders);
        result.addAll(files);
        return result;
    }

    /**
     * The images of one folder, by name.
     */
    public ArrayList<File> listImageDirectory(File dir) {
        ArrayList<File> result = new ArrayList<>();
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (File f : entries) {
                if (f.isFile() && !f.isHidden() && isImage(f)) {
                    result.add(f);
                }
            }
        }
        Collections.sort(result, BY_NAME);
        return result;
    }

    /**
     * The folders holding images, for the image tab.
     */
    public ArrayList<File> getImages() {
        // Returns the current reference. A later publish replaces the field, not this list, so a
        // list a caller holds stays as it was.
        return imageFolders;
    }

    public ArrayList<File> getAudios() {
        return audios;
    }

    public ArrayList<File> getVideos() {
        return videos;
    }

    public ArrayList<File> getDocuments() {
        return documents;
    }

    public ArrayList<File> getApks() {
        return apks;
    }

    /**
     * Sets the listener and starts a scan of the storage unless one is running.
     */
    public synchronized void setListener(FileManagerListener listener) {
        this.listener = listener;
        // A call during a scan only swaps the listener, which the running scan reads when it
        // publishes.
        if (scanThread == null || !scanThread.isAlive()) {
            scanThread = new ScanThread(getRootDirectories());
            scanThread.start();
        }
    }

    /**
     * Stops a running scan and drops the listener.
     */
    public synchronized void release() {
        if (scanThread != null) {
            // Only flags the thread, which runs until its next check; the flag also stops a
            // publish that is already posted to the main thread.
            scanThread.stopped = true;
            scanThread = null;
        }
        listener = null;
    }

    private static boolean isDocument(String name) {
        String lower = name.toLowerCase(Locale.ENGLISH);
        for (String type : DOCUMENT_TYPES) {
            if (lower.endsWith(type)) {
                return true;
            }
        }
        return false;
    }

    private class ScanThread extends Thread {
        /**
         * Volatile because release writes it from one thread while the scan polls it from another.
         */
        volatile boolean stopped;
        private final List<File> roots;
        /**
         * Each scan fills its own lists, so a stopped or superseded scan never touches the
         * published ones.
         */
        private final ArrayList<File> foundFolders = new ArrayList<>();
        private final ArrayList<File> foundAudios = new ArrayList<>();
        private final ArrayList<File> foundVideos = new ArrayList<>();
        private final ArrayList<File> foundDocuments = new ArrayList<>();
        private final ArrayList<File> foundApks = new ArrayList<>();

        ScanThread(List<File> roots) {
            this.roots = roots;
        }

        @Override
        public void run() {
            for (File root : roots) {
                scan(root);
            }
            // A scan stopped mid-walk may hold partial lists, and they are dropped here.
            if (stopped) {
                return;
            }
            Collections.sort(foundFolders, BY_NAME);
            Collections.sort(foundAudios, BY_NAME);
            Collections.sort(foundVideos, BY_NAME);
            Collections.sort(foundDocuments, BY_NAME);
            Collections.sort(foundApks, BY_NAME);
            // The sorting is done off the main thread; only the comparison and swap run on it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    publish();
                }
            });
        }

        private void scan(File dir) {
            File[] entries = dir.listFiles();
            if (entries == null) {
                return;
            }
            boolean hasImage = false;
            for (File f : entries) {
                if (stopped) {
                    return;
                }
                if (f.isHidden()) {
                    continue;
                }
                if (f.isDirectory()) {
                    // Subfolders are walked depth first, before this folder's later entries.
                    scan(f);
                    continue;
                }
                String type = MimeTypes.getMimeType(f.getName());
                // The first match wins, so a file lands in at most one list; images only mark
                // their folder and are not listed one by one.
                if (type.contains("image")) {
                    hasImage = true;
                } else if (type.contains("audio")) {
                    foundAudios.add(f);
                } else if (type.contains("video")) {
                    foundVideos.add(f);
                } else if (f.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
                    foundApks.add(f);
                } else if (isDocument(f.getName())) {
                    foundDocuments.add(f);
                }
            }
            if (hasImage) {
                // A folder is added once, however many images it holds.
                foundFolders.add(dir);
            }
        }

        /**
         * On the main thread: takes the results and tells the listener when they differ.
         */
        private void publish() {
            FileManagerListener target;
            synchronized (FileManager.this) {
                if (stopped) {
                    return;
                }
                // ArrayList.equals compares element by element, so the same files in the same
                // sorted order mean no swap and no callback.
                if (foundFolders.equals(imageFolders) && foundAudios.equals(audios) && foundVideos.equals(videos)
                        && foundDocuments.equals(documents) && foundApks.equals(apks)) {
                    return;
                }
                imageFolders = foundFolders;
                audios = foundAudios;
                videos = foundVideos;
                documents = foundDocuments;
                apks = foundApks;
                // The listener is read under the lock but called after the lock is released, so a
                // slow handler doesn't hold up setListener or release on other threads.
                target = listener;
            }
            if (target != null) {
                target.onFilesChanged();
            }
        }
    }
}
