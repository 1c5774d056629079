/*
 * Wraps an attachment ref in a nested params object for requests.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint

class GetAttachmentsBody(ref:String) {
    inner class Body(var ref:String)

    internal var params:Body

    init{
        params=Body(ref)
    }
}
