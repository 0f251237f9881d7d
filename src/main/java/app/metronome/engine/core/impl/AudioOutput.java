package app.metronome.engine.core.impl;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Two streaming tracks, one for the plain click and one for the accent. Each beat writes its
 * synthesized sound into the playing track.
 */
public class AudioOutput {

    public static final int SAMPLE_RATE = 44100;

    public Context context;
    public AudioTrack clickTrack;
    public AudioTrack accentTrack;
    public byte[] clickSound = tone(880.0);
    public byte[] accentSound = tone(1760.0);

    public AudioOutput(final Context context) {
        this.context = context;
    }

    /**
     * 20 ms of a decaying sine as little-endian PCM16.
     */
    public static byte[] tone(final double frequency) {
        byte[] data = new byte[SAMPLE_RATE / 50 * 2];
        for (int i = 0; i < data.length / 2; i++) {
            short sample = (short) (Short.MAX_VALUE * Math.exp(-i / 150.0) * Math.sin(2.0 * Math.PI * frequency * i / SAMPLE_RATE));
            data[2 * i] = (byte) sample;
            data[2 * i + 1] = (byte) (sample >> 8);
        }
        return data;
    }

    /**
     * Creates and starts the tracks that are missing, as after onDestroy released them.
     */
    public void prepare() {
        if (clickTrack == null) {
            clickTrack = createTrack();
        }
        if (accentTrack == null) {
            accentTrack = createTrack();
        }
    }

    public static AudioTrack createTrack() {
        int size = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        track.play();
        return track;
    }

    public void play(final boolean accent) {
        byte[] sound = accent ? accentSound : clickSound;
        (accent ? accentTrack : clickTrack).write(sound, 0, sound.length);
    }
}
