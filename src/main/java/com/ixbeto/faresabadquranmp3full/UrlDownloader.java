/*
 * Downloads a url to a file over HttpURLConnection, following redirects itself, rejecting error
 * statuses and unwanted content types, and streaming the body in blocks of the listener's size.
 * The listener hears the total size first, then the running byte count after each block, and can
 * stop the transfer by returning true. Data goes to a .part file that is renamed into place only
 * when the download is complete.
 */
package com.ixbeto.faresabadquranmp3full;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches an http or https url into a file.
 */
final class UrlDownloader {

    /**
     * Hears how a download goes.
     */
    interface ProgressListener {
        /**
         * Tells the bytes written so far; returning true stops the download.
         */
        boolean publishProgress(long progress);

        void setTotalBytes(long total);

        int getBufferSize();
    }

    /** Redirects followed by hand, where the connection doesn't follow them (http to https) */
    private static final int MAX_REDIRECTS = 5;

    private UrlDownloader() {
    }

    /**
     * Writes what fromUri serves to toFile. The bytes go to a ".part" file beside it, which takes
     * toFile's place only once the download is whole, so a stopped or failed download leaves
     * toFile as it was.
     *
     * @throws IOException for an HTTP error status, a refused content type or a failed transfer
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        URL url = new URL(fromUri);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Each pass checks the response: a 3xx with a Location header is followed on a new
            // connection, up to MAX_REDIRECTS times. After that, the last response is the one the
            // code below reads.
            for (int redirects = 0; ; redirects++) {
                // Set on every new connection, because a redirect opens a connection without the
                // header.
                if (acceptHeader != null) {
                    connection.setRequestProperty("Accept", acceptHeader);
                }
                String location = connection.getHeaderField("Location");
                if ((connection.getResponseCode() / 100 != 3) || (location == null) || (redirects == MAX_REDIRECTS)) {
                    break;
                }
                connection.disconnect();
                // Resolved against the current url, so a relative Location such as /a/b.mp3 keeps
                // the host.
                url = new URL(url, location);
                connection = (HttpURLConnection) url.openConnection();
            }
            int status = connection.getResponseCode();
            // Only 4xx and 5xx statuses fail here.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Drops parameters and case before the lookup: text/HTML; charset=utf-8 becomes
                // text/html.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // An unknown length, which the connection gives as -1, is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File partFile = new File(toFile.getPath() + ".part");
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] block = new byte[listener.getBufferSize()];
                long written = 0;
                // readBlock returns 0 at the end of the stream, which ends the loop. stopped is
                // checked first, so nothing more is read once the listener asks to stop.
                for (int count; !stopped && ((count = readBlock(in, block)) > 0); ) {
                    out.write(block, 0, count);
                    written += count;
                    // The count is cumulative: three full 8192-byte blocks report 8192, 16384,
                    // then 24576.
                    stopped = listener.publishProgress(written);
                }
            } catch (IOException ex) {
                // A failed transfer removes its partial file before the error goes on.
                partFile.delete();
                throw ex;
            }
            // A stop leaves no file and throws nothing; the caller knows of it from its own
            // listener's answer.
            if (stopped) {
                partFile.delete();
            } else if (!partFile.renameTo(toFile)) {
                partFile.delete();
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            // Disconnects whichever connection is current, including the last redirect's.
            connection.disconnect();
        }
    }

    /**
     * Reads until the block is full or the stream ends, and returns the number of bytes read.
     */
    private static int readBlock(InputStream in, byte[] block) throws IOException {
        int filled = 0;
        // A stream may return fewer bytes than asked, so this loops until the block is full; at
        // the end of the stream it returns a short count or 0.
        for (int count; (filled < block.length) && ((count = in.read(block, filled, block.length - filled)) != -1); ) {
            filled += count;
        }
        return filled;
    }
}
