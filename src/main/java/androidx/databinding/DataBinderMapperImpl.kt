package androidx.databinding

import android.view.View

import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.databinding.CertificateItemLayoutBinding

/**
 * The mapper DataBindingUtil loads by name; the data-binding compiler would generate it. The app
 * has one binding layout, certificate_item_layout.
 */
class DataBinderMapperImpl : DataBinderMapper() {

    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? {
        if (layoutId == R.layout.certificate_item_layout) {
            return CertificateItemLayoutBinding(bindingComponent, view)
        }
        return null
    }

    // No binding layout has a merge root.
    override fun getDataBinder(bindingComponent: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? {
        return null
    }

    override fun getLayoutId(tag: String?): Int {
        return if (tag == "layout/certificate_item_layout_0") R.layout.certificate_item_layout else 0
    }

    override fun convertBrIdToString(localId: Int): String? {
        return CertificateItemLayoutBinding.BR_NAMES.getOrNull(localId)
    }
}
