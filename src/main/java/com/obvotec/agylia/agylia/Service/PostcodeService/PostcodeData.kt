/*
 * Plain holder that Gson fills from one postcode record, matching each property to the JSON key of
 * the same name.
 */
package com.obvotec.agylia.agylia.Service.PostcodeService

class PostcodeData {
    /**
     * Every field defaults to an empty string, so a key absent from the response leaves "".
     */
    var postcode:String = ""
    var quality:String = ""
    var eastings:String = ""
    var northings: String = ""
    var country:String = ""
    var nhs_ha: String = ""
    /**
     * Gson's string adapter also accepts JSON numbers, so coordinates land here as text.
     */
    var longitude: String = ""
    var latitude: String = ""
    var european_electoral_region: String = ""
    var primary_care_trust: String = ""
    var region: String = ""
    var lsoa: String = ""
    var msoa: String = ""
    var incode: String = ""
    var outcode: String = ""
    var parliamentary_constituency: String = ""
    var admin_district: String = ""
    var parish: String = ""
    var admin_county: String = ""
    var admin_ward: String = ""
    var ced: String = ""
    var ccg: String = ""
    var nuts: String = ""

}
