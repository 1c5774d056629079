// Stand-in for org.nanohttpd.protocols.http.request.Method (3.0 layout, never released): the request methods of the served fi.iki.elonen.NanoHTTPD.Method 2.3.1, by name.
package org.nanohttpd.protocols.http.request;

public enum Method {
    GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK
}
