/*
 * Runs Robolectric tests of the Home rows, the see-all and search screens, and the bottom
 * navigation against the served settings. A shared sign-in helper drives the login dialog and
 * waits for the new Home the app restarts into. Tests that need rows instead of tiles overlay the
 * served settings before launch, and an @After step puts the previous settings back. Most
 * assertions read the screen dump, whose lines look like "[id] text". Others read views directly,
 * scrolling a list first so that the wanted item is laid out. The last test checks the row sort
 * order and stop-word removal without the UI.
 */
package com.obvotec.agylia.agylia.HomeActivity

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemSort
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeItemRow
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeViewFragment
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.TokenLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Phone
import java.time.Instant
import java.util.TimeZone

/** Signs alice in through the login dialog, up to the new Home the app restarts into. */
internal fun Phone.signInAlice() {
    // Kept so that the wait below needs a different HomeActivity instance, not the one the dialog
    // was opened on.
    val before = current
    (current as HomeActivity).loginController.showLoginDialog(false)
    assertTrue(screen(), waitFor { screen().contains("fragment AuthLoginDialogFragment") })
    (current as HomeActivity).loginController.performAuthenticate("alice", "Alice#2026")
    assertTrue(screen(), waitFor(60.0) { current is HomeActivity && current !== before && (app as AgyliaApplication).userProfileService.isSignedIn() })
}

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val phone = Phone()
    private val app get() = phone.app as AgyliaApplication
    /**
     * Holds the settings JSON that was served before this test's overlay, so that restoreSettings
     * can serve it again; it stays null when no overlay was applied.
     */
    private var restore: String? = null

    /** The served settings, on the server's own class (the test's copy of the class is the sandbox's). */
    private fun settings(json: String) = ClassLoader.getSystemClassLoader().loadClass("stubs.server.StubServer")
        .getMethod("settings", String::class.java).invoke(null, json) as String

    /**
     * Runs after every test, so that an overlay does not leak into the next test that shares the
     * server.
     */
    @After fun restoreSettings() { restore?.let { settings(it) } }

    /** Starts the app to Home; [overlay] sets keys of the served settings first. */
    private fun home(overlay: String? = null): HomeActivity {
        // settings returns the JSON it replaces, and that value is what the @After step restores.
        overlay?.let { restore = settings(it) }
        phone.launch()
        ok(phone.waitFor(60.0) { phone.current is HomeActivity })
        return phone.current as HomeActivity
    }

    private fun signIn() = phone.signInAlice()

    private fun ok(done: Boolean) = assertTrue(phone.screen(), done)
    private fun shows(text: String) = phone.waitFor { phone.screen().contains(text) }
    /**
     * A dump line "[title] Safety" becomes "Safety" for the id "title". Lines of other ids are
     * dropped, and the list keeps screen order.
     */
    private fun texts(id: String) = phone.screen().lines().map { it.trim() }.filter { it.startsWith("[$id] ") }.map { it.substringAfter("] ") }
    /** Scrolls the tiles (or the home rows) to that position. */
    private fun scrollTo(position: Int, list: Int = R.id.recyclerView) = phone.current!!.findViewById<RecyclerView>(list).scrollToPosition(position).also { phone.pump(0.3) }
    /** The home row under that title, and the card titles it shows. */
    private fun row(title: String): View {
        phone.waitFor { phone.find(title) != null }
        // The title's view is found first. The loop then climbs its parents until one contains a
        // card list, and that ancestor is the row.
        var v: View = phone.find(title)!!
        while (v.findViewById<RecyclerView>(R.id.home_item_list) == null) v = v.parent as View
        return v
    }
    /**
     * Only attached children are read, so cards outside the laid-out part of the row are missing;
     * callers scroll first and compare with take(n).
     */
    private fun cards(title: String) = row(title).findViewById<RecyclerView>(R.id.home_item_list).let { r ->
        (0 until r.childCount).mapNotNull { r.getChildAt(it).findViewById<TextView>(R.id.item_name)?.text?.toString() } }
    private fun menu() = phone.current!!.findViewById<BottomNavigationView>(R.id.navigation).menu

    @Test fun homeRowsShowTheSettingsRowsSortedAndSeeAllAndCardsOpenItems() {
        // With the tile-home key nulled, the app is expected to open on the rows Home rather than
        // on tiles.
        home("""{"tile-home": null}""")
        ok(shows("fragment HomeViewFragment"))
        // signed out: the static row is hidden, the footer offers the log-in
        assertFalse(phone.screen().contains("Featured"))
        // The footer is laid out only after scrolling the rows list down to it.
        scrollTo(5, R.id.home_item_list)
        ok(phone.screen().contains("[user_btn_txt] Log In"))
        // one video, padded with shadow cards to five
        assertEquals(5, row("Watch and listen").findViewById<RecyclerView>(R.id.home_item_list).adapter!!.itemCount)
        // "Safety" is the category row, oldest created first
        scrollTo(3, R.id.home_item_list)
        // take(2) because later cards of the row may not be attached.
        assertEquals(listOf("First aid workshop", "Health and safety policy"), cards("Safety").take(2))
        row("Safety").findViewById<View>(R.id.see_all_txt).performClick()
        ok(shows("fragment SeeAllFragment"))
        assertEquals("Safety", texts("title").last())
        // see all sorts by each key it knows (not "created") and reverses only a descending one: the category's order
        assertEquals(listOf("Evacuation map", "Fire safety basics", "First aid workshop"), texts("content_title").take(3))
        ok(phone.scroll("see_all_items"))
        ok(phone.tap("Health and safety policy"))
        ok(phone.waitFor { !phone.screen().contains("fragment SeeAllFragment") })
        // Two backs are needed: one leaves the opened item and one leaves see all, before Home's
        // rows are shown again.
        phone.back()
        phone.back()
        ok(shows("fragment HomeViewFragment"))
        scrollTo(4, R.id.home_item_list)
        ok(phone.tap("Site tour"))
        ok(phone.waitFor { !phone.screen().contains("fragment HomeViewFragment") })
    }

    @Test fun signedInRowsAddTheStaticAndDynamicRowsAndRefreshRebuildsThem() {
        home("""{"tile-home": null}""")
        signIn()
        // A signed-in user adds the Featured row, and the footer's log-in button must be gone.
        ok(shows("fragment HomeViewFragment") && shows("Featured"))
        assertFalse(phone.screen().contains("[user_btn_txt]"))
        // Featured by priority
        assertEquals(listOf("Welcome to the team", "Safety induction"), cards("Featured"))
        // the pull to refresh
        val swipe = phone.current!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The refresh indicator is set by hand and the sync is started directly, so the test can
        // wait for the sync to clear the indicator.
        swipe.isRefreshing = true
        // Home's first fragment hosts the rows fragment as its first child, so the fragment is
        // reached through two fragment managers.
        val fragment = (phone.current as HomeActivity).supportFragmentManager.fragments[0].childFragmentManager.fragments[0] as HomeViewFragment
        fragment.startSync()
        ok(phone.waitFor(30.0) { !swipe.isRefreshing })
        // see all of the static row: by priority, ascending
        scrollTo(1, R.id.home_item_list)
        row("Featured").findViewById<View>(R.id.see_all_txt).performClick()
        ok(shows("fragment SeeAllFragment"))
        // Featured's see all keeps ascending priority and includes an entry beyond the two cards
        // checked above.
        assertEquals(listOf("Welcome to the team", "Safety induction", "Company news"), texts("content_title"))
        ok(phone.scroll("see_all_items"))
        ok(phone.tap("Forum"))
        ok(shows("fragment ForumFragment"))
    }

    @Test fun searchListsTypesAndCategoriesAndFindsItemsByWords() {
        home()
        ok(phone.tap("search_fragment_nav"))
        ok(shows("fragment SearchFragment"))
        // The search screen's type and category lists share the item_txt id, so one read covers
        // both lists and their headings.
        val lists = texts("item_txt")
        ok(lists.containsAll(listOf("Types", "Course", "PDF", "Video", "Categories", "Safety", "Skills")))
        // A type that has no content is expected to be left out of the Types list.
        assertFalse(lists.contains("Events"))
        ok(phone.tap("PDF"))
        ok(shows("fragment SeeAllFragment"))
        assertEquals(listOf("Health and safety policy"), texts("content_title"))
        phone.back()
        ok(shows("fragment SearchFragment"))
        ok(phone.tap("search_txt"))
        ok(phone.type("search_src_text", "handbook"))
        // A title word finds every item that contains it, in this order.
        ok(phone.waitFor { texts("content_title") == listOf("Employee handbook", "Team lead path") })
        // a description word; a stop word of a description finds nothing
        ok(phone.type("search_src_text", "alarm"))
        ok(phone.waitFor { texts("content_title") == listOf("Fire safety basics") })
        // "who" is dropped as a stop word, so the query is empty and the no-result message shows.
        ok(phone.type("search_src_text", "who"))
        ok(shows("Nothing matches your search"))
        // a lookup still pending when the field is cleared finds nothing
        (phone.find("search_src_text") as EditText).apply { setText("audio"); setText("") }
        // The pump lets the pending lookup finish; its result must not be listed under the empty
        // field.
        phone.pump(0.5)
        assertEquals(emptyList<String>(), texts("content_title"))
        ok(phone.type("search_src_text", "audio"))
        ok(phone.waitFor { texts("content_title") == listOf("Morning briefing") })
        ok(phone.tap("Morning briefing"))
        ok(phone.waitFor { !phone.screen().contains("fragment SearchFragment") })
    }

    @Test fun bottomNavigationFollowsTheSettingsAndTheNetwork() {
        home("""{"tile-home": null}""")
        // Four items without Explore, because tiles are off; TilesTest expects five with Explore
        // when they are on.
        assertEquals(listOf("Home", "Search", "Notifications", "Storage"), (0 until menu().size()).map { menu().getItem(it).title.toString() })
        // Going offline is expected to switch to Storage and disable Home and Search; they come
        // back once the network returns.
        phone.network(false)
        ok(shows("fragment ManageStorageFragment"))
        assertFalse(menu().findItem(R.id.home_fragment_nav).isEnabled || menu().findItem(R.id.search_fragment_nav).isEnabled)
        phone.network(true)
        ok(phone.waitFor { menu().findItem(R.id.home_fragment_nav).isEnabled })
    }

    @Test fun rowsSortByEachKeyInTurnAndSearchTextDropsStopWords() {
        // Dates are set as strings in two formats: modified without milliseconds and created with
        // them.
        fun entry(title: String, priority: Int, modified: String, created: String) = HomeItemEntry().apply {
            this.title = title; priorityOrder = priority; this.modified = modified; this.created = created
        }
        fun sort(key: String, ascending: String) = HomeItemSort().apply { this.key = key; this.ascending = ascending }
        val row = HomeItemRow()
        row.entries.addAll(listOf(entry("a", 2, "2026-01-03T00:00:00Z", "2026-01-01T00:00:00.000Z"),
            entry("b", 3, "2026-01-01T00:00:00Z", "2026-01-02T00:00:00.000Z"), entry("c", 1, "2026-01-02T00:00:00Z", "2026-01-03T00:00:00.000Z")))
        row.sortType.add(sort("priority", "true"))
        // Ascending priority gives c(1), a(2), b(3), so the order is "cab".
        row.doSort()
        assertEquals("cab", row.entries.joinToString("") { it.title })
        row.sortType.add(sort("modified", "false"))
        // The keys are applied in turn and the last one wins: descending modified gives a (Jan 3),
        // c (Jan 2), b (Jan 1), so the order is "acb" even though priority comes first.
        row.doSort()
        assertEquals("acb", row.entries.joinToString("") { it.title })
        row.sortType.clear(); row.sortType.add(sort("created", "false"))
        // With only descending created left, c (Jan 3), b (Jan 2), a (Jan 1) gives "cba".
        row.doSort()
        assertEquals("cba", row.entries.joinToString("") { it.title })
        // the dates are UTC on a device in any zone
        val zone = TimeZone.getDefault()
        // A non-UTC default zone shows whether the date parsing depends on the device zone;
        // finally restores the old zone even if the assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            val a = row.entries.single { it.title == "a" }
            assertEquals(listOf(Instant.parse("2026-01-03T00:00:00Z"), Instant.parse("2026-01-01T00:00:00Z")), listOf(a.modifiedDate.toInstant(), a.createdDate.toInstant()))
        } finally { TimeZone.setDefault(zone) }
        // Removing "the" may leave extra spaces, so the result is trimmed and its whitespace
        // collapsed before the comparison.
        assertEquals("quick brown fox", TokenLoader.removeStopWords(phone.app, "the quick brown fox").trim().replace(Regex("\\s+"), " "))
    }
}
