/*
 * Stands in for the audio HAL's output routing and 16-bit writes of android.media.AudioTrack under
 * Robolectric. ShadowAudioTrack leaves setPreferredDevice false (its native call is empty) and
 * short-array writes at 0 samples, so a track pinned to the built-in speaker and fed shorts can
 * neither start nor play. Here a track is routed to the output device it prefers (as the HAL does
 * when the device exists), and short writes go on as little-endian bytes through ShadowAudioTrack's
 * byte write, so its data listeners and playback position see them. Everything else stays
 * ShadowAudioTrack.
 * Registered in src/test/resources/robolectric.properties: shadows=de.calnenia.ptt.stubs.ShadowSpeakerAudioTrack
 */
package de.calnenia.ptt.stubs;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowSpeakerAudioTrack extends ShadowAudioTrack {
    private AudioDeviceInfo preferred;

    @Implementation
    protected boolean setPreferredDevice(AudioDeviceInfo device) {
        preferred = device;
        return true;
    }

    @Implementation
    protected AudioDeviceInfo getPreferredDevice() { return preferred; }

    @Override
    @Implementation
    protected AudioDeviceInfo getRoutedDevice() { return preferred != null ? preferred : super.getRoutedDevice(); }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
        ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, size);
        int written = native_write_byte(bytes.array(), 0, size * 2, AudioFormat.ENCODING_PCM_16BIT, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
