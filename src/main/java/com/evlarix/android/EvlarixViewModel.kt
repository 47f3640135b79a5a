package com.evlarix.android

import android.app.Application
import android.util.Log
import com.evlarix.android.ack.NakAction
import com.evlarix.android.ack.OutboxStore
import com.evlarix.android.ack.RetryWorker
import com.evlarix.android.ack.SentReceiptStore
import com.evlarix.android.antispam.AntiSpamStore
import com.evlarix.android.blurt.AccountDeleteHandler
import com.evlarix.android.blurt.ContactActionStore
import com.evlarix.android.blurt.DeleteResponseHandler
import com.evlarix.android.blurt.KIND_ACCOUNT_DELETE
import com.evlarix.android.blurt.Channel
import com.evlarix.android.blurt.ChannelFlows
import com.evlarix.android.blurt.ChannelKeyMessage
import com.evlarix.android.blurt.ChannelMemberRef
import com.evlarix.android.blurt.ChannelRole
import com.evlarix.android.blurt.ChannelStore
import com.evlarix.android.blurt.ChannelVisibility
import com.evlarix.android.blurt.KIND_CHANNEL_KEY
import com.evlarix.android.blurt.KIND_DELETE_RESPONSE
import com.evlarix.android.blurt.KIND_TEXT
import com.evlarix.android.blurt.decodeChannelKey
import com.evlarix.android.blurt.decodeDeleteResponse
import com.evlarix.android.blurt.decodeText
import com.evlarix.android.blurt.encodeAccountDelete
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
import com.evlarix.android.diag.CrashTraceStore
import com.evlarix.android.diag.FileCrashTraceIo
import com.evlarix.android.net.BlurtNakException
import com.evlarix.android.net.MESSAGE_TYPE_VOICE
import com.evlarix.android.net.RecipientGoneException
import com.evlarix.android.net.WireChannel
import com.evlarix.android.net.WireChannelMember
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.security.SecureRandom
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
import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.evlarix.android.blurt.ContactGroup
import com.evlarix.android.blurt.GroupDescriptor
import com.evlarix.android.blurt.GroupFlows
import com.evlarix.android.blurt.GroupMember
import com.evlarix.android.blurt.GroupStore
import com.evlarix.android.blurt.KIND_GROUP_CARRIER
import com.evlarix.android.blurt.KIND_SOS_ALERT
import com.evlarix.android.blurt.KIND_SOS_AUDIO
import com.evlarix.android.blurt.SafetyCircleSetup
import com.evlarix.android.blurt.SosAlertMessage
import com.evlarix.android.blurt.SosAuditRecord
import com.evlarix.android.blurt.SosAuditStore
import com.evlarix.android.blurt.SosFlows
import com.evlarix.android.blurt.SosLocation
import com.evlarix.android.blurt.decodeSosAlert
import com.evlarix.android.blurt.decodeSosAudioMarker
import com.evlarix.android.blurt.encodeGroupCarrier
import com.evlarix.android.blurt.encodeSosAlert
import com.evlarix.android.blurt.encodeSosAudioMarker
import com.evlarix.android.blurt.parseGroupDescriptor
import com.evlarix.android.net.IntroducedViaGroup
import com.evlarix.android.sos.SosAudioPolicy
import com.evlarix.android.ui.sosModeOnMessage
import kotlinx.coroutines.delay
import com.evlarix.android.audio.AudioPlayer
import com.evlarix.android.blurt.KIND_OPTIONS_CANCEL
import com.evlarix.android.blurt.KIND_OPTIONS_PROMPT
import com.evlarix.android.blurt.KIND_OPTIONS_RESPONSE
import com.evlarix.android.blurt.OptionsCancelMessage
import com.evlarix.android.blurt.OptionsPromptState
import com.evlarix.android.blurt.ReceivedOptionsPromptStore
import com.evlarix.android.blurt.SentOptionsPromptStore
import com.evlarix.android.blurt.decodeOptionsCancel
import com.evlarix.android.blurt.decodeOptionsPrompt
import com.evlarix.android.blurt.decodeOptionsResponse
import com.evlarix.android.blurt.encodeOptionsCancel
import com.evlarix.android.blurt.encodeOptionsPrompt
import com.evlarix.android.blurt.encodeOptionsResponse
import java.io.IOException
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
import com.evlarix.android.sms.KIND_SMS_ACK
import com.evlarix.android.sms.KIND_SMS_RESULT
import com.evlarix.android.sms.KIND_SMS_SEND
import com.evlarix.android.sms.KIND_SMS_SUBMIT
import com.evlarix.android.sms.OkHttpSmsGatewayPoster
import com.evlarix.android.sms.SmsDiagnosticSink
import com.evlarix.android.sms.SmsDiagnostics
import com.evlarix.android.sms.SmsGatewayConfig
import com.evlarix.android.sms.SmsGatewayForwarder
import com.evlarix.android.sms.SmsRejectionDiagnostic
import com.evlarix.android.sms.SmsV2VerifiedIdentity
import com.evlarix.android.sms.payloadKind
import java.util.UUID
import android.annotation.SuppressLint
import com.evlarix.android.blurt.KIND_LOCATION
import com.evlarix.android.blurt.KIND_LOCATION_REQUEST
import com.evlarix.android.blurt.LocationRequestFlows
import com.evlarix.android.blurt.decodeLocation
import com.evlarix.android.blurt.decodeLocationRequest
import com.evlarix.android.blurt.encodeLocation
import com.evlarix.android.blurt.encodeLocationRequest
import com.evlarix.android.location.LocationStreamService
import com.evlarix.android.net.MESSAGE_TYPE_LOCATION
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.suspendCancellableCoroutine
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.evlarix.android.audio.AlertSounds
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
import com.evlarix.android.ads.AdLocationConsent
import com.evlarix.android.service.ConnectionService
import android.provider.OpenableColumns
import com.evlarix.android.audio.voiceItemsToPrune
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

// Delays between successive attempts to send an SMS acknowledgement.
private val SMS_ACK_SEND_BACKOFF_MS = longArrayOf(1000L, 2000L, 5000L, 8000L, 8000L)

// Wait before reconnecting a failed WebSocket.
private const val WS_RECONNECT_DELAY_MS = 5000L

// Between the location beacons of an active SOS.
private const val SOS_BEACON_INTERVAL_MS = 60_000L
// Length of each audio-evidence clip when the circle asked for one every 15 seconds.
private const val SOS_AUDIO_CLIP_MS = 15_000L

/**
 * The app's single view model: identities, the relay client and its WebSocket, and the UI state.
 * Bodies split out of it live in the files beside this one as extension functions.
 */
