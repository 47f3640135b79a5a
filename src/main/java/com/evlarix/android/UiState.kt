package com.evlarix.android

import com.evlarix.android.ack.SentReceiptStore
import com.evlarix.android.ads.AdLocationConsent
import com.evlarix.android.audio.BtPttController
import com.evlarix.android.audio.IncomingBlurtBehavior
import com.evlarix.android.audio.NotificationSoundChoice
import com.evlarix.android.audio.TranscriptState
import com.evlarix.android.audio.VoiceRetentionPolicy
import com.evlarix.android.audio.VoxController
import com.evlarix.android.blurt.AccountDeleteHandler
import com.evlarix.android.blurt.Channel
import com.evlarix.android.blurt.ContactGroup
import com.evlarix.android.blurt.LocationRequestFlows
import com.evlarix.android.blurt.OptionsPromptMessage
import com.evlarix.android.blurt.SosFlows
import com.evlarix.android.net.ConnectionRequest
import com.evlarix.android.net.DirectoryEntry
import com.evlarix.android.net.ParentalLinkEntry
import com.evlarix.android.net.RegisteredUser
import com.evlarix.android.net.WireChannelInvite
import com.evlarix.android.sms.SMS_GATEWAY_DEFAULT_HOST
import com.evlarix.android.sms.SMS_GATEWAY_DEFAULT_PORT
import com.evlarix.android.sos.SosAudioPolicy

/**
 * Single screen state for the UI.
 */
