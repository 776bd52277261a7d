package http;

import java.util.Map;

public class HttpRequestFactory {
    public HttpRequest createRequest(String str, Map<String, String> map) {
        return new HttpRequest(str, map);
    }
}
