package com.obvotec.agylia.agylia.StartUpActivity

import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Phone

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val phone = Phone()

    @Test fun onlineStartGoesFromTheSplashThroughTheConfigToHome() {
        val startup = phone.launch() as StartupActivity
        assertTrue(startup.supportFragmentManager.findFragmentById(R.id.your_placeholder) is SplashFragment)
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity })
        // the settings have tile sets, so Home starts on the tiles for a signed-out user
        assertTrue(phone.waitFor(20.0) { phone.screen().contains("fragment TileFragment") && phone.screen().contains("Create an account") })
    }
}
