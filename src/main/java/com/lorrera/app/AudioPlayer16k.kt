/*
 * Plays 16 kHz mono 16-bit PCM in streaming mode. start builds and plays the track, feed writes
 * chunks while playback is enabled, and stop releases the track. enabled is volatile, so a feed on
 * another thread sees stop.
 */
package com.lorrera.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

import kotlin.math.max

class AudioPlayer16k {
    private var track: AudioTrack? = null

    @Volatile
    var enabled =
        false

    fun start() {
        // A repeated start does nothing, so a second track is never built.
        if (enabled) return
        val minBuf =
            AudioTrack.getMinBufferSize(
                16_000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
        // The buffer is at least 4096 bytes, which is 128 ms at 32000 bytes per second (16000
        // samples × 2 bytes).
        track =
            AudioTrack
                .Builder()
                .setAudioAttributes(
                    AudioAttributes
                        .Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                ).setAudioFormat(
                    AudioFormat
                        .Builder()
                        .setSampleRate(16_000)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                ).setBufferSizeInBytes(max(minBuf, 4096))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        track?.play()
        enabled = true
    }

    fun feed(pcm: ByteArray) {
        if (!enabled) return
        try {
            // Write errors are swallowed, so a failing track drops audio without throwing to the
            // caller.
            track?.write(pcm, 0, pcm.size)
        } catch (_: Exception) {
        }
    }

    /**
     * enabled is cleared first, so feed stops writing before the track is stopped and released.
     */
    fun stop() {
        enabled = false
        try {
            track?.stop()
            track?.release()
        } catch (_: Exception) {
        }
        track = null
    }
}
