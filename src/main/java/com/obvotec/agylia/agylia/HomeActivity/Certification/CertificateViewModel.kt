/*
 * Loads the current user's certificates through `PAPIEndpoint` inside `viewModelScope`. It copies
 * each certificate's id and timestamp onto the matching certification, then publishes the whole
 * result as LiveData. The LiveData starts with an empty `CertificationResult`, so observers
 * receive a value before any request finishes.
 */
package com.obvotec.agylia.agylia.HomeActivity.Certification

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Certification.Certificate
import com.obvotec.agylia.agylia.Data.Certification.Certification
import com.obvotec.agylia.agylia.Data.Certification.CertificationResult
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint

import kotlinx.coroutines.launch

import retrofit2.await

class CertificateViewModel(application: Application) : AndroidViewModel(application){
    private val _certificates = MutableLiveData(CertificationResult())
    val certificates: LiveData<CertificationResult> = _certificates
    private val papi: PAPIEndpoint
    val userid:String
    init {
        val agyliaApplication = application as AgyliaApplication
        papi = PAPIEndpoint(agyliaApplication)
        // The user id is read once here, so a later change in `userProfileService` is not seen by
        // this view model.
        userid = agyliaApplication.userProfileService.userUID
    }
    fun refresh() {
        viewModelScope.launch {
            val certificatesCall = papi.getLearnerCertificates(userid)
            // A failed request, a null call or a null response ends here and nothing is posted.
            val certificationResult = try { certificatesCall?.await() } catch (e: Exception) { null } ?: return@launch
            // Every certificate is compared with every certification. For example, a certificate
            // with id 12 and `certificationId` 5 sets `certificationId` 12 and its timestamp on
            // the certification whose id is 5. If several certificates match one certification,
            // the last one in the list wins.
            for (certificate:Certificate in certificationResult.certificates) {
                for (certification:Certification in certificationResult.certifications) {
                    val certID = certificate.certificationId
                    val certificationID = certification.id
                    // Certifications with a null id are never matched, so they keep their own
                    // fields.
                    if (certificationID != null) {
                        if (certID == certificationID) {
                            certification.certificationId = certificate.id
                            certification.timestamp = certificate.timestamp
                        }

                    }
                }
            }

            // `postValue` delivers on the main thread, and several quick posts may be merged so
            // only the latest arrives.
            _certificates.postValue(certificationResult)

        }

    }


}
