/*
 * Builds a fresh MainActivity before each test and drives it through touches, clicks, the spinner,
 * the options menu and dialogs, then checks shown text and the engine's public fields. The
 * engine's clock runs on a real thread on wall-clock time, so timing tests use Thread.sleep, and
 * the main looper is idled whenever the checked work is posted to it. Each AudioTrack write is
 * recorded as a letter through a Robolectric audio listener.
 */
package jp.gr.java_conf.jiraiya.in_tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import app.metronome.engine.core.impl.MetronomeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The app's jobs, driven through MainActivity's views and menu as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /** "A" for each accent written, "c" for each plain click. */
    private final StringBuffer sounds = new StringBuffer();
    /**
     * The clock thread appends through this listener while the test thread reads, which
     * StringBuffer's synchronized methods allow; any track other than the accent track counts as a
     * plain click.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) ->
            sounds.append(track == activity.metronome.audioOutput.accentTrack ? "A" : "c");

    @Before
    public void setUp() {
        // Registered before the activity is built so that no write is missed; the listener is
        // static in ShadowAudioTrack and refers to this test's activity, so tearDown removes it.
        ShadowAudioTrack.addAudioDataListener(listener);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        // Tests that destroy the activity themselves are not taken through the lifecycle a second
        // time.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void press(final int id) {
        // Sends only an ACTION_DOWN at (0,0); the start/stop and tap buttons pressed this way are
        // expected to act on that down event alone, as the assertions follow at once.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void selectBeat(final int beat) {
        ((Spinner) activity.findViewById(R.id.spinner_beat)).setSelection(beat - 1);
        // The spinner delivers its selection through the main looper, so idling it makes the
        // listener run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Menu menu() {
        // A new menu each call, created and then prepared, so check marks reflect the activity's
        // current settings; the menu test fetches it again to see the toggled state.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private float cyclePosition() {
        // Fraction of the current cycle elapsed, from the static fields the clock thread writes:
        // 200 ms into a 500 ms cycle gives 0.4.
        return (float) (System.currentTimeMillis() - MetronomeEngine.cycleStart)
                / (MetronomeEngine.cycleEnd - MetronomeEngine.cycleStart);
    }

    @Test
    public void startShowsSavedOrDefaultSettings() {
        // Robolectric gives each test empty SharedPreferences, so these are the defaults; the
        // slider shows tempo minus 10, here 110 for 120.
        assertEquals("120", text(R.id.text_tempo));
        assertEquals("Allegro", text(R.id.btn_tempo_markings));
        assertEquals(110, ((SeekBar) activity.findViewById(R.id.tempo_slider)).getProgress());
        assertEquals("4", ((Spinner) activity.findViewById(R.id.spinner_beat)).getSelectedItem());
        assertEquals("Start", text(R.id.btn_startstop));
        assertTrue(activity.metronome.soundEnabled);
        assertFalse(activity.metronome.vibrationEnabled);
    }

    @Test
    public void startClicksAccentsAndVibratesThenStops() throws Exception {
        // With beat 2 and tempo 120 each cycle lasts 6000000 / (120 * 100) = 500 ms, so 1700 ms
        // allows at least three writes alternating accent and click.
        selectBeat(2);
        activity.onOptionsItemSelected(menu().findItem(R.id.action_setvib));
        press(R.id.btn_startstop);
        assertTrue(activity.metronome.running);
        assertEquals("Stop", text(R.id.btn_startstop));

        Thread.sleep(1700);
        assertTrue(sounds.toString(), sounds.toString().startsWith("AcA"));
        Vibrator vibrator = activity.metronome.vibrationOutput.vibrator;
        // The vibrator shadow records the last vibration length, above 0 only if the engine
        // vibrated.
        assertTrue(shadowOf(vibrator).getMilliseconds() > 0);

        press(R.id.btn_startstop);
        assertFalse(activity.metronome.running);
        assertEquals("Start", text(R.id.btn_startstop));
        int heard = sounds.length();
        // 700 ms is longer than one 500 ms cycle, so a still-running clock would have added a
        // sound.
        Thread.sleep(700);
        assertEquals(heard, sounds.length());
    }

    @Test
    public void indicatorSwingsWhileRunningAndRestsAtStart() throws Exception {
        MetronomeIndicatorView indicator = activity.findViewById(R.id.metronome_indicator);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, indicator.getValue(), 0f);

        press(R.id.btn_startstop);
        float[] values = new float[4];
        for (int i = 0; i < 4; i++) {
            // Reads at about 150, 300, 650 and 800 ms after start; at 500 ms cycles the first two
            // fall in the first beat and must rise, the last two in the second beat and must fall.
            Thread.sleep(i == 2 ? 350 : 150);
            shadowOf(Looper.getMainLooper()).idle();
            values[i] = indicator.getValue();
        }
        assertTrue(values[0] > 0f && values[1] > values[0]);
        assertTrue(values[3] < values[2]);
    }

    @Test
    public void stepButtonsChangeTempoWithinBounds() {
        activity.findViewById(R.id.btn_dec5).performClick();
        activity.findViewById(R.id.btn_dec1).performClick();
        // 120 - 5 - 1 = 114, and the slider follows at 114 - 10 = 104.
        assertEquals("114", text(R.id.text_tempo));
        assertEquals("Moderato", text(R.id.btn_tempo_markings));
        assertEquals(104, ((SeekBar) activity.findViewById(R.id.tempo_slider)).getProgress());
        activity.findViewById(R.id.btn_inc1).performClick();
        assertEquals(115, activity.metronome.tempo);

        for (int i = 0; i < 40; i++) {
            activity.findViewById(R.id.btn_inc5).performClick();
        }
        // 40 steps of +5 from 115 would reach 315; the tempo stops at the upper bound 300.
        assertEquals("300", text(R.id.text_tempo));
        for (int i = 0; i < 60; i++) {
            activity.findViewById(R.id.btn_dec5).performClick();
        }
        // 60 steps of -5 from 300 would reach 0; the tempo stops at the lower bound 10, slider
        // progress 0.
        assertEquals("10", text(R.id.text_tempo));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.tempo_slider)).getProgress());
    }

    @Test
    public void sliderDragSetsTempo() {
        SeekBar slider = activity.findViewById(R.id.tempo_slider);
        // A touch at 90% of the width is expected to land above tempo 200 on the 10 to 300 range.
        float x = slider.getWidth() * 0.9f;
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(activity.tempo > 200);
        // The slider's progress is the tempo minus the lower bound 10.
        assertEquals(slider.getProgress() + 10, activity.tempo);
        assertEquals(Integer.toString(activity.tempo), text(R.id.text_tempo));
    }

    @Test
    public void markingsNameEveryTermAndPickSetsTypicalTempo() {
        activity.findViewById(R.id.btn_tempo_markings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(12, popup.getMenu().size());
        // Item index 2 is picked; choosing it sets that term's typical tempo, 50, and the button
        // shows the combined name.
        assertEquals("Largo", popup.getMenu().getItem(2).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2));
        assertEquals("50", text(R.id.text_tempo));
        assertEquals("Largo/Lento", text(R.id.btn_tempo_markings));
    }

    @Test
    public void tapsSetTempoFromTheirAverageAndFarTapStartsNewSeries() throws Exception {
        // Lowering the tempo to 115 first keeps a result from the taps apart from the untouched
        // default.
        activity.findViewById(R.id.btn_dec5).performClick();
        for (int i = 0; i < 3; i++) {
            press(R.id.btn_taptotempo);
            Thread.sleep(500);
        }
        // Taps 500 ms apart mean 120 per minute; sleep overshoot lengthens the intervals and
        // lowers the result, hence the range down to 115.
        assertTrue(activity.tempo >= 115 && activity.tempo <= 120);

        // 1500 ms after the last tap, the next tap is expected to begin a new series: the tempo
        // stays as it was and the second stored time is cleared to 0.
        Thread.sleep(1000);
        press(R.id.btn_taptotempo);
        assertTrue(activity.tempo >= 115 && activity.tempo <= 120);
        assertEquals(0L, activity.tapTimes[1]);
    }

    @Test
    public void spinnerSetsBeatOfEngine() {
        selectBeat(3);
        assertEquals(3, activity.beat);
        assertEquals(3, activity.metronome.beat);
    }

    @Test
    public void menuTurnsSoundAndVibrationOffAndOn() {
        Menu menu = menu();
        activity.onOptionsItemSelected(menu.findItem(R.id.action_setsound));
        assertFalse(activity.metronome.soundEnabled);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_setvib));
        assertTrue(activity.metronome.vibrationEnabled);

        menu = menu();
        assertFalse(menu.findItem(R.id.action_setsound).isChecked());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_setsound));
        activity.onOptionsItemSelected(menu.findItem(R.id.action_setvib));
        assertTrue(activity.metronome.soundEnabled);
        assertFalse(activity.metronome.vibrationEnabled);
    }

    @Test
    public void appInfoShowsVersionAndOkCloses() {
        activity.onOptionsItemSelected(menu().findItem(R.id.menu_appinfo));
        // The dialog is shown as the latest one only after the info menu item is handled.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.application_version)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissal from the OK click is completed through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsAreSavedOnPauseAndBackOnStart() throws Exception {
        // Each setting moves off its default (tempo 125, beat 3, sound off, vibration on), so the
        // new activity can only show them if pause saved them.
        activity.findViewById(R.id.btn_inc5).performClick();
        selectBeat(3);
        activity.onOptionsItemSelected(menu().findItem(R.id.action_setsound));
        activity.onOptionsItemSelected(menu().findItem(R.id.action_setvib));
        controller.pause();
        // A refresh that the timer posted while pausing runs before destroy, as on a device.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        controller.stop().destroy();

        // A second activity in the same test reads the same preferences, which Robolectric keeps
        // until the test ends.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals("125", text(R.id.text_tempo));
        assertEquals("3", ((Spinner) activity.findViewById(R.id.spinner_beat)).getSelectedItem());
        assertFalse(activity.metronome.soundEnabled);
        assertTrue(activity.metronome.vibrationEnabled);
    }

    @Test
    public void destroyStopsEngineAndReleasesTracks() {
        press(R.id.btn_startstop);
        // References are kept before destroy because destroy clears the engine's track fields; the
        // released click track reports STATE_UNINITIALIZED.
        AudioTrack click = activity.metronome.audioOutput.clickTrack;
        MetronomeEngine engine = activity.metronome;
        controller.pause().stop().destroy();
        assertFalse(engine.running);
        assertNull(engine.clock);
        assertNull(engine.audioOutput.clickTrack);
        assertNull(engine.audioOutput.accentTrack);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, click.getState());
    }

    // The engine's rules that the jobs rest on.

    @Test
    public void beatChangeWhileRunningAccentsTheNextBeat() throws Exception {
        for (int i = 0; i < 16; i++) {
            // 16 steps of +5 give tempo 200, so each cycle lasts 6000000 / (200 * 100) = 300 ms.
            activity.findViewById(R.id.btn_inc5).performClick();
        }
        press(R.id.btn_startstop);
        Thread.sleep(450);
        selectBeat(3);
        Thread.sleep(1200);
        // The beat change falls between the first and second sounds; the second sound is accented
        // and a three-beat bar follows, giving AAccA.
        assertTrue(sounds.toString(), sounds.toString().startsWith("AAccA"));
    }

    @Test
    public void tempoChangeWhileRunningKeepsCyclePosition() throws Exception {
        press(R.id.btn_startstop);
        // At tempo 120 a cycle lasts 500 ms, so 200 ms in the position is about 0.4.
        Thread.sleep(200);
        float before = cyclePosition();
        activity.findViewById(R.id.btn_inc5).performClick();
        // Raising the tempo to 125 is expected to keep the fraction of the cycle already elapsed,
        // within 0.03, while the cycle itself becomes 6000000 / (125 * 100) = 480 ms.
        assertEquals(before, cyclePosition(), 0.03f);
        assertEquals(480L, MetronomeEngine.cycleEnd - MetronomeEngine.cycleStart);
        assertTrue(activity.metronome.running);
        assertEquals(125, activity.metronome.tempo);
    }
}
