package de.galdeto.boxtogo.utils;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends an HTTP multipart/form-data POST: form fields and files, then reads the reply.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    /**
     * Opens the POST request to the address.
     */
    public MultipartUtility(String requestUrl, String charset) throws IOException {
        this.charset = charset;
        this.boundary = "===" + System.currentTimeMillis() + "===";

        Log.d("MultipartUtility: url = " + requestUrl);

        connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setConnectTimeout(15 * 1000);
        connection.setReadTimeout(120 * 1000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(Tools.unNull(value)).append(LINE_FEED);
        writer.flush();
    }

    public void addFormFields(Map<String, String> fields) {
        for (Map.Entry<String, String> field : fields.entrySet()) {
            addFormField(field.getKey(), field.getValue());
        }
    }

    /**
     * Adds the content of the Uri as file of the field.
     */
    public void addFilePart(Context context, String fieldName, String mimeType, Uri uri) throws IOException {
        String fileName = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : fieldName;
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(mimeType).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.flush();

        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                throw new IOException("cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        }
        outputStream.flush();

        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the request and returns the reply body; an HTTP error status throws.
     */
    public String finish() throws IOException {
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();

        try {
            int status = connection.getResponseCode();
            Log.d("MultipartUtility.finish: status = " + status);
            if (status < 200 || status > 299) {
                throw new IOException(status + " " + connection.getResponseMessage() + ": " + Tools.convertStreamToString(connection.getErrorStream(), charset));
            }
            return Tools.convertStreamToString(connection.getInputStream(), charset);
        } finally {
            connection.disconnect();
        }
    }
}
