package com.evlarix.android

/** Default per-item lookup — yields null for every item. */
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item maps to the same null key.
     */
    override fun invoke(it: Any?): Any? = null
}
