package com.evlarix.android

/** States of an options prompt in the history. */
enum class OptionsPromptHistoryState { PENDING, ANSWERED, ANSWER_CHANGED, CANCELLED }
