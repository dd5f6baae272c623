package com.cyralor.ratibalhaddadlengkap;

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
import java.util.Locale;

/**
 * Fetches FROM_URI with the ACCEPT_HEADER and writes the body to TO_PATH, one request at a time.
 * Local broadcasts tell how it goes, each carrying the request's extras: DOWNLOADING at the start,
 * PROGRESS with PROGRESS_BYTES and TOTAL_BYTES now and then, then DOWNLOADED; or ERROR with
 * ERROR_MESSAGE when the server answers an error status or one of the UNACCEPTABLE_MIME_TYPES, or
 * the transfer fails. The body is written beside TO_PATH first, so no partly written file is ever
 * left there.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null) return;

        File file = new File(request.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.TO_PATH"));
        File part = new File(file.getPath() + ".part");
        send(intent(request, "DOWNLOADING"));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    request.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.cyralor.ratibalhaddadlengkap.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    "com.cyralor.ratibalhaddadlengkap.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }

            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        send(intent(request, "PROGRESS")
                                .putExtra("com.cyralor.ratibalhaddadlengkap.extra.PROGRESS_BYTES", done)
                                .putExtra("com.cyralor.ratibalhaddadlengkap.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (! part.renameTo(file)) throw new IOException("Unable to write " + file);
            send(intent(request, "DOWNLOADED"));
        } catch (IOException e) {
            part.delete();
            send(intent(request, "ERROR")
                    .putExtra("com.cyralor.ratibalhaddadlengkap.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Intent intent(Intent request, String broadcast)
    {
        return new Intent("com.cyralor.ratibalhaddadlengkap.FileDownloader.broadcast." + broadcast)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
