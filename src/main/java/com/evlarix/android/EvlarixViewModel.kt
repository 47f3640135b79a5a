package com.evlarix.android

import android.app.Application
import android.util.Log
import com.evlarix.android.ack.NakAction
import com.evlarix.android.ack.OutboxStore
import com.evlarix.android.ack.RetryWorker
import com.evlarix.android.ack.SentReceiptStore
import com.evlarix.android.antispam.AntiSpamStore
import com.evlarix.android.blurt.DeleteResponseHandler
import com.evlarix.android.blurt.KIND_DELETE_RESPONSE
import com.evlarix.android.blurt.KIND_TEXT
import com.evlarix.android.blurt.decodeDeleteResponse
import com.evlarix.android.blurt.decodeText
import com.evlarix.android.blurt.encodeText
import com.evlarix.android.blurt.sniffKindFromPlaintext
import com.evlarix.android.crypto.InboundRoute
import com.evlarix.android.crypto.Kex
import com.evlarix.android.crypto.KexEnvelope
import com.evlarix.android.crypto.KexNegotiator
import com.evlarix.android.crypto.KexPendingException
import com.evlarix.android.crypto.KexStateStore
import com.evlarix.android.crypto.PeerDirectoryEntry
import com.evlarix.android.crypto.PendingOutbox
import com.evlarix.android.crypto.Tcae1
import com.evlarix.android.crypto.Tcae1PinStore
import com.evlarix.android.crypto.Tcae1ReplayStore
import com.evlarix.android.net.BlurtNakException
import com.evlarix.android.net.MESSAGE_TYPE_VOICE
import com.evlarix.android.net.RecipientGoneException
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.Base64
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evlarix.android.blurt.OptionsPromptMessage
import com.evlarix.android.blurt.TextMessage
import com.evlarix.android.audio.IncomingBlurtBehavior
import com.evlarix.android.audio.NotificationSoundChoice
import com.evlarix.android.net.ConnectionEvent
import com.evlarix.android.net.DirectoryEntry
import com.evlarix.android.net.EvlarixClient
import com.evlarix.android.net.IncomingBlurt
import com.evlarix.android.net.RegisteredUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.WebSocket
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.evlarix.android.audio.AlertSounds
import com.evlarix.android.audio.AudioPlayer
import com.evlarix.android.audio.AudioRecorder
import com.evlarix.android.audio.BtPttController
import com.evlarix.android.audio.ClipTranscriber
import com.evlarix.android.audio.RetainedVoiceRef
import com.evlarix.android.audio.StoredTranscript
import com.evlarix.android.audio.TranscriptState
import com.evlarix.android.audio.TranscriptStore
import com.evlarix.android.audio.TranscriptionFlows
import com.evlarix.android.audio.VoiceRetentionPolicy
import com.evlarix.android.audio.VoiceStore
import com.evlarix.android.audio.VoxController
import com.evlarix.android.audio.VoxMonitor
import com.evlarix.android.audio.voiceItemsToPrune
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val DEFAULT_SERVER_URL = "https://server.example"
private const val PREFS_NAME = "evlarix"
private const val TCAE1_KEX_LOG_TAG = "EvlarixKex"

// Identity and server.
private const val KEY_USERID = "userid"
private const val KEY_SERVER = "serverUrl"
private const val KEY_PUB = "publicKey"
private const val KEY_PRIV = "privateKey"
private const val KEY_HANDLE = "handle"
/**
 * This is a prefix; the full preference key is formed by appending a suffix to it.
 */
private const val KEY_CUTOVER_FAILURE_PREFIX = "tcae1_cutover_failure_v1_"

// Notify settings.
private const val KEY_PICKED_URI = "notify_picked_uri_v1"
private const val KEY_PICKED_NAME = "notify_picked_name_v1"
private const val KEY_CUSTOM_MORSE_TEXT = "notify_custom_morse_text_v1"
private const val KEY_NOTIFY_BEHAVIOR = "notify_behavior_v1"
private const val KEY_RECORD_DURATION_SEC = "notify_record_duration_sec_v1"
private const val KEY_RECORD_WHILE_LISTENING = "record_while_listening_v1"
private const val KEY_NOTIFY_SOUND = "notify_sound_v1"

// Bluetooth push-to-talk.
private const val KEY_BT_PTT_ENABLED = "bt_ptt_enabled_v1"
private const val KEY_BT_PTT_MODE = "bt_ptt_mode_v1"

// Background connection.
private const val KEY_KEEP_CONNECTED = "keep_connected_in_background_v1"

// Set when the keep-connected service was stopped because its notification was disabled.
private const val KEY_KEEP_CONNECTED_DISABLED_BY_NOTIF =
    "keep_connected_disabled_by_notif"

// Inbox and voice retention.
private const val KEY_INBOX_MAX_ITEMS = "inbox_max_items_v1"
private const val KEY_VOICE_RETENTION_ITEMS = "voice_retention_items_v1"
private const val KEY_TRANSCRIBE_VOICE = "transcribe_voice_v1"

// Voice-activated transmission.
private const val KEY_VOX_ENABLED = "vox_enabled_v1"

private const val KEY_VOICE_RETENTION_AGE_MIN = "voice_retention_age_min_v1"
private const val KEY_VOX_THRESHOLD_DBFS = "vox_threshold_dbfs_v1"
private const val KEY_VOX_HANGOVER_MS = "vox_hangover_ms_v1"

// SOS audio-evidence and discreet-mode settings.
private const val KEY_SOS_AUDIO_EVIDENCE = "sos_audio_evidence_v1"
private const val KEY_SOS_DISCREET_SCREEN = "sos_discreet_screen_v1"

// Beeps around recording and playback.
private const val KEY_BEEPS_BEFORE_RECORD = "beeps_before_record_v1"
private const val KEY_BEEPS_AFTER_RECORD = "beeps_after_record_v1"
private const val KEY_BEEPS_BEFORE_PLAY = "beeps_before_play_v1"
private const val KEY_BEEPS_AFTER_PLAY = "beeps_after_play_v1"
private const val KEY_BEEP_STYLE = "beep_style_v1"
private const val KEY_NOTIFY_ON_CHANGE_DEFAULT =
    "compose_options_notify_on_change_default_v1"

// SMS gateway.
private const val KEY_SMS_GATEWAY_ENABLED = "sms_gateway_enabled_v1"
private const val KEY_SMS_GATEWAY_HOST = "sms_gateway_host_v1"
private const val KEY_SMS_GATEWAY_PORT = "sms_gateway_port_v1"
private const val KEY_SMS_GATEWAY_TOKEN = "sms_gateway_token_v1"
private const val KEY_SMS_GATEWAY_RELAY_BINDING_ID = "sms_gateway_relay_binding_id_v2"
private const val KEY_SMS_GATEWAY_ALLOWED_SENDERS =
    "sms_gateway_allowed_senders_v1"
