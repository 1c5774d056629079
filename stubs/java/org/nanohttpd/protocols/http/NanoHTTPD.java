// Stand-in for org.nanohttpd.protocols.http.NanoHTTPD (3.0 layout, never released): hands each request on to the served fi.iki.elonen.NanoHTTPD 2.3.1.
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.Map;

import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Response;

public abstract class NanoHTTPD {

    /**
     * Only the message and the 2.3.1 exception as cause are kept, with no getStatus, unlike
     * NanoHTTPD's ResponseException, which carries the status to answer with.
     */
    public static final class ResponseException extends Exception {
        ResponseException(fi.iki.elonen.NanoHTTPD.ResponseException cause) {
            super(cause.getMessage(), cause);
        }
    }

    private final fi.iki.elonen.NanoHTTPD server;
    // 2.3.1 overrides the gzip choice after serve(), on the same thread; this keeps the response so that setUseGzip holds.
    private final ThreadLocal<Response> served = new ThreadLocal<>();

    public NanoHTTPD(String hostname, int port) {
        server = new fi.iki.elonen.NanoHTTPD(hostname, port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                org.nanohttpd.protocols.http.response.Response response = NanoHTTPD.this.serve(new Session(session));
                served.set(response);
                return response.served();
            }

            @Override
            protected boolean useGzipWhenAccepted(fi.iki.elonen.NanoHTTPD.Response response) {
                Boolean useGzip = served.get().getUseGzip();
                served.remove();
                return useGzip != null ? useGzip : super.useGzipWhenAccepted(response);
            }
        };
    }

    protected abstract Response serve(IHTTPSession session);

    public static String getMimeTypeForFile(String uri) {
        return fi.iki.elonen.NanoHTTPD.getMimeTypeForFile(uri);
    }

    public final int getListeningPort() {
        return server.getListeningPort();
    }

    public final boolean isAlive() {
        return server.isAlive();
    }

    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    private static final class Session implements IHTTPSession {
        private final fi.iki.elonen.NanoHTTPD.IHTTPSession session;

        Session(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
            this.session = session;
        }

        @Override
        public Map<String, String> getHeaders() {
            return session.getHeaders();
        }

        @Override
        public String getUri() {
            return session.getUri();
        }

        @Override
        public Method getMethod() {
            return Method.valueOf(session.getMethod().name());
        }

        @Override
        @SuppressWarnings("deprecation")
        public Map<String, String> getParms() {
            return session.getParms();
        }

        @Override
        public void parseBody(Map<String, String> files) throws IOException, ResponseException {
            try {
                session.parseBody(files);
            } catch (fi.iki.elonen.NanoHTTPD.ResponseException e) {
                throw new ResponseException(e);
            }
        }
    }
}
