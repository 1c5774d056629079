/*
 * Wraps uid, item id and status in params, sending the item id under the name ref.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint

class UpdateItemBody(uid:String,itemId:String,status:String)
{
    inner class Body(var uid:String,var ref:String,var status:String)
    internal var params:Body
    init {
        params= Body(uid,itemId,status)
    }
}
