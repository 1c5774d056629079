// Stand-in for org.nanohttpd.protocols.http.response.Response (3.0 layout, never released): wraps a response of the served fi.iki.elonen.NanoHTTPD 2.3.1.
package org.nanohttpd.protocols.http.response;

import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

public class Response {
    private final NanoHTTPD.Response response;
    private Boolean useGzip;

    private Response(NanoHTTPD.Response response) {
        this.response = response;
    }

    public static Response newFixedLengthResponse(IStatus status, String mimeType, InputStream data, long totalBytes) {
        return new Response(NanoHTTPD.newFixedLengthResponse(status, mimeType, data, totalBytes));
    }

    public static Response newFixedLengthResponse(IStatus status, String mimeType, String txt) {
        return new Response(NanoHTTPD.newFixedLengthResponse(status, mimeType, txt));
    }

    public static Response newFixedLengthResponse(String msg) {
        return newFixedLengthResponse(Status.OK, NanoHTTPD.MIME_HTML, msg);
    }

    /** The served 2.3.1 response, which the server writes out. */
    public NanoHTTPD.Response served() {
        return response;
    }

    public IStatus getStatus() {
        return (IStatus) response.getStatus();
    }

    public void setStatus(IStatus status) {
        response.setStatus(status);
    }

    public void addHeader(String name, String value) {
        response.addHeader(name, value);
    }

    public void setKeepAlive(boolean useKeepAlive) {
        response.setKeepAlive(useKeepAlive);
    }

    public void setUseGzip(boolean useGzip) {
        this.useGzip = useGzip;
    }

    /** The choice made by setUseGzip, or null when none was made. */
    public Boolean getUseGzip() {
        return useGzip;
    }
}
