/*
 * getScenes serves the list from memory or else from the catalogue file, and fetchScenes replaces
 * both on a successful fetch. updateScene runs a package download on a background thread, guarded
 * by the downloading set. Its result comes back to the main thread, where it is handed to the
 * callback registered through bindCallback. The "version" file written after unpacking is the
 * marker that checkDownloadState reads.
 */
package com.dravorio.dravorio.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.api.ServiceApi;
import app.model2.VersionInfo;
import app.storage.StorageUtil;

import com.dravorio.dravorio.DravorioApplication;

import exception.HttpException;
import http.HttpCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The scene catalogue (the server's scene list, kept in getSceneDirectory()/catalogue.json so that
 * a new process has it until the next fetch) and the scenes' packages: each is a zip that is
 * unpacked into getSceneDirectory()/<sceneId>/, where a "version" file names the version held.
 * Callbacks run on the main thread.
 */
public class ScenceResHelper {

    public interface SceneLoadCallback {
        void onSuccess(String json);

        void onFailure();
    }

    /** onDownloading: the scene's download is under way; onUpdate: its files are in place. */
    public interface ResourceCallback {
        void onDownloading();

        void onUpdate();
    }

    private static ScenceResHelper instance;

    /**
     * Results of the background downloads are posted through this handler, so callbacks and toasts
     * run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private List<VersionInfo> scenes;
    /**
     * Product ids with a download running; they are read and changed only while holding this
     * object's lock, which lets updateScene refuse a second download of the same scene.
     */
    private final Set<Integer> downloading = new HashSet<Integer>();
    /**
     * Holds at most one callback per scene id: a later bindCallback for the same id replaces the
     * earlier one, and the entry is removed when that download ends.
     */
    private final Map<Integer, ResourceCallback> callbacks = new HashMap<Integer, ResourceCallback>();

    public static synchronized ScenceResHelper getInstance() {
        if (instance == null) {
            instance = new ScenceResHelper();
        }
        return instance;
    }

    public ScenceResHelper register(Activity activity) {
        // Only the application context is kept, so holding it does not keep the activity alive.
        context = activity.getApplicationContext();
        return this;
    }

    public void unregister() {
        // With the callbacks dropped, a download that finishes later reports to nobody, though a
        // failure still shows its toast.
        callbacks.clear();
        context = null;
    }

    private Context getContext() {
        // Falls back to the application instance after unregister().
        return context != null ? context : DravorioApplication.getInstance();
    }

    /** Loads the scene list, again when reload is true, else only while none is held. */
    public void refreshScenes(boolean reload) {
        if (reload || scenes == null) {
            fetchScenes(null);
        }
    }

    /** Null until the list has been loaded, in this process or an earlier one. */
    public List<VersionInfo> getScenes() {
        if (scenes == null) {
            // When memory holds no list, the copy written by the last successful fetch is read
            // from disk.
            String json = readText(new File(getSceneDirectory(), "catalogue.json"));
            if (json != null) {
                scenes = VersionInfo.parseList(json);
            }
        }
        return scenes;
    }

    public void fetchScenes(final SceneLoadCallback callback) {
        ServiceApi.getSceneList(getContext(), new HttpCallback() {
            @Override
            public void onSuccess(String json) {
                // Memory and disk are replaced only on success, so a failed fetch leaves the
                // previous list in place.
                scenes = VersionInfo.parseList(json);
                writeCatalogue(json);
                if (callback != null) {
                    callback.onSuccess(json);
                }
            }

            @Override
            public void onFailure(HttpException error, int status, Exception e) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /** Null when the list is not loaded or has no such scene. */
    public VersionInfo findScene(int sceneId) {
        if (getScenes() != null) {
            // When getScenes() returns non-null it has set the field, so iterating scenes here
            // walks that same list.
            for (VersionInfo scene : scenes) {
                if (scene.getProductId() == sceneId) {
                    return scene;
                }
            }
        }
        return null;
    }

    /** No trailing separator. */
    public static String getSceneDirectory() {
        return StorageUtil.getRootPath() + File.separator + "scene";
    }

    /** Whether the package of this "productId:version" key is unpacked. */
    public boolean checkDownloadState(String productKey) {
        // The key must contain ':', or substring throws. For example "12:3" reads scene 12's
        // version file and compares its text with "3", so a missing file or any other version
        // gives false.
        String held = readVersion(productKey.substring(0, productKey.indexOf(':')));
        return held != null && held.equals(versionOf(productKey));
    }

    /** Whether the scene's download is under way. */
    public synchronized boolean isSceneDownloading(int productId) {
        return downloading.contains(productId);
    }

    /** Starts downloading the scene's package; unless force, not when this version is held. */
    public void updateScene(final VersionInfo version, boolean force) {
        final int id = version.getProductId();
        synchronized (this) {
            // The check and the add run under one lock, so two calls for the same scene cannot
            // both start a download.
            if (downloading.contains(id) || (!force && checkDownloadState(version.getProductKey()))) {
                return;
            }
            downloading.add(id);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = download(version);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ScenceResHelper.this) {
                            downloading.remove(id);
                        }
                        // Removing the callback here makes it fire at most once per download.
                        ResourceCallback callback = callbacks.remove(id);
                        if (ok && callback != null) {
                            callback.onUpdate();
                        } else if (!ok) {
                            UiUtils.showToast(getContext(), "资源包下载失败");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The callback hears about the scene's download: onDownloading at once while it is under way, then
     * onUpdate when it ends.
     */
    public void bindCallback(int sceneId, ResourceCallback callback) {
        callbacks.put(sceneId, callback);
        if (isSceneDownloading(sceneId)) {
            callback.onDownloading();
        }
    }

    private boolean download(VersionInfo version) {
        File dir = new File(getSceneDirectory(), String.valueOf(version.getProductId()));
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(version.getUrl()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != 200) {
                return false;
            }
            dir.mkdirs();
            // The marker is deleted before unpacking, so a download that fails part way leaves the
            // scene reported as not held.
            new File(dir, "version").delete();
            ZipInputStream zip = new ZipInputStream(conn.getInputStream());
            try {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    // Only the last part of each entry name is kept, so every file lands directly
                    // in the scene's folder; folder entries are skipped.
                    File file = new File(dir, new File(entry.getName()).getName());
                    if (!entry.isDirectory()) {
                        save(zip, file);
                    }
                }
            } finally {
                zip.close();
            }
            // Written only after every entry is unpacked, so the file's presence means the package
            // is complete.
            FileOutputStream out = new FileOutputStream(new File(dir, "version"));
            out.write(versionOf(version.getProductKey()).getBytes("UTF-8"));
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String versionOf(String productKey) {
        return productKey.substring(productKey.indexOf(':') + 1);
    }

    private static void save(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns -1; given the zip stream, this copies only
            // the current entry.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
        }
    }

    private static void writeCatalogue(String json) {
        File dir = new File(getSceneDirectory());
        dir.mkdirs();
        try {
            save(new ByteArrayInputStream(json.getBytes("UTF-8")), new File(dir, "catalogue.json"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String readVersion(String sceneId) {
        return readText(new File(new File(getSceneDirectory(), sceneId), "version"));
    }

    private static String readText(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                // The whole file is taken with one read sized by its length, and a count of -1
                // becomes an empty string.
                byte[] data = new byte[(int) file.length()];
                int n = in.read(data);
                return new String(data, 0, Math.max(n, 0), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
