/*
 * Wraps a uid, used as given, in a nested params object.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint

class GetUserInfoBody(uid: String)
{
    inner class Body( var uid:String)

    internal var params: Body

    init{
        params = Body(uid)
    }
}
