/*
 * Keeps output in step with an encoder that lags by a fixed number of frames: reset it, prime it,
 * shift each frame's input ahead by the delay, then drain it with silence. Plan frames that don't
 * exist become silence.
 */
package de.calnenia.ptt

import de.calnenia.ptt.codec.AmbeFormat

/**
 * Feeds the encoder around its frame delay: primes it with the first plan frames, reads
 * automatic input ahead by the delay, and drains it with silent frames at frame pace.
 */
internal object XombeTxPipeline {
    fun prepare(reset: () -> Unit) = reset()

    fun prime(plan: SignalPlan, delay: Int, encode: (ShortArray) -> ByteArray) {
        require(delay in 0 until 11)
        for (frame in 0 until delay) encode(if (frame < plan.frameCount) plan.frame(frame) else ShortArray(AmbeFormat.PCM_SAMPLES_PER_FRAME))
    }

    /**
     * With delay 2 and 5 plan frames, index 3 asks for frame 5, which is past the end, so it gets
     * silence.
     */
    fun automaticInput(plan: SignalPlan, index: Int, delay: Int): ShortArray =
        if (index + delay < plan.frameCount) plan.frame(index + delay) else ShortArray(AmbeFormat.PCM_SAMPLES_PER_FRAME)

    fun drain(
        delay: Int, active: () -> Boolean, now: () -> Long, sleep: (Long) -> Unit,
        encode: (ShortArray) -> ByteArray, send: (ByteArray) -> Unit,
    ) {
        require(delay in 0 until 11)
        // The deadline grows by 20 ms from the start for each sent frame, so sleeps that run long
        // do not add up.
        var deadline = now()
        repeat(delay) {
            if (!active()) return
            send(encode(ShortArray(AmbeFormat.PCM_SAMPLES_PER_FRAME)))
            deadline += AmbeFormat.FRAME_DURATION_MS
            while (now() < deadline) {
                if (!active()) return
                // Each sleep is at most 5 ms, so clearing active stops the drain quickly.
                sleep(minOf(5L, deadline - now()))
            }
        }
    }
}
