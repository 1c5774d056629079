package com.obvotec.agylia.agylia.Service.PAPIEndpoint

/**
 * Certificate request for one ref, with keys params, uid and ref.
 */
class GetCertBody(uid:String,ref:String)
{
    inner class Body(var uid:String,var ref:String)

    internal var params:Body

    init{
        // An empty uid falls back to the generic app user
        params= Body(if(uid.isEmpty()) "AppUser" else uid,ref)
    }
}
