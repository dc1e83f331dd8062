/*
 * Downloads a URL into a local file as a JavaFX background task, copying in chunks and reporting
 * progress as bytes read against the reported length; the task value is TRUE on success and FALSE
 * on any failure.
 */
package de.cynomex.wfe.desktop.task;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javafx.concurrent.Task;

public class FileDownloadTask extends Task<Boolean> {
    private final String url;
    private final String filePathName;

    public FileDownloadTask(String url, String filePathName) {
        this.url = url;
        this.filePathName = filePathName;
    }

    @Override
    protected Boolean call() throws Exception {
        try {
            URLConnection con = new URL(url).openConnection();
            // this might be -1 if server did not report the length...
            long length = con.getContentLengthLong();

            try (FileOutputStream outStream = new FileOutputStream(filePathName);
                 InputStream inStream = con.getInputStream()) {
                // A read may return fewer than 4096 bytes, so only chunkLength bytes are written
                // each time.
                byte[] buffer = new byte[4096];
                int chunkLength;
                long readLength = 0;
                while ((chunkLength = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, chunkLength);
                    readLength += chunkLength;
                    // With a reported length of -1, JavaFX shows the progress as indeterminate.
                    updateProgress(readLength, length);
                }
                updateProgress(length, length);
            } catch (Exception e) {
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            // Errors end the task normally with FALSE instead of failing it.
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
