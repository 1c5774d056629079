/*
 * Feeds a RecyclerView with certificate rows. Each row shows a name and a localized date, and a
 * tap opens that certificate as a PDF. setCertificates stores the list and triggers a full rebind,
 * then onCreateViewHolder inflates a data-bound item layout that onBindViewHolder fills. When the
 * list is null or empty, getItemCount reports one row, so a single placeholder message is shown
 * instead. addContext must be called before a placeholder bind or a tap, since both read the
 * stored activity.
 */
package com.example.databinding.adapter

import android.content.Intent
import android.os.SystemClock
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.SafeClickListener
import com.obvotec.agylia.agylia.Data.Certification.Certification
import com.obvotec.agylia.agylia.PDFRenderActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.databinding.CertificateItemLayoutBinding

import java.text.SimpleDateFormat
import java.util.Locale

class CertificateDataAdapter : RecyclerView.Adapter<CertificateDataAdapter.CertificateViewHolder>() {
    /**
     * Null until setCertificates is called; null and empty are both treated as the placeholder
     * case.
     */
    private var certificates: List<Certification>? = null
    private var homeActivity: BaseActivity? = null
    /**
     * Shared by all rows, so a tap on any row within a second of the last accepted tap is dropped.
     */
    private var lastClickTime: Long = 0

    class CertificateViewHolder(val binding: CertificateItemLayoutBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CertificateViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val binding: CertificateItemLayoutBinding = DataBindingUtil.inflate(inflater, R.layout.certificate_item_layout, viewGroup, false)

        return CertificateViewHolder(binding)
    }

    override fun onBindViewHolder(
        certificateViewHolder: CertificateViewHolder,
        position: Int
    ) {
        // Position is 0 here, the lone placeholder row; its drawables are cleared so no icon sits
        // beside the message.
        if (certificates.isNullOrEmpty()) {
            certificateViewHolder.binding.name = homeActivity!!.resources.getString(R.string.no_certificates)
            certificateViewHolder.itemView.findViewById<TextView>(R.id.cert_name).setCompoundDrawables(null, null, null, null)
        } else {
            val certification = certificates!![position]
            // Timestamps must match this pattern, with literal T and Z and three millisecond
            // digits, or parse throws ParseException.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
            val finalDate = sdf.parse(certificates!![position].timestamp)
            // Uses the device locale's medium style, so the same parsed date reads differently per
            // locale.
            val mediumDateFormat = DateFormat.getMediumDateFormat(certificateViewHolder.itemView.context)
            certificateViewHolder.binding.name = certification.name
            if (!certificates.isNullOrEmpty()) {
                certificateViewHolder.binding.date = mediumDateFormat.format(finalDate)
                certificateViewHolder.itemView.setSafeOnClickListener{ goToCertificate(certification) }
            }
        }

    }

    fun addContext(baseActivity: BaseActivity) {
        homeActivity = baseActivity
    }

    fun goToCertificate(cert: Certification) {
        /// Preventing multiple clicks, using threshold of 1 second
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return
        }

        lastClickTime = SystemClock.elapsedRealtime()

        // Opening a PDF file
        val userUID = (homeActivity?.application as AgyliaApplication).userProfileService.userUID
        val intent = Intent(homeActivity, PDFRenderActivity::class.java)
        intent.putExtra("UID", userUID)
        intent.putExtra("CERTID", cert.certificationId)
        homeActivity?.startActivity(intent)
    }



    /**
     * Declared as a member extension, so it can be called only within this adapter.
     */
    fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
        val safeClickListener = SafeClickListener {
            onSafeClick(it)
        }
        setOnClickListener(safeClickListener)
    }

    /**
     * Returns 1 for a null or empty list so that the placeholder row gets bound.
     */
    override fun getItemCount(): Int {
        if (certificates.isNullOrEmpty()) {
            return 1
        }
        return certificates!!.size
    }

    fun setCertificates(certificates: List<Certification>){
        this.certificates = certificates
        notifyDataSetChanged()
    }
}
