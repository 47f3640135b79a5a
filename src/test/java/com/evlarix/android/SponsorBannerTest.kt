/*
 * Tests the sponsor banner on the Talk tab, which the app fills from a local RelayServer's ad
 * endpoints. Each UI test sets what the relay serves (nothing, a valid ad, or an ad with an
 * unknown action) before Alice signs in. It then checks what the banner shows, the impressions and
 * clicks the relay logs, and the browser intent a tap opens. The last test calls adCreativeFrom
 * directly on a raw creative, with no UI.
 */
package com.evlarix.android

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evlarix.android.net.EvlarixClient
import com.evlarix.stubs.relay.RelayServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The sponsor banner on the Talk tab, served by the relay stand-in's ad endpoints (consent OFF). */
@RunWith(RobolectricTestRunner::class)
class SponsorBannerTest {
    @get:Rule
    val compose = mainActivityRule()
    private val relay = RelayServer()
    private val relayUrl = relay.start()

    @After
    fun stopRelay() = relay.shutdown()

    private fun signIn() {
        compose.registerThroughUi("alice", relayUrl)
        compose.waitForText("ws connected")
    }

    /** One more ad request, awaited, so the banner shows what the relay's answer leaves. */
    private fun fetchedAd(): AdCreative {
        // refreshAd() returns a job; joining it waits for the fetch to finish, and waitForIdle
        // lets the banner recompose before the state is read.
        runBlocking { compose.activity.viewModel.refreshAd().join() }
        compose.waitForIdle()
        return compose.activity.viewModel.state.value.currentAd
    }

    @Test
    fun withNoAdServedTheHouseAdShows() {
        signIn()
        // With nothing served, the current ad is DEFAULT_HOUSE_AD.
        assertEquals(DEFAULT_HOUSE_AD, fetchedAd())
        compose.onNodeWithText(DEFAULT_HOUSE_AD.tagline).assertExists()
    }

    @Test
    fun aServedAdShowsLogsAnImpressionAndATapOpensItsUrlAndLogsAClickWithoutLocation() {
        relay.serveAd(
            "ad-1", "Ficticia Coffee", "Two cups for one",
            hotspotsJson = """[{"region": {"left": 0, "top": 0, "right": 1, "bottom": 1}, "label": "menu",
                "action": {"type": "url", "url": "https://coffee.example/menu"}}]""",
        )
        signIn()
        compose.waitForText("Ficticia Coffee")
        compose.waitUntil(30_000) { relay.adImpressions().isNotEmpty() }
        assertEquals("alice", relay.adImpressions().first().getString("userid"))

        compose.onNodeWithText("Ficticia Coffee").performClick()
        // The intent the tap launched, taken from the application's started activities.
        val browser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://coffee.example/menu", browser.dataString)
        compose.waitUntil(30_000) { relay.adClicks().isNotEmpty() }
        val click = relay.adClicks().single()
        assertEquals(listOf("ad-1", "alice", "menu"), listOf("ad_id", "userid", "hotspot_label").map(click::getString))
        // This hotspot does not set attachLocation, so the click record carries no coordinates.
        assertFalse(click.has("lat") || click.has("lon"))
    }

    @Test
    fun aCreativeWithAnUnknownActionTypeIsSkippedAndTheBannerStays() {
        // The legacy action type "sms" is not one the app accepts, so the whole creative is
        // dropped.
        relay.serveAd("ad-2", "Ficticia Texts", "Text us", legacyActionJson = """{"type": "sms", "number": "5550100"}""")
        signIn()
        assertEquals(DEFAULT_HOUSE_AD, fetchedAd())
        compose.onNodeWithText(DEFAULT_HOUSE_AD.tagline).assertExists()
        assertEquals(0, compose.onAllNodesWithText("Ficticia Texts").fetchSemanticsNodes().size)
        // A dropped creative is never shown, so the relay logs no impression for it.
        assertEquals(emptyList<Any>(), relay.adImpressions())
    }

    @Test
    fun rawCreativeHotspotsAndLegacyActionAreParsed() {
        val raw = EvlarixClient.RawAdCreative(
            id = "ad-3", brandLine = "B", tagline = "T", imageUrl = "https://img.example/a.png", advertiserLabel = null,
            hotspotsJson = """[{"region": {"left": 0.5, "top": 0, "right": 1, "bottom": 0.5}, "label": null,
                "action": {"type": "tel", "number": "+15550100"}, "attachLocation": true},
                {"action": {"type": "directions", "lat": 52.5, "lng": 13.4, "label": "Shop"}}]""",
            legacyActionJson = """{"type": "conv", "target": "shop"}""",
        )
        val expected = AdCreative(
            id = "ad-3", imageUri = "https://img.example/a.png", brandLine = "B", tagline = "T",
            hotspots = listOf(
                AdHotspot(AdRegion(0.5f, 0f, 1f, 0.5f), null, AdAction.Tel("+15550100"), attachLocation = true),
                AdHotspot(action = AdAction.Directions(52.5, 13.4, "Shop")),
            ),
            legacyAction = AdAction.TempConnection("shop"),
        )
        assertEquals(expected, adCreativeFrom(raw))
        // A single hotspot with the unknown type "fax" makes the whole creative null.
        assertNull(adCreativeFrom(raw.copy(hotspotsJson = """[{"action": {"type": "fax"}}]""")))
    }
}
