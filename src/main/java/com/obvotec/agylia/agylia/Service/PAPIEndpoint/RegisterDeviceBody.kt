/*
 * Builds the nested params object once, at construction, from the four device values passed in.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint

class RegisterDeviceBody(platform:String,name:String,uid: String, token:String)
{

    var params: Body = Body(platform,name,uid,token)
    inner class Body(var platform: String,var name:String,var uid:String,var token:String)
}
