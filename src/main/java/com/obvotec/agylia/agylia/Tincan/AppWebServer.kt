/*
 * Runs an embedded NanoHTTPD server that serves static files from two directories and answers a
 * small part of the Tin Can (xAPI) API. Each request enters through serve, which hands its headers
 * and path to respond. respond strips the query string and routes by path prefix, either to
 * serveFile, which applies byte ranges and ETags, or to handleTinCanRequest. Statements and
 * activity state are passed to cache services taken from the activity's application object rather
 * than created here. Any route that does not match gets a plain-text 404.
 */
package com.obvotec.agylia.agylia.Tincan

import android.util.Log
import com.obvotec.agylia.agylia.BaseActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.Collections
import java.util.HashMap
import kotlin.io.readLines
import kotlin.text.Charsets
import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.NanoHTTPD
import org.nanohttpd.protocols.http.request.Method
import org.nanohttpd.protocols.http.response.IStatus
import org.nanohttpd.protocols.http.response.Response
import org.nanohttpd.protocols.http.response.Status

/**
 * The two directories are the roots for /content/ and /bridge/ paths, and either may be null.
 */
class AppWebServer(activity: BaseActivity, host:String, port: Int, contentDir: File?, bridgeDir: File?) : NanoHTTPD(host, port) {

    /**
     * Both cache services belong to the application object, so entries written here are visible
     * wherever else those same services are read.
     */
    private val m_statementCacheService: StatementCacheService = activity.agyliaApplication.statementCacheService
    private val m_stateCacheService: StateCacheService = activity.agyliaApplication.stateCacheService
    private val m_contentDir: File? = contentDir
    private val m_bridgeDir: File? = bridgeDir

    public override fun serve(session: IHTTPSession): Response {

        // NanoHTTPD lowercases header names, which is why later lookups use keys such as "range"
        // and "if-range". The map is wrapped read-only before being passed on.
        val headers = Collections.unmodifiableMap(session.getHeaders())
        val uri = session.getUri()

        return respond(headers, session, uri)
    }

    private fun respond( headers: Map<String, String>, session: IHTTPSession, uri: String): Response {
        // Remove URL arguments
        val trimmed = uri.trim { it <= ' ' }
        // The platform separator is mapped to '/' so the prefixes match, then everything from the
        // first '?' is dropped, e.g. "/content/a/b.html?x=1" becomes "/content/a/b.html".
        var uri = trimmed.replace( File.separatorChar, '/');
        if (uri.indexOf('?') >= 0) {
            uri = uri.substring(0, uri.indexOf('?'));
        }
        Log.i(TAG, "respond: Handling ${session.method} URI: ${uri}")

        if (uri.startsWith("/content/"))
        {
            // Nine characters is the length of "/content/", so the remainder is a path relative to
            // the content directory.
            val file = uri.substring(9)
            val targetFile= File(m_contentDir, file)
            // isWithinDir compares canonical paths, so a path such as "../x" that resolves outside
            // the content directory gets the same 404 as a missing file.
            if (isWithinDir(m_contentDir, targetFile) && targetFile.exists()) {
                val mimeType= getMimeTypeForFile(uri)
                val res= serveFile( headers, targetFile, mimeType)
                // File responses are sent uncompressed, and the connection is closed after each
                // one.
                res.setUseGzip( false)
                res.setKeepAlive( false)
                Log.i(TAG, "respond: ${res.status}")
                return res
            } else {
                Log.i(TAG, "respond: 404 - ${file} not found")
                return getEmptyResponse(Status.NOT_FOUND, "File not found")
            }
        }
        else if (uri.startsWith("/bridge/"))
        {
            // Same handling as /content/, with eight characters for "/bridge/" and the bridge
            // directory as the root.
            val file = uri.substring(8)
            val targetFile= File(m_bridgeDir, file)
            if (isWithinDir(m_bridgeDir, targetFile) && targetFile.exists()) {
                val mimeType= getMimeTypeForFile(uri)
                val res= serveFile( headers, targetFile, mimeType)
                res.setUseGzip( false)
                res.setKeepAlive( false)
                Log.i(TAG, "respond: ${res.status}")
                return res
            } else {
                Log.i(TAG, "respond: 404 - ${file} not found")
                return getEmptyResponse(Status.NOT_FOUND, "File not found")
            }
        }
        else if (uri.startsWith("/tincan/"))
        {
            // The remainder, e.g. "statements" or "activities/state", selects the Tin Can API.
            // CORS headers are added to every Tin Can response, including the 204 sent for OPTIONS
            // preflights.
            val tincanApi = uri.substring(8)
            val res = handleTinCanRequest( headers, session, tincanApi)
            addCORSHeader(res)
            return res
        }

        Log.i(TAG, "respond: 404 - route not handled")
        return getEmptyResponse(Status.NOT_FOUND, "Route not found")
    }