private const val KEY_SMS_GATEWAY_ALLOWED_SENDER_LEGACY =
    "sms_gateway_allowed_sender_v1"

// Contacts.
private const val KEY_CONTACT_USERIDS = "contactUserids"
private const val KEY_PARENT_USERIDS = "parentUserids"
private const val KEY_BLOCKED_USERIDS = "blockedUserids"

// Per-user notify override.
private const val KEY_PER_USER_NOTIFY = "per_user_notify_v1"

// Location-sharing.
private const val KEY_LOCATION_ON = "locationOn"
private const val KEY_LOCATION_SHARED_WITH = "locationSharedWith"

// Ads.
private const val KEY_AD_LOCATION_CONSENT = "ad_location_consent_v1"

// Played-receipts.
private const val KEY_PLAYED_RECEIPTS_CONSENT = "played_receipts_consent_v1"

// Delays between successive SMS acknowledgement lookups.
private val SMS_ACK_LOOKUP_BACKOFF_MS = longArrayOf(1000L, 2000L, 5000L, 8000L, 8000L)

// Wait before reconnecting a failed WebSocket.
private const val WS_RECONNECT_DELAY_MS = 5000L

/**
 * The app's single view model: identities, the relay client and its WebSocket, and the UI state.
 * Bodies split out of it live in the files beside this one as extension functions.
 */
class EvlarixViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val identityRepository = IdentityRepository(prefs)

    // The server URL the user entered wins over the built-in defaults.
    internal val _state = MutableStateFlow(
        UiState(serverUrl = prefs.getString(KEY_SERVER, null) ?: DEFAULT_SERVER_URL),
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Client for the active identity's server (or the entered server before registration). */
    internal var client = EvlarixClient(_state.value.serverUrl)
    private var webSocket: WebSocket? = null
    private var heartbeat: Job? = null
    private var retryWorker: RetryWorker? = null
    private val inboxRepository = InboxRepository(app)
    // Bumped per connect, so events of a replaced socket are ignored.
    private var wsGeneration = 0


    /** Runs [block] off the main thread: the client's calls block. */
    private fun launchIo(block: suspend CoroutineScope.() -> Unit) =
        viewModelScope.launch(Dispatchers.IO, block = block)

    /** Registers a new identity on [serverUrl]; on success it becomes the active one. */
    fun register(userid: String, handle: String, dob: String, serverUrl: String) {
        val cleanServer = serverUrl.trim().trimEnd('/')
        prefs.edit().putString(KEY_SERVER, cleanServer).apply()
        client = EvlarixClient(cleanServer)
        _state.update { it.copy(serverUrl = cleanServer, status = "Registering…") }
        val request = RegisterRequest(this, userid.trim(), handle.trim(), dob.trim())
        viewModelScope.launch {
            try {
                val user = withContext(Dispatchers.IO, request)
                val stored = StoredIdentity(
                    id = UUID.randomUUID().toString(),
                    label = user.handle,
                    serverUrl = cleanServer,
                    userid = user.userid,
                    handle = user.handle,
                    publicKey = user.publicKey,
                    privateKey = user.privateKey,
                    dob = user.dob,
                )
                val saved = IdentityRepository.Snapshot(
                    activeId = stored.id,
                    identities = identityRepository.loadOrMigrate().identities + stored,
                )
                identityRepository.save(saved)
                _state.update { it.copy(identities = saved.identities, activeIdentityId = stored.id) }
                activate(stored)
            } catch (e: Exception) {
                _state.update { it.copy(status = "Registration failed: ${e.message}") }
            }
        }
    }

    /** Makes [stored] the signed-in identity: its client, its state, its WebSocket. */
    private fun activate(stored: StoredIdentity) {
        client = EvlarixClient(stored.serverUrl)
        val user = stored.toRegisteredUser()
        _state.update {
            it.copy(
                identity = user,
                serverUrl = stored.serverUrl,
                status = "Signed in as ${stored.handle}",
                contactUserids = stored.contactUserids,
                parentUserids = stored.parentUserids,
                blockedUserids = stored.blockedUserids,
                locationSharedWith = stored.locationSharedWith,
                locationOn = stored.locationOn,
            )
        }
        _state.update { it.copy(inbox = inboxRepository.load(stored.id), sentReceipts = sentReceiptsFor(user.userid).stateMap()) }
        onVoiceSignIn(stored)
        connectWs(user)
        retryWorker?.stop()
        retryWorker = RetryWorker(outboxFor(user.userid), sendOne = { item -> retrySendBlurt(item, user.userid) })
            .also { it.start(CoroutineScope(viewModelScope.coroutineContext + Dispatchers.IO)) }
        launchIo {
            runCatching { driveProvisioning(stored) }
            runCatching { reconcileBlocksWith(user) }.getOrNull()?.let { blocked ->
                updateActiveIdentity { it.copy(blockedUserids = blocked) }
            }
            refreshDirectory()
            refreshRequests()
        }
    }

    /** Applies [change] to the active stored identity, persists it and mirrors its sets in the state. */
    private fun updateActiveIdentity(change: (StoredIdentity) -> StoredIdentity) = synchronized(identityRepository) {
        val snapshot = identityRepository.loadOrMigrate()
        val active = snapshot.active() ?: return@synchronized
        val changed = change(active)
        val saved = snapshot.copy(identities = snapshot.identities.map { if (it.id == active.id) changed else it })
        identityRepository.save(saved)
        _state.update {
            it.copy(
                identities = saved.identities,
                contactUserids = changed.contactUserids,
                blockedUserids = changed.blockedUserids,
                locationSharedWith = changed.locationSharedWith,
                locationOn = changed.locationOn,
            )
        }
    }

    private fun addContacts(vararg userids: String) =
        updateActiveIdentity { it.copy(contactUserids = it.contactUserids + userids) }

    // ---- Contacts -------------------------------------------------------------------------

    /** Reloads the directory (who exists, who is online). */
    internal suspend fun refreshDirectory() {
        val me = _state.value.identity ?: return
        runCatching { refreshDirectory(this, me.userid) }.onSuccess { entries ->
            _state.update { s ->
                s.copy(
                    directory = entries,
                    contactStatus = entries.associate { it.userid to if (it.online) "online" else "offline" },
                )
            }
        }
    }

    /** Reloads the pending incoming and outgoing connection requests. */
    internal suspend fun refreshRequests() {
        val me = _state.value.identity ?: return
        runCatching { refreshRequests(this, me) }.onSuccess { (incoming, outgoing) ->
            _state.update { it.copy(incomingRequests = incoming, outgoingRequests = outgoing) }
        }
    }

    /** Asks [userid] to become a contact; [UiState.addContactStatus] tells how it went. */
    fun addContact(userid: String) {
        val me = _state.value.identity ?: return
        val trimmed = userid.trim()
        if (trimmed.isEmpty()) {
            _state.update { it.copy(addContactStatus = "Enter a userid to add.") }
            return
        }
        launchIo {
            val status = try {
                val target = lookupTargetUser(trimmed, me)
                if (target == null) {
                    "There is no user called $trimmed."
                } else {
                    requestConnectionAttempt(me, target)
                    refreshRequests()
                    "Request sent to ${target.handle}."
                }
            } catch (e: Exception) {
                "Could not add $trimmed: ${e.message}"
            }
            _state.update { it.copy(addContactStatus = status) }
        }
    }

    fun approveRequest(requestId: String) {
        val me = _state.value.identity ?: return
        launchIo {
            runCatching { approveIncomingRequest(requestId, me) }
                .onSuccess { addContacts(it.requester) }
                .onFailure { e -> _state.update { it.copy(addContactStatus = "Could not approve: ${e.message}") } }
            refreshRequests()
            refreshDirectory()
        }
    }

    fun rejectRequest(requestId: String) {
        val me = _state.value.identity ?: return
        launchIo {
            runCatching { RejectIncomingRequest(this@EvlarixViewModel, requestId, me).invoke(this) }
            refreshRequests()
        }
    }

    fun cancelRequest(requestId: String) {
        val me = _state.value.identity ?: return
        launchIo {
            runCatching { cancelOutgoingRequest(requestId, me) }
            refreshRequests()
        }
    }

    /** Creates an invite code and opens the SMS composer with its link. */
    fun createInvite(label: String) {
        val me = _state.value.identity ?: return
        launchIo {
            try {
                val invite = createInviteAndOpenSms(me, label.trim())
                val sms = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
                    .putExtra("sms_body", invite.url)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                withContext(Dispatchers.Main) { getApplication<Application>().startActivity(sms) }
                _state.update { it.copy(addContactStatus = "Invite code ${invite.code} created.") }
            } catch (e: Exception) {
                _state.update { it.copy(addContactStatus = "Could not create an invite: ${e.message}") }
            }
        }
    }

    /** Redeems an invite code: its inviter becomes a contact. */
    fun redeemInvite(code: String) {
        val me = _state.value.identity ?: return
        launchIo {
            val status = try {
                val (inviter, handle) = redeemInviteFor(code.trim(), me)
                addContacts(inviter)
                refreshDirectory()
                "You are now connected with ${handle ?: inviter}."
            } catch (e: Exception) {
                "Could not redeem the code: ${e.message}"
            }
            _state.update { it.copy(addContactStatus = status) }
        }
    }

    fun block(userid: String) {
        val me = _state.value.identity ?: return
        launchIo {
            runCatching { blockUser(me, userid) }.onSuccess {
                updateActiveIdentity { it.copy(blockedUserids = it.blockedUserids + userid) }
            }
        }
    }

    fun unblock(userid: String) {
        val me = _state.value.identity ?: return
        launchIo {
            runCatching { removeBlockFor(me, userid) }.onSuccess {
                updateActiveIdentity { it.copy(blockedUserids = it.blockedUserids - userid) }
            }
        }
    }

    /** Adds [entry] to the selected recipients, or takes it out; the last one picked is the recipient. */
    fun toggleRecipientSelection(entry: DirectoryEntry) = _state.update { s ->
        if (entry.userid in s.selectedRecipientIds) {
            s.copy(
                selectedRecipientIds = s.selectedRecipientIds - entry.userid,
                recipient = s.recipient?.takeIf { it.userid != entry.userid },
            )
        } else {
            s.copy(selectedRecipientIds = s.selectedRecipientIds + entry.userid, recipient = entry)
        }
    }

    /** Keeps the picker's tentative choice as the new recipient selection. */
    fun confirmRecipientPicker() = _state.update { s ->
        val picker = s.pendingRecipientPicker ?: return@update s
        s.copy(selectedRecipientIds = picker.tentativeSelection, pendingRecipientPicker = null)
    }

    fun dismissRecipientPicker() = _state.update { it.copy(pendingRecipientPicker = null) }

    fun togglePickerCandidate(userid: String) = _state.update { s ->
        val picker = s.pendingRecipientPicker ?: return@update s
        val next = if (userid in picker.tentativeSelection) picker.tentativeSelection - userid else picker.tentativeSelection + userid
        s.copy(pendingRecipientPicker = picker.copy(tentativeSelection = next))
    }

    /** Applies the `suggest_recipient` rule for a message from [senderUserid]. */
    internal fun suggestRecipient(senderUserid: String, suggest: Boolean) = _state.update { s ->
        when (decideRecipientSuggestion(suggest, senderUserid, s.identity?.userid, s.selectedRecipientIds)) {
            RecipientSuggestionOutcome.NONE -> s
            RecipientSuggestionOutcome.AUTO_SELECT -> s.copy(selectedRecipientIds = setOf(senderUserid))
            RecipientSuggestionOutcome.OPEN_PICKER -> s.copy(
                pendingRecipientPicker = RecipientPickerState(
                    candidates = s.directory.filter { it.userid in s.contactUserids || it.userid == senderUserid },
                    initiallySelected = s.selectedRecipientIds,
                    newSenderUserids = setOf(senderUserid),
                ),
            )
        }
    }

    /** Sets how blurts from [userid] alert, over the global setting; an empty override is removed. */
    fun setPerUserNotification(userid: String, override: PerUserNotificationOverride) {
        val next = if (override.isEmpty()) {
            _state.value.perUserNotification - userid
        } else {
            _state.value.perUserNotification + (userid to override)
        }
        val json = JSONObject()
        next.forEach { (uid, o) ->
            json.put(uid, JSONObject().put("behavior", o.behavior?.name).put("sound", o.sound?.name))
        }
        prefs.edit().putString(KEY_PER_USER_NOTIFY, json.toString()).apply()
        _state.update { it.copy(perUserNotification = next) }
    }

    private fun loadPerUserNotification(): Map<String, PerUserNotificationOverride> {
        val json = runCatching { JSONObject(prefs.getString(KEY_PER_USER_NOTIFY, null) ?: "{}") }
            .getOrElse { JSONObject() }
        return json.keys().asSequence().associateWith { uid ->
            val o = json.getJSONObject(uid)
            PerUserNotificationOverride(
                behavior = o.optString("behavior").takeIf { it.isNotEmpty() }?.let { IncomingBlurtBehavior.fromName(it) },
                sound = o.optString("sound").takeIf { it.isNotEmpty() }?.let { NotificationSoundChoice.fromName(it) },
            )
        }
    }

    private fun onConnectionEvent(event: ConnectionEvent) {
        when (event) {
            is ConnectionEvent.Approved -> {
                val me = _state.value.identity?.userid
                addContacts(if (event.request.requester == me) event.request.target else event.request.requester)
            }
            else -> Unit
        }
        launchIo {
            refreshRequests()
            refreshDirectory()
        }
    }


    // ---- Voice: push-to-talk, alerts, VOX, Bluetooth PTT, transcription, retention (#6) ----

    /** Plays received clips on the speaker. */
    internal val player = AudioPlayer(app)
    private val recorder = AudioRecorder(app)
    private val alertSounds = AlertSounds(app)
    private val voiceStore = VoiceStore(app)
    private val transcriptStore = TranscriptStore(app.filesDir)
    private val transcriber = ClipTranscriber(app)

    /** Set when the recording limit, not a release, ends the recording being sent. */
    @Volatile
    internal var hitMaxDuration = false

    // Bumped when a recording ends, so the limit timer of an earlier recording does nothing.
    @Volatile
    private var recordingGeneration = 0

    // Clips that arrived while recording with record-while-listening off; alerted when it ends.
    private val heldWhileRecording = mutableListOf<DeferredIncomingEvent>()
    private var voxJob: Job? = null

    private fun loadVoiceSettings() = _state.update {
        it.copy(
            notificationBehavior = IncomingBlurtBehavior.fromName(prefs.getString(KEY_NOTIFY_BEHAVIOR, null)),
            notificationSound = NotificationSoundChoice.fromName(prefs.getString(KEY_NOTIFY_SOUND, null)),
            customMorseText = prefs.getString(KEY_CUSTOM_MORSE_TEXT, null) ?: it.customMorseText,
            pickedFileUriString = prefs.getString(KEY_PICKED_URI, null),
            pickedFileName = prefs.getString(KEY_PICKED_NAME, null),
            recordDurationSec = prefs.getInt(KEY_RECORD_DURATION_SEC, it.recordDurationSec),
            recordWhileListening = prefs.getBoolean(KEY_RECORD_WHILE_LISTENING, it.recordWhileListening),
            beepsBeforeRecord = prefs.getInt(KEY_BEEPS_BEFORE_RECORD, it.beepsBeforeRecord),
            beepsAfterRecord = prefs.getInt(KEY_BEEPS_AFTER_RECORD, it.beepsAfterRecord),
            beepsBeforePlay = prefs.getInt(KEY_BEEPS_BEFORE_PLAY, it.beepsBeforePlay),
            beepsAfterPlay = prefs.getInt(KEY_BEEPS_AFTER_PLAY, it.beepsAfterPlay),
            beepStyle = NotificationSoundChoice.fromName(prefs.getString(KEY_BEEP_STYLE, null)),
            voxEnabled = prefs.getBoolean(KEY_VOX_ENABLED, it.voxEnabled),
            voxThresholdDbfs = VoxController.clampThresholdDbfs(
                prefs.getFloat(KEY_VOX_THRESHOLD_DBFS, it.voxThresholdDbfs.toFloat()).toDouble(),
            ),
            voxHangoverMs = VoxController.clampHangoverMs(prefs.getLong(KEY_VOX_HANGOVER_MS, it.voxHangoverMs)),
            btPttEnabled = prefs.getBoolean(KEY_BT_PTT_ENABLED, it.btPttEnabled),
            btPttMode = BtPttController.modeFromName(prefs.getString(KEY_BT_PTT_MODE, null)),
            transcribeVoice = prefs.getBoolean(KEY_TRANSCRIBE_VOICE, it.transcribeVoice),
            voiceRetentionItems = VoiceRetentionPolicy.clampItems(prefs.getInt(KEY_VOICE_RETENTION_ITEMS, it.voiceRetentionItems)),
            voiceRetentionAgeMinutes = VoiceRetentionPolicy.clampAgeMinutes(
                prefs.getLong(KEY_VOICE_RETENTION_AGE_MIN, it.voiceRetentionAgeMinutes),
            ),
        )
    }

    /** Voice state of [stored] on sign-in: its transcripts, the retention limits applied, VOX listening if on. */
    private fun onVoiceSignIn(stored: StoredIdentity) {
        _state.update { s ->
            s.copy(transcripts = transcriptStore.load(stored.id).mapValues { (_, t) -> TranscriptState.Done(t.text, t.isReal) })
        }
        pruneVoice()
        runVox()
    }

    fun setVoxEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_VOX_ENABLED, enabled).apply()
        _state.update { it.copy(voxEnabled = enabled) }
        runVox()
    }

    fun setBtPttEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BT_PTT_ENABLED, enabled).apply()
        _state.update { it.copy(btPttEnabled = enabled) }
    }

    fun setTranscribeVoice(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_TRANSCRIBE_VOICE, enabled).apply()
        _state.update { it.copy(transcribeVoice = enabled) }
    }

    fun setVoiceRetentionItems(items: Int) {
        val clamped = VoiceRetentionPolicy.clampItems(items)
        prefs.edit().putInt(KEY_VOICE_RETENTION_ITEMS, clamped).apply()
        _state.update { it.copy(voiceRetentionItems = clamped) }
        pruneVoice()
    }

    /** Plays [count] boundary beeps in the beep style; blocks until they are over. */
    internal fun playBeeps(count: Int) {
        val s = _state.value
        repeat(count) { alertSounds.play(s.beepStyle, s.customMorseText, s.pickedFileUriString) }
    }

    /**
     * Push-to-talk pressed (or VOX or the headset keyed): the before-record beeps, then the mic
     * records until [stopRecordingAndSend], or until [UiState.recordDurationSec] (or the recorder's
     * hard cap) stops and sends it.
     */
    fun startRecording() {
        var already = false
        val s = _state.updateAndGet { already = it.isRecording; it.copy(isRecording = true) }
        if (already) return
        if (!s.recordWhileListening) player.stop()
        hitMaxDuration = false
        val generation = ++recordingGeneration
        launchIo {
            playBeepsBefore(s.beepsBeforeRecord)
            val started = synchronized(recorder) {
                // Released while the beeps played: nothing to record.
                if (generation != recordingGeneration) return@launchIo
                runCatching { recorder.start { launchIo { startRecordingOnMaxDuration() } } }
            }
            started.onFailure { e ->
                recordingGeneration++
                _state.update { it.copy(isRecording = false, status = "Could not record: ${e.message}") }
                return@launchIo
            }
            delay(s.recordDurationSec * 1000L)
            if (generation == recordingGeneration) startRecordingOnMaxDuration()
        }
    }

    /**
     * Push-to-talk released: stops the recording and sends the clip to each selected recipient
     * (or the chosen one), then plays the after-record beeps.
     */
    fun stopRecordingAndSend() {
        val file = synchronized(recorder) {
            recordingGeneration++
            recorder.stop()
        }
        val maxHit = hitMaxDuration
        hitMaxDuration = false
        val s = _state.updateAndGet { it.copy(isRecording = false) }
        val recipients = if (s.selectedRecipientIds.isNotEmpty()) {
            s.selectedRecipientIds.sorted().map { uid -> s.directory.firstOrNull { it.userid == uid } ?: DirectoryEntry(uid, uid, online = false) }
        } else {
            listOfNotNull(s.recipient)
        }
        synchronized(heldWhileRecording) { heldWhileRecording.toList().also { heldWhileRecording.clear() } }.forEach(::alertIncoming)
        if (file == null) return
        val stored = activeStored()
        launchIo {
            if (recipients.isEmpty()) {
                deleteRecording(file)
                _state.update { it.copy(status = "Pick a recipient first; nothing was sent.") }
                return@launchIo
            }
            val clip = readM4aBytes(file)
            val lines = recipients.map { r ->
                try {
                    sendBlurtToRecipient(stored, r, clip)
                    null
                } catch (e: Exception) {
                    sendStatusFor(e) { "Could not send to ${r.handle}." }
                }
            }
            deleteRecording(file)
            val sentTo = recipients.filterIndexed { i, _ -> lines[i] == null }.joinToString { it.handle }
            val status = listOfNotNull(
                "Stopped at the ${s.recordDurationSec} s limit.".takeIf { maxHit },
                "Sent to $sentTo.".takeIf { sentTo.isNotEmpty() },
            ) + lines.filterNotNull()
            _state.update { it.copy(status = status.joinToString(" ")) }
            playBeeps(s.beepsAfterRecord)
        }
    }

    /** A decrypted voice clip: kept on disk, listed in the inbox, transcribed if on, and alerted. */
    private fun receiveVoice(body: ByteArray, blurt: IncomingBlurt, fromHandle: String, verified: Boolean) {
        val app = getApplication<Application>()
        val incoming = File.createTempFile("in_", ".m4a", File(app.cacheDir, "blurts").apply { mkdirs() })
        incoming.writeBytes(body)
        val file = voiceStore.retainCopy(incoming, blurt.id)
        if (file != incoming) incoming.delete()
        val item = InboxItem(
            id = blurt.id,
            fromUserid = blurt.fromUserid,
            fromHandle = fromHandle,
            receivedAt = System.currentTimeMillis(),
            file = file,
            verifiedHV = verified,
        )
        addToInbox(item)
        pruneVoice()
        if (TranscriptionFlows.shouldAutoTranscribe(_state.value.transcribeVoice, file.exists())) {
            publishTranscript(item.id, TranscriptState.Pending)
            viewModelScope.launch {
                publishAndPersistTranscript(item, TranscriptionFlows.resultToState(transcriber.transcribe(file), isRealEngine = true))
            }
        }
        val event = DeferredIncomingEvent(blurt.fromUserid, file.absolutePath, suggestRecipient = true, blurtId = blurt.id)
        val hold = synchronized(heldWhileRecording) {
            val s = _state.value
            (s.isRecording && !s.recordWhileListening).also { if (it) heldWhileRecording += event }
        }
        if (!hold) alertIncoming(event)
    }

    /** Alerts a received clip as its sender's override, else the global behaviour, says. */
    private fun alertIncoming(event: DeferredIncomingEvent) {
        suggestRecipient(event.senderUserid, event.suggestRecipient)
        val s = _state.value
        val override = s.perUserNotification[event.senderUserid]
        when (override?.behavior ?: s.notificationBehavior) {
            IncomingBlurtBehavior.PLAY_IMMEDIATELY -> event.audioFilePath?.let(::File)?.let { file ->
                launchIo {
                    playBeeps(s.beepsBeforePlay)
                    withContext(Dispatchers.Main) { dispatchIncomingNotificationPlayback(file, s.beepsAfterPlay) }
                }
            }
            IncomingBlurtBehavior.NOTIFY_SOUND -> launchIo {
                alertSounds.play(override?.sound ?: s.notificationSound, s.customMorseText, s.pickedFileUriString)
            }
            IncomingBlurtBehavior.VIBRATE -> {
                val app = getApplication<Application>()
                val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    app.getSystemService(VibratorManager::class.java).defaultVibrator
                } else {
                    app.getSystemService(Vibrator::class.java)
                }
                // Two short pulses: off, on, off, on (ms), not repeated.
                vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 150, 120, 150), -1))
            }
            IncomingBlurtBehavior.NOTHING -> Unit
        }
    }

    internal fun publishTranscript(itemId: String, state: TranscriptState) =
        _state.update { it.copy(transcripts = it.transcripts + (itemId to state)) }

    internal fun persistTranscript(itemId: String, done: TranscriptState.Done) {
        val identityId = _state.value.activeIdentityId ?: return
        val stored = StoredTranscript(done.text, ClipTranscriber.ENGINE, done.isReal, System.currentTimeMillis())
        transcriptStore.save(identityId, transcriptStore.load(identityId) + (itemId to stored))
    }

    /** Stops what the mic and the speaker are doing when the view model goes. */
    private fun releaseVoice() {
        synchronized(recorder) { recorder.stop() }?.delete()
        player.stop()
    }

    /** Applies the voice retention limits: pruned clips leave the disk, their transcripts and the inbox. */
    private fun pruneVoice() {
        val identityId = _state.value.activeIdentityId ?: return
        val s = _state.value
        val refs = s.inbox.filter { voiceStore.isRetained(it.file) }.map { RetainedVoiceRef(it.id, it.fromUserid, it.receivedAt) }
        val policy = VoiceRetentionPolicy(s.voiceRetentionItems, s.voiceRetentionAgeMinutes)
        val pruned = voiceItemsToPrune(refs, policy, System.currentTimeMillis())
        if (pruned.isEmpty()) return
        voiceStore.deleteForIds(pruned)
        transcriptStore.deleteForIds(identityId, pruned)
        val next = _state.updateAndGet { st -> st.copy(inbox = st.inbox.filterNot { it.id in pruned }, transcripts = st.transcripts - pruned) }
        inboxRepository.save(identityId, next.inbox)
    }

    /**
     * Runs VOX while [UiState.voxEnabled]: the mic level, sampled by [VoxMonitor] while idle and
     * by the recorder while transmitting, keys the same record and send as push-to-talk.
     */
    private fun runVox() {
        voxJob?.cancel()
        val settings = _state.value
        if (!settings.voxEnabled || settings.identity == null) return
        voxJob = launchIo {
            val gate = VoxController(settings.voxThresholdDbfs, settings.voxHangoverMs)
            val monitor = VoxMonitor(getApplication())
            try {
                while (isActive) {
                    if (_state.value.voxTransmitting && !_state.value.isRecording) {
                        // The recording ended by itself (its limit, or the mic failed).
                        gate.reset()
                        _state.update { it.copy(voxTransmitting = false) }
                    }
                    val s = _state.value
                    val level = when {
                        // Null while the beeps before the recording play.
                        s.voxTransmitting -> if (recorder.isActive) recorder.maxAmplitude() else null
                        // Push-to-talk has the mic.
                        s.isRecording -> null.also { monitor.stop() }
                        else -> if (monitor.start()) monitor.maxAmplitude() else null
                    }
                    when (level?.let { gate.onSample(it, System.currentTimeMillis()) }) {
                        VoxController.VoxAction.StartTransmit -> {
                            monitor.stop()
                            _state.update { it.copy(voxTransmitting = true) }
                            startRecording()
                        }
                        VoxController.VoxAction.StopTransmit -> {
                            _state.update { it.copy(voxTransmitting = false) }
                            stopRecordingAndSend()
                        }
                        else -> Unit
                    }
                    delay(100) // ten samples a second
                }
            } finally {
                monitor.stop()
                if (_state.value.voxTransmitting) {
                    _state.update { it.copy(voxTransmitting = false) }
                    stopRecordingAndSend()
                }
            }
        }
    }

    // ---- End-to-end message pipe ------------------------------------------------------------

    // Per-identity stores, keyed by userid; each is backed by a file of its own.
    private val pinStores = HashMap<String, Tcae1PinStore>()
    private val replayStores = HashMap<String, Tcae1ReplayStore>()
    private val provisioningStores = HashMap<String, X25519ProvisioningStore>()
    private val negotiators = HashMap<String, KexNegotiator>()
    private val outboxes = HashMap<String, OutboxStore>()
    private val receiptStores = HashMap<String, SentReceiptStore>()
    // Receipts that beat the relay's answer to their send (an online recipient acks at once), by
    // blurt id, until the send is recorded. Bounded: receipts of sends never recorded here
    // (key-exchange offers) would pile up otherwise.
    private val earlyReceipts = object : LinkedHashMap<String, SentReceiptStore.State>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SentReceiptStore.State>?) = size > 64
    }
    private val antiSpamStores = HashMap<String, AntiSpamStore>()
    // Kind of the last message each sender got through, for the delete-response loop rule.
    private val lastSenderKind = HashMap<String, String?>()

    private fun storeFile(prefix: String, userid: String) =
        File(getApplication<Application>().filesDir, "${prefix}_${userid.replace(Regex("[^A-Za-z0-9_.-]"), "_")}.json")

    internal fun tcae1PinsFor(userid: String): Tcae1PinStore = synchronized(pinStores) {
        pinStores.getOrPut(userid) { Tcae1PinStore(storeFile("tcae1_pins", userid)) }
    }

    private fun replayStoreFor(userid: String) = synchronized(replayStores) {
        replayStores.getOrPut(userid) { Tcae1ReplayStore(storeFile("tcae1_replay", userid)) }
    }

    private fun outboxFor(userid: String) = synchronized(outboxes) {
        outboxes.getOrPut(userid) { OutboxStore(OutboxStore.defaultStoreFile(getApplication(), userid)) }
    }

    private fun sentReceiptsFor(userid: String) = synchronized(receiptStores) {
        receiptStores.getOrPut(userid) { SentReceiptStore(SentReceiptStore.defaultStoreFile(getApplication(), userid)) }
    }

    private fun antiSpamFor(userid: String) = synchronized(antiSpamStores) {
        antiSpamStores.getOrPut(userid) { AntiSpamStore(AntiSpamStore.defaultStoreFile(getApplication(), userid)) }
    }

    private fun activeStored(): StoredIdentity? =
        _state.value.identities.firstOrNull { it.id == _state.value.activeIdentityId }

    /** Saves a changed identity (e.g. its new X25519 key) in place, by id. */
    private fun persistIdentity(changed: StoredIdentity) = synchronized(identityRepository) {
        val snapshot = identityRepository.loadOrMigrate()
        val saved = snapshot.copy(identities = snapshot.identities.map { if (it.id == changed.id) changed else it })
        identityRepository.save(saved)
        _state.update { it.copy(identities = saved.identities) }
    }

    /** Runs the X25519 provisioning machine for [stored] as far as the network allows. */
    internal fun driveProvisioning(stored: StoredIdentity): X25519ProvisioningOutcome {
        val store = synchronized(provisioningStores) {
            provisioningStores.getOrPut(stored.userid) { X25519ProvisioningStore(storeFile("x25519_provisioning", stored.userid)) }
        }
        val c = client
        val outcome = synchronized(store) {
            X25519ProvisioningMachine(
                store = store,
                upload = { userid, publicB64, signedAtMs -> c.submitX25519Key(userid, publicB64, stored.privateKey, signedAtMs) },
                fetchBoundKey = { userid -> c.lookup(userid, userid)?.x25519Public },
            ).drive(latest(stored), ::persistIdentity)
        }
        val failure = outcome.error?.takeUnless { outcome.canCommunicate }
        _state.update {
            it.copy(cutoverFailure = failure?.let { reason -> CutoverFailure(stored.userid, System.currentTimeMillis(), reason, false) })
        }
        return outcome
    }

    /** The stored copy of [stored] as it is now (provisioning may have changed it). */
    private fun latest(stored: StoredIdentity) = _state.value.identities.firstOrNull { it.id == stored.id } ?: stored

    /** The key negotiator for [self]; null while [self] has no X25519 key. */
    internal fun kexNegotiatorFor(self: StoredIdentity): KexNegotiator? {
        val ownPublic = X25519ProvisioningMachine.derivedPublicRaw(self) ?: return null
        val key = self.userid + ":" + Base64.getEncoder().encodeToString(ownPublic)
        synchronized(negotiators) {
            negotiators[key]?.let { return it }
            val c = client
            val negotiator = KexNegotiator(
                selfUserid = self.userid,
                ownRsaPrivatePem = self.privateKey,
                ownX25519PublicRaw = ownPublic,
                pins = tcae1PinsFor(self.userid),
                replay = replayStoreFor(self.userid),
                kexState = KexStateStore(storeFile("kex_state", self.userid)),
                outbox = PendingOutbox(storeFile("kex_outbox", self.userid)),
                lookupPeer = { peer ->
                    c.lookup(peer, self.userid)?.let { PeerDirectoryEntry(it.publicKey, it.x25519Public != null) }
                },
                postOffer = { toUserid, envelope, sentAtMs -> c.sendKexBlurt(self.userid, toUserid, envelope, sentAtMs) },
            )
            negotiator.onPeerPinned = { peer -> launchIo { onPeerNegotiatedBody(negotiator.outbox, peer, self.userid) } }
            negotiators[key] = negotiator
            return negotiator
        }
    }

    /** Mirrors the negotiator's held and failed peers into [UiState.awaitingNegotiation] / [UiState.failedNegotiation]. */
    internal fun refreshAwaitingNegotiation(selfUserid: String) {
        val stored = _state.value.identities.firstOrNull { it.userid == selfUserid } ?: return
        val negotiator = kexNegotiatorFor(stored) ?: return
        val peers = negotiator.waitingPeers()
        val failed = peers.mapNotNull { peer ->
            negotiator.failureFor(peer)?.let {
                FailedNegotiation(peer, negotiator.outbox.pending(peer).size, it.cause, it.userMessage(), it.attempts)
            }
        }
        val awaiting = peers.filter { peer -> failed.none { it.peer == peer } }.map { peer ->
            AwaitingNegotiation(
                peer = peer,
                queued = negotiator.outbox.pending(peer).size,
                stuck = negotiator.isStuck(peer),
                lastError = negotiator.lastError(peer),
                peerHasPublishedKey = negotiator.peerHasPublishedKey(peer),
            )
        }
        _state.update { it.copy(awaitingNegotiation = awaiting, failedNegotiation = failed) }
    }

    /** Tries provisioning and every held negotiation again now. */
    fun retryCutover() {
        val stored = activeStored() ?: return
        launchIo {
            val self = driveProvisioning(stored).identity
            kexNegotiatorFor(self)?.let { negotiator -> negotiator.waitingPeers().forEach { negotiator.retryNow(it) } }
            refreshAwaitingNegotiation(self.userid)
        }
    }

    /**
     * Encrypts [plaintext] for [toUserid] and sends it; returns the relay's blurt id. Throws when
     * the blurt could not go out (it may then be held by the key negotiation or the outbox).
     */
    internal suspend fun sendEncryptedBlurt(
        stored: StoredIdentity,
        client: EvlarixClient,
        toUserid: String,
        plaintext: ByteArray,
        messageType: String = MESSAGE_TYPE_VOICE,
    ): String = withContext(Dispatchers.IO) {
        val blurtId = sendEncryptedBlurtAttempt(messageType, latest(stored), toUserid, plaintext, client)
        val receipts = sentReceiptsFor(stored.userid)
        synchronized(earlyReceipts) {
            receipts.onSent(blurtId, toUserid, messageType)
            earlyReceipts.remove(blurtId)?.let { receipts.onReceipt(blurtId, it) }
        }
        _state.update { it.copy(sentReceipts = receipts.stateMap()) }
        blurtId
    }

    /** Keeps a NAKed envelope in the durable outbox when the relay asks for a retry. */
    internal fun enqueueTcae1OnNak(
        fromUserid: String,
        toUserid: String,
        envelope: Tcae1.Envelope,
        sentAtMs: Long,
        messageType: String,
        nak: BlurtNakException,
    ) {
        if (nak.nak.action() != NakAction.ENQUEUE_FOR_RETRY) return
        outboxFor(fromUserid).enqueue(
            toUserid = toUserid,
            payloadB64 = Base64.getEncoder().encodeToString(envelope.toWireJson().toByteArray(Charsets.UTF_8)),
            messageType = messageType,
            initialDelayMs = nak.nak.retryAfterMs?.toLong(),
            sentAtMs = sentAtMs,
        )
    }

    private suspend fun retrySendBlurt(item: OutboxStore.Item, identityUserid: String) =
        retrySendBlurtAttempt(item, identityUserid)

    /** A user-facing line for a failed send. */
    internal fun sendStatusFor(error: Throwable, fallback: () -> String): String = when (error) {
        is KexPendingException -> "Setting up encryption with ${error.peer}; the message is held and sends by itself."
        is RecipientGoneException -> "There is no user called ${error.userid}."
        is BlurtNakException -> when (error.nak.action()) {
            NakAction.ENQUEUE_FOR_RETRY -> "Not delivered yet (${error.nak.error}); it will be retried."
            else -> "Not delivered to ${error.userid}: ${error.nak.error}."
        }
        else -> error.message ?: fallback()
    }

    /** Sends a text message to [toUserid]. */
    fun sendTextBlurt(toUserid: String, text: String) {
        val stored = activeStored() ?: return
        launchIo {
            val status = try {
                sendEncryptedBlurt(stored, client, toUserid, encodeText(text), KIND_TEXT)
                "Sent to $toUserid."
            } catch (e: Exception) {
                sendStatusFor(e) { "Could not send to $toUserid." }
            }
            _state.update { it.copy(status = status) }
        }
    }

    private suspend fun onIncomingBlurt(user: RegisteredUser, blurt: IncomingBlurt) {
        val stored = activeStored()?.takeIf { it.userid == user.userid } ?: return
        when (Kex.routeInbound(blurt.messageType, blurt.envelope.cryptoFormat)) {
            InboundRoute.KeyExchange -> {
                val envelope = KexEnvelope.fromWire(blurt.kexEk, blurt.kexSig, blurt.kexV, blurt.envelope.cryptoFormat)
                if (envelope != null) incomingKexOutcome(stored, envelope, blurt)
                refreshAwaitingNegotiation(stored.userid)
            }
            InboundRoute.Message -> {
                val self = latest(stored).takeIf { it.hasX25519() } ?: driveProvisioning(stored).identity
                val ownPrivate = self.x25519Private ?: return handleDecryptFailure(blurt, user, null)
                decryptIncomingTcae1(this, ownPrivate, self.userid, blurt, tcae1PinsFor(self.userid), replayStoreFor(self.userid), user)
            }
            else -> Log.d("EvlarixVM", "dropped ${blurt.id}: not a TCAE1 delivery")
        }
    }

    /** Routes a decrypted body to the handler of its kind. */
    internal fun dispatchDecryptedBody(
        body: ByteArray,
        blurt: IncomingBlurt,
        fromHandle: String,
        verified: Boolean,
        senderKeyFingerprint: String?,
    ) {
        val me = _state.value.identity ?: return
        antiSpamFor(me.userid).apply { recordSuccess(blurt.fromUserid) }.save()
        val kind = sniffKindFromPlaintext(body)
        lastSenderKind[blurt.fromUserid] = kind
        when (kind) {
            KIND_TEXT -> {
                addToInbox(buildTextInboxItem(blurt, fromHandle, decodeText(body)).copy(rawBody = body, verifiedHV = verified))
                suggestRecipient(blurt.fromUserid, suggest = true)
            }
            KIND_DELETE_RESPONSE -> {
                val response = decodeDeleteResponse(body)
                val cachedPem = runCatching { client.lookup(blurt.fromUserid, me.userid)?.publicKey }.getOrNull()
                val keyChanged = cachedPem != null && DeleteResponseHandler.fingerprintMismatch(response, cachedPem)
                _state.update {
                    it.copy(errorMessage = "$fromHandle could not read your message" + if (keyChanged) "; their key changed." else ".")
                }
            }
            null -> if (blurt.messageType == MESSAGE_TYPE_VOICE) {
                receiveVoice(body, blurt, fromHandle, verified)
            } else {
                Log.d("EvlarixVM", "no handler for a ${blurt.messageType} body that is not JSON, from $fromHandle")
            }
            else -> Log.d("EvlarixVM", "no handler yet for kind $kind from $fromHandle ($senderKeyFingerprint)")
        }
    }

    private fun addToInbox(item: InboxItem) {
        val identityId = _state.value.activeIdentityId ?: return
        val next = _state.updateAndGet { it.copy(inbox = applyInboxCap(it.inbox + item, it.inboxMaxItems)) }
        inboxRepository.save(identityId, next.inbox)
    }

    /**
     * An undecryptable blurt: counts a strike against its sender and, when the rules allow,
     * answers with a delete-response carrying this identity's key fingerprint.
     */
    internal suspend fun handleDecryptFailure(blurt: IncomingBlurt, identity: RegisteredUser, inboundKind: String?) {
        val nowSeconds = System.currentTimeMillis() / 1000
        val antiSpam = antiSpamFor(identity.userid)
        antiSpam.recordFailure(blurt.fromUserid, nowSeconds)
        antiSpam.save()
        val decision = DeleteResponseHandler.decideSendDeleteResponse(
            antispam = antiSpam,
            senderUserid = blurt.fromUserid,
            nowSeconds = nowSeconds,
            originalBlurtId = blurt.id,
            recipientCurrentPubkeyPem = identity.publicKey,
            inboundKindSniff = inboundKind,
            lastSenderKind = lastSenderKind[blurt.fromUserid],
        )
        if (decision is DeleteResponseHandler.SendDecision.Proceed) {
            val stored = activeStored() ?: return
            runCatching { sendEncryptedBlurt(stored, client, blurt.fromUserid, decision.payload) }
            antiSpam.recordDeleteResponseSent(blurt.fromUserid, nowSeconds)
            antiSpam.save()
        }
    }

    private fun onReceipt(selfUserid: String, blurtId: String, receiptState: String) {
        val receipts = sentReceiptsFor(selfUserid)
        val state = SentReceiptStore.State.fromWire(receiptState)
        synchronized(earlyReceipts) {
            if (receipts.stateOf(blurtId) == null) earlyReceipts[blurtId] = state else receipts.onReceipt(blurtId, state)
        }
        _state.update { it.copy(sentReceipts = receipts.stateMap()) }
    }

    /** Opens the WebSocket for [user], replacing any open one; [UiState.wsStatus] follows it. */
    internal fun connectWs(user: RegisteredUser) {
        webSocket?.cancel()
        heartbeat?.cancel()
        val generation = ++wsGeneration
        webSocket = client.connectWebSocket(
            userid = user.userid,
            onIncoming = { blurt -> runBlocking { onIncomingBlurt(user, blurt) } },
            onEvent = { event -> if (generation == wsGeneration) onWsEvent(user, event) },
            onConnectionEvent = ::onConnectionEvent,
            onReceipt = { blurtId, receiptState, _ -> onReceipt(user.userid, blurtId, receiptState) },
            onWsOpen = { ws -> heartbeat = viewModelScope.launch { heartbeatLoop(ws) } },
        )
    }

    private fun onWsEvent(user: RegisteredUser, event: String) {
        _state.update {
            it.copy(
                wsStatus = event,
                connected = when {
                    event.startsWith("ws connected") -> true
                    event.startsWith("ws failure") || event.startsWith("ws closed") -> false
                    else -> it.connected
                },
            )
        }
        if (event.startsWith("ws failure")) {
            viewModelScope.launch { scheduleReconnectDelayed(WS_RECONNECT_DELAY_MS, user) }
        }
    }

    // Last in the class, so every store above exists when the active identity signs in.
    init {
        val snapshot = identityRepository.loadOrMigrate()
        _state.update {
            it.copy(
                identities = snapshot.identities,
                activeIdentityId = snapshot.activeId,
                perUserNotification = loadPerUserNotification(),
            )
        }
        loadVoiceSettings()
        snapshot.active()?.let { activate(it) }
    }

    override fun onCleared() {
        releaseVoice()
        retryWorker?.stop()
        heartbeat?.cancel()
        webSocket?.close(1000, null)
    }
}

