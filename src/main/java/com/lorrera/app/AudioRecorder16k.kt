/*
 * Captures 16 kHz mono 16-bit microphone audio on a daemon thread and hands each read to onChunk.
 * start checks the permission, builds the recorder and checks it, then sets enabled before
 * starting the read loop, which runs only while enabled is true. stop clears the flag, stops and
 * releases the recorder, and interrupts the thread. Both onChunk calls and errors stay off the
 * caller's thread.
 */
package com.lorrera.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import androidx.core.content.ContextCompat

import kotlin.concurrent.thread
import kotlin.math.max

class AudioRecorder16k(
    private val onChunk: (ByteArray) -> Unit,
) {
    private var recorder: AudioRecord? = null
    private var worker: Thread? = null

    @Volatile
    var enabled =
        false

    /** Starts capturing; returns an error message, or null on success or if already running. */
    @SuppressLint("MissingPermission")
    fun start(ctx: Context): String? {
        if (enabled) return null
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // A missing permission returns a message before any state is touched.
            return "Mikrofon izni verilmedi."
        }
        val minBuf =
            AudioRecord.getMinBufferSize(
                16_000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
        return try {
            val rec =
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    16_000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    max(minBuf, 4096),
                )
            // A recorder that failed to initialize is released right away, and recorder and
            // enabled stay unset.
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                rec.release()
                return "Mikrofon başlatılamadı."
            }
            recorder = rec
            // enabled must be true before the thread starts, or the loop would exit at once.
            enabled = true
            rec.startRecording()
            worker =
                thread(isDaemon = true, name = "ZF-Mic16k") {
                    // 1280 bytes hold 640 samples, which is 40 ms at 16 kHz.
                    val buf = ByteArray(1280)
                    while (enabled) {
                        val n =
                            try {
                                rec.read(buf, 0, buf.size)
                            } catch (_: Exception) {
                                -1
                            }
                        // copyOf(n) gives each chunk its own array, because buf is reused on the
                        // next read. A read of 0 retries, while a negative result or an exception
                        // ends the loop.
                        if (n > 0) onChunk(buf.copyOf(n)) else if (n < 0) break
                    }
                }
            null
        } catch (e: Exception) {
            // stop resets any partly built state before the error message is returned.
            stop()
            "Mikrofon hatası: ${e.message}"
        }
    }

    fun stop() {
        enabled = false
        try {
            recorder?.stop()
        } catch (_: Exception) {
        }
        try {
            recorder?.release()
        } catch (_: Exception) {
        }
        recorder = null
        worker?.interrupt()
        worker = null
    }
}
