/*
 * Reacts to system download broadcasts: when a download completes it looks the download up by id
 * and, when its file name ends in apk, opens the package installer on it. It first scans the
 * DownloadManager row for a local_filename column; if none qualifies but a content local_uri was
 * seen, it queries that URI for a _data path and tries again. A click on the download notification
 * only shows a long toast.
 */
package com.dravorio.dravorio;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

public class CompleteReceiver extends BroadcastReceiver {
    private DownloadManager downloadManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // The id defaults to 0 when the extra is absent, and the query then filters on that
            // id.
            long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadApkId);
            // The service is fetched on every broadcast, so the field only ever holds the latest
            // lookup.
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cur = downloadManager.query(query);
            int cols = cur.getColumnCount();
            String localUri = null;
            // Every column of every row is read as a string and matched by name, so the cursor's
            // column order decides which check sees a value first.
            while (cur.moveToNext()) {
                for (int j = 0; j < cols; ++j) {
                    String colname = cur.getColumnName(j);
                    String colvalue = cur.getString(j);
                    if (colname.equals("local_filename") && (null != colvalue) && colvalue.endsWith("apk")) {
                        Intent install = new Intent();
                        install.setAction(Intent.ACTION_VIEW);
                        install.setDataAndType(Uri.fromFile(new File(colvalue)),
                                "application/vnd.android.package-archive");
                        // NEW_TASK is required because the installer is started from a receiver
                        // context rather than an activity.
                        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(install);
                        // Clearing localUri keeps the content-URI fallback from starting a second
                        // install; the break leaves only the column loop, so later rows are still
                        // scanned.
                        localUri = null;
                        break;
                    } 
                    if (colname.equals("local_uri")) {
                        // Kept for the fallback, which uses it only when it starts with content:.
                        localUri = colvalue;
                    }
                }
            }
            cur.close();
            // Fall back to resolving the downloaded file through its content URI
            if ((null != localUri) && localUri.startsWith("content:")) {
                ContentResolver cr = context.getContentResolver();
                // The provider row is searched for a _data column whose path ends in apk, and the
                // first match starts the installer.
                Cursor c = cr.query(Uri.parse(localUri), null, null, null, null);
                cols = c.getColumnCount();
                while (c.moveToNext()) {
                    for (int k = 0; k < cols; ++k) {
                        String colname = c.getColumnName(k);
                        String colvalue = c.getString(k);
                        if (colname.equals("_data") && (null != colvalue) && colvalue.endsWith("apk")) {
                            Intent install = new Intent();
                            install.setAction(Intent.ACTION_VIEW);
                            install.setDataAndType(Uri.fromFile(new File(colvalue)), 
                                    "application/vnd.android.package-archive");
                            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(install);
                            break;
                        } 
                    }
                }
                c.close();
            } 
        } else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            Toast.makeText(context, "", Toast.LENGTH_LONG).show();
        }
    }

}
