package com.zalberix.player.widget

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * Short alert via the system tone generator.
 *
 * Two quiet failures here would be unacceptable and both are guarded:
 *  - on devices without a speaker / with tones restricted, the
 *    ToneGenerator constructor can throw (never crash a playing
 *    console for it);
 *  - the tone object MUST stay referenced until it has finished
 *    playing — startTone is asynchronous, and a ToneGenerator that
 *    is garbage-collected mid-tone goes silent. So the generator is
 *    held in a local released 1.5 s later on the main handler, not
 *    left to GC.
 */
class AndroidBeeper : Beeper {
    override fun beep() {
        try {
            // 100 is ToneGenerator's maximum volume (range 0..100).
            val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 700)
            // The lambda keeps tone reachable until it is released. 1500 ms leaves room after the
            // 700 ms tone.
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 1500)
        } catch (rejected: RuntimeException) {
            // no tone resources / stream restricted — never crash a
            // playing console over a sound.
        }
    }
}
