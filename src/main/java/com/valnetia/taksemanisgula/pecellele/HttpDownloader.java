package com.valnetia.taksemanisgula.pecellele;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Opens HTTP connections and streams their bodies into files.
 */
final class HttpDownloader {

    interface ProgressListener {
        /** Returns true to stop the transfer. */
        boolean onProgress(long downloadedBytes);

        int getBufferSize();

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens a connection that follows redirects; an error answer from the server is an
     * IOException. The accept header and user agent are sent when given.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /** Whether the content type, without parameters such as charset, is one of those given. */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim();
        for (String type : unacceptableTypes) {
            if (type.equalsIgnoreCase(contentType)) return true;
        }
        return false;
    }

    /**
     * Streams the body into the file, reporting progress after each chunk until told to stop. A
     * transfer that is stopped or fails leaves no file behind.
     */
    static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        listener.setTotalBytes(connection.getContentLengthLong());
        byte[] buffer = new byte[listener.getBufferSize()];
        long downloaded = 0;
        int read = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                downloaded += read;
                if (listener.onProgress(downloaded)) break;
            }
        } finally {
            connection.disconnect();
            if (read != -1) file.delete();
        }
    }
}
