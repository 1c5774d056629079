package androidx.databinding

/**
 * The component interface the data-binding compiler would generate; the app's one binding layout uses
 * no binding adapters, so it has no members.
 */
interface DataBindingComponent
