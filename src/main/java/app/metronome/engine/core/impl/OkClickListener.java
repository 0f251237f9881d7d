package app.metronome.engine.core.impl;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Closes the dialog whose OK button was pressed.
 */
public class OkClickListener implements DialogInterface.OnClickListener {

    public OkClickListener(final Context context) {
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
