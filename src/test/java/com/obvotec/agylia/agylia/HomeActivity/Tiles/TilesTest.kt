/*
 * Runs a Robolectric test of the tiles Home that the default settings give. After launch and
 * sign-in, the app is expected to open on the focused course and to show an Explore item in the
 * bottom navigation. The test then taps one tile of each kind: a playlist opens a detail list, a
 * playlist item opens its course, and a link leaves the app. The RecyclerView is scrolled before
 * each tap so that the tile is laid out and findable by its text.
 */
package com.obvotec.agylia.agylia.HomeActivity.Tiles

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.signInAlice
import com.obvotec.agylia.agylia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Phone

@RunWith(RobolectricTestRunner::class)
class TilesTest {
    @get:Rule val phone = Phone()

    private fun home() {
        phone.launch()
        ok(phone.waitFor(60.0) { phone.current is HomeActivity })
    }

    private fun signIn() = phone.signInAlice()

    private fun ok(done: Boolean) = assertTrue(phone.screen(), done)
    private fun shows(text: String) = phone.waitFor { phone.screen().contains(text) }
    private fun scrollTo(position: Int) = phone.current!!.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(position).also { phone.pump(0.3) }
    private fun menu() = phone.current!!.findViewById<BottomNavigationView>(R.id.navigation).menu

    @Test fun signedInTilesStartOnTheFocusedCourseAndEachTileActs() {
        home()
        signIn()
        ok(shows("fragment FocusedTinCanFragment"))
        // Signed in with tiles on, the menu gains Explore next to the four items that
        // HomeScreenTest sees.
        assertEquals(listOf("Home", "Explore", "Search", "Notifications", "Storage"), (0 until menu().size()).map { menu().getItem(it).title.toString() })
        ok(phone.tap("tile_fragment_nav"))
        ok(shows("fragment TileFragment") && shows("In progress"))
        // playlist: the detail lists the category
        scrollTo(2)
        ok(phone.tap("Safety"))
        ok(shows("fragment TileDetailFragment") && shows("Evacuation map"))
        ok(phone.tap("Evacuation map"))
        ok(phone.waitFor { !phone.screen().contains("fragment TileDetailFragment") })
        // Two backs: one from the opened item and one from the detail list, back to the tiles.
        phone.back()
        phone.back()
        ok(shows("fragment TileFragment"))
        // playlistitem: the static row's entry opens its course
        scrollTo(3)
        ok(phone.tap("Your first course"))
        ok(phone.waitFor { !phone.screen().contains("fragment TileFragment") })
        phone.back()
        ok(shows("fragment TileFragment"))
        // link (last: the page opens in another app)
        scrollTo(5)
        ok(phone.tap("Read the latest"))
        // The page is checked through the data of the last intent that left the app.
        assertEquals("https://www.example.com/news", phone.outside.last().data.toString())
    }
}
