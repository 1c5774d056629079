// Stand-in for org.nanohttpd.protocols.http.response.IStatus (3.0 layout, never released): the served fi.iki.elonen.NanoHTTPD.Response.IStatus 2.3.1 under its 3.0 name.
package org.nanohttpd.protocols.http.response;

public interface IStatus extends fi.iki.elonen.NanoHTTPD.Response.IStatus {
}
