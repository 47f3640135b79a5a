package com.evlarix.android.ads

/**
 * Гео-параметры рекламного запроса. Для off coords не отправляются (null).
 */
data class AdGeoParams(
    val lat: Double?,
    val lon: Double?,
)
