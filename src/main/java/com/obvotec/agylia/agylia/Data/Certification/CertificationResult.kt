/*
 * Pairs certificate and certification lists, both starting empty rather than null.
 */
package com.obvotec.agylia.agylia.Data.Certification

class CertificationResult {
    var certificates: ArrayList<Certificate> = arrayListOf()

    var certifications: ArrayList<Certification> = arrayListOf()
}
