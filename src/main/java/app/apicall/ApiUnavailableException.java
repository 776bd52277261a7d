/*
 * A separate subtype of ApiCallException, so callers can catch this case apart from other API call
 * failures.
 */
package app.apicall;

import api.ApiCallException;

public class ApiUnavailableException extends ApiCallException {
    public ApiUnavailableException(String s) {
    }
}
