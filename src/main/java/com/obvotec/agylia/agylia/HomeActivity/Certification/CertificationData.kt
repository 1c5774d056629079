/*
 * Builds a `PAPIEndpoint` from the application and requests the learner certificates for the
 * current user's UID. It logs the response and returns the held `MutableLiveData` list.
 */
package com.obvotec.agylia.agylia.HomeActivity.Certification

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Certification.Certification
import com.obvotec.agylia.agylia.Data.Certification.CertificationResult
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint

import retrofit2.await

class CertificationData(application: AgyliaApplication) {
    var application : AgyliaApplication = application
    private val certifications = ArrayList<Certification>()
    private val mutableLiveData = MutableLiveData<List<Certification>>()
    private val papi: PAPIEndpoint

    /**
     * This must be called from a coroutine. `await` suspends until the response arrives and throws
     * to the caller if the request fails. A null call logs "null". The same `MutableLiveData`
     * instance is returned on every call.
     */
    suspend fun getMutableLiveData(): MutableLiveData<List<Certification>> {
        val certificatesCall = papi.getLearnerCertificates(application.userProfileService.userUID)
        val certificationResult: CertificationResult? = certificatesCall?.await()
        Log.d(TAG, "CertificateResult " + certificationResult);
        return mutableLiveData
    }

    init {
        // This `init` runs after the `application` initializer above, so `this.application` is
        // already set when the endpoint is built.
        papi = PAPIEndpoint(this.application)
    }

    companion object {
        private var TAG = "CertificationData"
    }

}
