package com.evlarix.android.net

import com.evlarix.android.ack.NakResponse

/**
 * A blurt to [userid] was answered with a NAK; [nak] carries the response.
 */
class BlurtNakException(val userid: String, val nak: NakResponse) :
    Exception("blurt to '$userid' NAKed: ${nak.error}")
