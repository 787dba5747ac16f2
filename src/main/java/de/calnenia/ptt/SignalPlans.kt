/*
 * Builds a tone plan for each TransmitSignal, with 500 ms of silence before and after the tones.
 * ZVEI sends five 70 ms tones. Morse uses 700 Hz with 80 ms dots, 240 ms dashes, 80 ms gaps
 * between symbols and 240 ms gaps between words.
 */
package de.calnenia.ptt

object SignalPlans {
    fun make(signal: TransmitSignal) = SignalPlan(
        listOf(ToneSegment(0, 500)) +
            when (signal) {
                TransmitSignal.ZVEI_61116 -> listOf(1670, 1060, 2600, 1060, 1670).map { ToneSegment(it, 70) }
                TransmitSignal.MORSE_73 -> buildList<ToneSegment> {
                    val words = listOf("--...", "...--")
                    words.forEachIndexed { wordIndex, word ->
                        word.forEachIndexed { index, symbol ->
                            add(ToneSegment(700, if (symbol == '.') 80 else 240))
                            // No symbol gap after a word's last symbol, where the word gap or the
                            // closing silence follows.
                            if (index < word.lastIndex) add(ToneSegment(0, 80))
                        }
                        if (wordIndex < words.lastIndex) add(ToneSegment(0, 240))
                    }
                }
            } + ToneSegment(0, 500),
    )
}
