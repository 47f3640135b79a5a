package com.evlarix.android

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder

/** Provides the app-wide Coil ImageLoader, with SVG decoding and crossfade enabled. */
class EvlarixApp : Application(), ImageLoaderFactory {
    /**
     * Coil builds its shared loader from this; without SvgDecoder, SVG images would not decode.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .components { add(SvgDecoder.Factory()) }
            .crossfade(true)
            .build()
}
