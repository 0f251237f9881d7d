/*
 * Holds the system vibrator service, fetched once from the given context in the constructor.
 */
package app.metronome.engine.core.impl;

import android.content.Context;
import android.os.Vibrator;

public class VibrationOutput {

    public Vibrator vibrator;

    public VibrationOutput(final Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
