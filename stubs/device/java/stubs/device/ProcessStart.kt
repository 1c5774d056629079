// The device's part: what a new app process has before its Application is created, for every Robolectric
// run (tests and the launcher): the OS keystore provider, the VM's name as Retrofit reads it, spinners that select
// as on a phone, and no library singleton or cache left from a former run.
package stubs.device

import androidx.core.content.FileProvider
import com.squareup.picasso.Picasso
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class ProcessStart : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreProvider.install()
        // a phone's VM is Dalvik (ART): Retrofit then hands its callbacks to the main thread
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Class.forName("retrofit2.Platform")
        System.setProperty("java.vm.name", vm)
        // a spinner reports a selection with its row's view, after layout, as on a phone
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // the first start in this JVM has none yet (and Picasso's class needs the main looper first)
        if (started) Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // the FileProvider's roots are the former run's files dir until a new process reads them again
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // nor the former process's databases in memory: they are read from their files again
        listOf("STORES", "OWNERS").forEach {
            (Class.forName("io.realm.Store").getDeclaredField(it).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
        started = true
    }

    companion object {
        private var started = false
    }
}
