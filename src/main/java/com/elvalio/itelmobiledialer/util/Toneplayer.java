package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class Toneplayer {
    private ToneGenerator tone_gen;
    public Toneplayer() {

    }
    /**
     * Tones outside 0 to 11 are ignored; a generator is created and released on every call.
     */
    public void playTone(int tone)
    {
        tone_gen=new ToneGenerator(AudioManager.STREAM_MUSIC,60);
        if(tone>-1&&tone<12) {
            tone_gen.startTone(tone, 150);
        }

        // Released right after startTone, which returns at once, so the 150 ms tone may be cut
        // short.
        tone_gen.release();

    }

}
