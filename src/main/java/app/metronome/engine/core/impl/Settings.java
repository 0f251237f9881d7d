package app.metronome.engine.core.impl;

import android.content.Context;

/**
 * What MainActivity loads from and saves to the default SharedPreferences.
 */
public class Settings {

    public Context context;
    public int tempo = 120;
    public int beat = 4;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = false;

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
