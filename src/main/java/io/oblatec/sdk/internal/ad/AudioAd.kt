/*
 * Wraps one MediaPlayer per ad: prepare sets attributes, data source and listeners, then prepares
 * asynchronously, while start may arrive before or after that preparation finishes. The prepared
 * and startWhenPrepared flags carry that handoff, so a start requested early runs from the
 * prepared listener instead. Callers need prepare before start, pause or the position getters mean
 * anything, and release last, after which the player cannot be used again.
 */
package io.oblatec.sdk.internal.ad

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import io.oblatec.internal.audio.OblatecAudioManager
import io.oblatec.internal.logging.Logger
import io.oblatec.sdk.internal.data.AdInfo
import io.oblatec.internal.device.getDeviceVolumePercent as deviceVolumePercent

/**
 * Plays an ad's audio from its media URL with android.media.MediaPlayer. A zero-volume ad plays
 * silently, so the game's own audio goes on.
 */
class AudioAd internal constructor(
    context: Context,
    private val adInfo: AdInfo,
    internal val oblatecAudioManager: OblatecAudioManager,
) {
    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val player = MediaPlayer()
    /**
     * Set only by the prepared listener and cleared by release; the getters and pause check it
     * before touching the player.
     */
    private var prepared = false
    /**
     * Remembers a start requested before preparation finished; pause and release cancel it.
     */
    private var startWhenPrepared = false
    private var onCompletion: () -> Unit = {}
    private var onError: (String) -> Unit = {}

    /** True while a rewarded ad asks for the volume to be raised. */
    var isAudibilityCurrentlyEnforced = false

    val currentPositionMillis: Int get() = if (prepared) player.currentPosition else 0
    /**
     * Before preparation, falls back to the VAST duration, so 00:00:30 gives 30000.
     */
    val durationMillis: Int get() = if (prepared) player.duration else adInfo.durationMillis.toInt()

    fun getDeviceVolumePercent(): Float = deviceVolumePercent(audioManager)

    fun isZeroVolumeAd(): Boolean = adInfo.isZeroVolume

    /** Prepares the media; [onCompletion] runs when it has played to its end. */
    internal fun prepare(onCompletion: () -> Unit, onError: (String) -> Unit) {
        this.onCompletion = onCompletion
        this.onError = onError
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            )
            player.setDataSource(adInfo.mediaUrl)
            if (isZeroVolumeAd()) player.setVolume(0f, 0f)
            player.setOnPreparedListener {
                prepared = true
                if (startWhenPrepared) it.start()
            }
            player.setOnCompletionListener { this.onCompletion() }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener { _, what, extra ->
                this.onError("Media error $what/$extra")
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            // Failures while configuring, such as a bad media URL, are reported through onError
            // instead of being thrown.
            Logger.instance.w(e, "Unable to play ${adInfo.mediaUrl}")
            onError(e.message ?: "Unable to play the ad")
        }
    }

    internal fun start() {
        if (prepared) player.start() else startWhenPrepared = true
    }

    internal fun pause() {
        startWhenPrepared = false
        if (prepared && player.isPlaying) player.pause()
    }

    internal fun release() {
        prepared = false
        startWhenPrepared = false
        runCatching { player.release() }
    }
}