data class UiState(
    val serverUrl: String = "https://relay.example",
    val identity: RegisteredUser? = null,
    val status: String = "Not registered",
    val directory: List<DirectoryEntry> = emptyList(),
    /** Currently selected recipient; null when none is picked. */
    val recipient: DirectoryEntry? = null,
    /** Contact userids whose chips are selected for a broadcast send. */
    val selectedRecipientIds: Set<String> = emptySet(),
    /** Userids whose contact chips have location sharing turned on. */
    val locationSharedWith: Set<String> = emptySet(),
    /** Userids the user has added as contacts. */
    val contactUserids: Set<String> = emptySet(),
    /** Last-result status of the add-contact flow; null = idle. */
    val addContactStatus: String? = null,
    /** Pending connection requests received from other users. */
    val incomingRequests: List<ConnectionRequest> = emptyList(),
    /** Connection requests sent that are still awaiting a response. */
    val outgoingRequests: List<ConnectionRequest> = emptyList(),
    /** Parent userids declared over this account. */
    val parentUserids: Set<String> = emptySet(),
    /** Parent entries backing the parental-links section. */
    val parentEntries: List<ParentalLinkEntry> = emptyList(),
    /** Children this identity supervises. */
    val childrenEntries: List<ParentalLinkEntry> = emptyList(),
    /** Children's contact requests waiting for this parent's approval. */
    val parentApprovalRequests: List<ConnectionRequest> = emptyList(),
    /** Userids the user has blocked. */
    val blockedUserids: Set<String> = emptySet(),
    /** True while a sent location request awaits its reply. */
    val pendingLocationFollowup: Boolean = false,
    /** Userid of the requester whose location request still awaits a
     *  ping response. */
    val pendingPingResponseTo: String? = null,
    /** Whether the location-reply toggle on the input row is on; defaults
     *  off. */
    val locationOn: Boolean = false,
    /** Current ad creative; starts as the house ad. */
    val currentAd: AdCreative = DEFAULT_HOUSE_AD,
    /** True while the mic is recording a blurt. */
    val isRecording: Boolean = false,
    /** Locally-persisted inbox rows. */
    val inbox: List<InboxItem> = emptyList(),
    val wsStatus: String = "disconnected",
    /** Persisted device identities. */
    val identities: List<StoredIdentity> = emptyList(),
    /** Id of the active identity; null until the first one is wired. */
    val activeIdentityId: String? = null,
    /** True while the add-identity flow is open. */
    val addingIdentity: Boolean = false,
    /** Identity id -> pending count for the identity drawer's unread
     *  badge. */
    val identityQueueCounts: Map<String, Int> = emptyMap(),
    /** What the app does on a new incoming voice blurt; defaults to
     *  playing it immediately. */
    val notificationBehavior: IncomingBlurtBehavior = IncomingBlurtBehavior.PLAY_IMMEDIATELY,
    /** Which audible cue signals an incoming message. */
    val notificationSound: NotificationSoundChoice = NotificationSoundChoice.WALKIE_SQUELCH,
    /** Text morse-encoded for the `CUSTOM_MORSE` cue. */
    val customMorseText: String = "TC",
    /** File picked for the `PICKED_FILE` cue; null until the user picks
     *  one. */
    val pickedFileUriString: String? = null,
    val pickedFileName: String? = null,
    /** BLURT recording auto-stop limit in seconds. */
    val recordDurationSec: Int = 3,
    /** Boundary-beep count immediately BEFORE an incoming voice plays. */
    val beepsBeforePlay: Int = 1,
    /** Boundary-beep count immediately AFTER an incoming voice plays.
     *  Independent of [beepsBeforePlay]. */
    val beepsAfterPlay: Int = 1,
    /** Beeps played immediately BEFORE the user's own outbound blurt is
     *  recorded. */
    val beepsBeforeRecord: Int = 1,
    /** Beeps played immediately AFTER the user's own outbound blurt is
     *  recorded + sent. */
    val beepsAfterRecord: Int = 1,
    /** How every boundary beep is voiced. */
    val beepStyle: NotificationSoundChoice = NotificationSoundChoice.WALKIE_SQUELCH,
    /** VOX voice-activated OUTBOUND blurt. Defaults OFF. */
    val voxEnabled: Boolean = false,
    /** VOX energy gate in dBFS (0 = full scale). Default -34. */
    val voxThresholdDbfs: Double = VoxController.DEFAULT_THRESHOLD_DBFS,
    /** VOX pause-after-speech hang time (ms) before a blurt cuts. */
    val voxHangoverMs: Long = VoxController.DEFAULT_HANGOVER_MS,
    /** True while VOX is transmitting. */
    val voxTransmitting: Boolean = false,
    /** Bluetooth push-to-talk opt-in (default OFF). */
    val btPttEnabled: Boolean = false,
    /** Bluetooth push-to-talk mode. */
    val btPttMode: BtPttController.Mode = BtPttController.DEFAULT_MODE,
    val isRecordingNotification: Boolean = false,
    /** Userid -> notification behaviour for blurts from THAT user, taking
     *  precedence over the global [notificationBehavior]. */
    val perUserNotification: Map<String, PerUserNotificationOverride> = emptyMap(),
    /** How many received blurts the inbox holds before the oldest are
     *  evicted. Default 20. */
    val inboxMaxItems: Int = 20,
    /** Location consent for ad targeting. Default OFF. */
    val adLocationConsent: AdLocationConsent = AdLocationConsent.OFF,
    /** Consent to send "played" receipts for received blurts. Defaults
     *  OFF. */
    val playedReceiptsConsent: Boolean = false,
    /** Sender-side receipts (recipient, type, state) keyed by messageId. */
    val sentReceipts: Map<String, SentReceiptStore.Record> = emptyMap(),
    /** Record-while-listening opt-in (default OFF). */
    val recordWhileListening: Boolean = false,
    /** Max number of recorded blurts to keep on disk. */
    val voiceRetentionItems: Int = VoiceRetentionPolicy.DEFAULT_MAX_ITEMS_PER_THREAD,
    /** Auto-delete recorded blurts older than this many minutes. */
    val voiceRetentionAgeMinutes: Long = VoiceRetentionPolicy.DEFAULT_MAX_AGE_MINUTES,
    /** On-device speech->TEXT transcription opt-in (default OFF). */
    val transcribeVoice: Boolean = false,
    /** Transcripts keyed by messageId. */
    val transcripts: Map<String, TranscriptState> = emptyMap(),
    /** Last error to show the user; null = none. */
    val errorMessage: String? = null,
    /** True when the server reported it no longer holds this identity. */
    val identityNotFoundOnServer: Boolean = false,
    /** Set when provisioning the X25519 key failed. */
    val cutoverFailure: CutoverFailure? = null,
    /** Outbound messages held while a key negotiation runs. */
    val awaitingNegotiation: List<AwaitingNegotiation> = emptyList(),
    /** Key negotiations that failed for good. */
    val failedNegotiation: List<FailedNegotiation> = emptyList(),
    /** Keep the connection up in the background. Defaults ON. */
    val keepConnectedInBackground: Boolean = true,
    /** Recipient-picker prompt. Null = no picker open. */
    val pendingRecipientPicker: RecipientPickerState? = null,
    /** Live-location streaming state. */
    val liveLocationStreaming: Boolean = false,
    val liveLocationStreamRecipients: Set<String> = emptySet(),
    val liveLocationLastSent: Pair<Double, Double>? = null,
    val liveLocationDialogOpen: Boolean = false,
    val liveLocationDialogKeepStreaming: Boolean = false,
    val liveLocationDialogSendAlways: Boolean = false,
    val liveLocationStreamSendAlways: Boolean = false,
    /** Share live location with the team. Default OFF. */
    val shareLiveLocationWithTeam: Boolean = false,
    /** Team the location broadcast covers. Null = no team scope. */
    val teamLocationTeamId: String? = null,
    val teamLocationRecipients: Set<String> = emptySet(),
    val teamLocationSharers: Set<String> = emptySet(),
    /** Userids whose position is traced on the map. */
    val traceFromUserid: Set<String> = emptySet(),
    /** Whether the app is in the foreground. Defaults true. */
    val appInForeground: Boolean = true,
    /** Traced positions per sender shown on the map. */
    val traceLocations: Map<String, List<LocationPoint>> = emptyMap(),
    /** Account-delete recovery dialogs waiting their turn; the first is shown. */
    val pendingAccountDeleteDialogs: List<AccountDeleteHandler.PendingDeleteDialog> = emptyList(),
    /** Userids with a contact-management action currently in flight. */
    val contactActionPending: Set<String> = emptySet(),
    /** Userid -> pending custom name. */
    val contactPendingRenames: Map<String, String> = emptyMap(),
    /** Userid -> server-presence status. */
    val contactStatus: Map<String, String> = emptyMap(),
    /** Queued option prompts waiting to be shown one at a time. */
    val pendingUrgentOptionsPromptQueue: List<OptionsPromptMessage> = emptyList(),
    /** Inline prompts keyed by the inbound blurt's messageId. */
    val optionsPromptsInline: Map<String, InlineOptionsPromptRow> = emptyMap(),
    /** Sent prompts keyed by messageId. */
    val sentOptionsPrompts: Map<String, SentOptionsPromptRow> = emptyMap(),
    /** Response popup payload; null hides it. */
    val pendingResponsePopup: OptionsResponsePopupData? = null,
    /** Responder snackbar text; null hides it. */
    val pendingResponderSnackbar: String? = null,
    /** MessageId of the blurt whose inline prompt is expanded, or null. */
    val openedInlinePromptMsgId: String? = null,
    /** MessageId -> label of the last picked option. */
    val sentOptionsPromptLastSelected: Map<String, String> = emptyMap(),
    /** Prompt messageIds expanded in the history view. */
    val expandedHistoryPromptIds: Set<String> = emptySet(),
    /** The user's groups. */
    val groups: List<ContactGroup> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val channelInvites: List<WireChannelInvite> = emptyList(),
    val currentGroupId: String? = null,
    /** Incoming group formation request awaiting consent; null = none. */
    val pendingGroupRequest: PendingGroupRequest? = null,
    /** Running SOS countdown; null = none. */
    val sosCountdown: SosFlows.SosCountdown? = null,
    /** Whether an SOS is active. */
    val sosActive: Boolean = false,
    val sosActiveGroupName: String? = null,
    /** Id of the group the active SOS was fired against. */
    val sosActiveGroupId: String? = null,
    /** Circle choices offered when firing an SOS. */
    val sosCircleChoices: List<SosFlows.GroupChoice>? = null,
    /** Received SOS alerts. */
    val incomingSosAlerts: List<IncomingSosAlert> = emptyList(),
    /** SOS status line. */
    val sosStatus: String? = null,
    /** SOS audio-evidence consent (default OFF). */
    val sosAudioEvidenceEnabled: Boolean = false,
    /** SMS gateway settings. DEFAULT OFF. */
    val smsGatewayEnabled: Boolean = false,
    val smsGatewayHost: String = SMS_GATEWAY_DEFAULT_HOST,
    val smsGatewayPort: Int = SMS_GATEWAY_DEFAULT_PORT,
    val smsGatewayAllowedSenders: List<String> = emptyList(),
    val smsGatewayToken: String = "",
    val smsGatewayRelayBindingId: String = "",
    val smsGatewayLastEvent: String? = null,
    val smsGatewayRejectionCount: Int = 0,
    val smsGatewayLastRejection: String? = null,
    val smsGatewayTestRunning: Boolean = false,
    val smsGatewayTestSummary: String = "",
    val smsGatewayTestOk: Boolean = false,
    val smsGatewayTestDetail: List<String> = emptyList(),
    /** Discreet SOS screen. */
    val sosDiscreetScreen: Boolean = false,
    /** Audio clips contributed to the active SOS. */
    val sosAudioClipsSent: Int = 0,
    val sosAudioMode: SosAudioPolicy.SosAudioMode? = null,
    val sosManualRecording: Boolean = false,
    /** Pending location-request state. */
    val pendingLocationConsent: LocationRequestFlows.PendingLocationConsent? = null,
    val pendingConsentShare: LocationRequestFlows.ConsentDecision.ShareOnce? = null,
    /** True from the relay's hello on the WebSocket until the socket fails or closes. */
    val connected: Boolean = false,
) {
    /** The push-to-talk channel a headset button keys: the Bluetooth PTT mode's name while that is on, else null. */
    val activeChannel: String? get() = if (btPttEnabled) btPttMode.name else null
}