val DEFAULT_HOUSE_AD: AdCreative = AdCreative(
    imageUri = null,
    brandLine = "EVLARIX",
    tagline = "Place your ad here  ·  server.example/ads",
    legacyAction = AdAction.Url("https://server.example/ads"),
)

/**
 * The id and sender come from the blurt, but the timestamp comes from the message body.
 */
fun buildTextInboxItem(blurt: IncomingBlurt, fromHandle: String, msg: TextMessage): InboxItem =
    InboxItem(
        id = blurt.id,
        fromUserid = blurt.fromUserid,
        fromHandle = fromHandle,
        receivedAt = msg.ts,
        textBody = msg.message,
    )

/**
 * A non-positive [cap] keeps every item that has not been consumed; otherwise
 * only the newest [cap] items are kept.
 */
fun applyInboxCap(items: List<InboxItem>, cap: Int): List<InboxItem> {
    // With no cap, consumed items are dropped but nothing else is trimmed, so the list can grow
    // without bound.
    if (cap <= 0) return items.filterNot { it.consumed }
    // When capped, consumed items are kept and the tail is kept, so items must be ordered oldest
    // first. For example, 5 items with cap 3 keep the last 3.
    return if (items.size > cap) items.takeLast(cap) else items
}

/**
 * This is the head of the queue, or null when the queue is empty.
 */
