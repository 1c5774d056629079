/*
 * Wraps ref and launch in a nested Body held as params.
 */
package com.obvotec.agylia.agylia.Service.CloudContent

class GetDownloadURLBody(launch: String, ref: String) {

    internal var params: Body = Body(ref, launch)

    inner class Body(var ref: String, var launch: String)
}
