package com.evlarix.android.ack

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the `Evlarix-*` ACK headers of [config] ([AckConfig.toHeaders]) to every request.
 * A disabled config adds nothing.
 */
class AckHeaderInterceptor(private val config: AckConfig) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        config.toHeaders().forEach { (k, v) -> builder.header(k, v) }
        return chain.proceed(builder.build())
    }
}
