/*
 * Static factories that throw NullPointerException on a null URL before building an HttpRequest,
 * each passing its own fixed number to the constructor.
 */
package com.taldelin.core.http;

public class HttpRequestFactory {
    public static HttpRequest get(String url) {
        checkNotNull(url);
        return new HttpRequest(url, 1);
    }

    /**
     * post hands appId, token and body to setParams, put hands only the body, and get sets no
     * parameters.
     */
    public static HttpRequest post(String url, String appId, String token,
                                   String body) {
        checkNotNull(url);
        HttpRequest request = new HttpRequest(url, 5);
        request.setParams(appId, token, body);
        return request;
    }

    public static HttpRequest put(String url, String body) {
        checkNotNull(url);
        HttpRequest request = new HttpRequest(url, 7);
        request.setParams(body);
        return request;
    }

    private static void checkNotNull(String ref) {
        if (ref == null) {
            throw new NullPointerException();
        }
    }
}
