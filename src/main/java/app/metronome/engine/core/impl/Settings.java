/*
 * Plain holder of tempo, beat and the sound and vibration switches; fields start at Java defaults
 * (0, false) until set, and the getters return the booleans unchanged.
 */
package app.metronome.engine.core.impl;

import android.content.Context;

/**
 * What MainActivity loads from and saves to the default SharedPreferences.
 */
public class Settings {

    public Context context;
    public int tempo;
    public int beat;
    public boolean soundEnabled;
    public boolean vibrationEnabled;

    public Settings(final Context context) {
        this.context = context;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isVibrationEnabled() {
        return vibrationEnabled;
    }
}
