package com.evlarix.android.crypto

/** Where [Kex.routeInbound] sends an inbound delivery, judged from its cleartext type and format. */
enum class InboundRoute {
    /** `tcae1-kex` type and format: a key-exchange offer. */
    KeyExchange,

    /** `tcae1` user content. */
    Message,

    /** Only one of type and format says `tcae1-kex`: dropped. */
    DropTypeFormatMismatch,

    /** Any format other than `tcae1` for user content: dropped. */
    DropNonTcae1,
}
