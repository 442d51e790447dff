/*
 * Sends one multipart/form-data POST over a single HttpURLConnection, streaming every part into
 * the request body the moment it is added rather than buffering it. Calls must run in order: the
 * constructor, then any mix of addFormField and addFilePart, then finish exactly once. All of them
 * share the one output stream and the per-instance boundary.
 */
package com.elvivik.Meckano.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Posts a multipart/form-data request. The connection opens in the constructor, each add writes
 * its part at once, and finish ends the body and returns the server's reply.
 */
public class MultipartUtility {

    private static final String LINE_END = "\r\n";

    /**
     * Fixed for the life of the instance: the same string appears in the Content-Type header and
     * in every part delimiter, e.g. four dashes followed by the current millisecond count.
     */
    private final String boundary = "----" + System.currentTimeMillis();
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream out;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects, so the method and headers above must already be set;
        // they cannot be changed after this line.
        out = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        // Each part is "--" plus the boundary, its headers, a blank line, then the value and a
        // CRLF; the value goes out exactly as given.
        write("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
                + "Content-Type: text/plain; charset=" + charset + LINE_END
                + LINE_END
                + value + LINE_END);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        write("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_END
                + "Content-Type: " + URLConnection.guessContentTypeFromName(fileName) + LINE_END
                + LINE_END);
        // The file bytes follow the headers raw; the finally closes the file even when copying
        // fails.
        InputStream in = new FileInputStream(uploadFile);
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        // This CRLF ends the file data so the next delimiter starts on its own line.
        write(LINE_END);
    }

    /**
     * Ends the body and returns the reply text. A reply status of 400 or more throws an
     * IOException.
     */
    public String finish() throws IOException {
        // The closing delimiter is the boundary followed by "--". After out is closed, any further
        // add call fails on the closed stream.
        write("--" + boundary + "--" + LINE_END);
        out.close();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            // getInputStream sends the request and reads the status; HttpURLConnection throws for
            // 400 or above, so the reply is only read on success, while disconnect runs either
            // way.
            InputStream in = connection.getInputStream();
            copy(in, reply);
            in.close();
        } finally {
            connection.disconnect();
        }
        return reply.toString(charset);
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(charset));
    }

    private static void copy(InputStream in, OutputStream to) throws IOException {
        // read returns -1 at the end; only the count it reports is written, because the last read
        // may fill the buffer only in part.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            to.write(buffer, 0, read);
        }
    }
}
