package com.obvotec.agylia.agylia.StartUpActivity

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.R
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.device.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    companion object {
        @BeforeClass @JvmStatic fun device() = AndroidKeyStoreProvider.install()
    }

    @Test fun theLauncherStartsTheAppOnTheSplashScreen() {
        val activity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        assertTrue(RuntimeEnvironment.getApplication() is AgyliaApplication)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.your_placeholder) is SplashFragment)
    }
}
