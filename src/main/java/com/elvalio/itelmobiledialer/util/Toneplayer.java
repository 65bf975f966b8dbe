package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class Toneplayer {
    private ToneGenerator tone_gen;
    public Toneplayer() {

    }
    /**
     * Tones outside 0 to 11 are ignored; one generator plays every tone, so a tone is not cut by a
     * release.
     */
    public void playTone(int tone)
    {
        if (tone_gen == null) tone_gen=new ToneGenerator(AudioManager.STREAM_MUSIC,60);
        if(tone>-1&&tone<12) {
            tone_gen.startTone(tone, 150);
        }

    }

}
