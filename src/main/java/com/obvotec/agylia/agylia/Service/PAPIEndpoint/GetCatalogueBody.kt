package com.obvotec.agylia.agylia.Service.PAPIEndpoint

/**
 * Request for a user's catalogue; also reused by getLearnerCertificates, so both get the same
 * empty-uid fallback.
 */
class GetCatalogueBody(uid: String)
{
    inner class Body(var uid:String)

    internal var params:Body

    init
    {
        // An empty uid falls back to the generic app user
        params = Body(if(uid.isEmpty()) "AppUser" else uid)
    }
}
