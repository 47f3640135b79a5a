package com.evlarix.android.crypto

import java.util.Base64

/** Standard base64 encoder (no line breaks) shared by the crypto stores. */
internal val B64E: Base64.Encoder = Base64.getEncoder()

/** Standard base64 decoder shared by the crypto stores. */
internal val B64D: Base64.Decoder = Base64.getDecoder()
