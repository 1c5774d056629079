/*
 * Gson model for a coordinate lookup response.
 */
package com.obvotec.agylia.agylia.Service.PostcodeService

import java.util.ArrayList

class LatLonResult {
    var status:String = ""
    /**
     * Stays null when the response carries no result entry.
     */
    var result: ArrayList<PostcodeData> ?= null

}
