/*
 * Handles one download per intent on the worker thread. When OVERWRITE is false and TO_PATH
 * already exists, it answers DOWNLOADED at once. Otherwise it answers DOWNLOADING and streams the
 * body to a .part file with a PROGRESS broadcast per read. It then checks the length, renames the
 * part into place and answers DOWNLOADED. Any IOException along the way deletes the part file and
 * answers ERROR with the exception's message.
 */
package com.mivorio.dev622020.app1028221;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Its broadcasts carry the extras it was given.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.TO_PATH"));
        if (!intent.getBooleanExtra("com.mivorio.dev622020.app1028221.extra.OVERWRITE", false) && file.exists()) {
            broadcast(new Intent("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.DOWNLOADED"), intent);
            return;
        }
        broadcast(new Intent("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.DOWNLOADING"), intent);
        // The body is written beside TO_PATH and moved there once whole, so a failed transfer
        // leaves no partial file at TO_PATH.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.mivorio.dev622020.app1028221.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division keeps only the status class, so 200 to 299 pass, while 404 gives 4
            // and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev622020.app1028221.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // is checked as "text/html". With no list or no Content-Type, nothing is refused.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength is -1 when the server sends no length or one beyond int range, and
            // -1 turns off the length check below.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // PROGRESS is sent per read, not per byte, so the number of broadcasts depends on
                // how the stream splits the body. For example, 22 bytes read in one go give a
                // single PROGRESS with PROGRESS_BYTES 22.
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    broadcast(new Intent("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.PROGRESS")
                        .putExtra("com.mivorio.dev622020.app1028221.extra.PROGRESS_BYTES", progressBytes)
                        .putExtra("com.mivorio.dev622020.app1028221.extra.TOTAL_BYTES", totalBytes), intent);
                }
            }
            // A connection that closes early ends the body without an error: the file is whole only
            // at the length that the server gave.
            if (totalBytes >= 0 && progressBytes != totalBytes) {
                throw new IOException("Transfer ended at " + progressBytes + " of " + totalBytes + " bytes");
            }
            // renameTo reports failure as false, and that is turned into an IOException so the
            // part file is deleted below.
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            broadcast(new Intent("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.DOWNLOADED"), intent);
        } catch (IOException e) {
            // This also runs when the failure came before the part file was opened, and then the
            // delete has nothing to remove.
            part.delete();
            broadcast(new Intent("com.mivorio.dev622020.app1028221.FileDownloader.broadcast.ERROR")
                .putExtra("com.mivorio.dev622020.app1028221.extra.ERROR_MESSAGE", e.getMessage()), intent);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The answer's own extras are set first and the request's are added after, so a request extra
     * with the same name replaces the answer's.
     */
    private void broadcast(Intent answer, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
