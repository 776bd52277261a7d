/*
 * Builds and sends a single HTTP GET. The parameters are encoded into a query string appended to
 * the base URL, the stored headers are added, and the whole response body is read as UTF-8 text.
 * execute returns an HttpResponse even for error statuses and throws only on I/O failure. Headers
 * take effect only if addHeader is called before execute.
 */
package http;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import log.Logger;

public class HttpRequest {
    public final Map<String, String> headers;
    public final Map<String, String> params;
    public final String url;

    public HttpRequest(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap<>();
    }

    /**
     * Produces key=value pairs joined by "&" in the map's iteration order. Values are encoded with
     * Uri.encode but keys are not, and a null value becomes empty. For example, {q: "a b", p:
     * null} gives "q=a%20b&p=", and an empty map gives "".
     */
    public final String buildQuery(Map<String, String> map) {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        if (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            stringBuilder.append(entry.getKey() + "=" + (entry.getValue() != null ? Uri.encode(entry.getValue()) : ""));
            while (it.hasNext()) {
                entry = it.next();
                stringBuilder.append("&").append(entry.getKey() + "=" + (entry.getValue() != null ? Uri.encode(entry.getValue()) : ""));
            }
        }
        return stringBuilder.toString();
    }

    public final String appendQuery(String url, Map<String, String> params) {
        String queryString = buildQuery(params);
        if (queryString.isEmpty()) {
            return url;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(url);
        if (url.contains("?")) {
            if (url.endsWith("&")) {
                stringBuilder.append(queryString);
            } else {
                stringBuilder.append("&" + queryString);
            }
        } else {
            stringBuilder.append("?" + queryString);
        }
        return stringBuilder.toString();
    }

    public HttpResponse execute() throws IOException {
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        String result = null;
        int statusCode = -1;
        try {
            String requestUrl = appendQuery(this.url, this.params);
            Logger.tag("HttpRequest").info("GET Request URL: " + requestUrl);
            URL urlObj = new URL(requestUrl);
            urlConnection = (HttpURLConnection) urlObj.openConnection();
            // Both connecting and reading time out after 10 seconds; a timeout surfaces as an
            // IOException from execute.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
            for (Map.Entry<String, String> header : this.headers.entrySet()) {
                urlConnection.addRequestProperty(header.getKey(), header.getValue());
            }
            urlConnection.connect();
            statusCode = urlConnection.getResponseCode();
            // A status of 400 or above reads the error stream. That stream may be null, and then
            // the response body stays null.
            inputStream = statusCode >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();
            if (inputStream != null) {
                result = readStream(inputStream);
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return new HttpResponse(statusCode, result);
    }

    /**
     * Adding the same name again replaces the earlier value. The method returns this so calls can
     * be chained.
     */
    public HttpRequest addHeader(String name, String value) {
        this.headers.put(name, value);
        return this;
    }

    /**
     * Reads in 8192-character chunks until the end of the stream; closing the stream is left to
     * the caller.
     */
    public final String readStream(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        char[] buffer = new char[8192];
        StringBuilder stringBuilder = new StringBuilder();
        while (true) {
            int charsRead = bufferedReader.read(buffer);
            if (charsRead != -1) {
                stringBuilder.append(buffer, 0, charsRead);
            } else {
                return stringBuilder.toString();
            }
        }
    }
}
