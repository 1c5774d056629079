/*
 * Wraps the uid of the user whose password is reset in params.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint

class ResetUserPasswordBody(uid:String)
{
    inner class Body(var uid: String)

    internal var params:Body
    init{
        params = Body(uid)
    }

}