    /**
     * Builds a 200, 206, 304 or 416 response for an existing file, or a 403 if reading fails. The
     * choice depends on the Range, If-Range and If-None-Match headers, checked against an ETag
     * computed from the file.
     */
    internal fun serveFile( header: Map<String, String>, file: File, mime: String): Response {
        var res: Response

        // The ETag is the hex hash code of the path, modification time and length, so it changes
        // when the file is rewritten or resized. Any IOException, such as failing to open the
        // stream, becomes a 403.
        try {
            // Calculate etag
            val etag = Integer.toHexString((file.absolutePath + file.lastModified().toString() + "a" + file.length()).hashCode())

    // Support (simple) skipping:
            var startFrom = 0L
            // Only "bytes=start-end" with '-' after the first character is parsed. For
            // "bytes=100-", startFrom becomes 100, parsing the empty end throws and is ignored,
            // and endAt stays -1 until it is widened to the last byte. For "bytes=-500", '-' is at
            // index 0, so nothing is parsed and the range starts at 0.
            var endAt = -1L
            // range stays non-null even without the "bytes=" prefix; startFrom is then 0, so the
            // whole file goes out as a 206.
            var range = header.get( "range")
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length)
                    val minus = range.indexOf('-')
                    try {
                        if (minus > 0) {
                            startFrom = range.substring( 0, minus).toLong()
                            endAt = range.substring(minus + 1).toLong()
                        }
                    } catch (ignored: NumberFormatException) {
                    }
                }
            }

            // The range only applies when If-Range is absent or matches the etag
            val ifRange = header.get("if-range")
            // An If-Range that differs from the ETag means the range is ignored. The request then
            // gets a 304 if If-None-Match matches, otherwise a full 200.
            val headerIfRangeMissingOrMatching = ifRange == null || etag == ifRange

            val ifNoneMatch = header.get("if-none-match")
            val headerIfNoneMatchPresentAndMatching = ifNoneMatch != null && ("*" == ifNoneMatch || ifNoneMatch == etag)

            // Change return code and add Content-Range header when skipping is requested
            val fileLen = file.length()
            // Worked case: a 1000-byte file with "bytes=100-199" gives newLen 100 and
            // "Content-Range: bytes 100-199/1000". With "bytes=100-", endAt becomes 999 and newLen
            // 900.
            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                if (headerIfNoneMatchPresentAndMatching) {
                    res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "")
                    res.addHeader("ETag", etag)
                } else {
                    if (endAt < 0) {
                        endAt = fileLen - 1
                    }
                    var newLen = endAt - startFrom + 1
                    // An end before the start, e.g. "bytes=500-100", clamps the length to 0
                    // instead of letting it go negative.
                    if (newLen < 0) {
                        newLen = 0
                    }

                    val fis = FileInputStream( file)
                    // The stream is moved to startFrom so that the response's newLen bytes begin
                    // at the requested offset.
                    fis.skip(startFrom)


                    res = Response.newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, fis, newLen)
                    res.addHeader("Accept-Ranges", "bytes")
                    res.addHeader("Content-Length", "" + newLen)
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" +
                            endAt + "/" + fileLen)
                    res.addHeader("ETag", etag)
                }
            } else if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                res = newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "")
                res.addHeader("Content-Range", "bytes */$fileLen")
                res.addHeader("ETag", etag)
            } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                // With no range, an If-None-Match that matches or is "*" means the client's copy
                // is current, so no body is sent.
                res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "")
                res.addHeader("ETag", etag)
            } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                res = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "")
                res.addHeader("ETag", etag)
            } else {
                // Full-file fallback: no range, or an If-Range mismatch, in either case without a
                // matching If-None-Match.
                res = newFixedFileResponse( file, mime)
                res.addHeader("Content-Length", "" + fileLen)
                res.addHeader("ETag", etag)
            }
        } catch (ioe: IOException) {
            res = getForbiddenResponse("Reading file failed.")
        }

        return res
    }

    /**
     * Opens the whole file for a 200 response. A FileNotFoundException is an IOException, so
     * serveFile's handler turns it into a 403.
     */
    @Throws(FileNotFoundException::class)
    private fun newFixedFileResponse( file: File, mime: String): Response {

        val res= Response.newFixedLengthResponse(Status.OK, mime, FileInputStream( file), file.length().toInt().toLong())

        addAcceptRangesHeader(res)
        return res
    }

    /**
     * serveFile returns this 403 when reading a file fails.
     */
    protected fun getForbiddenResponse(s: String): Response {
        return Response.newFixedLengthResponse(
                Status.FORBIDDEN, "text/plain", "FORBIDDEN: $s")
    }

    /**
     * Answers OPTIONS with an empty 204 before touching the body. Otherwise it reads the body,
     * applies any method override and dispatches on the API path; anything not handled ends in a
     * 404.
     */
    private fun handleTinCanRequest( headers: Map<String, String>, session: IHTTPSession, uri: String): Response {
        val files = HashMap<String, String>()
        if (session.method === Method.OPTIONS){
            val response = Response.newFixedLengthResponse("")
            response.setStatus(Status.NO_CONTENT)
            return response
        }

        try {
            // NanoHTTPD's parseBody stores a PUT body in a temporary file whose path goes under
            // "content". A POST body that is not form-encoded goes under "postData". Failures are
            // only printed, and the request continues with whatever was parsed.
            session.parseBody( files)
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: NanoHTTPD.ResponseException) {
            e.printStackTrace()
        }
        // read after parseBody, which adds the form-encoded body's params
        val parameters= session.parms

        var method = session.method
        var statementOrState: String? = null
        if ( files.containsKey("content")) {
            statementOrState = try {
                readFile( files.getValue( "content"))
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }
        else if ( files.containsKey("postData"))
        {
            statementOrState = files.get( "postData")
        }
        // A POST may override its method through the "method" parameter
        if (method === Method.POST && parameters.containsKey("method")) {
            // A "content" form parameter replaces any body read above. For example, a POST with
            // method=PUT&content={...} is treated as a PUT of that content. A method value other
            // than GET, PUT or POST leaves it a POST.
            if (parameters.containsKey("content")) {
                statementOrState = parameters["content"]
            }

            val pMethod = parameters["method"]
            if (pMethod.equals("GET")) {
                method = Method.GET
            } else if (pMethod.equals("PUT")) {
                method = Method.PUT
            } else if (pMethod.equals("POST")) {
                method = Method.POST
            }
        }
        // POST and PUT on statements both hand the JSON to the statement cache and answer 204. A
        // GET is not handled here and falls through to the final 404.
        if (uri.equals("statements", ignoreCase = true)) {
            if (method === Method.POST) {
                if (statementOrState == null) {
                    Log.w(TAG, "handleTinCanRequest: statements API with null statement?")
                }

                Log.d("AWS", "Received POST statement: ${statementOrState!!}")
                m_statementCacheService.CacheStatementsJson(statementOrState)
                return getEmptyResponse(Status.NO_CONTENT, "")
            } else if (method === Method.PUT) {
                if (statementOrState == null) {
                    Log.w(TAG, "handleTinCanRequest: statements API with null statement?")
                }

                m_statementCacheService.CacheStatementsJson( statementOrState!!)
                return getEmptyResponse(Status.NO_CONTENT, "")
            }
        }
        else if (uri.equals("activities/state", ignoreCase = true)) {
            // A missing registration is stored and looked up as an empty registration. Without a
            // stateId nothing below applies, and the request gets the final 404.
            val activityId = parameters["activityId"]
            val stateId = parameters["stateId"]
            var registration = parameters["registration"]
            if (registration == null){
                registration = ""
            }
            if (stateId != null)
            {
                if (method === Method.PUT || method === Method.POST )
                {
                    //TODO: Handle If-Match, If-Unmodified-Since, If-None-Match, and If-Modified-Since
                    //TODO: Handle content-type of state (though TinCan states should always by application/json ?)

                    m_stateCacheService.SetCachedState( activityId!!, stateId, registration, headers["content-type"] ?: error(""), statementOrState!!)
                    return getEmptyResponse(Status.NO_CONTENT, "")
                }
                else if (method === Method.GET)
                {
                    //TODO: Multiple-Retrieve Request
                    //TODO: If-Match, If-None-Match, and Since are valid headers for GET
                    val state= m_stateCacheService.GetCachedState( activityId!!, stateId, registration)
                    // A stored state is returned with the MIME type it was saved with, which
                    // SetCachedState took from the request's content-type header.
                    return if (state == null) {
                        getEmptyResponse(Status.NOT_FOUND, "State not found")
                    } else {
                        Response.newFixedLengthResponse(Status.OK, state.stateMimeType, state.stateBody)
                    }
                }
            }
        }


        // Reached for unknown API paths, unhandled methods, and state requests without a stateId.
        return getEmptyResponse(Status.NOT_FOUND, "TinCan not implemented yet")
    }

    /**
     * A plain-text response with msg as its body, used for 204 and 404 results alike.
     */
    private fun getEmptyResponse( status: IStatus, msg: String): Response {
        val res= Response.newFixedLengthResponse( status, "text/plain", msg)
        addAcceptRangesHeader(res)
        return res
    }

    private fun addAcceptRangesHeader( res: Response) {
        res.addHeader("Accept-Ranges", "bytes")

    }

    /**
     * True when the target's canonical path is the base itself or lies under it. The separator
     * added to the prefix stops a sibling such as "/data/content2" from matching the base
     * "/data/content". A resolution error counts as outside.
     */
    private fun isWithinDir( base: File?, target: File): Boolean {
        return try {
            val basePath = (base ?: File("")).canonicalFile.path
            val targetPath = target.canonicalFile.path
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            targetPath == basePath || targetPath.startsWith(prefix)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Lets any origin call the Tin Can endpoints with the listed methods and xAPI headers.
     */
    private fun addCORSHeader( response: Response) {
        response.addHeader("Access-Control-Allow-Origin", "*")
        response.addHeader("Access-Control-Allow-Methods", "PUT,POST,GET")
        response.addHeader(
                "Access-Control-Allow-Headers",
                "X-Experience-API-Version, Authorization, origin, content-type, etag"
        )
    }


    private fun createResponse( status: IStatus, mimeType: String, message: InputStream, totalBytes: Long): Response {
        val res = Response.newFixedLengthResponse( status, mimeType, message, totalBytes)

        addAcceptRangesHeader(res)
        return res
    }


    @Throws(IOException::class)
    private fun readFile( fileName: String): String {
        // Lines are rejoined with the platform line separator, so line endings are normalised and
        // a trailing newline is not kept.
        val NL = System.getProperty("line.separator")!!
        return File( fileName).readLines(Charsets.UTF_8).joinToString(NL)
    }

    companion object {
        private var TAG = "AppWebServer"

        /**
         * Adds Accept-Ranges to every response it builds. serveFile uses it for its 304 and 416
         * replies.
         */
        fun newFixedLengthResponse( status: IStatus, mimeType: String, message: String): Response {
            val res = Response.newFixedLengthResponse( status, mimeType, message)
            res.addHeader("Accept-Ranges", "bytes")
            return res
        }
    }
}
