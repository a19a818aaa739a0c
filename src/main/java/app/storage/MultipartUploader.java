/*
 * Uploads one content Uri as a hand-built multipart/form-data POST over HttpURLConnection and
 * reports the URL the server returns. An UploadTask runs uploadFile off the main thread. Back on
 * the UI thread it stores the result in the enclosing uploader's uploadedUrl and passes a status
 * code to the listener it was given. The bearer token is read from the shared UserPreferences. The
 * Content-Type header and the part delimiters are both built from the same boundary field, so they
 * stay in step.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipartUploader {

    public Context context;
    public String uploadedUrl;
    public AsyncTask<Uri, Integer, String> uploadTask;

    /**
     * These three pieces make every delimiter. With these values the opening line is "--*****\r\n"
     * and the closing line is "--*****--\r\n".
     */
    public String lineEnd = "\r\n";
    public String twoHyphens = "--";
    public String boundary = "*****";

    public interface UploadListener {
        void onUploadStatus(int status);
    }

    public UploadListener listener;

    public MultipartUploader(Context context, UploadListener listener) {
        this.context = context;
        this.listener = listener;
    }


    /**
     * Runs on the background thread. Returns the "url" value from a JSON reply, an empty string
     * when the reply is not JSON or has no url key, and null when the URL is malformed or any I/O
     * step throws. The reply body is read whatever the HTTP status.
     */
    private String uploadFile(Uri file) {
        String resultUrl = "";
        try {
            URL url = new URL("https://api.coaching.example/apis/v1/solution/upload");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
            // Only a connect timeout is set: 5 × 60 × 1000 = 300000 ms, which is five minutes.
            urlConnection.setConnectTimeout(5 * 60 * 1000);
            // With no stored token, or an empty one, the request is sent without an Authorization
            // header.
            final String token = UserPreferences.getInstance(context).prefs.getString("KEY_TOKEN", null);
            if (!TextUtils.isEmpty(token)) {
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            }
            urlConnection.setRequestProperty("App-Version", "28");
            urlConnection.setRequestProperty("file", AppUtils.getFileName(file));
            // Request properties must be set before getOutputStream, which connects and fixes the
            // headers.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());
            // A Uri never equals an empty string, so the file part is always written
            if (!"".equals(file)) {
                InputStream fileStream = context.getContentResolver().openInputStream(file);
                request.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
                request.writeBytes("Content-Disposition: form-data; name=\"" + "file" + "\";filename=\"" + AppUtils.
                        getFileName(file) + "\"" + this.lineEnd);
                // This blank line ends the part headers; the raw file bytes follow it directly.
                request.writeBytes(this.lineEnd);

                // Determine Max size of Array Buffer
                int maxBufferSize = 8192;
                // Create a Buffer with Max Allowed Size
                byte[] buffer = new byte[maxBufferSize];
                // Read First Set of Data and Determine the Bytes Read
                int bytesRead = fileStream.read(buffer, 0, maxBufferSize);
                // Loop through Source File Read Each Data and Write to Output Stream
                while (bytesRead > 0) {
                    request.write(buffer, 0, bytesRead);
                    bytesRead = fileStream.read(buffer, 0, maxBufferSize);
                }

                // The CRLF ends the file data, and the delimiter with a trailing "--" closes the
                // whole body.
                request.writeBytes(this.lineEnd);
                request.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.lineEnd);
                fileStream.close();
            }

            request.flush();

            InputStream inputStream;
            // getResponseCode sends the body and waits for the reply. For codes 400 and above
            // getInputStream throws, so those bodies come from getErrorStream. For other non-200
            // codes getErrorStream may return null, which the loop below reads as an empty reply.
            int status = urlConnection.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
            } else {
                inputStream = urlConnection.getErrorStream();
            }

            int ch;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A reply without a body has no stream; the bytes read are decoded as UTF-8.
            while (inputStream != null && (ch = inputStream.read()) != -1) {
                bytes.write(ch);
            }
            final String reply = bytes.toString("UTF-8");
            try {
                // An empty or non-JSON reply makes this constructor throw; the exception is caught
                // and resultUrl stays empty.
                JSONObject object = new JSONObject(reply);
                if (object.has("url")) {
                    resultUrl = object.getString("url");
                }
            } catch (JSONException e) {
            }
            request.close();
            return resultUrl;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An inner, non-static class, so it can write the enclosing uploader's uploadedUrl. The
     * listener is held only weakly: once it has been collected, no status is delivered and
     * uploadedUrl keeps its old value.
     */
    public class UploadTask extends AsyncTask<Uri, Integer, String> {

        public WeakReference<UploadListener> listenerRef;

        public UploadTask(final UploadListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(Uri... uris) {
            // Only the first Uri is uploaded; calling execute with no Uri throws
            // ArrayIndexOutOfBoundsException.
            return uploadFile(uris[0]);
        }

        @Override
        public void onPostExecute(String url) {
            super.onPostExecute(url);
            if (listenerRef.get() != null) {
                int status;
                // Null, from an exception, and empty, from a reply without a url, both give status
                // 2 and clear uploadedUrl. Any non-empty URL gives status 4 and is kept.
                if (!TextUtils.isEmpty(url)) {
                    status = 4;
                    uploadedUrl = url;
                } else {
                    status = 2;
                    uploadedUrl = null;
                }
                listenerRef.get().onUploadStatus(status);
            }
        }
    }
}
