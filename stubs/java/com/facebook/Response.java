// Stand-in for the Facebook SDK's Response: tells which Request it answers.
package com.facebook;

public class Response {
    private final Request request;

    Response(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
