package http;

public class HttpResponse {
    public final String body;
    public final int statusCode;

    public HttpResponse(int i, String str) {
        this.statusCode = i;
        this.body = str;
    }

    public String getBody() {
        return this.body;
    }

    public int getStatusCode() {
        return this.statusCode;
    }
}
