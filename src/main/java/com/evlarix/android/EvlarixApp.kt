package com.evlarix.android

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import com.evlarix.android.diag.CrashTraceHandler

/** Provides the app-wide Coil ImageLoader, with SVG decoding and crossfade enabled. */
class EvlarixApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        // A crash leaves its trace for the banner on the next start.
        CrashTraceHandler.install(filesDir)
    }

    /**
     * Coil builds its shared loader from this; without SvgDecoder, SVG images would not decode.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .components { add(SvgDecoder.Factory()) }
            .crossfade(true)
            .build()
}
