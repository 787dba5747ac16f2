/*
 * Turns WAV bytes into 16-bit mono samples at 8 kHz, or fails through require with a Language
 * message. First it walks the RIFF chunks and keeps the fmt fields and the data location, then
 * cross-checks the format. Channels are averaged into doubles, low-pass filtered with a windowed
 * sinc and resampled by linear interpolation. A gain limited by the peak is applied before
 * clamping to 16 bits.
 */
package de.calnenia.ptt

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Validates a PCM WAV file and converts it to mono 8 kHz 16-bit samples.
 */
object SpeechWave {
    const val MAX_SECONDS = 90
    private const val TARGET_RATE = 8_000
    private const val MIN_OUT_PEAK = 128
    /**
     * 12 × 1024 × 1024 bytes.
     */
    const val MAX_BYTES = 12_582_912
    private const val MAX_RATE = 48_000
    private const val MAX_CHANNELS = 2

    /** Returns 16-bit mono samples at 8 kHz, or throws an [IllegalArgumentException] with a user-facing message. */
    fun decode(bytes: ByteArray): ShortArray {
        // 44 bytes is the smallest file with a RIFF header plus fmt and data chunk headers.
        require(bytes.size in 44..MAX_BYTES) { Language.voiceFileMissingMessage() }
        require(tag(bytes, 0) == "RIFF" && tag(bytes, 8) == "WAVE") {
            Language.speechOutputNotPcmMessage()
        }
        // The RIFF size counts bytes after its 8-byte header. riffEnd must fit in the array, and
        // any bytes beyond it are ignored.
        val riffEnd = (8L + u32(bytes, 4)).also {
            require(44L <= it && it <= bytes.size) { Language.incompleteWavMessage() }
        }
        var offset = 12
        var channels = 0; var rate = 0; var blockAlign = 0
        var bits = 0; var byteRate = 0L; var dataOffset = -1; var dataSize = 0

        // Longs keep offset plus a 32-bit size from overflowing before the bound check. Unknown
        // chunks are skipped.
        while (offset + 8L <= riffEnd) {
            val size = u32(bytes, offset + 4); val body = offset + 8
            val next = body + size
            // This bound also keeps the later sample reads inside the array.
            require(next <= riffEnd) { Language.truncatedWavBlockMessage() }
            when (tag(bytes, offset)) {
                "fmt " -> {
                    // rate == 0 rejects a second fmt chunk; format tag 1 means integer PCM.
                    require(rate == 0 && size >= 16 && u16(bytes, body) == 1) {
                        Language.onlyPcmSupportedMessage()
                    }
                    channels = u16(bytes, body + 2)
                    rate = u32(bytes, body + 4).toInt(); byteRate = u32(bytes, body + 8)
                    blockAlign = u16(bytes, body + 12); bits = u16(bytes, body + 14)
                }
                "data" -> {
                    require(dataOffset < 0) { "Failed requirement." }
                    dataOffset = body; dataSize = size.toInt()
                }
            }
            // Chunks are padded to an even length: a 5-byte body at 20 ends at 25, and the next
            // chunk starts at 26.
            offset = (next + (size and 1)).toInt()
            require(offset <= riffEnd) { Language.missingWavPaddingMessage() }
        }
        require(rate in 8_000..MAX_RATE && channels in 1..MAX_CHANNELS &&
            bits in listOf(8, 16) && dataOffset >= 0) { Language.unsupportedWavFormatMessage() }
        val bytesPerSample = bits / 8
        // For example, 16-bit stereo at 44100 Hz needs blockAlign 4 and byteRate 176400.
        require(blockAlign == channels * bytesPerSample && byteRate == rate.toLong() * blockAlign &&
            dataSize % blockAlign == 0) { Language.invalidPcmBlockSizeMessage() }

        val frames = dataSize / blockAlign
        // Between a tenth of a second and MAX_SECONDS.
        require(frames in rate / 10..rate * MAX_SECONDS) { Language.announcementLengthMessage() }
        val mono = DoubleArray(frames) { frame ->
            (0 until channels).sumOf {
                val p = frame * blockAlign + dataOffset + it * bytesPerSample
                // 8-bit PCM is unsigned: subtracting 128 centres it, and the ×256 scale matches
                // the 16-bit range.
                if (bits == 8) ((bytes[p].toInt() and 255) - 128) * 256.0
                else u16(bytes, p).toShort().toDouble()
            } / channels
        }

        // Windowed-sinc low-pass, then linear resampling to 8 kHz.
        val outCount = (frames.toLong() * TARGET_RATE / rate).toInt()
        val out = DoubleArray(outCount); val radius = 16
        // The cutoff is a fraction of the input rate, at most 3400 Hz. At 8000 Hz this gives
        // 0.425.
        val cutoff = minOf(3_400.0, 0.45 * rate) / rate
        // The 33-tap sinc has a Hamming window and is scaled to sum 1, so a constant signal passes
        // unchanged.
        val kernel = DoubleArray(radius * 2 + 1) { n ->
            val d = n - radius
            val sinc = if (d == 0) 2 * cutoff else sin(2 * PI * cutoff * d) / (PI * d)
            sinc * (0.54 + 0.46 * cos(PI * d / radius))
        }.also { it.divideByInPlace(it.sum()) }
        // Clamped indices repeat the edge samples past either end.
        fun sample(i: Int) = mono[i.coerceIn(0, mono.lastIndex)]
        fun filtered(index: Int) = kernel.indices.sumOf { k -> sample(index + k - radius) * kernel[k] }
        for (k in out.indices) {
            // s is the input position; at 48 kHz the step is 6, so k = 3 gives s = 18 and f = 0.
            val s = k.toDouble() * rate / TARGET_RATE
            val i = s.toInt(); val f = s - i
            out[k] = filtered(i) * (1 - f) + filtered(minOf(i + 1, mono.lastIndex)) * f
        }
        // Near-silent output is rejected.
        val peak = out.maxOf { abs(it) }
        require(peak >= MIN_OUT_PEAK) {
            Language.speechOutputEmptyMessage()
        }
        // Gain of at most 4·√2, lowered so the peak does not exceed 14000·√2.
        val gain = minOf(sqrt(2.0) * 4.0, sqrt(2.0) * 14_000.0 / peak)
        return ShortArray(outCount) { (out[it] * gain).roundToInt().coerceIn(-32768, 32767).toShort() }
    }

    private fun tag(b: ByteArray, i: Int) = String(b, i, 4, Charsets.US_ASCII)
    private fun u16(b: ByteArray, i: Int) = (b[i].toInt() and 255) or ((b[i + 1].toInt() and 255) shl 8)
    /**
     * Little-endian, like u16; a Long keeps values at or above 2^31 positive.
     */
    private fun u32(b: ByteArray, i: Int) = (0..3).fold(0L) {
        acc, k -> acc or ((b[i + k].toLong() and 255) shl (8 * k))
    }
}

private fun DoubleArray.divideByInPlace(value: Double) { for (i in indices) this[i] /= value }
