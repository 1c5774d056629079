// Stand-in for org.nanohttpd.protocols.http.response.Status (3.0 layout, never released): the statuses the app sends, with code and text from the served fi.iki.elonen.NanoHTTPD.Response.Status 2.3.1.
package org.nanohttpd.protocols.http.response;

public enum Status implements IStatus {
    OK, NO_CONTENT, PARTIAL_CONTENT, NOT_MODIFIED, FORBIDDEN, NOT_FOUND, RANGE_NOT_SATISFIABLE;

    private fi.iki.elonen.NanoHTTPD.Response.Status served() {
        return fi.iki.elonen.NanoHTTPD.Response.Status.valueOf(name());
    }

    @Override
    public String getDescription() {
        return served().getDescription();
    }

    @Override
    public int getRequestStatus() {
        return served().getRequestStatus();
    }
}
