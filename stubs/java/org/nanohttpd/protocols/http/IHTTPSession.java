// Stand-in for org.nanohttpd.protocols.http.IHTTPSession (3.0 layout, never released): the request as NanoHTTPD here hands it on from fi.iki.elonen.NanoHTTPD 2.3.1.
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.Map;

import org.nanohttpd.protocols.http.request.Method;

public interface IHTTPSession {
    Map<String, String> getHeaders();

    String getUri();

    Method getMethod();

    Map<String, String> getParms();

    void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException;
}
