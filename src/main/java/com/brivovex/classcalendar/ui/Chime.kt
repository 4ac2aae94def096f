/*
 * Builds a short ascending arpeggio in memory and plays it once through a static AudioTrack. The
 * ringer check runs on the caller's thread and returns silently when the ringer is not normal or
 * the check throws. Synthesis and playback run inside Bg.run. Each note is a triangle wave with a
 * linear attack and an exponential decay, started one period after the previous note and summed
 * into a single 16-bit mono buffer. Any exception during playback is swallowed.
 */
package com.brivovex.classcalendar.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

import com.brivovex.classcalendar.core.Bg

import kotlin.math.abs
import kotlin.math.exp

/** 播放提示音：取前 n+2 个音（n 限定在 0..3），依次错开叠加的三角波音符；仅在响铃模式下播放 */
object Chime {
    fun play(ctx: Context, n: Int) {
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (am.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        } catch (e: Exception) { return }
        Bg.run {
            try {
                val notes = doubleArrayOf(523.0, 659.0, 784.0, 1047.0, 1319.0)
                    .take(n.coerceIn(0, 3) + 2)
                val sr = 22050.0
                // At 22050 Hz the period is 1984 samples and len is 7717 samples, so three notes
                // give a total of 7717 + 2·1984 = 11685.
                val period = (sr * 0.09).toInt()
                val len = (sr * 0.35).toInt()
                val total = len + (notes.size - 1) * period
                val buf = ShortArray(total)
                notes.forEachIndexed { k, f ->
                    for (i in 0 until len) {
                        val t = i / sr
                        // (t·f) % 1 is the phase in [0, 1), and this maps it to a wave from 1 down
                        // to -1 and back.
                        val tri = 4 * abs((t * f) % 1 - 0.5) - 1   // 三角波
                        val env = if (i < 0.02 * sr) i / (0.02 * sr)   // 前 20ms 线性起音
                                  else exp(-(t - 0.02) * 9.0)
                        val idx = k * period + i
                        // Each note adds onto the tails of earlier notes, and the clamp keeps the
                        // sum inside the Short range.
                        buf[idx] = (buf[idx] + tri * env * 5000).toInt().coerceIn(-32000, 32000).toShort()
                    }
                }
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(22050).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(buf.size * 2).setTransferMode(AudioTrack.MODE_STATIC).build()
                track.write(buf, 0, buf.size)
                track.play()
                // Blocks the worker for the clip length plus 100 ms so that release does not cut
                // playback short; 11685 samples gives 529 + 100 ms.
                Thread.sleep(total * 1000L / 22050 + 100)
                track.release()
            } catch (e: Exception) { }
        }
    }
}
