/*
 * Shows the learner's certifications in a vertical list. `onCreateView` inflates the layout.
 * `onViewCreated` then builds the adapter, subscribes it to the view model's LiveData, sets up the
 * list and calls `refresh`. Each result the view model posts replaces the adapter's
 * certifications. The done button goes back through the activity's back handling.
 */
package com.obvotec.agylia.agylia.HomeActivity.Certification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextView
import com.obvotec.agylia.agylia.Data.Certification.Certification
import com.obvotec.agylia.agylia.R
import com.example.databinding.adapter.CertificateDataAdapter

class CertificateFragment : Fragment() {
    /**
     * `viewModels()` scopes the view model to this fragment, so it and its loaded data survive
     * configuration changes.
     */
    private val viewModel: CertificateViewModel by viewModels()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.certificte_fragment_layout, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val certificateAdapter = CertificateDataAdapter()
        // The host must be a `BaseActivity`; any other activity makes this cast throw
        // `ClassCastException`.
        certificateAdapter.addContext(activity as BaseActivity)
        // Observing with `viewLifecycleOwner` stops updates once the view is destroyed. The lambda
        // reads the current value from the view model, not its argument.
        viewModel.certificates.observe(viewLifecycleOwner, Observer {
            val certifications: ArrayList<Certification>? = viewModel.certificates.value?.certifications
            certificateAdapter.setCertificates(certifications!!)
        })
        view.findViewById<TranslatedTextView>(R.id.done_btn).setOnClickListener{activity?.onBackPressed()}
        val recyclerView = view.findViewById<RecyclerView>(R.id.certs_list)
        // If the layout has no `certs_list` view, the list setup is skipped, but the observer and
        // `refresh` still run.
        if (recyclerView != null) {
            recyclerView.layoutManager = LinearLayoutManager(activity)
            recyclerView.setHasFixedSize(true)
            recyclerView.adapter = certificateAdapter
            recyclerView.addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))
        }
        // This runs after the observer is registered, so the first delivery is the initial empty
        // result and the server data follows.
        viewModel.refresh()
    }
}
