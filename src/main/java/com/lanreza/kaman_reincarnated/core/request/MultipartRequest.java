package com.lanreza.kaman_reincarnated.core.request;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.util.PersianCalendar;
import com.lanreza.kaman_reincarnated.models.ModelError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * POST that uploads one file as multipart/form-data and parses the JSON reply into responseType.
 */
public class MultipartRequest<T> extends Request<T> {

    private final String boundaryPrefix = "--"; //Prefix to use for the LINE boundary.
    private final String lineBreak = "\r\n";

    /**
     * The boundary comes from the creation time, and the body must use the same value as the
     * Content-Type header.
     */
    private final String boundary = String.format("apiclient-" + System.currentTimeMillis());
    private final String contentType = "multipart/form-data;boundary=" + boundary;
    private final Class<T> responseType;
    private final Map<String, String> headers;
    private HashMap<String, String> params;
    private Response.Listener listener;
    private File file;
    private Gson gson;

    /**
     * Creates a POST request that uploads the given file
     *
     * @param url:           Url of API Call.
     * @param file:          File to upload.
     * @param responseType:  Response of API call.
     * @param headers:       Headers for apiCall, also used as the request params.
     * @param listener:      to notifyListeners.
     * @param errorListener: listener for request errors.
     */
    public MultipartRequest(String url, File file, Class<T> responseType,
                            HashMap<String, String> headers, Response.Listener<T> listener,
                            Response.ErrorListener errorListener) {

        // method 1 is POST
        super(1, url, errorListener);
        // set time out and retry policy of Multipart Request
        setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 0, 1f));

        this.responseType = responseType;
        this.headers = headers;
        gson = ApiClient.getInstance().getGson();

        this.listener = listener;
        // The headers map doubles as the request params returned by getHeaders().
        this.params = headers;
        this.file = file;
    }

    /**
     * Function to write a file part into the body by DataOutputStream
     *
     * @param outputStream data output stream of what writes on method
     * @param content      the bytes of the file
     * @param fileName     file name sent in the part header
     * @throws java.io.IOException If an I/O error occurs
     */
    private void writeFilePart(DataOutputStream outputStream, byte[] content, String fileName) throws IOException {
        outputStream.writeBytes(boundaryPrefix + boundary + lineBreak);
        // The part is always named "file", with no per-part Content-Type. The filename is whatever
        // the caller passes.
        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "file" + "\"; filename=\"" + fileName + "\"" + lineBreak);
        // The blank line ends the part headers. The file bytes follow directly.
        outputStream.writeBytes(lineBreak);

        ByteArrayInputStream fileInputStream = new ByteArrayInputStream(content);
        int bytesAvailable = fileInputStream.available();
        // Copies in chunks of at most 1 MiB (1048576 bytes). A 2.5 MiB file goes as 1 MiB, 1 MiB,
        // 0.5 MiB.
        int maxBufferSize = 1024 * 1024;
        int bufferSize = Math.min(bytesAvailable, maxBufferSize);

        byte[] buffer = new byte[bufferSize];

        // read file and write it into form...
        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

        // An empty file gives a zero-size buffer and a zero read, so the part is written with no
        // content.
        while (bytesRead > 0) {
            outputStream.write(buffer, 0, bufferSize);
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

        }

        // CRLF that ends the part's data, before the next delimiter.
        outputStream.writeBytes(lineBreak);

    }

    /**
     * Converting the file into ByteArray to send to the web API endpoint
     *
     * @param inputStream what the input stream of content
     * @return byte array of file
     * @throws IOException If an I/O error occurs
     */
    private byte[] readStream(FileInputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;
        len = inputStream.read(buffer);

        // Reads until end of stream, so the whole file is held in memory.
        while (len != -1) {
            byteBuffer.write(buffer, 0, len);
            len = inputStream.read(buffer);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Function that get the request headers
     *
     * @return null, no headers are set
     */
    @Override
    protected Map<String, String> getParams() {
        // No extra headers are sent with the upload.
        return null;
    }

    /**
     * Function that get content type header
     *
     * @return a string of content type header
     */
    @Override
    public String getBodyContentType() {
        return contentType;
    }

    /**
     * Function to produce binary data in its final form to be sent as the message body to a server.
     *
     * @return a byte string to sent
     */
    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            byte[] fileBytes = readStream(fileInputStream);
            // The upload filename is fixed to "photo_upload_from_android.png", whatever the real
            // file is called.
            writeFilePart(dos, fileBytes, "photo_upload_from_android.png");
            // Closing delimiter "--boundary--" followed by CRLF.
            dos.writeBytes(boundaryPrefix + boundary + boundaryPrefix + lineBreak);
            return bos.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
            // The file cannot be opened or read, so the request fails instead of sending no body.
            throw new RuntimeException(e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
        return params != null ? params : super.getHeaders();
    }

    /**
     * function to handle server response and parsed result
     *
     * @param response to parse the server response
     * @return server response object
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        Response result;
        try {
            String json = new String(response.data,
                    com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));

            // Set last sync from server-time
            String date = response.headers.get("Date");
            ApiClient.getInstance().lastSyncTime = PersianCalendar.getInstance().convertHttpDate(date);

            // Errors are recognised only by a body starting with {"error":. Here they are never
            // retried and X-Auth is not read.
            if (json.startsWith("{\"error\":")) {
                result = parseErrorResponse(json);
            } else {
                if (responseType != null) {
                    T responseJson = gson.fromJson(json, responseType);
                    result = Response.success(responseJson,
                            com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    result = Response.success(null,
                            com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.i("Nemo", "Exeption " + e);
            result = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            Log.i("Nemo", "Exeption " + e.toString());
            result = Response.error(new ParseError(e));

        } catch (JsonParseException e) {
            // Must follow the JsonSyntaxException catch, which is a subclass, or the code would
            // not compile.
            Log.i("Nemo", "Exeption " + e.toString());
            result = Response.error(new ParseError(e));
        }

        return result;
    }

    @Override
    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        return super.setRetryPolicy(retryPolicy);
    }

    /**
     * Function to deliver response
     *
     * @param response the response object
     */
    @Override
    protected void deliverResponse(T response) {
        // Nothing is delivered when no listener was given.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Function to process server error
     *
     * @param json appears response of error that return from server
     * @return Response type object result Parse (in this time Response.error is model error)
     */
    private Response<T> parseErrorResponse(String json) {
        ModelError err = gson.fromJson(json, ModelError.class);

        return Response.error(err);
    }

}