class EvlarixViewModel(app: Application) : AndroidViewModel(app), LocationStreamService.VmHook {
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
                _state.update { signedOut(it).copy(identities = saved.identities, activeIdentityId = stored.id, addingIdentity = false) }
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
        _state.update { it.copy(inbox = inboxRepository.load(stored.id), sentReceipts = sentReceiptsFor(user.userid).records()) }
        publishGroups(user.userid)
        loadPromptsAndConsent(user.userid)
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
            refreshChannels()
            refreshParentalLinks()
        }
    }

    /** Applies [change] to the active stored identity, persists it and mirrors its sets in the state. */
    private fun updateActiveIdentity(change: (StoredIdentity) -> StoredIdentity) = synchronized(identityRepository) {
        val active = identityRepository.loadOrMigrate().active() ?: return@synchronized
        val changed = change(active)
        persistIdentity(changed)
        _state.update {
            it.copy(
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

    // One reload of each list at a time, so an older answer never lands over a newer one.
    private val directoryRefresh = Mutex()
    private val requestsRefresh = Mutex()

    /** Reloads the directory (who exists, who is online). */
    internal suspend fun refreshDirectory(): Unit = directoryRefresh.withLock {
        val me = _state.value.identity ?: return
        runCatching { refreshDirectory(this, me.userid) }.onSuccess { entries ->
            _state.update { s ->
                s.copy(
                    directory = entries,
                    contactStatus = entries.associate { it.userid to if (it.online) "online" else "offline" } +
                        contactActionsFor(me.userid).statusSnapshot(),
                )
            }
        }
    }

    /** Reloads the pending incoming and outgoing connection requests. */
    internal suspend fun refreshRequests(): Unit = requestsRefresh.withLock {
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
                .onSuccess { if (it.status == "approved") addContacts(it.requester) }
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

    /** Blocks [userid] on this phone at once; the relay gets it now or at the next sign-in (see [reconcileBlocksWith]). */
    fun block(userid: String) {
        val me = _state.value.identity ?: return
        updateActiveIdentity { it.copy(blockedUserids = it.blockedUserids + userid) }
        launchIo {
            runCatching { blockUser(me, userid) }.onFailure { e ->
                _state.update { it.copy(status = "Blocked $userid here; the relay wasn't reached (${e.message}), it gets the block at the next sign-in.") }
            }
        }
    }

    fun unblock(userid: String) {
        val me = _state.value.identity ?: return
        launchIo {
            runCatching { removeBlockFor(me, userid) }.onSuccess {
                updateActiveIdentity { it.copy(blockedUserids = it.blockedUserids - userid) }
            }.onFailure { e -> _state.update { it.copy(status = "Could not unblock $userid: the relay wasn't reached (${e.message}).") } }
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
            is ConnectionEvent.ParentApprovalComplete -> {
                val me = _state.value.identity?.userid
                addContacts(if (event.request.requester == me) event.request.target else event.request.requester)
            }
            is ConnectionEvent.ParentApprovalRejected ->
                _state.update { it.copy(status = "A parent rejected the contact request.") }
            else -> Unit
        }
        launchIo {
            refreshRequests()
            refreshDirectory()
            refreshChannels()
            refreshParentalLinks()
        }
    }


    // ---- SOS, safety circle and contact groups ----------------------------------------------

    private val groupStores = HashMap<String, GroupStore>()
    private val sosAuditStores = HashMap<String, SosAuditStore>()
    // The countdown's one-second tick and the beacon loop of the active SOS; both on the main thread.
    private var sosTicker: Job? = null
    private var sosBeacons: Job? = null
    // The circle the active SOS went to, so its stop reaches the same people.
    private var sosGroup: ContactGroup? = null
    // Newest alert time seen per sender and group, so a late beacon cannot revive an ended SOS.
    private val sosAlertTimes = HashMap<Pair<String, String>, Long>()
    // The active SOS's 15-second audio loop, its clips' sequence, and when the clip on the mic began (null: none).
    private var sosAudioLoop: Job? = null
    private var sosClipSeq = 0
    @Volatile
    private var sosClipStartedAt: Long? = null

    init {
        _state.update {
            it.copy(
                sosAudioEvidenceEnabled = prefs.getBoolean(KEY_SOS_AUDIO_EVIDENCE, false),
                sosDiscreetScreen = prefs.getBoolean(KEY_SOS_DISCREET_SCREEN, false),
            )
        }
    }

    private fun groupStoreFor(userid: String) = synchronized(groupStores) {
        groupStores.getOrPut(userid) { GroupStore(GroupStore.defaultStoreFile(getApplication(), userid)) }
    }

    private fun sosAuditFor(userid: String) = synchronized(sosAuditStores) {
        sosAuditStores.getOrPut(userid) { SosAuditStore(SosAuditStore.defaultStoreFile(getApplication(), userid)) }
    }

    /** Mirrors [userid]'s stored groups in [UiState.groups]. */
    private fun publishGroups(userid: String) = _state.update { it.copy(groups = groupStoreFor(userid).listGroups()) }

    private fun groupMember(userid: String): GroupMember {
        val s = _state.value
        val me = s.identity
        val handle = if (me != null && me.userid == userid) me.handle else s.directory.firstOrNull { it.userid == userid }?.handle
        return GroupMember(userid, handle ?: userid)
    }

    /** Sends [group]'s descriptor to its members who are contacts; they store it or are asked to join. */
    private fun distributeGroup(group: ContactGroup) {
        val stored = activeStored() ?: return
        val descriptor = GroupFlows.buildGroupDescriptor(group)
        val targets = GroupFlows.deliverableMembers(descriptor.members, _state.value.contactUserids, stored.userid)
        launchIo {
            val problems = targets.mapNotNull { m ->
                sendProblem({ sendEncryptedBlurt(stored, client, m.userid, encodeGroupCarrier(descriptor), KIND_GROUP_CARRIER) }) {
                    "Could not send the group to ${m.userid}."
                }
            }
            if (problems.isNotEmpty()) _state.update { it.copy(status = problems.joinToString(" ")) }
        }
    }

    /**
     * Saves the safety circle: the owner and [selected], named [name] (or the default name). The
     * first save creates it; the descriptor then goes to its members.
     */
    fun saveSafetyCircle(name: String?, selected: Set<String>, audioEvery15s: Boolean) {
        val me = _state.value.identity ?: return
        val store = groupStoreFor(me.userid)
        val existing = SafetyCircleSetup.resolveCurrentSosGroup(store.listGroups())
        val circleName = SafetyCircleSetup.resolveSosGroupName(name)
        val members = SafetyCircleSetup.orderedMemberUserids(me.userid, selected).map(::groupMember)
        val circle = if (existing == null) {
            store.createGroup(circleName, me.userid, members, isSafetyCircle = true, sosAudioEvery15s = audioEvery15s)
        } else {
            val unchanged = SafetyCircleSetup.membershipDiff(existing, selected, me.userid).isEmpty &&
                existing.name == circleName && existing.sosAudioEvery15s == audioEvery15s
            if (!unchanged) store.updateGroup(existing.copy(name = circleName, members = members, sosAudioEvery15s = audioEvery15s))
            store.getGroup(existing.groupId) ?: return
        }
        store.setSafetyCircle(circle.groupId)
        publishGroups(me.userid)
        _state.update { it.copy(sosStatus = "Safety circle saved: ${SafetyCircleSetup.sosGroupSummary(circle)}.") }
        if (existing == null || circle.version != existing.version) distributeGroup(circle)
    }

    fun setSosAudioEvidenceEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SOS_AUDIO_EVIDENCE, enabled).apply()
        _state.update { it.copy(sosAudioEvidenceEnabled = enabled) }
    }

    fun setSosDiscreetScreen(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SOS_DISCREET_SCREEN, enabled).apply()
        _state.update { it.copy(sosDiscreetScreen = enabled) }
    }

    /** Opens [groupId] in the group editor; null starts a new group. */
    fun openGroup(groupId: String?) = _state.update { it.copy(currentGroupId = groupId) }

    /** Creates the group (or updates the open one the user owns) and sends its descriptor to its members. */
    fun saveGroup(name: String, selected: Set<String>) {
        val me = _state.value.identity ?: return
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            _state.update { it.copy(status = "Name the group first.") }
            return
        }
        val store = groupStoreFor(me.userid)
        val members = (listOf(me.userid) + selected.sorted()).distinct().map(::groupMember)
        val open = _state.value.currentGroupId?.let(store::getGroup)?.takeIf { it.ownerUserid == me.userid }
        val group = if (open == null) {
            store.createGroup(trimmed, me.userid, members)
        } else {
            store.updateGroup(open.copy(name = trimmed, members = members))
            store.getGroup(open.groupId) ?: return
        }
        publishGroups(me.userid)
        _state.update { it.copy(currentGroupId = group.groupId, status = "Group “${group.name}” saved.") }
        distributeGroup(group)
    }

    /** A group descriptor arrived: stored when every member is a contact, else offered as a group request. */
    private fun onGroupCarrier(blurt: IncomingBlurt, fromHandle: String, body: ByteArray) {
        val me = _state.value.identity ?: return
        val descriptor = parseGroupDescriptor(JSONObject(String(body, Charsets.UTF_8))) ?: return
        val existing = groupStoreFor(me.userid).getGroup(descriptor.id)
        if (!GroupFlows.shouldUpsertGroup(existing, descriptor)) return
        val missing = GroupFlows.missingMembers(descriptor.members, _state.value.contactUserids, me.userid)
        if (GroupFlows.shouldPersistOnReceive(existing, descriptor, missing.isNotEmpty())) {
            storeReceivedGroup(me.userid, descriptor)
        } else {
            _state.update {
                it.copy(pendingGroupRequest = PendingGroupRequest(descriptor.id, descriptor.name, descriptor, missing, blurt.fromUserid, fromHandle))
            }
        }
    }

    private fun storeReceivedGroup(userid: String, descriptor: GroupDescriptor) {
        val store = groupStoreFor(userid)
        val now = System.currentTimeMillis()
        store.upsertFromDescriptor(GroupFlows.descriptorToContactGroup(descriptor, store.getGroup(descriptor.id)?.createdAtMs ?: now, now))
        publishGroups(userid)
    }

    /** Joins the pending group: stores it and asks its members this user does not know yet to connect. */
    fun approvePendingGroupRequest() {
        val me = _state.value.identity ?: return
        val request = _state.value.pendingGroupRequest ?: return
        _state.update { it.copy(pendingGroupRequest = null) }
        launchIo {
            storeReceivedGroup(me.userid, request.descriptor)
            refreshRequests()
            val s = _state.value
            val pending = s.outgoingRequests.map { it.target }.toSet() + s.incomingRequests.map { it.requester }
            val unknown = GroupFlows.computeUnknownMembers(request.descriptor.members, s.contactUserids, pending, me.userid)
            approveGroupRequest(me, IntroducedViaGroup(request.groupId, request.groupName), unknown)
        }
    }

    fun declinePendingGroupRequest() = _state.update { it.copy(pendingGroupRequest = null) }

    /** The circle's members, other than this user, who may receive an SOS. */
    private fun sosRecipients(group: ContactGroup): List<String> {
        val me = _state.value.identity?.userid
        return group.members.map { it.userid }.distinct()
            .filter { it != me && group.perContactPermissions[it]?.canReceiveSos != false }
    }

    /** The SOS control: resolves the circle, then arms the countdown (or offers a choice of groups). */
    fun beginSosFlow() {
        val s = _state.value
        if (s.identity == null || s.sosActive || s.sosCountdown != null) return
        when (val circle = SosFlows.resolveCircle(s.groups)) {
            SosFlows.CircleResolution.NoCircle ->
                _state.update { it.copy(sosStatus = "No safety circle yet: set one up before sending an SOS.") }
            is SosFlows.CircleResolution.NeedsSelection ->
                _state.update { it.copy(sosCircleChoices = circle.candidates, sosStatus = null) }
            is SosFlows.CircleResolution.Ready -> armSos(circle.groupId)
        }
    }

    /** The user picked [groupId] among [UiState.sosCircleChoices]. */
    fun chooseSosCircle(groupId: String) {
        _state.update { it.copy(sosCircleChoices = null) }
        val circle = SosFlows.resolveCircle(_state.value.groups, preferGroupId = groupId)
        if (circle is SosFlows.CircleResolution.Ready) armSos(circle.groupId)
    }

    private fun armSos(groupId: String) {
        val group = _state.value.groups.firstOrNull { it.groupId == groupId } ?: return
        if (sosRecipients(group).isEmpty()) {
            _state.update { it.copy(sosStatus = "No one in “${group.name}” can be alerted yet: add people to it first.") }
            return
        }
        _state.update { it.copy(sosCountdown = SosFlows.beginCountdown(groupId), sosStatus = null) }
        sosTicker?.cancel()
        sosTicker = viewModelScope.launch {
            do {
                delay(1000)
                val left = _state.updateAndGet { s -> s.copy(sosCountdown = s.sosCountdown?.let(SosFlows::tick)) }.sosCountdown
            } while (left != null && !left.isExpired)
        }
    }

    /** Cancels the countdown or the circle choice; nothing is sent. */
    fun cancelSos() {
        sosTicker?.cancel()
        _state.update { it.copy(sosCountdown = SosFlows.cancel(), sosCircleChoices = null, sosStatus = "SOS cancelled: nothing was sent.") }
    }

    /** The affirmative confirm: alerts the armed circle, then sends location beacons until [stopSos]. */
    fun confirmSos() {
        val s = _state.value
        val groupId = SosFlows.shouldSendOnConfirm(s.sosCountdown, affirmed = true) ?: return
        val stored = activeStored() ?: return
        val group = s.groups.firstOrNull { it.groupId == groupId } ?: return
        sosTicker?.cancel()
        sosGroup = group
        _state.update {
            it.copy(
                sosCountdown = null,
                sosActive = true,
                sosActiveGroupId = group.groupId,
                sosActiveGroupName = group.name,
                sosStatus = sosModeOnMessage(group.name),
                sosAudioMode = SosAudioPolicy.modeFor(it.sosAudioEvidenceEnabled, group),
                sosAudioClipsSent = 0,
            )
        }
        launchIo { reportSosProblems(sendSosAlert(stored, group, SosAuditStore.EVENT_START)) }
        sosClipSeq = 0
        sosAudioLoop?.cancel()
        if (_state.value.sosAudioMode == SosAudioPolicy.SosAudioMode.EVERY_15S) {
            sosAudioLoop = viewModelScope.launch {
                while (true) {
                    val started = startSosClip()
                    delay(SOS_AUDIO_CLIP_MS)
                    if (started) finishSosClip(stored, group)
                }
            }
        }
        sosBeacons?.cancel()
        sosBeacons = viewModelScope.launch {
            while (true) {
                delay(SOS_BEACON_INTERVAL_MS)
                launchIo { sendSosAlert(stored, group, SosAuditStore.EVENT_BEACON) }
            }
        }
    }

    /** Ends the active SOS: its circle is told, and the beacons stop. */
    fun stopSos() {
        val group = sosGroup?.takeIf { _state.value.sosActive } ?: return
        val stored = activeStored() ?: return
        sosBeacons?.cancel()
        sosAudioLoop?.cancel()
        finishSosClip(stored, group)
        sosGroup = null
        _state.update {
            it.copy(
                sosActive = false, sosActiveGroupId = null, sosActiveGroupName = null, sosAudioMode = null,
                sosManualRecording = false, sosStatus = "SOS ended.",
            )
        }
        launchIo { reportSosProblems(sendSosAlert(stored, group, SosAuditStore.EVENT_STOP)) }
    }

    /**
     * Sends one alert to every recipient in [group] (with the last known location while active),
     * logs it in the SOS audit and returns the problems worth telling. A beacon without a fix is skipped.
     */
    private suspend fun sendSosAlert(stored: StoredIdentity, group: ContactGroup, event: String): List<String> {
        val active = event != SosAuditStore.EVENT_STOP
        val fix = if (active) lastKnownLocationOrNull() else null
        if (event == SosAuditStore.EVENT_BEACON && fix == null) return emptyList()
        val location = fix?.let { SosLocation(it.latitude, it.longitude, if (it.hasAccuracy()) it.accuracy else null) }
        val payload = encodeSosAlert(group.groupId, active, location = location)
        val recipients = sosRecipients(group)
        val problems = recipients.mapNotNull { userid ->
            sendProblem({ sendEncryptedBlurt(stored, client, userid, payload, KIND_SOS_ALERT) }) { "Could not alert $userid." }
        }
        sosAuditFor(stored.userid).append(
            SosAuditRecord(event, System.currentTimeMillis(), group.groupId, group.name, KIND_SOS_ALERT, recipients, location != null),
        )
        return problems
    }

    /** Manual audio evidence: the first tap starts a clip, the next sends it to the circle. */
    fun toggleSosManualRecording() {
        val s = _state.value
        val group = sosGroup ?: return
        val stored = activeStored() ?: return
        if (s.sosAudioMode != SosAudioPolicy.SosAudioMode.MANUAL) return
        if (s.sosManualRecording) {
            finishSosClip(stored, group)
            _state.update { it.copy(sosManualRecording = false) }
        } else if (startSosClip()) {
            _state.update { it.copy(sosManualRecording = true) }
        }
    }

    /** Starts an evidence clip on the mic unless push-to-talk holds it; true when it started. */
    private fun startSosClip(): Boolean = synchronized(recorder) {
        if (recorder.isActive) return false
        runCatching { recorder.start() }.onSuccess { sosClipStartedAt = System.currentTimeMillis() }.isSuccess
    }

    /** Stops the evidence clip being recorded and sends it, then its sos-audio marker, to [group]'s recipients. */
    private fun finishSosClip(stored: StoredIdentity, group: ContactGroup) {
        val startedAt = sosClipStartedAt ?: return
        val file = synchronized(recorder) {
            sosClipStartedAt = null
            recorder.stop()
        } ?: return
        val seq = ++sosClipSeq
        val marker = encodeSosAudioMarker(group.groupId, seq, (System.currentTimeMillis() - startedAt).toInt())
        val recipients = sosRecipients(group)
        launchIo {
            val clip = readM4aBytes(file)
            val problems = recipients.mapNotNull { userid ->
                // A clip held for key setup still gets its marker, held behind it.
                sendProblem({ sendEncryptedBlurt(stored, client, userid, clip) }) { "Could not send audio to $userid." }
                    ?: sendProblem({ sendEncryptedBlurt(stored, client, userid, marker, KIND_SOS_AUDIO) }) { "Could not send audio to $userid." }
            }
            deleteRecording(file)
            sosAuditFor(stored.userid).append(
                SosAuditRecord(SosAuditStore.EVENT_AUDIO_CLIP, System.currentTimeMillis(), group.groupId, group.name, KIND_SOS_AUDIO, recipients, false),
            )
            _state.update { it.copy(sosAudioClipsSent = it.sosAudioClipsSent + 1) }
            reportSosProblems(problems)
        }
    }

    private fun reportSosProblems(problems: List<String>) {
        if (problems.isNotEmpty()) _state.update { it.copy(sosStatus = listOfNotNull(it.sosStatus, *problems.toTypedArray()).joinToString(" ")) }
    }

    /** Someone's SOS: shown while active (beacons move its location), dropped when it ends. */
    private fun onSosAlert(blurt: IncomingBlurt, fromHandle: String, alert: SosAlertMessage) {
        val key = blurt.fromUserid to alert.groupId
        synchronized(sosAlertTimes) {
            if ((sosAlertTimes[key] ?: Long.MIN_VALUE) > alert.ts) return
            sosAlertTimes[key] = alert.ts
        }
        var isNew = false
        val next = _state.updateAndGet { s ->
            val others = s.incomingSosAlerts.filterNot { it.fromUserid == blurt.fromUserid && it.groupId == alert.groupId }
            isNew = alert.active && others.size == s.incomingSosAlerts.size
            if (alert.active) {
                val location = alert.location?.let { LocationData(it.lat, it.lng, it.accuracyM) }
                s.copy(incomingSosAlerts = others + IncomingSosAlert(blurt.fromUserid, fromHandle, alert.groupId, alert.message, location, System.currentTimeMillis()))
            } else {
                s.copy(incomingSosAlerts = others, sosStatus = "$fromHandle's SOS has ended.")
            }
        }
        // A new SOS, not a beacon of one already shown, sounds and vibrates whatever the incoming behaviour.
        if (isNew) {
            launchIo { alertSounds.play(next.notificationSound, next.customMorseText, next.pickedFileUriString) }
            vibrate(longArrayOf(0, 600, 200, 600, 200, 600))
        }
    }

    // ---- Identities: several on one phone, account delete, a contact's delete notice, crash banner

    /** Builds the dialog for a contact's account-delete notice and applies the user's choice. */
    internal val accountDeleteHandler = AccountDeleteHandler()
    private val contactActionStores = HashMap<String, ContactActionStore>()

    /** The trace a crash on a prior start left behind, and whether its banner was dismissed. */
    val crashTraces = CrashTraceStore(FileCrashTraceIo(app.filesDir))

    private fun contactActionsFor(userid: String) = synchronized(contactActionStores) {
        contactActionStores.getOrPut(userid) { ContactActionStore(ContactActionStore.defaultStoreFile(getApplication(), userid)) }
    }

    /** Opens (or cancels) registering another identity; the active one stays signed in meanwhile. */
    fun setAddingIdentity(adding: Boolean) {
        val active = activeStored()
        // Registering points the client at the entered server; cancelling points it back.
        if (!adding && active != null) client = EvlarixClient(active.serverUrl)
        _state.update { it.copy(addingIdentity = adding, serverUrl = active?.serverUrl ?: it.serverUrl) }
    }

    /** Signs in as the stored identity [identityId]; the one signed in so far goes offline. */
    fun switchIdentity(identityId: String) {
        val target = _state.value.identities.firstOrNull { it.id == identityId } ?: return
        val saved = synchronized(identityRepository) {
            identityRepository.loadOrMigrate().copy(activeId = target.id).also(identityRepository::save)
        }
        _state.update { signedOut(it).copy(identities = saved.identities, activeIdentityId = target.id) }
        activate(target)
        refreshAllIdentityQueueCounts()
    }

    /** Reads each other identity's unread (queued) count from its own server, for the switcher. */
    fun refreshAllIdentityQueueCounts() {
        launchIo { refreshAllIdentityQueueCounts(this@EvlarixViewModel, _state.value.identities) }
    }

    /**
     * Removes the stored identity [identityId] from this phone: a best-effort delete of its account
     * on its server, then the local wipe.
     */
    fun removeIdentity(identityId: String) {
        val outgoing = _state.value.identities.firstOrNull { it.id == identityId } ?: return
        launchIo {
            RemoveIdentityServerCleanup(EvlarixClient(outgoing.serverUrl), outgoing).invoke(this)
            wipeIdentity(outgoing)
        }
    }

    /**
     * Deletes the active identity's account: every contact gets an account-delete notice carrying
     * [reason], [replacementUserid] and [finalWords] first, then the relay deletes the account
     * (signed), then the phone forgets it. When the relay refuses, the identity stays.
     */
    fun deleteAccount(reason: String?, replacementUserid: String?, finalWords: String?) {
        val outgoing = activeStored() ?: return
        val outgoingClient = client
        _state.update { it.copy(status = "Deleting ${outgoing.userid}…") }
        launchIo {
            val notice = encodeAccountDelete(
                System.currentTimeMillis(),
                reason?.trim()?.ifEmpty { null },
                replacementUserid?.trim()?.ifEmpty { null },
                finalWords?.trim()?.ifEmpty { null },
            )
            val self = latest(outgoing)
            IdentityRemovalFanOut(self, this@EvlarixViewModel, self.contactUserids, outgoingClient, notice).invoke(this)
            runCatching { RemoveIdentityDelete(outgoingClient, outgoing).invoke(this) }.fold(
                onSuccess = { deleted ->
                    if (deleted) {
                        wipeIdentity(outgoing)
                    } else {
                        _state.update { it.copy(status = "The relay refused to delete ${outgoing.userid}; the identity stays.") }
                    }
                },
                onFailure = { e -> _state.update { it.copy(status = "Could not delete ${outgoing.userid}: ${e.message}") } },
            )
        }
    }

    /** Forgets [outgoing] on this phone: its entry, inbox and stores; the next identity (if any) signs in. */
    private fun wipeIdentity(outgoing: StoredIdentity) {
        val wasActive = outgoing.id == _state.value.activeIdentityId
        if (wasActive) {
            wsGeneration++
            webSocket?.cancel()
            heartbeat?.cancel()
            retryWorker?.stop()
            retryWorker = null
        }
        val saved = synchronized(identityRepository) {
            val snapshot = identityRepository.loadOrMigrate()
            val rest = snapshot.identities.filterNot { it.id == outgoing.id }
            IdentityRepository.Snapshot(if (wasActive) rest.firstOrNull()?.id else snapshot.activeId, rest)
                .also(identityRepository::save)
        }
        inboxRepository.delete(outgoing.id)
        // Stores are per userid: another identity with the same userid (on another server) keeps them.
        if (saved.identities.none { it.userid == outgoing.userid }) forgetStoresOf(outgoing.userid)
        _state.update { it.copy(identities = saved.identities, identityQueueCounts = it.identityQueueCounts - outgoing.id) }
        when {
            !wasActive -> Unit
            saved.activeId != null -> switchIdentity(saved.activeId)
            else -> _state.update { signedOut(it).copy(identity = null, activeIdentityId = null, status = "Not registered") }
        }
    }

    private fun forgetStoresOf(userid: String) {
        listOf(pinStores, replayStores, provisioningStores, outboxes, receiptStores, antiSpamStores, contactActionStores)
            .forEach { synchronized(it) { it.remove(userid) } }
        synchronized(negotiators) { negotiators.keys.removeAll { it.startsWith("$userid:") } }
        val app = getApplication<Application>()
        val files = listOf("tcae1_pins", "tcae1_replay", "x25519_provisioning", "kex_state", "kex_outbox").map { storeFile(it, userid) } +
            OutboxStore.defaultStoreFile(app, userid) + SentReceiptStore.defaultStoreFile(app, userid) +
            AntiSpamStore.defaultStoreFile(app, userid) + ContactActionStore.defaultStoreFile(app, userid)
        files.forEach { it.delete() }
    }

    /** [s] without what belongs to the identity signed in so far. */
    private fun signedOut(s: UiState) = s.copy(
        wsStatus = "disconnected",
        inbox = emptyList(),
        directory = emptyList(),
        recipient = null,
        selectedRecipientIds = emptySet(),
        contactUserids = emptySet(),
        parentUserids = emptySet(),
        blockedUserids = emptySet(),
        locationSharedWith = emptySet(),
        contactStatus = emptyMap(),
        contactPendingRenames = emptyMap(),
        incomingRequests = emptyList(),
        outgoingRequests = emptyList(),
        addContactStatus = null,
        sentReceipts = emptyMap(),
        errorMessage = null,
        identityNotFoundOnServer = false,
        cutoverFailure = null,
        awaitingNegotiation = emptyList(),
        failedNegotiation = emptyList(),
        pendingRecipientPicker = null,
        pendingAccountDeleteDialogs = emptyList(),
    )

    /**
     * After the WebSocket failed: asks the relay whether it still knows [user]. A 404 on the
     * lookup of oneself sets [UiState.identityNotFoundOnServer] (and ends the reconnecting); any
     * other answer, or none, keeps reconnecting.
     */
    internal suspend fun identityStillKnown(user: RegisteredUser): Boolean {
        val c = client
        val known = withContext(Dispatchers.IO) { runCatching { c.lookup(user.userid, user.userid) != null }.getOrDefault(true) }
        if (!known && _state.value.identity?.userid == user.userid) _state.update { it.copy(identityNotFoundOnServer = true) }
        return known
    }

    /** A contact's account-delete notice: shows the dialog and records the pending decision. */
    private fun onAccountDeleteNotice(body: ByteArray, blurt: IncomingBlurt, fromHandle: String) {
        val me = _state.value.identity ?: return
        val dialog = try {
            accountDeleteHandler.parseAndBuildDialog(blurt.fromUserid, fromHandle, body)
        } catch (e: Exception) {
            Log.w("EvlarixVM", "malformed account-delete from ${blurt.fromUserid}: ${e.message}")
            return
        }
        contactActionsFor(me.userid).markPendingDelete(blurt.fromUserid, fromHandle, body.decodeToString())
        offerAccountDelete(dialog, first = false)
    }

    /** Queues [dialog] (replacing an earlier one of its sender), at the front when [first], else behind the others. */
    private fun offerAccountDelete(dialog: AccountDeleteHandler.PendingDeleteDialog, first: Boolean) = _state.update { s ->
        val others = s.pendingAccountDeleteDialogs.filterNot { it.senderUserid == dialog.senderUserid }
        s.copy(pendingAccountDeleteDialogs = if (first) listOf(dialog) + others else others + dialog)
    }

    /** Whether [userid]'s account delete waits for a decision ("Decide later") that can be offered again. */
    fun isAccountDeletePending(userid: String): Boolean =
        _state.value.identity?.let { contactActionsFor(it.userid).pendingDeleteNotice(userid) } != null

    /** Offers the kept account-delete notice of [userid] again, with the same choices. */
    fun reofferAccountDelete(userid: String) {
        val me = _state.value.identity ?: return
        val (handle, notice) = contactActionsFor(me.userid).pendingDeleteNotice(userid) ?: return
        val dialog = runCatching { accountDeleteHandler.parseAndBuildDialog(userid, handle, notice.toByteArray()) }.getOrNull() ?: return
        offerAccountDelete(dialog, first = true)
    }

    /** Applies [choice] on the shown account-delete notice to the contact, its status and its history. */
    fun chooseAccountDeleteAction(choice: AccountDeleteHandler.Choice) {
        val dialog = _state.value.pendingAccountDeleteDialog ?: return
        val me = _state.value.identity ?: return
        val sender = dialog.senderUserid
        _state.update { it.copy(pendingAccountDeleteDialogs = it.pendingAccountDeleteDialogs - dialog, contactActionPending = it.contactActionPending + sender) }
        launchIo {
            val outcome = confirmAccountDeleteOutcome(dialog, choice, me)
            if (_state.value.identity?.userid == me.userid) applyAccountDeleteOutcome(me.userid, sender, outcome)
            _state.update { it.copy(contactActionPending = it.contactActionPending - sender) }
        }
    }

    /** Closes the account-delete dialog without a decision; the pending delete stays recorded. */
    fun dismissAccountDeleteDialog() = _state.update { it.copy(pendingAccountDeleteDialogs = it.pendingAccountDeleteDialogs.drop(1)) }

    private fun applyAccountDeleteOutcome(selfUserid: String, sender: String, outcome: AccountDeleteHandler.Outcome) {
        val actions = contactActionsFor(selfUserid)
        when (outcome) {
            is AccountDeleteHandler.Outcome.Renamed -> {
                val (old, new) = outcome.oldUserid to outcome.newUserid
                rewriteInbox { items -> items.map { if (it.fromUserid == old) it.copy(fromUserid = new) else it } }
                updateActiveIdentity { it.copy(contactUserids = it.contactUserids - old + new) }
                actions.clearPendingRename(old)
                actions.setStatus(old, ContactActionStore.STATUS_USER_RENAMED)
            }
            is AccountDeleteHandler.Outcome.RenamePending -> {
                actions.markPendingRename(outcome.oldUserid, outcome.newUserid)
                _state.update { it.copy(status = "${outcome.newUserid} is not on the relay yet; the rename waits.") }
            }
            is AccountDeleteHandler.Outcome.Deleted -> {
                updateActiveIdentity { it.copy(contactUserids = it.contactUserids - outcome.userid) }
                rewriteInbox { items -> items.filterNot { it.fromUserid == outcome.userid } }
                actions.clearStatus(outcome.userid)
            }
            is AccountDeleteHandler.Outcome.Archived -> {
                updateActiveIdentity { it.copy(contactUserids = it.contactUserids - outcome.userid) }
                actions.setStatus(outcome.userid, ContactActionStore.STATUS_ARCHIVED)
            }
            is AccountDeleteHandler.Outcome.Tombstoned -> actions.setStatus(outcome.userid, ContactActionStore.STATUS_USER_DELETED)
            // "Decide later": the delete stays pending.
            is AccountDeleteHandler.Outcome.Dismissed -> return
        }
        actions.clearPendingDelete(sender)
        _state.update { s ->
            s.copy(
                selectedRecipientIds = s.selectedRecipientIds.filter { it in s.contactUserids }.toSet(),
                contactPendingRenames = actions.pendingRenamesSnapshot(),
                contactStatus = s.contactStatus + actions.statusSnapshot(),
            )
        }
    }

    private fun rewriteInbox(change: (List<InboxItem>) -> List<InboxItem>) {
        val identityId = _state.value.activeIdentityId ?: return
        inboxRepository.save(identityId, _state.updateAndGet { it.copy(inbox = change(it.inbox)) }.inbox)
    }

    // ---- Text and options prompts, history ------------------------------------------------

    /** Plays received voice items on the speaker. */
    internal val player = AudioPlayer(app)

    // Per-identity prompt stores, keyed by userid.
    private val sentPromptStores = HashMap<String, SentOptionsPromptStore>()
    private val receivedPromptStores = HashMap<String, ReceivedOptionsPromptStore>()
    private val promptAnswerStores = HashMap<String, OptionsPromptState>()

    private fun sentPromptsFor(userid: String) = synchronized(sentPromptStores) {
        sentPromptStores.getOrPut(userid) { SentOptionsPromptStore(SentOptionsPromptStore.defaultStoreFile(getApplication(), userid)) }
    }

    private fun receivedPromptsFor(userid: String) = synchronized(receivedPromptStores) {
        receivedPromptStores.getOrPut(userid) {
            ReceivedOptionsPromptStore(ReceivedOptionsPromptStore.defaultStoreFile(getApplication(), userid))
        }
    }

    private fun promptAnswersFor(userid: String) = synchronized(promptAnswerStores) {
        promptAnswerStores.getOrPut(userid) { OptionsPromptState(OptionsPromptState.defaultStoreFile(getApplication(), userid)) }
    }

    /** Puts [userid]'s sent and received prompts and the played-receipts consent in the state; runs after the inbox loads. */
    private fun loadPromptsAndConsent(userid: String) {
        val answers = promptAnswersFor(userid)
        val inline = receivedPromptsFor(userid).snapshot().mapValues { (msgId, prompt) ->
            ReceivedOptionsPromptStore.rehydrateInlineRow(prompt, answers.respondedEntry(msgId))
        }
        _state.update { s ->
            s.copy(
                sentOptionsPrompts = sentPromptsFor(userid).snapshot(),
                sentOptionsPromptLastSelected = s.inbox.mapNotNull(::optionsResponseOf).associate { it.msgId to it.selected },
                optionsPromptsInline = inline,
                pendingUrgentOptionsPromptQueue = emptyList(),
                playedReceiptsConsent = prefs.getBoolean(KEY_PLAYED_RECEIPTS_CONSENT, false),
            )
        }
    }

    fun readNotifyOnChangeDefault(): Boolean = prefs.getBoolean(KEY_NOTIFY_ON_CHANGE_DEFAULT, true)

    fun writeNotifyOnChangeDefault(value: Boolean) {
        prefs.edit().putBoolean(KEY_NOTIFY_ON_CHANGE_DEFAULT, value).apply()
    }

    /**
     * Sends [body] of [kind] to [toUserid] and says how it went in [UiState.status]; true when it
     * went out or is held to go out by itself (key exchange, retry outbox).
     */
    private suspend fun sendOrHold(stored: StoredIdentity, toUserid: String, body: ByteArray, kind: String): Boolean {
        val (ok, status) = try {
            sendEncryptedBlurt(stored, client, toUserid, body, kind)
            true to "Sent to $toUserid."
        } catch (e: Exception) {
            val held = e is KexPendingException ||
                (e is BlurtNakException && e.nak.action() == NakAction.ENQUEUE_FOR_RETRY)
            held to sendStatusFor(e) { "Could not send to $toUserid." }
        }
        _state.update { it.copy(status = status) }
        return ok
    }

    /** Asks [toUserid] [question] with [options] to pick from; the prompt is kept to match the answers. */
    fun sendOptionsPrompt(toUserid: String, question: String, options: List<String>, urgent: Boolean, notifyOnChange: Boolean) {
        val stored = activeStored() ?: return
        val row = SentOptionsPromptRow(UUID.randomUUID().toString(), toUserid, question, options, System.currentTimeMillis(), notifyOnChange)
        val store = sentPromptsFor(stored.userid).apply { add(row) }
        _state.update { it.copy(sentOptionsPrompts = store.snapshot()) }
        launchIo {
            val body = encodeOptionsPrompt(question, options, row.msgId, urgent, row.tsMs)
            if (!sendOrHold(stored, toUserid, body, KIND_OPTIONS_PROMPT)) {
                store.remove(row.msgId)
                _state.update { it.copy(sentOptionsPrompts = store.snapshot()) }
            }
        }
    }

    /** Withdraws a prompt this identity sent; the recipient's row shows it cancelled. */
    fun cancelOptionsPrompt(msgId: String) {
        val stored = activeStored() ?: return
        val store = sentPromptsFor(stored.userid)
        val row = store.get(msgId)?.takeIf { it.cancelledAtMs == null } ?: return
        launchIo {
            val now = System.currentTimeMillis()
            if (sendOrHold(stored, row.toUserid, encodeOptionsCancel(msgId, now), KIND_OPTIONS_CANCEL)) {
                store.markCancelled(msgId, now)
                _state.update { it.copy(sentOptionsPrompts = store.snapshot()) }
            }
        }
    }

    /** Answers (or changes the answer to) the received prompt [msgId] with the option [selected]. */
    fun respondToPrompt(msgId: String, selected: String) {
        val stored = activeStored() ?: return
        val row = _state.value.optionsPromptsInline[msgId] ?: return
        if (row.cancelledAtMs != null || row.respondedSelection == selected || selected !in row.message.options) return
        settlePrompt(msgId)
        launchIo {
            val now = System.currentTimeMillis()
            if (sendOrHold(stored, row.senderUserid, encodeOptionsResponse(msgId, selected, now), KIND_OPTIONS_RESPONSE)) {
                promptAnswersFor(stored.userid).markResponded(msgId, selected, now)
                refreshInlineRow(stored.userid, msgId)
            }
        }
    }

    /** Takes the urgent prompt [msgId] off the queue unanswered; it stays pending in History. */
    fun dismissUrgent(msgId: String) = _state.update { s ->
        s.copy(pendingUrgentOptionsPromptQueue = s.pendingUrgentOptionsPromptQueue.filterNot { it.msgId == msgId })
    }

    /** Opens the received prompt [msgId] to answer it, or closes the open one when null. */
    fun openInlinePrompt(msgId: String?) = _state.update { it.copy(openedInlinePromptMsgId = msgId) }

    fun dismissResponsePopup() = _state.update { it.copy(pendingResponsePopup = null) }

    fun toggleHistoryPromptExpansion(itemId: String) = _state.update { s ->
        val ids = s.expandedHistoryPromptIds
        s.copy(expandedHistoryPromptIds = if (itemId in ids) ids - itemId else ids + itemId)
    }

    /** A prompt answered or cancelled leaves the urgent queue and the open prompt. */
    private fun settlePrompt(msgId: String) {
        dismissUrgent(msgId)
        _state.update { s -> if (s.openedInlinePromptMsgId == msgId) s.copy(openedInlinePromptMsgId = null) else s }
    }

    /** Rebuilds the inline row of the received prompt [msgId] from its stores. */
    private fun refreshInlineRow(userid: String, msgId: String) {
        val prompt = receivedPromptsFor(userid).snapshot()[msgId] ?: return
        val row = ReceivedOptionsPromptStore.rehydrateInlineRow(prompt, promptAnswersFor(userid).respondedEntry(msgId))
        _state.update { it.copy(optionsPromptsInline = it.optionsPromptsInline + (msgId to row)) }
    }

    private fun onOptionsPrompt(userid: String, blurt: IncomingBlurt, fromHandle: String, prompt: OptionsPromptMessage) {
        val store = receivedPromptsFor(userid)
        if (prompt.msgId in store.snapshot()) return
        store.add(
            ReceivedOptionsPromptStore.StoredPrompt(
                prompt.msgId, blurt.fromUserid, fromHandle, prompt.text, prompt.options, prompt.urgent, prompt.ts,
            ),
        )
        refreshInlineRow(userid, prompt.msgId)
        if (prompt.urgent) _state.update { it.copy(pendingUrgentOptionsPromptQueue = it.pendingUrgentOptionsPromptQueue + prompt) }
    }

    /** Only the prompt's own sender can cancel it. */
    private fun onOptionsCancel(userid: String, blurt: IncomingBlurt, cancel: OptionsCancelMessage) {
        val store = receivedPromptsFor(userid)
        val prompt = store.snapshot()[cancel.msgId]?.takeIf { it.senderUserid == blurt.fromUserid } ?: return
        store.markCancelled(prompt.msgId, cancel.ts)
        settlePrompt(prompt.msgId)
        refreshInlineRow(userid, prompt.msgId)
    }

    /**
     * An answer to a prompt this identity sent to its sender: kept in the inbox, and shown in the
     * response popup (a changed answer only when the prompt asked to be told of changes).
     */
    private fun onOptionsResponse(userid: String, blurt: IncomingBlurt, fromHandle: String, body: ByteArray, verified: Boolean) {
        val response = decodeOptionsResponse(body)
        val row = sentPromptsFor(userid).get(response.msgId)?.takeIf { it.toUserid == blurt.fromUserid } ?: return
        addToInbox(InboxItem(blurt.id, blurt.fromUserid, fromHandle, response.ts, rawBody = body, verifiedHV = verified))
        _state.update { s ->
            val previous = s.sentOptionsPromptLastSelected[response.msgId]?.takeIf { it != response.selected }
            s.copy(
                sentOptionsPromptLastSelected = s.sentOptionsPromptLastSelected + (response.msgId to response.selected),
                pendingResponsePopup = if (previous == null || row.notifyOnChange) {
                    OptionsResponsePopupData(row.promptText, response.selected, fromHandle, previous)
                } else {
                    s.pendingResponsePopup
                },
            )
        }
    }

    /** Sends a received item on to [toUserid] as it arrived: its raw body, or its voice file. */
    fun forward(itemId: String, toUserid: String) {
        val stored = activeStored() ?: return
        val item = _state.value.inbox.firstOrNull { it.id == itemId }?.takeIf { it.isForwardable } ?: return
        launchIo {
            val payload = try {
                item.rawBody ?: readPlaintextBytes(item.file!!)
            } catch (e: IOException) {
                _state.update { it.copy(status = "Could not read the item to forward: ${e.message}") }
                return@launchIo
            }
            sendOrHold(stored, toUserid, payload, sniffKindFromPlaintext(payload) ?: MESSAGE_TYPE_VOICE)
        }
    }

    /** Plays a received voice item again on the speaker; it counts as consumed. */
    fun replay(item: InboxItem) {
        val file = item.file ?: return
        reportPlayed(item.id)
        player.playOnSpeaker(file, onError = { t -> _state.update { it.copy(errorMessage = "Playback failed: ${t.message}") } })
        val identityId = _state.value.activeIdentityId ?: return
        val next = _state.updateAndGet { s -> s.copy(inbox = s.inbox.map { if (it.id == item.id) it.copy(consumed = true) else it }) }
        inboxRepository.save(identityId, next.inbox)
    }

    /** With no inbox cap (an ephemeral inbox) consumed items go once History is left. */
    fun purgeConsumedIfEphemeral() {
        if (_state.value.inboxMaxItems > 0) return
        saveCappedInbox()
    }

    /** Whether the relay may tell senders that this user played their blurts. */
    fun setPlayedReceiptsConsent(consent: Boolean) {
        val me = _state.value.identity ?: return
        prefs.edit().putBoolean(KEY_PLAYED_RECEIPTS_CONSENT, consent).apply()
        _state.update { it.copy(playedReceiptsConsent = consent) }
        launchIo {
            runCatching { client.setPlayedReceiptsConsent(me.userid, consent) }.onFailure { e ->
                _state.update { it.copy(status = "Could not tell the server about played receipts: ${e.message}") }
            }
        }
    }

    // ---- Channels and parental links ---------------------------------------------

    private val channelStores = HashMap<String, ChannelStore>()
    // One channel refresh or key change at a time: a refresh that read an older server list must
    // not drop a channel (and its content key) that was stored meanwhile.
    private val channelMutex = Mutex()

    private fun channelStoreFor(userid: String) = synchronized(channelStores) {
        channelStores.getOrPut(userid) { ChannelStore(ChannelStore.defaultStoreFile(getApplication(), userid)) }
    }

    /** Stores the server's view of a channel; a null [contentKeyB64] keeps the key held. */
    private fun storeChannel(
        store: ChannelStore,
        wire: WireChannel,
        members: List<WireChannelMember>,
        contentKeyB64: String? = null,
    ) = store.upsert(
        Channel(
            id = wire.id,
            name = wire.name,
            ownerUserid = wire.ownerUserid,
            visibility = ChannelVisibility.fromWire(wire.visibility),
            myRole = ChannelRole.fromWire(wire.myRole),
            contentKeyB64 = contentKeyB64,
            members = members.map { ChannelMemberRef(it.userid, ChannelRole.fromWire(it.role)) },
        ),
    )

    private fun publishChannels(store: ChannelStore) = _state.update { s ->
        val channels = store.list().map { Channel(it.id, it.name, it.ownerUserid, it.visibility, it.myRole, it.contentKeyB64, it.members) }
        s.copy(channels = channels)
    }

    /**
     * Reloads the channels (with their members) and the pending channel invites, forgets the
     * channels this identity is no longer in, then hands the content key of each channel it
     * administers to the members who have not been given it yet.
     */
    internal suspend fun refreshChannels() {
        val me = _state.value.identity ?: return
        val stored = activeStored() ?: return
        val store = channelStoreFor(me.userid)
        channelMutex.withLock {
            val (wires, invites) = runCatching { refreshChannels(this, me) }.getOrElse { return }
            for (wire in wires) {
                val members = runCatching { client.getChannel(wire.id, me.userid).second }.getOrNull() ?: continue
                storeChannel(store, wire, members)
            }
            store.list().filter { c -> wires.none { it.id == c.id } }.forEach { store.delete(it.id) }
            publishChannels(store)
            _state.update { it.copy(channelInvites = invites) }
            for (c in store.list()) {
                val key = c.contentKeyB64
                if (!ChannelFlows.canAdminister(c.myRole) || key.isNullOrEmpty()) continue
                ChannelFlows.membersNeedingKey(c.members, me.userid, c.keyedMembers).forEach { userid ->
                    sendChannelKeyAfterJoin(c.id, c, key, stored, userid, store)
                }
            }
        }
    }

    /** Creates a channel owned by this identity, with a new random content key. */
    fun createChannel(name: String, isPrivate: Boolean) {
        val me = _state.value.identity ?: return
        val clean = name.trim()
        if (clean.isEmpty()) {
            _state.update { it.copy(status = "Enter a channel name.") }
            return
        }
        launchIo {
            val status = try {
                val wire = createChannel(me, clean, isPrivate)
                val key = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
                val store = channelStoreFor(me.userid)
                channelMutex.withLock {
                    storeChannel(store, wire, listOf(WireChannelMember(me.userid, ChannelRole.OWNER.wire, 0L)), key)
                    publishChannels(store)
                }
                "Created channel ${wire.name}."
            } catch (e: Exception) {
                "Could not create the channel: ${e.message}"
            }
            _state.update { it.copy(status = status) }
        }
    }


    fun inviteToChannel(channelId: String, userid: String) {
        val me = _state.value.identity ?: return
        val trimmed = userid.trim()
        if (trimmed.isEmpty()) {
            _state.update { it.copy(status = "Enter a userid to invite.") }
            return
        }
        launchIo {
            val status = try {
                if (lookupTargetUser(trimmed, me) == null) {
                    "There is no user called $trimmed."
                } else {
                    inviteToChannelRequest(this@EvlarixViewModel, channelId, me, trimmed)
                    "Invited $trimmed."
                }
            } catch (e: Exception) {
                "Could not invite $trimmed: ${e.message}"
            }
            _state.update { it.copy(status = status) }
        }
    }

    /** Accepts or declines a channel invite addressed to this identity. */
    fun resolveChannelInvite(inviteId: String, accept: Boolean) {
        val me = _state.value.identity ?: return
        val action = if (accept) "accept" else "decline"
        launchIo {
            runCatching { ResolveChannelInviteRequest(this@EvlarixViewModel, inviteId, me, action).invoke(this) }
                .onFailure { e -> _state.update { it.copy(status = "Could not $action the invite: ${e.message}") } }
            refreshChannels()
        }
    }

    fun leaveChannel(channelId: String) {
        val me = _state.value.identity ?: return
        launchIo {
            runCatching { leaveChannelRequest(this@EvlarixViewModel, channelId, me) }
                .onSuccess { _state.update { it.copy(status = "Left the channel.") } }
                .onFailure { e -> _state.update { it.copy(status = "Could not leave the channel: ${e.message}") } }
            refreshChannels()
        }
    }

    /** A channel's content key: kept only when the server lists its sender as an owner or admin of it. */
    private fun onChannelKey(message: ChannelKeyMessage, fromUserid: String) {
        val me = _state.value.identity ?: return
        launchIo {
            channelMutex.withLock {
                val (wire, members) = runCatching { client.getChannel(message.channelId, me.userid) }.getOrElse { return@withLock }
                val sender = members.firstOrNull { it.userid == fromUserid }
                if (sender == null || !ChannelFlows.canAdminister(ChannelRole.fromWire(sender.role))) {
                    Log.d("EvlarixVM", "dropped the key of ${message.channelId} from $fromUserid: not its admin")
                    return@withLock
                }
                val store = channelStoreFor(me.userid)
                storeChannel(store, wire, members, message.contentKeyB64)
                publishChannels(store)
                _state.update { it.copy(status = "Got the key of channel ${wire.name}.") }
            }
        }
    }

    /** Reloads this identity's parents, children and the contact requests waiting for its approval as a parent. */
    internal suspend fun refreshParentalLinks() {
        val me = _state.value.identity ?: return
        runCatching { refreshParentalLinks(this, me) }.onSuccess { (parents, children, approvals) ->
            val parentUserids = parents.map { it.userid }.toSet()
            updateActiveIdentity { it.copy(parentUserids = parentUserids) }
            _state.update {
                it.copy(
                    parentUserids = parentUserids,
                    parentEntries = parents,
                    childrenEntries = children,
                    parentApprovalRequests = approvals,
                )
            }
        }
    }

    /** Links [userid] as a parent of this identity. */
    fun linkParent(userid: String) {
        val me = _state.value.identity ?: return
        val trimmed = userid.trim()
        if (trimmed.isEmpty()) {
            _state.update { it.copy(status = "Enter the parent's userid.") }
            return
        }
        launchIo {
            val status = try {
                if (lookupTargetUser(trimmed, me) == null) {
                    "There is no user called $trimmed."
                } else {
                    addParentLink(me, trimmed)
                    "Linked $trimmed as a parent."
                }
            } catch (e: Exception) {
                "Could not link $trimmed: ${e.message}"
            }
            _state.update { it.copy(status = status) }
            refreshParentalLinks()
        }
    }

    fun unlinkParent(parentUserid: String) {
        val me = _state.value.identity ?: return
        launchIo {
            runCatching { RemoveParentLink(this@EvlarixViewModel, me, parentUserid).invoke(this) }
                .onFailure { e -> _state.update { it.copy(status = "Could not unlink $parentUserid: ${e.message}") } }
            refreshParentalLinks()
        }
    }

    /** As a parent, approves a child's contact request. */
    fun approveAsParent(requestId: String) {
        val me = _state.value.identity ?: return
        launchIo {
            runCatching { approveAsParent(requestId, me) }
                .onSuccess { r -> _state.update { it.copy(status = "Approved ${r.requesterHandle ?: r.requester} and ${r.targetHandle ?: r.target}.") } }
                .onFailure { e -> _state.update { it.copy(status = "Could not approve: ${e.message}") } }
            refreshParentalLinks()
        }
    }

    /** As a parent, rejects a child's contact request. */
    fun rejectAsParent(requestId: String) {
        val me = _state.value.identity ?: return
        launchIo {
            runCatching { RejectAsParentRequest(this@EvlarixViewModel, requestId, me).invoke(this) }
                .onSuccess { _state.update { it.copy(status = "Rejected the request.") } }
                .onFailure { e -> _state.update { it.copy(status = "Could not reject: ${e.message}") } }
            refreshParentalLinks()
        }
    }

    /** A linked child's contacts and the requests waiting for a parent; null when the relay refuses. */
    internal suspend fun childContacts(childUserid: String): EvlarixClient.ChildContactView? {
        val me = _state.value.identity ?: return null
        return withContext(Dispatchers.IO) { runCatching { client.listChildContacts(childUserid, me.userid) }.getOrNull() }
    }

    // ---- Location: requests, sharing, live stream and the map ---------------------------

    /** True when the app holds a location permission (precise or approximate). */
    internal fun hasLocationPermission(): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(getApplication(), it) == PackageManager.PERMISSION_GRANTED
        }

    /** The fused provider's last known location; null without permission, fix or Play services. */
    @SuppressLint("MissingPermission")
    internal suspend fun lastKnownLocationOrNull(): Location? {
        if (!hasLocationPermission()) return null
        return try {
            suspendCancellableCoroutine { cont ->
                val onFix = LastKnownLocationResumeListener(cont)
                LocationServices.getFusedLocationProviderClient(getApplication<Application>()).lastLocation
                    .addOnSuccessListener { onFix(it) }
                    .addOnFailureListener(LastKnownLocationFailureListener(cont))
            }
        } catch (e: SecurityException) {
            null
        }
    }

    /** Asks [toUserid] for their location; the answer lands in the inbox. */
    fun requestLocation(toUserid: String) {
        val stored = activeStored() ?: return
        _state.update { it.copy(pendingLocationFollowup = true) }
        launchIo {
            val status = try {
                sendEncryptedBlurt(stored, client, toUserid, encodeLocationRequest(), KIND_LOCATION_REQUEST)
                "Asked $toUserid for their location."
            } catch (e: Exception) {
                // A request held by the key negotiation still goes out by itself.
                if (e !is KexPendingException) _state.update { it.copy(pendingLocationFollowup = false) }
                sendStatusFor(e) { "Could not ask $toUserid for their location." }
            }
            _state.update { it.copy(status = status) }
        }
    }

    /** A contact asks for this phone's location: answered at once when allowed, else it waits for consent. */
    private fun onLocationRequest(blurt: IncomingBlurt, fromHandle: String, body: ByteArray, verified: Boolean) {
        val request = decodeLocationRequest(body)
        val s = _state.value
        if (s.locationOn && blurt.fromUserid in s.locationSharedWith) {
            launchIo { shareLocationOnce(LocationRequestFlows.ConsentDecision.ShareOnce(blurt.fromUserid, request.msgId)) }
            return
        }
        val now = System.currentTimeMillis()
        addToInbox(
            InboxItem(
                id = blurt.id,
                fromUserid = blurt.fromUserid,
                fromHandle = fromHandle,
                receivedAt = now,
                pingReceived = true,
                rawBody = body,
                verifiedHV = verified,
            ),
        )
        _state.update {
            it.copy(
                pendingLocationConsent = LocationRequestFlows.onRequestReceived(request, blurt.fromUserid, fromHandle, now),
                pendingPingResponseTo = blurt.fromUserid,
            )
        }
    }

    /** The pending request behind the ping item [itemId] from [fromUserid]. */
    private fun pendingConsentFor(fromUserid: String, itemId: String): LocationRequestFlows.PendingLocationConsent? {
        val item = _state.value.inbox.firstOrNull { it.id == itemId && it.pingReceived && it.fromUserid == fromUserid }
            ?: return null
        return item.rawBody?.let { LocationRequestFlows.onRequestReceived(decodeLocationRequest(it), fromUserid, item.fromHandle, item.receivedAt) }
            ?: _state.value.pendingLocationConsent?.takeIf { it.requesterUserid == fromUserid }
    }

    /** Shares this phone's location once with the requester and adds them to the location-permitted contacts. */
    fun approveLocationPing(fromUserid: String, itemId: String) {
        val share = LocationRequestFlows.shareOnce(pendingConsentFor(fromUserid, itemId))
            as? LocationRequestFlows.ConsentDecision.ShareOnce ?: return
        _state.update { it.copy(pendingConsentShare = share) }
        updateActiveIdentity { it.copy(locationSharedWith = it.locationSharedWith + fromUserid) }
        launchIo {
            if (shareLocationOnce(share)) closePing(fromUserid, itemId)
            _state.update { it.copy(pendingConsentShare = null) }
        }
    }

    /** Declines a location request; nothing is sent to the requester. */
    fun denyLocationRequest(fromUserid: String, itemId: String) {
        val decision = LocationRequestFlows.deny(pendingConsentFor(fromUserid, itemId))
        if (decision !is LocationRequestFlows.ConsentDecision.Deny) return
        closePing(fromUserid, itemId)
        _state.update { it.copy(status = "Declined the location request of $fromUserid.") }
    }

    /** Marks the ping [itemId] answered and clears the consent state that was waiting on it. */
    private fun closePing(fromUserid: String, itemId: String) {
        val identityId = _state.value.activeIdentityId ?: return
        val next = _state.updateAndGet { s ->
            s.copy(
                inbox = s.inbox.map { if (it.id == itemId) it.copy(pingResponded = true) else it },
                pendingLocationConsent = s.pendingLocationConsent?.takeUnless { it.requesterUserid == fromUserid },
                pendingPingResponseTo = s.pendingPingResponseTo?.takeUnless { it == fromUserid },
            )
        }
        inboxRepository.save(identityId, next.inbox)
    }

    /** Sends the last known location in answer to [share]; true when it went out or is held to go out. */
    private suspend fun shareLocationOnce(share: LocationRequestFlows.ConsentDecision.ShareOnce): Boolean {
        val stored = activeStored() ?: return false
        val to = share.targetUserid
        val fix = lastKnownLocationOrNull()
        if (fix == null) {
            val status = if (hasLocationPermission()) {
                "Your location is not known yet; try again in a moment."
            } else {
                "Location access is off: allow it for Evlarix to share your location with $to."
            }
            _state.update { it.copy(status = status) }
            return false
        }
        val body = encodeLocation(fix.latitude, fix.longitude, fix.accuracyOrNull(), inResponseTo = share.inResponseTo)
        val (sent, status) = try {
            sendEncryptedBlurt(stored, client, to, body, MESSAGE_TYPE_LOCATION)
            true to "Location sent to $to."
        } catch (e: Exception) {
            (e is KexPendingException) to sendStatusFor(e) { "Could not send your location to $to." }
        }
        _state.update { it.copy(status = status) }
        return sent
    }

    private fun Location.accuracyOrNull(): Float? = if (hasAccuracy()) accuracy else null

    /** A received location: it ends a wait for a reply, extends a traced sender's trace and goes into the inbox. */
    private fun onLocationReceived(blurt: IncomingBlurt, fromHandle: String, body: ByteArray, verified: Boolean) {
        val msg = decodeLocation(body)
        val point = LocationPoint(msg.lat, msg.lng, msg.accuracyM, System.currentTimeMillis())
        _state.update { s ->
            s.copy(
                pendingLocationFollowup = s.pendingLocationFollowup && msg.inResponseTo == null,
                traceLocations = if (blurt.fromUserid in s.traceFromUserid) {
                    s.traceLocations + (blurt.fromUserid to s.traceLocations[blurt.fromUserid].orEmpty() + point)
                } else {
                    s.traceLocations
                },
            )
        }
        addToInbox(
            InboxItem(
                id = blurt.id,
                fromUserid = blurt.fromUserid,
                fromHandle = fromHandle,
                receivedAt = msg.ts,
                location = LocationData(msg.lat, msg.lng, msg.accuracyM),
                rawBody = body,
                verifiedHV = verified,
            ),
        )
    }

    /** Turns the location-reply toggle on or off. */
    fun setLocationOn(on: Boolean) = updateActiveIdentity { it.copy(locationOn = on) }

    /** Adds [userid] to the contacts whose location requests are answered, or takes them out. */
    fun setLocationSharedWith(userid: String, shared: Boolean) = updateActiveIdentity {
        it.copy(locationSharedWith = if (shared) it.locationSharedWith + userid else it.locationSharedWith - userid)
    }

    /** Follows [userid]'s positions on the map from now on. */
    fun markUserAsTraced(userid: String) = _state.update { it.copy(traceFromUserid = it.traceFromUserid + userid) }

    /** Starts [userid]'s trace with the locations the inbox holds from them, unless it has points already. */
    fun seedTraceLocationFromInbox(userid: String) = _state.update { s ->
        if (!s.traceLocations[userid].isNullOrEmpty()) return@update s
        val points = s.inbox.filter { it.fromUserid == userid }.mapNotNull { item ->
            item.location?.let { LocationPoint(it.latitude, it.longitude, it.accuracyM, item.receivedAt) }
        }
        if (points.isEmpty()) s else s.copy(traceLocations = s.traceLocations + (userid to points))
    }

    fun openLiveLocationDialog() = _state.update {
        it.copy(
            liveLocationDialogOpen = true,
            liveLocationDialogKeepStreaming = it.liveLocationStreaming,
            liveLocationDialogSendAlways = it.liveLocationStreamSendAlways,
        )
    }

    fun setLiveLocationDialogKeepStreaming(on: Boolean) = _state.update { it.copy(liveLocationDialogKeepStreaming = on) }

    fun setLiveLocationDialogSendAlways(on: Boolean) = _state.update { it.copy(liveLocationDialogSendAlways = on) }

    fun dismissLiveLocationDialog() = _state.update { it.copy(liveLocationDialogOpen = false) }

    /** Applies the dialog: streams to the selected contacts, or stops streaming. */
    fun confirmLiveLocationDialog() {
        val s = _state.updateAndGet { it.copy(liveLocationDialogOpen = false) }
        when {
            s.liveLocationDialogKeepStreaming -> startLiveLocationStreaming(s.liveLocationDialogSendAlways)
            s.liveLocationStreaming -> stopLiveLocationStreaming(fromNotification = false)
        }
    }

    private fun startLiveLocationStreaming(sendAlways: Boolean) {
        val s = _state.value
        val recipients = s.selectedRecipientIds.ifEmpty { s.liveLocationStreamRecipients }
        val status = when {
            recipients.isEmpty() -> "Pick the contacts to share your live location with."
            // The stream service ticks only with the precise-location permission.
            ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED -> "Live location needs precise location access: allow it for Evlarix."
            else -> null
        }
        if (status != null) {
            _state.update { it.copy(status = status) }
            return
        }
        _state.update {
            it.copy(
                liveLocationStreaming = true,
                liveLocationStreamRecipients = recipients,
                liveLocationStreamSendAlways = sendAlways,
                liveLocationLastSent = if (it.liveLocationStreaming) it.liveLocationLastSent else null,
                status = "Sharing live location with ${recipients.sorted().joinToString()}.",
            )
        }
        LocationStreamService.vmRef = this
        LocationStreamService.start(getApplication(), recipients.size)
    }

    /** A fix from the stream service: sent to the stream's contacts unless it moved less than the threshold. */
    override fun onLiveLocationTick(lat: Double, lon: Double, accuracyM: Float?) {
        val s = _state.value
        if (!s.liveLocationStreaming) return
        val last = s.liveLocationLastSent
        if (last != null && !s.liveLocationStreamSendAlways) {
            val metres = FloatArray(1)
            Location.distanceBetween(last.first, last.second, lat, lon, metres)
            if (metres[0] < LocationStreamService.DIST_THRESHOLD_M) return
        }
        val stored = activeStored() ?: return
        _state.update { it.copy(liveLocationLastSent = lat to lon) }
        val body = encodeLocation(lat, lon, accuracyM)
        s.liveLocationStreamRecipients.forEach { to ->
            launchIo {
                try {
                    sendEncryptedBlurt(stored, client, to, body, MESSAGE_TYPE_LOCATION)
                } catch (e: Exception) {
                    _state.update { it.copy(status = sendStatusFor(e) { "Could not send your live location to $to." }) }
                }
            }
        }
    }

    override fun isLiveLocationStreaming(): Boolean = _state.value.liveLocationStreaming

    /** Ends the stream; the service stops itself when the stop came from its notification. */
    override fun stopLiveLocationStreaming(fromNotification: Boolean) {
        _state.update {
            it.copy(
                liveLocationStreaming = false,
                liveLocationStreamRecipients = emptySet(),
                liveLocationLastSent = null,
                status = "Stopped sharing live location.",
            )
        }
        if (LocationStreamService.vmRef === this) LocationStreamService.vmRef = null
        if (!fromNotification) LocationStreamService.stop(getApplication())
    }
    // ---- SMS gateway relay -------------------------------------------------------------

    // One forwarder for the settings test and for requests: its probe shares the poster and the
    // install check, so both see the same gateway.
    private val smsGatewayForwarder = SmsGatewayForwarder(
        OkHttpSmsGatewayPoster(),
        gatewayInstalled = { SmsGatewayInstallCheck.isSmsGatewayAppInstalled(getApplication()) },
    )

    /** Loads the gateway settings; moves a legacy single allowed sender into the list, and makes the binding id once. */
    private fun loadSmsGatewaySettings() {
        val legacy = prefs.getString(KEY_SMS_GATEWAY_ALLOWED_SENDER_LEGACY, null)
        if (legacy != null && !prefs.contains(KEY_SMS_GATEWAY_ALLOWED_SENDERS)) {
            prefs.edit().putString(KEY_SMS_GATEWAY_ALLOWED_SENDERS, legacy).remove(KEY_SMS_GATEWAY_ALLOWED_SENDER_LEGACY).apply()
        }
        val bindingId = prefs.getString(KEY_SMS_GATEWAY_RELAY_BINDING_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_SMS_GATEWAY_RELAY_BINDING_ID, it).apply() }
        SmsDiagnostics.sink = SmsDiagnosticSink { Log.d("EvlarixSms", it) }
        _state.update {
            it.copy(
                smsGatewayEnabled = prefs.getBoolean(KEY_SMS_GATEWAY_ENABLED, it.smsGatewayEnabled),
                smsGatewayHost = prefs.getString(KEY_SMS_GATEWAY_HOST, null) ?: it.smsGatewayHost,
                smsGatewayPort = prefs.getInt(KEY_SMS_GATEWAY_PORT, it.smsGatewayPort),
                smsGatewayAllowedSenders = splitSmsSenders(prefs.getString(KEY_SMS_GATEWAY_ALLOWED_SENDERS, null).orEmpty()),
                smsGatewayToken = prefs.getString(KEY_SMS_GATEWAY_TOKEN, null).orEmpty(),
                smsGatewayRelayBindingId = bindingId,
            )
        }
    }

    private fun splitSmsSenders(text: String) = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    fun setSmsGatewayEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SMS_GATEWAY_ENABLED, enabled).apply()
        _state.update { it.copy(smsGatewayEnabled = enabled) }
    }

    fun setSmsGatewayHost(host: String) {
        prefs.edit().putString(KEY_SMS_GATEWAY_HOST, host).apply()
        _state.update { it.copy(smsGatewayHost = host) }
    }

    fun setSmsGatewayPort(port: Int) {
        prefs.edit().putInt(KEY_SMS_GATEWAY_PORT, port).apply()
        _state.update { it.copy(smsGatewayPort = port) }
    }

    /** [senders] is the comma-separated userids of the contacts whose requests are forwarded. */
    fun setSmsGatewayAllowedSenders(senders: String) {
        val list = splitSmsSenders(senders)
        prefs.edit().putString(KEY_SMS_GATEWAY_ALLOWED_SENDERS, list.joinToString(",")).apply()
        _state.update { it.copy(smsGatewayAllowedSenders = list) }
    }

    fun setSmsGatewayToken(token: String) {
        prefs.edit().putString(KEY_SMS_GATEWAY_TOKEN, token).apply()
        _state.update { it.copy(smsGatewayToken = token) }
    }

    private fun smsGatewayConfig(relayUserid: String) = _state.value.let {
        SmsGatewayConfig(it.smsGatewayHost, it.smsGatewayPort, it.smsGatewayToken, relayUserid, it.smsGatewayRelayBindingId)
    }

    /** The settings' "Test gateway": install check and health probe, shown in the test banner. */
    fun testSmsGateway() {
        val relayUserid = _state.value.identity?.userid.orEmpty()
        _state.update { it.copy(smsGatewayTestRunning = true) }
        launchIo { applyProbeOutcome(smsGatewayForwarder.readinessProbe.run(smsGatewayConfig(relayUserid))) }
    }

    /**
     * An SMS request from [blurt]'s sender: the forwarder checks the trust gate, posts the job to
     * the gateway and gives the ack, which goes back to the sender; a refused request is only noted.
     */
    private fun onSmsRequest(body: ByteArray, blurt: IncomingBlurt, verified: Boolean, senderKeyFingerprint: String?) {
        val stored = activeStored() ?: return
        val s = _state.value
        val gate = SmsGatewayForwarder.Gate(
            enabled = s.smsGatewayEnabled,
            verifiedHV = verified,
            isApprovedContact = blurt.fromUserid in s.contactUserids,
            isBlocked = blurt.fromUserid in s.blockedUserids,
            allowedSenderUserids = s.smsGatewayAllowedSenders,
        )
        // The v2 parser binds the sender, its pinned key, this relay and the binding id; it does
        // not bind the controller's instance id, so none is given.
        val identity = senderKeyFingerprint?.let {
            SmsV2VerifiedIdentity(blurt.fromUserid, it, "", stored.userid, s.smsGatewayRelayBindingId, it)
        }
        launchIo {
            val outcome = smsGatewayForwarder.handle(body, blurt.fromUserid, gate, smsGatewayConfig(stored.userid), identity)
            when (outcome) {
                is SmsGatewayForwarder.Outcome.Ack -> {
                    _state.update { it.copy(smsGatewayLastEvent = outcome.detail) }
                    sendSmsAck(stored, blurt.fromUserid, outcome.payloadJson.toByteArray(Charsets.UTF_8))
                }
                is SmsGatewayForwarder.Outcome.Dropped -> noteSmsRejection(outcome.diagnostic)
                is SmsGatewayForwarder.Outcome.DroppedNoSequence -> noteSmsRejection(outcome.diagnostic)
            }
        }
    }

    private fun noteSmsRejection(diagnostic: SmsRejectionDiagnostic) {
        SmsDiagnostics.note("sms refused: $diagnostic")
        _state.update { it.copy(smsGatewayRejectionCount = it.smsGatewayRejectionCount + 1, smsGatewayLastRejection = diagnostic.toString()) }
    }

    /** Sends the ack to the requester, trying again after each backoff while the relay can't be reached. */
    private suspend fun sendSmsAck(stored: StoredIdentity, toUserid: String, payload: ByteArray) {
        for (backoffMs in longArrayOf(0L) + SMS_ACK_SEND_BACKOFF_MS) {
            delay(backoffMs)
            try {
                sendEncryptedBlurt(stored, client, toUserid, payload, payloadKind(payload) ?: KIND_SMS_RESULT)
                return
            } catch (e: IOException) {
                Log.d("EvlarixSms", "ack to $toUserid not sent yet: ${e.javaClass.simpleName}")
            } catch (e: Exception) {
                // Held for the key negotiation or the outbox, or the requester is gone.
                return
            }
        }
    }

    /** The ack of an SMS this phone asked a relay to send, shown in the status line. */
    private fun onSmsResult(body: ByteArray, fromHandle: String) {
        val json = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrNull() ?: return
        val result = json.optString("result").ifEmpty { json.optString("status") }
        val code = json.opt("errorCode") as? String
        _state.update { it.copy(status = "SMS through $fromHandle: $result" + code?.let { c -> " ($c)" }.orEmpty()) }
    }

    // ---- Sponsor banner ----------------------------------------------------------------

    /**
     * Asks the ad service for the current creative. A served one replaces [UiState.currentAd] and
     * logs an impression; no ad, a failed request or a creative that can't be read (see
     * [adCreativeFrom]) leave the banner as it is.
     */
    fun refreshAd() = launchIo {
        val raw = runCatching { currentAdRequest(this@EvlarixViewModel) }.getOrNull() ?: return@launchIo
        val ad = adCreativeFrom(raw) ?: return@launchIo
        _state.update { it.copy(currentAd = ad) }
        val uid = _state.value.identity?.userid ?: return@launchIo
        logAdImpression(_state.value.adLocationConsent, client, ad.id, uid)
    }

    /**
     * A tap on [ad] at ([x], [y]) in 0..1 of the banner: runs the action of the hotspot it lands
     * on (see [hotspotAt]) and sends the click beacon.
     */
    fun tapAd(ad: AdCreative, x: Float, y: Float) {
        val hotspot = ad.hotspotAt(x, y) ?: return
        when (val action = hotspot.action) {
            is AdAction.Url -> startAdIntent(Intent(Intent.ACTION_VIEW, Uri.parse(action.url)))
            is AdAction.Tel -> startAdIntent(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", action.number, null)))
            is AdAction.Directions ->
                startAdIntent(Intent(Intent.ACTION_VIEW, Uri.parse(buildDirectionsUrl(action.lat, action.lng))))
            // The app's way to reach someone new: a connection request.
            is AdAction.TempConnection -> addContact(action.targetUserid)
        }
        val consent = _state.value.adLocationConsent
        val uid = _state.value.identity?.userid
        launchIo { logAdClickBeacon(consent, this@EvlarixViewModel, client, ad.id, uid, hotspot.label) }
    }

    /** Starts [intent] outside the activity stack; nothing happens when no app handles it. */
    private fun startAdIntent(intent: Intent) {
        runCatching { getApplication<Application>().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    // ---- Settings: sound, background connection, consents ----

    init {
        _state.update {
            it.copy(
                inboxMaxItems = prefs.getInt(KEY_INBOX_MAX_ITEMS, it.inboxMaxItems),
                adLocationConsent = AdLocationConsent.fromWire(prefs.getString(KEY_AD_LOCATION_CONSENT, null)),
                // The notification's Stop action turns it off until the user turns it on again.
                keepConnectedInBackground = prefs.getBoolean(KEY_KEEP_CONNECTED, it.keepConnectedInBackground) &&
                    !prefs.getBoolean(KEY_KEEP_CONNECTED_DISABLED_BY_NOTIF, false),
            )
        }
    }

    fun setNotificationBehavior(behavior: IncomingBlurtBehavior) {
        prefs.edit().putString(KEY_NOTIFY_BEHAVIOR, behavior.name).apply()
        _state.update { it.copy(notificationBehavior = behavior) }
    }

    fun setNotificationSound(choice: NotificationSoundChoice) {
        prefs.edit().putString(KEY_NOTIFY_SOUND, choice.name).apply()
        _state.update { it.copy(notificationSound = choice) }
    }

    fun setCustomMorseText(text: String) {
        prefs.edit().putString(KEY_CUSTOM_MORSE_TEXT, text).apply()
        _state.update { it.copy(customMorseText = text) }
    }

    /** Keeps the sound file picked through the document picker, readable after restarts, and its name. */
    fun setPickedSoundFile(uri: Uri) {
        val resolver = getApplication<Application>().contentResolver
        runCatching { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment
        prefs.edit().putString(KEY_PICKED_URI, uri.toString()).putString(KEY_PICKED_NAME, name).apply()
        _state.update { it.copy(pickedFileUriString = uri.toString(), pickedFileName = name) }
    }

    fun setBeepsBeforeRecord(count: Int) {
        prefs.edit().putInt(KEY_BEEPS_BEFORE_RECORD, count).apply()
        _state.update { it.copy(beepsBeforeRecord = count) }
    }

    fun setBeepsAfterRecord(count: Int) {
        prefs.edit().putInt(KEY_BEEPS_AFTER_RECORD, count).apply()
        _state.update { it.copy(beepsAfterRecord = count) }
    }

    fun setBeepsBeforePlay(count: Int) {
        prefs.edit().putInt(KEY_BEEPS_BEFORE_PLAY, count).apply()
        _state.update { it.copy(beepsBeforePlay = count) }
    }

    fun setBeepsAfterPlay(count: Int) {
        prefs.edit().putInt(KEY_BEEPS_AFTER_PLAY, count).apply()
        _state.update { it.copy(beepsAfterPlay = count) }
    }

    fun setBeepStyle(style: NotificationSoundChoice) {
        prefs.edit().putString(KEY_BEEP_STYLE, style.name).apply()
        _state.update { it.copy(beepStyle = style) }
    }

    /** The recording limit; refused outside 1 s up to the recorder's hard cap. */
    fun setRecordDurationSec(seconds: Int) {
        if (seconds !in 1..recorder.maxDurationMs / 1000) return
        prefs.edit().putInt(KEY_RECORD_DURATION_SEC, seconds).apply()
        _state.update { it.copy(recordDurationSec = seconds) }
    }

    fun setRecordWhileListening(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_RECORD_WHILE_LISTENING, enabled).apply()
        _state.update { it.copy(recordWhileListening = enabled) }
    }

    fun setVoxThresholdDbfs(dbfs: Double) {
        val clamped = VoxController.clampThresholdDbfs(dbfs)
        prefs.edit().putFloat(KEY_VOX_THRESHOLD_DBFS, clamped.toFloat()).apply()
        _state.update { it.copy(voxThresholdDbfs = clamped) }
        runVox()
    }

    fun setVoxHangoverMs(ms: Long) {
        val clamped = VoxController.clampHangoverMs(ms)
        prefs.edit().putLong(KEY_VOX_HANGOVER_MS, clamped).apply()
        _state.update { it.copy(voxHangoverMs = clamped) }
        runVox()
    }

    fun setBtPttMode(mode: BtPttController.Mode) {
        prefs.edit().putString(KEY_BT_PTT_MODE, mode.name).apply()
        _state.update { it.copy(btPttMode = mode) }
    }

    /** A non-positive size keeps every item until it is consumed (see [applyInboxCap]). */
    fun setInboxMaxItems(items: Int) {
        prefs.edit().putInt(KEY_INBOX_MAX_ITEMS, items).apply()
        _state.update { it.copy(inboxMaxItems = items) }
    }

    fun setVoiceRetentionAgeMinutes(minutes: Long) {
        val clamped = VoiceRetentionPolicy.clampAgeMinutes(minutes)
        prefs.edit().putLong(KEY_VOICE_RETENTION_AGE_MIN, clamped).apply()
        _state.update { it.copy(voiceRetentionAgeMinutes = clamped) }
        pruneVoice()
    }

    fun setAdLocationConsent(consent: AdLocationConsent) {
        prefs.edit().putString(KEY_AD_LOCATION_CONSENT, consent.wire).apply()
        _state.update { it.copy(adLocationConsent = consent) }
    }

    /** Turning it on again also lifts an earlier Stop from the service's notification. */
    fun setKeepConnectedInBackground(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_KEEP_CONNECTED, enabled).remove(KEY_KEEP_CONNECTED_DISABLED_BY_NOTIF).apply()
        _state.update { it.copy(keepConnectedInBackground = enabled) }
        syncConnectionService()
    }

    /** The activity's start and stop: in the background, keep-connected runs [ConnectionService]. */
    fun setAppInForeground(foreground: Boolean) {
        _state.update { it.copy(appInForeground = foreground) }
        syncConnectionService()
    }

    /** Runs [ConnectionService] while keep-connected is on, the app is in the background and someone is signed in; stops it otherwise. */
    private fun syncConnectionService() {
        if (prefs.getBoolean(KEY_KEEP_CONNECTED_DISABLED_BY_NOTIF, false)) {
            _state.update { it.copy(keepConnectedInBackground = false) }
        }
        val s = _state.value
        val me = s.identity
        val app = getApplication<Application>()
        if (s.keepConnectedInBackground && !s.appInForeground && me != null) {
            ConnectionService.start(app, me.handle, me.userid, outboxFor(me.userid).size(), s.wsStatus)
        } else {
            ConnectionService.stop(app)
        }
    }

    // ---- Voice: push-to-talk, alerts, VOX, Bluetooth PTT, transcription, retention ----

    /** Records push-to-talk clips and SOS evidence clips from the mic. */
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
                runCatching { recorder.start { launchIo { stopRecordingOnMaxDuration() } } }
            }
            started.onFailure { e ->
                recordingGeneration++
                _state.update { it.copy(isRecording = false, status = "Could not record: ${e.message}") }
                return@launchIo
            }
            delay(s.recordDurationSec * 1000L)
            if (generation == recordingGeneration) stopRecordingOnMaxDuration()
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
        if (TranscriptionFlows.shouldAutoTranscribe(_state.value.transcribeVoice, file.exists())) transcribeClip(item, file)
        val event = DeferredIncomingEvent(blurt.fromUserid, file.absolutePath, suggestRecipient = true, blurtId = blurt.id)
        val hold = synchronized(heldWhileRecording) {
            val s = _state.value
            (s.isRecording && !s.recordWhileListening).also { if (it) heldWhileRecording += event }
        }
        if (!hold) alertIncoming(event)
    }

    /** Transcribes [item]'s clip on request: when it has none yet, or the last try failed. */
    fun transcribe(item: InboxItem) {
        val file = item.file ?: return
        if (TranscriptionFlows.canManuallyTranscribe(file.exists(), _state.value.transcripts[item.id])) transcribeClip(item, file)
    }

    private fun transcribeClip(item: InboxItem, file: File) {
        publishTranscript(item.id, TranscriptState.Pending)
        viewModelScope.launch {
            publishAndPersistTranscript(item, TranscriptionFlows.resultToState(transcriber.transcribe(file), isRealEngine = true))
        }
    }

    /** Received blurts already reported as played. */
    private val playedReported = HashSet<String>()

    /**
     * Tells the relay, once per blurt and beside its `ack`, that the received blurt [blurtId] was
     * played; the relay passes that on to the sender when this user consents.
     */
    private fun reportPlayed(blurtId: String) {
        if (!synchronized(playedReported) { playedReported.add(blurtId) }) return
        webSocket?.send(JSONObject().put("type", "receipt").put("blurt_id", blurtId).put("state", SentReceiptStore.State.PLAYED.wire).toString())
    }

    /** Alerts a received clip as its sender's override, else the global behaviour, says. */
    private fun alertIncoming(event: DeferredIncomingEvent) {
        suggestRecipient(event.senderUserid, event.suggestRecipient)
        val s = _state.value
        val override = s.perUserNotification[event.senderUserid]
        when (override?.behavior ?: s.notificationBehavior) {
            IncomingBlurtBehavior.PLAY_IMMEDIATELY -> event.audioFilePath?.let(::File)?.let { file ->
                event.blurtId?.let(::reportPlayed)
                launchIo {
                    playBeeps(s.beepsBeforePlay)
                    withContext(Dispatchers.Main) { dispatchIncomingNotificationPlayback(file, s.beepsAfterPlay) }
                }
            }
            IncomingBlurtBehavior.NOTIFY_SOUND -> launchIo {
                alertSounds.play(override?.sound ?: s.notificationSound, s.customMorseText, s.pickedFileUriString)
            }
            // Two short pulses: off, on, off, on (ms), not repeated.
            IncomingBlurtBehavior.VIBRATE -> vibrate(longArrayOf(0, 150, 120, 150))
            IncomingBlurtBehavior.NOTHING -> Unit
        }
    }

    /** Vibrates once in the [timings] waveform (off, on, ... in ms). */
    private fun vibrate(timings: LongArray) {
        val app = getApplication<Application>()
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            app.getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
            app.getSystemService(Vibrator::class.java)
        }
        vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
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

    private fun SentReceiptStore.records() = snapshot().associateBy { it.blurtId }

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
            negotiator.onPeerPinned = { peer -> launchIo { onPeerNegotiated(negotiator.outbox, peer, self.userid) } }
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
        trackSent(stored.userid, blurtId, toUserid, messageType)
        blurtId
    }

    /** Tracks the sent blurt [blurtId] for its receipts, taking one that came before it. */
    internal fun trackSent(selfUserid: String, blurtId: String, toUserid: String, messageType: String) {
        val receipts = sentReceiptsFor(selfUserid)
        synchronized(earlyReceipts) {
            receipts.onSent(blurtId, toUserid, messageType)
            earlyReceipts.remove(blurtId)?.let { receipts.onReceipt(blurtId, it) }
        }
        _state.update { it.copy(sentReceipts = receipts.records()) }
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

    /** Runs [send]; the line to show when it failed, or null when it went or is held for the key negotiation. */
    private suspend fun sendProblem(send: suspend () -> Unit, fallback: () -> String): String? =
        runCatching { send() }.exceptionOrNull()?.takeUnless { it is KexPendingException }?.let { sendStatusFor(it, fallback) }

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
            KIND_ACCOUNT_DELETE -> onAccountDeleteNotice(body, blurt, fromHandle)
            KIND_LOCATION_REQUEST -> onLocationRequest(blurt, fromHandle, body, verified)
            KIND_LOCATION -> onLocationReceived(blurt, fromHandle, body, verified)
            KIND_DELETE_RESPONSE -> {
                val response = decodeDeleteResponse(body)
                val cachedPem = runCatching { client.lookup(blurt.fromUserid, me.userid)?.publicKey }.getOrNull()
                val keyChanged = cachedPem != null && DeleteResponseHandler.fingerprintMismatch(response, cachedPem)
                _state.update {
                    it.copy(errorMessage = "$fromHandle could not read your message" + if (keyChanged) "; their key changed." else ".")
                }
            }
            KIND_SOS_ALERT -> onSosAlert(blurt, fromHandle, decodeSosAlert(body))
            KIND_GROUP_CARRIER -> onGroupCarrier(blurt, fromHandle, body)
            KIND_SOS_AUDIO -> {
                val marker = decodeSosAudioMarker(body)
                addToInbox(
                    InboxItem(blurt.id, blurt.fromUserid, fromHandle, marker.ts, rawBody = body, verifiedHV = verified, isSosAudio = true, sosAudioGroupId = marker.groupId),
                )
            }
            KIND_OPTIONS_PROMPT -> onOptionsPrompt(me.userid, blurt, fromHandle, decodeOptionsPrompt(body))
            KIND_OPTIONS_RESPONSE -> onOptionsResponse(me.userid, blurt, fromHandle, body, verified)
            KIND_OPTIONS_CANCEL -> onOptionsCancel(me.userid, blurt, decodeOptionsCancel(body))
            KIND_CHANNEL_KEY -> onChannelKey(decodeChannelKey(body), blurt.fromUserid)
            KIND_SMS_SUBMIT, KIND_SMS_SEND -> onSmsRequest(body, blurt, verified, senderKeyFingerprint)
            KIND_SMS_RESULT, KIND_SMS_ACK -> onSmsResult(body, fromHandle)
            null -> if (blurt.messageType == MESSAGE_TYPE_VOICE) {
                receiveVoice(body, blurt, fromHandle, verified)
            } else {
                Log.d("EvlarixVM", "no handler for a ${blurt.messageType} body that is not JSON, from $fromHandle")
            }
            else -> Log.d("EvlarixVM", "no handler yet for kind $kind from $fromHandle ($senderKeyFingerprint)")
        }
    }

    private fun addToInbox(item: InboxItem) = saveCappedInbox(item)

    /** Saves the inbox with [added], capped (see [applyInboxCap]); the clips and transcripts of the items it drops go too. */
    private fun saveCappedInbox(vararg added: InboxItem) {
        val identityId = _state.value.activeIdentityId ?: return
        var dropped = emptySet<String>()
        val next = _state.updateAndGet { s ->
            val all = s.inbox + added
            val kept = applyInboxCap(all, s.inboxMaxItems)
            dropped = all.map { it.id }.toSet() - kept.map { it.id }.toSet()
            s.copy(inbox = kept, transcripts = s.transcripts - dropped)
        }
        voiceStore.deleteForIds(dropped)
        transcriptStore.deleteForIds(identityId, dropped)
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
        _state.update { it.copy(sentReceipts = receipts.records()) }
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
            viewModelScope.launch { if (identityStillKnown(user)) scheduleReconnectDelayed(WS_RECONNECT_DELAY_MS, user) }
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
        loadSmsGatewaySettings()
        snapshot.active()?.let { activate(it) }
    }

    override fun onCleared() {
        if (LocationStreamService.vmRef === this) stopLiveLocationStreaming(fromNotification = false)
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

/** The account-delete dialog shown now: the head of the queue, or null when it is empty. */
val UiState.pendingAccountDeleteDialog: AccountDeleteHandler.PendingDeleteDialog?
    get() = pendingAccountDeleteDialogs.firstOrNull()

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
