package de.calnenia.ptt

/** Which way the audio is going. */
enum class RadioDirection { RX, TX }
