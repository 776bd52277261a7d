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

    public HttpRequest(String str, Map<String, String> map) {
        this.url = str;
        this.params = map;
        this.headers = new HashMap<>();
    }

    public final String buildQuery(Map<String, String> map) {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        if (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String str = "=";
            stringBuilder.append(entry.getKey() + str + (entry.getValue() != null ? Uri.encode(entry.getValue()) : ""));
            while (it.hasNext()) {
                entry = it.next();
                StringBuilder append = stringBuilder.append("&");
                String obj = entry.getKey();
                String str2 = "=";
                String str3 = entry.getValue();
                append.append(obj + str2 + (str3 != null ? Uri.encode(str3) : ""));
            }
        }
        return stringBuilder.toString();
    }

    public final String appendQuery(String str, Map<String, String> map) {
        String queryString = buildQuery(map);
        if (queryString.isEmpty()) {
            return str;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(str);
        if (str.contains("?")) {
            if (str.endsWith("&")) {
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
            StringBuilder append = new StringBuilder().append("GET Request URL: ");
            Logger.tag("HttpRequest").info(append.append(requestUrl).toString());
            URL urlObj = new URL(requestUrl);
            urlConnection = (HttpURLConnection) urlObj.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
            for (Map.Entry<String, String> header : this.headers.entrySet()) {
                urlConnection.addRequestProperty(header.getKey(), header.getValue());
            }
            urlConnection.connect();
            statusCode = urlConnection.getResponseCode();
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

    public HttpRequest addHeader(String str, String str2) {
        this.headers.put(str, str2);
        return this;
    }

    public final String readStream(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        char[] cArr = new char[8192];
        StringBuilder stringBuilder = new StringBuilder();
        while (true) {
            int charsRead = bufferedReader.read(cArr);
            if (charsRead != -1) {
                stringBuilder.append(cArr, 0, charsRead);
            } else {
                return stringBuilder.toString();
            }
        }
    }
}