val UiState.pendingUrgentOptionsPrompt: OptionsPromptMessage?
    get() = pendingUrgentOptionsPromptQueue.firstOrNull()

/** Number of inline prompts that are neither answered nor cancelled. */
val UiState.pendingPromptCount: Int
    get() = optionsPromptsInline.values.count {
        it.respondedSelection == null && it.cancelledAtMs == null
    }

/** Message id of the earliest inline prompt that is neither answered nor cancelled. */
fun UiState.oldestPendingPromptMsgId(): String? =
    optionsPromptsInline.entries
        .filter { it.value.respondedSelection == null && it.value.cancelledAtMs == null }
        .minByOrNull { it.value.message.ts }
        ?.key

val InlineOptionsPromptRow.historyState: OptionsPromptHistoryState
    get() = when {
        // The checks run in order, so a prompt that was answered and later cancelled reports as
        // answered or changed, not cancelled.
        cancelledAtMs != null && respondedSelection == null -> OptionsPromptHistoryState.CANCELLED
        respondedSelection == null -> OptionsPromptHistoryState.PENDING
        // A change timestamp only counts once a selection exists; a pending prompt never reports
        // as changed.
        responseChangedAtMs != null -> OptionsPromptHistoryState.ANSWER_CHANGED
        else -> OptionsPromptHistoryState.ANSWERED
    }

/**
 * A missing or mistyped required field throws JSONException, but an unknown type throws
 * IllegalStateException from error().
 */
@Throws(JSONException::class)
fun parseActionJson(j: JSONObject): AdAction =
    when (val type = j.getString("type")) {
        "tel" -> AdAction.Tel(j.getString("number"))
        "url" -> AdAction.Url(j.getString("url"))
        "conv" -> AdAction.TempConnection(j.getString("target"))
        "directions" -> AdAction.Directions(
            j.getDouble("lat"),
            j.getDouble("lng"),
            if (j.has("label")) j.optString("label").takeIf { it.isNotBlank() } else null,
        )
        else -> error("unknown ad action type: $type")
    }

/**
 * Coordinates use Double.toString, so 52.5 and 13.4 give "destination=52.5,13.4".
 */
fun buildDirectionsUrl(lat: Double, lng: Double): String =
    "https://www.google.com/maps/dir/?api=1&destination=$lat,$lng"
