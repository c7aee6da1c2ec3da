/*
 * Prepares photo-movie templates through one shared instance. It copies the bundled asset tree
 * onto external storage in a background thread, parses the template list from an XML asset into
 * PhotoItem objects, and talks to a bound service through Messengers. initTemplates checks storage
 * and reads a preferences file to decide whether to copy, and copyAssetsToDisk records success in
 * that same file. getTemplates parses once and caches the result, reading thumbnails from assets
 * rather than from the copied files. The ServiceConnection sends the stored resource version when
 * it connects, and replies come back through replyMessenger to IncomingHandler.
 */
package app.dorlenor;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import app.storage.StorageHelper;
import app.storage.StorageUtil;

import com.dravorio.dravorio.video.album.photo.view.PhotoItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class DorleNorManager {

    private Context context;
    private static DorleNorManager instance = null;
    /**
     * Always ends with a slash, which copyAssetDir relies on when it builds child paths as
     * destPath + name + "/".
     */
    public static final String basePath = StorageUtil.getRootPath() + "/";
    /**
     * Cache filled by getTemplates; it stays null until a parse has created a list.
     */
    private List<PhotoItem> templates = null;

    DorleNorManager(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance lazily and keeps the context from the first call; contexts passed later
     * are ignored. Construction also builds replyMessenger, whose Handler binds to the calling
     * thread's Looper, so the first call must come from a thread that has one.
     */
    public static DorleNorManager getInstance(Context context) {
        if (instance == null) {
            instance = new DorleNorManager(context);
        }
        return instance;
    }

    /**
     * Returns with only a log when there is no external files directory or hasEnoughSpace fails.
     * Otherwise the copy runs on a new thread, and onInitFinished is called right away on the
     * caller's thread without waiting for it.
     */
    public void initTemplates() {
        if (context.getExternalFilesDir(null) == null) {
            Log.e("DorleNorUtil", "no externalFilesDir!");
            return;
        }
        if (!hasEnoughSpace()) {
            Log.e("DorleNorUtil", "sdcard space is not enough!");
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("DorleNorInitResult", 0);
        int assetResult = sp.getInt("assertresult", 0);
        String version = sp.getString("version", "1.0");

        // Version is "1.0" both by default and after a successful copy, so this test holds on
        // every call and the copy thread starts each time.
        if (assetResult == 0 || "1.0".equals(version)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Any exception is caught and discarded, so a failure shows only as the
                        // preference flag staying unset.
                        copyAssetsToDisk();
                    } catch (Exception e) {
                        e.toString();
                    }
                }
            }).start();
        }
        onInitFinished();
    }

    public boolean hasEnoughSpace() {
        // 0x200000 is 2,097,152 bytes. The error results -1 and -2 are below it, so unwritable or
        // failing storage counts as not enough space.
        return getAvailableSdcardSpace() > 0x200000;
    }

    /**
     * If parsing returns null, the cache stays null and the next call parses again. A list is
     * cached even when parsing stopped partway through on an exception.
     */
    public List<PhotoItem> getTemplates() {
        if (templates == null) {
            templates = parseTemplates(context, "photomovieconfig.xml");
        }
        return templates;
    }

    /**
     * Each <item> becomes one PhotoItem, with child elements mapped as id to folder name, name to
     * display name, image to thumbnail path and audio to file name. Exceptions are printed, and
     * the list built so far is returned.
     */
    private List<PhotoItem> parseTemplates(Context context, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        InputStream stream = null;
        List<PhotoItem> items = null;
        try {
            stream = context.getAssets().open(filePath);
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(stream, "UTF-8");
            int evtType = xmlParser.getEventType();
            PhotoItem pi = null;

            while (evtType != XmlPullParser.END_DOCUMENT) {
                switch (evtType) {
                    case XmlPullParser.START_DOCUMENT: // 文档开始
                        // The list is created only here, so a parse that fails before this event
                        // returns null.
                        items = new ArrayList<>();
                        break;

                    case XmlPullParser.START_TAG: // 开始节点，获取节点名字
                        if (xmlParser.getName().equals("item")) {
                            pi = new PhotoItem();
                        } else if (xmlParser.getName().equals("id")) {
                            // next() moves onto the text event so that getText returns the
                            // element's content; the closing tag is then reached by the loop's own
                            // next() and ignored.
                            xmlParser.next();
                            pi.setFolderName(xmlParser.getText());
                        } else if (xmlParser.getName().equals("name")) {
                            xmlParser.next();
                            pi.setDisplayName(xmlParser.getText());
                        } else if (xmlParser.getName().equals("image")) {
                            xmlParser.next();
                            pi.setThumbnailPath(xmlParser.getText());
                        } else if (xmlParser.getName().equals("audio")) {
                            xmlParser.next();
                            pi.setFileName(xmlParser.getText());
                        }
                        break;

                    case XmlPullParser.END_TAG:// 结束标签
                        if (xmlParser.getName().equals("item")) {
                            String path = pi.getThumbnailPath();
                            if (!TextUtils.isEmpty(path)) {
                                // An asset that cannot be opened throws and ends the whole parse.
                                // Example: id "a" and image "t.png" read photomovie/a/t.png; a
                                // null decode leaves the thumbnail unset.
                                Bitmap bitmap = BitmapFactory.decodeStream(context.getAssets().open(
                                                                               "photomovie/" + pi.getFolderName() + "/" + path));
                                if (bitmap != null) {
                                    pi.setThumbnail(bitmap);
                                }
                            }
                            items.add(pi);
                            pi = null;
                        }
                        break;

                    default:
                        break;
                }
                evtType = xmlParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    public static String getTemplateDirName() {
        return "photomovie";
    }

    public static String getBasePath() {
        return basePath;
    }

    private void copyAssetsToDisk() {
        // Copies assets/photomovie directly into basePath. The flag is written only when the
        // result is 0, meaning every top-level file was copied; any negative result leaves it
        // unset for the next run.
        int iFileNum = copyAssetDir(getTemplateDirName(), getBasePath());
        if (iFileNum == 0) {
            SharedPreferences.Editor editor = context.getSharedPreferences("DorleNorInitResult", 0).edit();
            editor.putInt("assertresult", 1);
            editor.putString("version", "1.0");
            editor.commit();
        }
    }

    /**
     * Returns -1 on bad arguments, a failed listing or a failed mkdirs. Otherwise it returns the
     * sum of copyAssetFile results for files directly under assetPath: 0 when all succeed, minus
     * one per failure. For example, three files with one failure give -1.
     */
    private int copyAssetDir(String assetPath, String destPath) {
        int iFileNum = -1;
        if (assetPath == null || TextUtils.isEmpty(destPath)) {
            Log.e("DorleNorUtil", "CopyAssets: destpath is null!");
            return iFileNum;
        }
        // create the assets filelist;
        String[] fileList;
        try {
            fileList = context.getResources().getAssets().list(assetPath);
        } catch (IOException e) {
            Log.e("DorleNorUtil", "getAssets().list error: path:" + assetPath + ", error: " + e);
            return iFileNum;
        }

        File file = new File(destPath);
        // Deleting first means mkdirs always creates a fresh, empty tree; mkdirs returns false for
        // a directory that already exists.
        if (file.exists()) {
            deleteRecursively(file);
        }
        if (!file.mkdirs()) {
            Log.e("DorleNorUtil", "mkdir error: path:" + destPath);
            return iFileNum;
        }

        try {
            // A .nomedia file makes the Android media scanner skip this folder. Failing to create
            // it is only logged.
            File mediaFile = new File(file, ".nomedia");
            mediaFile.createNewFile();
        } catch (IOException e) {
            Log.e("DorleNorUtil", "create .nomedia file error: " + e);
        }

        iFileNum = 0;
        for (String strFile : fileList) {
            // Names with no dot are treated as directories and recursed into, and their counts are
            // discarded. For example, "photomovie" plus "a" becomes asset "photomovie/a", copied
            // into destPath + "a/"; an empty assetPath is the asset root, so no slash is added.
            if (!strFile.contains(".")) {
                if (assetPath.length() == 0) {
                    copyAssetDir(strFile, destPath + strFile + "/");
                } else {
                    copyAssetDir(assetPath + "/" + strFile, destPath + strFile + "/");
                }
                continue;
            }
            iFileNum += copyAssetFile(assetPath, destPath, strFile);
        }
        return iFileNum;
    }

    /**
     * Returns 0 on success and -1 on bad input or any exception. An existing target is deleted
     * first, and the asset is then streamed in 1024-byte chunks.
     */
    private int copyAssetFile(String assetPath, String destPath, String filename) {
        int iSucceed = 0;
        if (assetPath == null || TextUtils.isEmpty(destPath) || TextUtils.isEmpty(filename)) {
            iSucceed = -1;
            Log.e("DorleNorUtil", "copyFile: file input is null!");
            return iSucceed;
        }

        AssetManager assetManager = context.getAssets();
        try {
            File file = new File(destPath, filename);
            if (file.exists()) {
                file.delete();
            }

            InputStream in;
            if (assetPath.length() != 0) {
                in = assetManager.open(assetPath + "/" + filename);
            } else {
                in = assetManager.open(filename);
            }
            OutputStream out = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("init", "copy exception:" + e);
            iSucceed = -1;
        }
        return iSucceed;
    }

    /**
     * Deletes depth first: files at once, directories after their children, and empty or
     * unlistable directories straight away. A path that is neither a file nor a directory, such as
     * one that does not exist, is left alone.
     */
    public static void deleteRecursively(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
                return;
            }
            for (int i = 0; i < files.length; i++) {
                deleteRecursively(files[i]);
            }
            file.delete();
        }
    }

    // 返回SD卡可用字节数；不可写时返回-1，出错时返回-2
    private static long getAvailableSdcardSpace() {
        // Starts at -2 so that an exception after the writability check returns the error value.
        long bytesAvailable = -2;
        try {
            if (!StorageHelper.isStorageWritable(true)) {
                return -1;
            }
            String dirPath = Environment.getExternalStorageDirectory().toString();
            StatFs stat = new StatFs(dirPath);
            long availBlocks = stat.getAvailableBlocks();
            long blockSize = stat.getBlockSize();
            // Both factors are long, so the product cannot overflow int; 1,000 blocks of 4,096
            // bytes give 4,096,000, which passes hasEnoughSpace.
            bytesAvailable = availBlocks * blockSize;
        } catch (Exception e) {
            Log.e("DorleNorUtil", "Fail to access sdcard", e);
        }
        return bytesAvailable;
    }

    /**
     * Set on connect and cleared on disconnect; null means there is no connection.
     */
    Messenger serviceMessenger = null;

    // 使用Handler接收消息
    class IncomingHandler extends Handler {

        /**
         * Dispatches on what: 201 and 301 carry a String in obj, 401 carries a progress value in
         * arg1, and 402 carries a String id in obj. Any other code goes to the default Handler.
         */
        @Override
        public void handleMessage(Message msg) {
            String resourceVersion;
            switch (msg.what) {
                case 201:
                    resourceVersion = (String) msg.obj;
                    isNonEmpty(resourceVersion);
                    break;
                case 301:
                    resourceVersion = (String) msg.obj;
                    break;
                case 401:
                    int progress = msg.arg1;
                    break;
                case 402:
                    String downloadingResourceId = (String) msg.obj;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Sent as replyTo so that the service's answers reach IncomingHandler.
     */
    final Messenger replyMessenger = new Messenger(new IncomingHandler());

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Sends one message with what 2, arg1 and arg2 set to 0, and obj holding a map from 201 to
        // the stored version. A RemoteException is ignored, and serviceMessenger stays set.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            Toast.makeText(context, "attached service", Toast.LENGTH_LONG).show();
            try {
                HashMap<Integer, String> map = new HashMap<Integer, String>();
                String version = getPhotoMovieVersion(context);
                map.put(201, version);
                Message msg = Message.obtain(null, 2, 0, 0, map);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }
    };

    void onInitFinished() {

    }

    private static String getSourceMaterialDir() {
        return getBasePath() + "/sourcematerial/";
    }

    /**
     * Returns the absolute path of every entry, files and subfolders alike. It never returns null:
     * a missing folder, a non-directory or an unlistable folder gives an empty list.
     */
    public static ArrayList<String> listSourceMaterials() {
        ArrayList<String> ret = new ArrayList<String>();

        File dir = new File(getSourceMaterialDir());
        if (!dir.exists()) {
            return ret;
        }
        if (!dir.isDirectory()) {
            return ret;
        }

        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return ret;
        }

        for (File file : files) {
            ret.add(file.getAbsolutePath());
            Log.d("=========", "add material: " + file.getAbsolutePath());
        }

        return ret;
    }

    private String getPhotoMovieVersion(Context context) {
        // Returns "0" when no version has been stored in that preferences file.
        return context.getSharedPreferences("downloadresource_pref", 0).getString("photomovie_version", "0");
    }

    private boolean isNonEmpty(String versionInServer) {
        return !TextUtils.isEmpty(versionInServer);
    }
}
