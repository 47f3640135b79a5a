package com.evlarix.android

import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelStore
import com.evlarix.android.audio.IncomingBlurtBehavior
import com.evlarix.android.audio.NotificationSoundChoice
import com.evlarix.android.audio.TranscriptState
import com.evlarix.stubs.devices.ClipExtractorStandIn
import com.evlarix.stubs.devices.HeadsetButtonStandIn
import com.evlarix.stubs.devices.MicrophoneStandIn
import com.evlarix.stubs.relay.RelayServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/** Alice uses the app; Bob (and Carol) are other phones, all contacts on the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicrophoneStandIn::class, HeadsetButtonStandIn::class, ClipExtractorStandIn::class])
class VoiceTest {
    @get:Rule
    val compose = mainActivityRule()
    /**
     * JUnit makes a new instance per test, so each test gets its own relay on a freshly picked
     * port, started as the field is built.
     */
    private val relay = RelayServer()
    private val relayUrl = relay.start()
    private lateinit var bob: EvlarixViewModel
    /**
     * A getter, so each read goes through the rule's current activity rather than a copy taken at
     * construction.
     */
    private val alice get() = compose.activity.viewModel
    /**
     * Filled by the create listener set in twoContacts. It holds every MediaPlayer shadow made
     * from then on, on any phone, so tests can count or inspect what played.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * Each phone made by contact, kept so stopPhonesAndRelay can clear them.
     */
    private val phones = mutableListOf<EvlarixViewModel>()

    @Before
    fun twoContacts() {
        // Each MediaPlayer reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        compose.registerThroughUi("alice", relayUrl)
        compose.waitForText("ws connected")
        // Bob exists and is online for Alice in every test.
        bob = contact("bob")
    }

    /** The other phones' apps close, so none of them reconnects into a later test. */
    @After
    fun stopPhonesAndRelay() {
        // The store is throwaway and the keys only need to be distinct; its clear() is what
        // reaches each phone's view model.
        ViewModelStore().apply { phones.forEachIndexed { i, vm -> put("$i", vm) } }.clear()
        relay.shutdown()
    }

    /** Waits on the view models' state; the main looper runs meanwhile. */
    private fun waitUntil(condition: () -> Boolean) = waitFor(15_000, condition)

    /** Another phone that Alice adds and that approves. */
    private fun contact(name: String): EvlarixViewModel {
        // The new phone is registered and connected before Alice asks to add it.
        val vm = Phone(name).registeredViewModel(relayUrl).also { phones += it }
        alice.addContact(name)
        // single() asserts the phone got exactly one request before approving it.
        waitUntil { vm.state.value.incomingRequests.isNotEmpty() }
        vm.approveRequest(vm.state.value.incomingRequests.single().id)
        // Approval counts only once Alice's screen shows the row, for example "BOB · online".
        compose.waitForText("${name.uppercase()} · online")
        return vm
    }

    /**
     * Taps a contact's row to select it; tests tap several rows to pick several recipients.
     */
    private fun select(name: String) = compose.onNodeWithText("${name.uppercase()} · online").performClick()

    private val ptt get() = compose.onNodeWithContentDescription("Push to talk")

    /** Holds push-to-talk until the mic records [clip], then lets go. */
    private fun talk(clip: ByteArray) {
        MicrophoneStandIn.clip = clip
        ptt.performTouchInput { down(center) }
        waitUntil { MicrophoneStandIn.recording }
        ptt.performTouchInput { up() }
    }

    /**
     * Only inbox items that have a file.
     */
    private fun clips(vm: EvlarixViewModel) = vm.state.value.inbox.mapNotNull { it.file }

    /** [phone] records [clip] for Alice and sends it, as its push-to-talk does; no beeps around it. */
    private fun talkToAlice(phone: EvlarixViewModel, clip: ByteArray) {
        phone.setBeepsBeforeRecord(0)
        phone.setBeepsAfterRecord(0)
        // The phone's directory must list Alice before she can be selected.
        waitUntil { phone.state.value.directory.any { it.userid == "alice" } }
        // The toggle flips selection, so it runs only when Alice is not already selected.
        if ("alice" !in phone.state.value.selectedRecipientIds) {
            phone.toggleRecipientSelection(phone.state.value.directory.single { it.userid == "alice" })
        }
        MicrophoneStandIn.clip = clip
        phone.startRecording()
        waitUntil { MicrophoneStandIn.recording }
        phone.stopRecordingAndSend()
    }

    @Test
    fun pushToTalkSendsTheClipAndBobPlaysAndListsIt() {
        select("bob")
        // The button label changes from "Hold to talk" to "Release to send" while pressed.
        compose.onNodeWithText("Hold to\ntalk").assertExists()
        MicrophoneStandIn.clip = byteArrayOf(1, 2, 3)
        ptt.performTouchInput { down(center) }
        waitUntil { MicrophoneStandIn.recording }
        compose.onNodeWithText("Release\nto send").assertExists()
        ptt.performTouchInput { up() }
        waitUntil { clips(bob).isNotEmpty() }
        val file = clips(bob).single()
        // The bytes arrive in Bob's file unchanged.
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
        assertEquals("alice", bob.state.value.inbox.single().fromUserid)
        // Bob's default behaviour plays the clip at once: exactly one player, started, with the
        // speakerphone on.
        waitUntil { players.singleOrNull()?.state == ShadowMediaPlayer.State.STARTED }
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java).isSpeakerphoneOn)
    }

    @Test
    fun aPerUserOverrideToVibrateBeatsPlayingImmediately() {
        // Set on Bob's phone for clips from Alice.
        bob.setPerUserNotification("alice", PerUserNotificationOverride(behavior = IncomingBlurtBehavior.VIBRATE))
        select("bob")
        talk(byteArrayOf(4))
        val vibrator = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator::class.java))
        waitUntil { vibrator.pattern?.isNotEmpty() == true }
        // The clip is still stored, yet no MediaPlayer was made at all.
        assertEquals(1, clips(bob).size)
        assertEquals(emptyList<ShadowMediaPlayer>(), players)
    }

    @Test
    fun twoSelectedRecipientsGetOneClipEach() {
        val carol = contact("carol")
        select("bob")
        select("carol")
        talk(byteArrayOf(5))
        // One send with two rows selected gives each recipient its own copy.
        waitUntil { clips(bob).size == 1 && clips(carol).size == 1 }
        assertArrayEquals(byteArrayOf(5), clips(carol).single().readBytes())
    }

    @Test
    fun theRecordingLimitStopsAndSends() {
        select("bob")
        MicrophoneStandIn.clip = byteArrayOf(6)
        // Pressed and never released; the app's recording limit must end the recording and send
        // it.
        ptt.performTouchInput { down(center) }
        waitUntil { clips(bob).isNotEmpty() }
        assertFalse(alice.state.value.isRecording)
    }

    @Test
    fun aHeadsetButtonPressStartsAndStopsASend() {
        // Enabling it must activate a media session before button presses reach the app.
        alice.setBtPttEnabled(true)
        waitUntil { HeadsetButtonStandIn.armed }
        select("bob")
        MicrophoneStandIn.clip = byteArrayOf(7)
        HeadsetButtonStandIn.buttonDown()
        waitUntil { MicrophoneStandIn.recording }
        HeadsetButtonStandIn.buttonUp()
        waitUntil { clips(bob).isNotEmpty() }
    }

    @Test
    fun voxSendsAboveTheThresholdAndNotBelow() {
        select("bob")
        MicrophoneStandIn.clip = byteArrayOf(8)
        // 20·log10(100/32767) ≈ −50.3.
        MicrophoneStandIn.level = 100 // about -50 dBFS, under the -34 dBFS threshold
        alice.setVoxEnabled(true)
        waitUntil { MicrophoneStandIn.recording } // the level monitor listens
        // This gives VOX a second of quiet input in which it must neither transmit nor send.
        Thread.sleep(1_000)
        compose.waitForIdle()
        assertFalse(alice.state.value.voxTransmitting)
        assertEquals(emptyMap<String, Any>(), alice.state.value.sentReceipts)
        // 20·log10(20000/32767) ≈ −4.3.
        MicrophoneStandIn.level = 20_000 // about -4 dBFS
        waitUntil { alice.state.value.voxTransmitting }
        // Back to quiet ends the transmission, and the clip recorded while loud is sent.
        MicrophoneStandIn.level = 100
        waitUntil { clips(bob).isNotEmpty() }
        assertFalse(alice.state.value.voxTransmitting)
    }

    @Test
    fun withTranscriptionOnBobsItemGetsTheRecognizersText() {
        bob.setTranscribeVoice(true)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        select("bob")
        talk(byteArrayOf(9))
        // A recognizer holding an intent means Bob's app has started recognition, so results can
        // be delivered.
        waitUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent } != null }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("over and out")) })
        val id = bob.state.value.inbox.single().id
        // The transcript is keyed by the inbox item's id.
        waitUntil { bob.state.value.transcripts[id] == TranscriptState.Done("over and out", isReal = true) }
    }

    @Test
    fun pastTheRetentionCountTheOldestClipIsPruned() {
        bob.setVoiceRetentionItems(2)
        select("bob")
        for (n in 1..3) {
            talk(byteArrayOf(n.toByte()))
            // With n = 1, 2, 3 the inbox holds 1, 2, 2 items, and the newest file's first byte is
            // n.
            waitUntil { bob.state.value.inbox.size == minOf(n, 2) && clips(bob).last().readBytes()[0] == n.toByte() }
        }
        assertEquals(listOf(2, 3), clips(bob).map { it.readBytes()[0].toInt() })
        // Two files remain in the clip directory, so pruning deleted clip 1's file along with its
        // item.
        assertEquals(2, clips(bob).first().parentFile!!.listFiles()!!.size)
    }

    @Test
    fun releasingWithNoRecipientGivesAStatusAndSendsNothing() {
        talk(byteArrayOf(10))
        // No row was selected, so the app reports this and sends nothing.
        compose.waitForText("Pick a recipient first; nothing was sent.")
        assertEquals(emptyMap<String, Any>(), alice.state.value.sentReceipts)
    }

    @Test
    fun aClipReceivedWithTranscriptionOffIsTranscribedFromHistoryAndAFailedTryRetried() {
        // Alice never turned transcription on, so the clip arrives untranscribed and is
        // transcribed on request from History.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        talkToAlice(bob, byteArrayOf(11))
        waitUntil { clips(alice).isNotEmpty() }
        compose.onNodeWithText("History").performClick()
        compose.onNodeWithText("Transcribe").performScrollTo().performClick()
        waitUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent } != null }
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // ERROR_NO_MATCH is a platform constant; the UI shows its number in the message below.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        compose.waitForText("No transcript: speech recognizer error ${SpeechRecognizer.ERROR_NO_MATCH}")
        compose.onNodeWithText("Transcribe").performScrollTo().performClick()
        // The retry uses a new recognizer, told apart from the failed one by identity.
        waitUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer().let { it !== first && shadowOf(it).lastRecognizerIntent != null } }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("copy that")) })
        compose.waitForText("Transcript: copy that")
    }

    @Test
    fun aSoundSetOnOneContactsDetailAlertsTheirClipsWhileAnotherContactGetsTheGlobalSound() {
        val carol = contact("carol")
        // An 8-byte file under Alice's files directory; the assertions look only at its URI.
        val bell = Uri.fromFile(File(RuntimeEnvironment.getApplication().filesDir, "bell.ogg").apply { writeBytes(ByteArray(8)) })
        alice.setPickedSoundFile(bell)
        alice.setNotificationBehavior(IncomingBlurtBehavior.NOTIFY_SOUND)
        compose.onNodeWithContentDescription("Details of bob").performClick()
        // Sets the picked file as Bob's per-contact sound in Alice's details screen.
        compose.onNodeWithText(NotificationSoundChoice.PICKED_FILE.label).performScrollTo().performClick()
        waitUntil { alice.state.value.perUserNotification["bob"]?.sound == NotificationSoundChoice.PICKED_FILE }
        val pcmAlerts = AtomicInteger()
        // Counts PCM written to any AudioTrack, the path the global sound shows up on in this
        // test.
        ShadowAudioTrack.addAudioDataListener { _, _, _ -> pcmAlerts.incrementAndGet() }
        talkToAlice(bob, byteArrayOf(12))
        waitUntil { players.any { it.sourceUri == bell } }
        // Bob's clip alerts with the bell through MediaPlayer, and no PCM is written.
        assertEquals(0, pcmAlerts.get())
        talkToAlice(carol, byteArrayOf(13))
        waitUntil { pcmAlerts.get() > 0 }
        // Carol's clip alerted through PCM, and the bell still played only for Bob's clip.
        assertEquals(1, players.count { it.sourceUri == bell })
    }

    @Test
    fun playedReceiptsReachTheSenderOnlyFromAContactWhoConsents() {
        val carol = contact("carol")
        bob.setPlayedReceiptsConsent(true)
        bob.setNotificationBehavior(IncomingBlurtBehavior.NOTHING)
        // The relay must hold Bob's consent before any played report arrives, or it would drop the
        // report.
        waitUntil { relay.user("bob")!!.playedReceiptsConsent }
        select("bob")
        select("carol")
        talk(byteArrayOf(14))
        waitUntil { clips(bob).size == 1 && players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        // Bob replays the one clip twice.
        repeat(2) { bob.replay(bob.state.value.inbox.single()) }
        compose.onNodeWithText("History").performClick()
        compose.waitForText("Voice to BOB: played")
        // Carol never consented, so her entry stays at delivered; the relay drops played reports
        // from users without consent.
        compose.onNodeWithText("Voice to CAROL: delivered").assertExists()
    }

    @Test
    fun clipsTheInboxCapDropsLeaveTheDiskWithTheirItems() {
        alice.setInboxMaxItems(2)
        for (n in 21..23) {
            talkToAlice(bob, byteArrayOf(n.toByte()))
            // Waits for the clip whose first byte is n to be on disk.
            waitUntil { clips(alice).any { it.exists() && it.readBytes()[0] == n.toByte() } }
        }
        // A cap of 2 over clips 21, 22 and 23 drops 21. Only two files remain, so its file went
        // with it.
        assertEquals(listOf(22, 23), clips(alice).map { it.readBytes()[0].toInt() })
        assertEquals(2, clips(alice).first().parentFile!!.listFiles()!!.size)
    }
}
