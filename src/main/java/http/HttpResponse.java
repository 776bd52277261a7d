/*
 * Holds the status code and body text returned by HttpRequest.execute; the body is null when no
 * response stream was available.
 */
package http;

public class HttpResponse {
    public final String body;
    public final int statusCode;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public String getBody() {
        return this.body;
    }

    public int getStatusCode() {
        return this.statusCode;
    }
}
