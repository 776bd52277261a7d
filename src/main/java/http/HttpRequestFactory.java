/*
 * Creates HttpRequest objects for a URL and its query parameters.
 */
package http;

import java.util.Map;

public class HttpRequestFactory {
    public HttpRequest createRequest(String url, Map<String, String> params) {
        return new HttpRequest(url, params);
    }
}
