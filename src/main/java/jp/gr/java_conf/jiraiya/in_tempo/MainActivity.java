/*
 * Runs the metronome screen. It loads tempo, beat, sound and vibration choices from the default
 * shared preferences, hands them to a MetronomeEngine, and lets buttons, a slider, a beat spinner,
 * a tempo-term popup and tap timing change them; tempo changes go through setTempo and beat
 * changes through setBeat. While resumed, a 20 ms timer posts run() to the UI thread, which reads
 * the engine's cycle bounds under a lock on the engine and moves the indicator back and forth.
 * onPause stops the engine, cancels the timer and writes the choices back, and onResume recreates
 * the timer and reapplies them, so the two must stay paired.
 */
package jp.gr.java_conf.jiraiya.in_tempo;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.metronome.engine.core.impl.AudioOutput;
import app.metronome.engine.core.impl.MetronomeEngine;
import app.metronome.engine.core.impl.OkClickListener;
import app.metronome.engine.core.impl.Settings;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements Runnable {

    /**
     * Inflates the metronome layout without attaching it to container, leaving that to the
     * fragment manager.
     */
    public static class PlaceholderFragment extends Fragment {

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_metronome, container, false);
        }

    }

    /**
     * 定期的にUIを更新するためのタイマータスク
     */
    public final class UiRefreshTask extends TimerTask {
        /**
         * Runs on the timer's background thread, so it only posts the activity's run() to the UI
         * thread, where views may be touched.
         */
        @Override
        public void run() {
            runOnUiThread(MainActivity.this);
        }
    }

    /**
     * Reads and rewrites of its cycle bounds and bar count happen inside synchronized (metronome)
     * blocks in run(), setTempo and the start branch of the tap listener.
     */
    public MetronomeEngine metronome = null;
    /**
     * Parallel resource arrays read at the same index: entry i names a tempo term, tempoMin and
     * tempoMax give its range [min, max), and tempoTypes gives the tempo set when the term is
     * picked from the popup; all four are recycled in onDestroy.
     */
    public TypedArray tempoTerms = null;
    public TypedArray tempoMin = null;
    public TypedArray tempoMax = null;
    public TypedArray tempoTypes = null;
    public Timer timer = null;
    /**
     * Current tempo, kept within 10..300 by setTempo; the slider shows it as progress tempo - 10.
     */
    public int tempo;
    public int beat;
    /**
     * Epoch-ms time of the previous tap-to-tempo press, compared with the running average to
     * decide whether a tap continues the series.
     */
    public long lastTapTime;

    /**
     * Recent tap times, newest at index 0; a zero entry marks an empty slot, which the scans in
     * the tap handler rely on.
     */
    public long tapTimes[];

    public Settings settings = null;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        settings = new Settings(getApplicationContext());
        // Stored values, or 120 bpm, 4 beats, sound on and vibration off when none are saved yet;
        // onPause writes the same four keys back.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings.context);
        settings.tempo = preferences.getInt("tempo", 120);
        settings.beat = preferences.getInt("beat", 4);
        settings.soundEnabled = preferences.getBoolean("setsound", true);
        settings.vibrationEnabled = preferences.getBoolean("setvib", false);

        metronome = new MetronomeEngine(getApplicationContext());

        Button button = findViewById(R.id.btn_startstop);
        button.setOnTouchListener(tapTouchListener);

        button = findViewById(R.id.btn_dec5);
        button.setOnClickListener(buttonClickListener);

        button = findViewById(R.id.btn_dec1);
        button.setOnClickListener(buttonClickListener);

        button = findViewById(R.id.btn_inc1);
        button.setOnClickListener(buttonClickListener);

        button = findViewById(R.id.btn_inc5);
        button.setOnClickListener(buttonClickListener);

        button = findViewById(R.id.btn_tempo_markings);
        button.setOnClickListener(buttonClickListener);
        button.setAllCaps(false);

        SeekBar seekBar = findViewById(R.id.tempo_slider);
        // Progress 0..290 maps to tempo 10..300 by adding 10, matching the clamp in setTempo.
        seekBar.setMax(300 - 10);
        seekBar.setOnSeekBarChangeListener(tempoSliderListener);

        Spinner spinner = findViewById(R.id.spinner_beat);
        spinner.setOnItemSelectedListener(beatSelectedListener);

        button = findViewById(R.id.btn_taptotempo);
        button.setOnTouchListener(tapTouchListener);
        button.setAllCaps(false);

        // Provisional values; onResume replaces them with the loaded settings through setTempo and
        // setBeat.
        tempo = 120;
        beat = 4;
        // Five slots hold up to four intervals for the tap average.
        tapTimes = new long[5];
        clearTapTimes();
        lastTapTime = 0;

        // Loaded here because setTempo, first called from onResume, reads them to label the
        // tempo-markings button.
        tempoTerms = getResources().obtainTypedArray(R.array.tempo_terms);
        tempoMin = getResources().obtainTypedArray(R.array.tempo_min);
        tempoMax = getResources().obtainTypedArray(R.array.tempo_max);
        tempoTypes = getResources().obtainTypedArray(R.array.tempo_typ);
    }

    @Override
    public void onDestroy() {
        // メトロノームの音声出力とリソースを解放
        AudioOutput audio = metronome.audioOutput;
        // Each track is stopped, then released and set to null; the null checks skip a track that
        // is already gone.
        if (audio.clickTrack != null) {
            audio.clickTrack.stop();
            audio.clickTrack.release();
            audio.clickTrack = null;
        }
        if (audio.accentTrack != null) {
            audio.accentTrack.stop();
            audio.accentTrack.release();
            audio.accentTrack = null;
        }
        audio.context = null;
        metronome.vibrationOutput.vibrator = null;
        metronome.context = null;
        // With both static bounds at 0, run() sees a zero interval and reports position 0.
        MetronomeEngine.cycleStart = 0L;
        MetronomeEngine.cycleEnd = 0L;
        metronome.running = false;

        // TypedArray instances are recycled once no longer needed, as that class requires.
        tempoTerms.recycle();
        tempoTerms = null;
        tempoMin.recycle();
        tempoMin = null;
        tempoMax.recycle();
        tempoMax = null;
        tempoTypes.recycle();
        tempoTypes = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Refreshes the check marks from settings each time the menu is shown; the null checks
        // cover a menu without these items.
        MenuItem item = menu.findItem(R.id.action_setsound);
        if (item != null) {
            item.setChecked(settings.isSoundEnabled());
        }
        item = menu.findItem(R.id.action_setvib);
        if (item != null) {
            item.setChecked(settings.isVibrationEnabled());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_setsound:
                // Checkable options-menu items do not toggle themselves, so the state is flipped
                // here, then copied to settings (saved in onPause) and to the engine so it takes
                // effect at once.
                item.setChecked(!item.isChecked());
                settings.soundEnabled = item.isChecked();
                metronome.soundEnabled = settings.isSoundEnabled();
                return true;
            case R.id.action_setvib:
                item.setChecked(!item.isChecked());
                settings.vibrationEnabled = item.isChecked();
                metronome.vibrationEnabled = settings.isVibrationEnabled();
                return true;
            case R.id.menu_appinfo: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.appinfo);
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_appinfo, null);
                final PackageManager packageManager = getPackageManager();
                try {
                    PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
                    TextView textView = view.findViewById(R.id.application_version);
                    // Appends the package's versionName to the label text from the layout; if the
                    // package lookup fails, the label keeps its layout text.
                    textView.setText(String.format("%s %s", textView.getText().toString(), info.versionName));
                } catch (final PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                builder.setView(view);
                builder.setPositiveButton(R.string.ok, new OkClickListener(this));
                TextView textView = view.findViewById(R.id.privacy_policy);
                // LinkMovementMethod makes links in the privacy-policy text respond to taps.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                builder.create().show();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // A cancelled Timer cannot be scheduled again, so it is nulled here and onResume always
        // builds a new one.
        metronome.stop();
        timer.cancel();
        timer = null;

        // Copies the live tempo and beat into settings so the next onResume restores them; apply()
        // writes in the background.
        settings.tempo = tempo;
        settings.beat = beat;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(settings.context).edit();
        editor.putInt("tempo", settings.tempo);
        editor.putInt("beat", settings.beat);
        editor.putBoolean("setsound", settings.soundEnabled);
        editor.putBoolean("setvib", settings.vibrationEnabled);
        editor.apply();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        timer = new Timer(true);
        // First run after 20 ms and then every 20 ms (1000 * 20 / 1000); the daemon timer thread
        // does not keep the process alive.
        timer.schedule(new UiRefreshTask(), DateUtils.SECOND_IN_MILLIS * 20 / 1000, DateUtils.SECOND_IN_MILLIS * 20 / 1000);

        metronome.soundEnabled = settings.isSoundEnabled();
        metronome.vibrationEnabled = settings.isVibrationEnabled();

        // setTempo and setBeat clamp the stored values and push them to both the widgets and the
        // engine.
        setTempo(settings.tempo);
        setBeat(settings.beat);

        updateStartStopButton();
    }

    /**
     * Moves the indicator to the elapsed fraction of the current cycle. Example: cycleStart 1000,
     * cycleEnd 1500 and now 1200 give 0.4; on an odd barCount this becomes 0.6, so the marker
     * sweeps back and forth on alternate cycles, and with max 100 the value set is 60.
     */
    @Override
    public void run() {
        float cyclePos;
        final int barCount;
        final long cycleStart;
        final long cycleEnd;

        // Copies the three values under the engine lock so start and end come from the same cycle
        // update.
        synchronized (metronome) {
            // A negative bar count is treated as 0, giving the forward direction.
            barCount = Math.max(0, metronome.barCount);
            cycleStart = MetronomeEngine.cycleStart;
            cycleEnd = MetronomeEngine.cycleEnd;
        }
        final long cycleInterval = cycleEnd - cycleStart;

        // Equal bounds, as after onDestroy resets both to 0, leave the indicator at the start.
        if (cycleInterval == 0L) {
            cyclePos = 0f;
        } else {
            // 現在時刻を周期の範囲内に収めて進み具合を求める
            long now = new Date().getTime();
            if (now < cycleStart) {
                now = cycleStart;
            }
            if (now > cycleEnd) {
                now = cycleEnd;
            }
            cyclePos = (float) (now - cycleStart) / cycleInterval;

            if ((barCount & 0x1) != 0) {
                // 奇数回目の周期では逆方向に動かす
                cyclePos = 1.0f - cyclePos;
            }
        }

        MetronomeIndicatorView indicatorView = findViewById(R.id.metronome_indicator);
        indicatorView.setValue(indicatorView.getMax() * cyclePos);
    }

    /**
     * Negative input falls back to 120, so a missing tempoTypes entry, read as -1, gives 120;
     * otherwise values below 10 become 10 and values above 300 become 300.
     */
    public void setTempo(int newTempo) {
        if (newTempo < 0) {
            newTempo = 120;
        }
        if (newTempo < 10) {
            newTempo = 10;
        }
        if (newTempo > 300) {
            newTempo = 300;
        }

        tempo = newTempo;

        SeekBar seekBar = findViewById(R.id.tempo_slider);
        seekBar.setProgress(tempo - 10);

        TextView txtTempo = findViewById(R.id.text_tempo);
        txtTempo.setText(Integer.toString(tempo));

        Button button = findViewById(R.id.btn_tempo_markings);
        // Joins every term whose [min, max) range contains the tempo with "/", giving an empty
        // label when none match; a term with missing bounds reads -1 for both and never matches.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tempoTerms.length(); i++) {
            int min = tempoMin.getInt(i, -1);
            int max = tempoMax.getInt(i, -1);

            if (min <= tempo && tempo < max) {
                if (sb.length() > 0) {
                    sb.append("/");
                }
                sb.append(tempoTerms.getString(i));
            }
        }
        button.setText(sb.toString());

        // Only while the clock exists is the cycle rebuilt to keep the indicator's place: with
        // elapsed fraction p of the old cycle and new length L = 6000000 / (tempo * subdivision),
        // the new cycle ends at now + (1 - p) * L and starts L earlier. Example: p = 0.25 and L =
        // 400 give end = now + 300 and start = now - 100, still a quarter in.
        synchronized (metronome) {
            //新しいBPMのための時間間隔を指定
            if (metronome.clock != null) {
                long start = MetronomeEngine.cycleStart;
                long end = MetronomeEngine.cycleEnd;
                long now = new Date().getTime();
                if (now < start) {
                    now = start;
                }
                if (now >= end) {
                    now = end;
                }
                float position = (float) (now - start) / (end - start);
                // The engine is stopped before the bounds change and restarted after, all inside
                // the lock, so run() never reads a half-updated cycle.
                metronome.stop();
                int divisor = tempo * metronome.subdivision;
                MetronomeEngine.cycleEnd = now + (long) ((1.0f - position) * (6000000 / divisor));
                MetronomeEngine.cycleStart = MetronomeEngine.cycleEnd - 6000000 / divisor;
                metronome.startClock();
            }
        }
        // The engine's tempo is set last; the cycle above was already sized from the local tempo.
        metronome.tempo = tempo;
    }

    /**
     * Negative beats fall back to 4. The spinner moves to the first entry whose text parses to the
     * beat and stays put if none matches; every entry must be an integer string, or parseInt
     * throws. The engine gets the value as both its beat and its beat position.
     */
    public void setBeat(int newBeat) {
        if (newBeat < 0) {
            newBeat = 4;
        }
        this.beat = newBeat;
        Spinner spinner = findViewById(R.id.spinner_beat);
        int count = spinner.getAdapter().getCount();
        for (int position = 0; position < count; position++) {
            if (Integer.parseInt(spinner.getItemAtPosition(position).toString()) == this.beat) {
                spinner.setSelection(position);
                break;
            }
        }
        metronome.beatPosition = metronome.beat = this.beat;
    }

    /**
     * Acts on touch-down only, so start/stop and tap timing react at press rather than release;
     * every event still ends in performClick.
     */
    public View.OnTouchListener tapTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return v.performClick();
            }

            switch (v.getId()) {
                case R.id.btn_startstop:
                    // メトロノーム スタート/ストップ
                    if (metronome.running) {
                        metronome.stop();
                    } else {
                        //メトロノームを開始
                        Date date = new Date();
                        // Starting resets the beat position, bumps the bar count (which flips the
                        // indicator direction in run()), prepares beats and opens a fresh cycle
                        // from now of length 6000000 / (tempo * subdivision), all under the engine
                        // lock.
                        synchronized (metronome) {
                            metronome.beatPosition = 0;
                            metronome.barCount++;
                            metronome.prepareBeats();
                            metronome.stop();
                            MetronomeEngine.cycleStart = date.getTime();
                            MetronomeEngine.cycleEnd = MetronomeEngine.cycleStart
                                    + (6000000
                                    / (metronome.tempo * metronome.subdivision
                            ));
                            metronome.startClock();
                        }
                    }

                    // The button follows engine.running; the tap series is then cleared, so the
                    // next tap-to-tempo press starts a new series.
                    updateStartStopButton();
                    // タップ記録クリア
                    clearTapTimes();
                    break;
                case R.id.btn_taptotempo:
                    // 最新のタップ時刻を記録
                    long tapTime = new Date().getTime();

                    //前のタップとの間隔を計測
                    float deltaTime = tapTime - lastTapTime;

                    // Scans down from the last slot for the oldest nonzero time; tapCount ends as
                    // its index, which equals the number of intervals spanned, or 0 when at most
                    // slot 0 is filled.
                    int tapCount = tapTimes.length;
                    while (--tapCount > 0) {
                        if (tapTimes[tapCount] > 0) {
                            break;
                        }
                    }

                    // A gap more than twice, or less than half, the current average starts a new
                    // series. Example: average 500 ms and gap 1200 ms, which exceeds 1000, so the
                    // history is cleared and this tap becomes the only entry.
                    if (tapCount > 0) {
                        float avgInterval = ((float) (tapTimes[0] - tapTimes[tapCount]) / tapCount);
                        if ((deltaTime < (avgInterval / 2.0f))
                                || ((avgInterval * 2.0f) < deltaTime)) {
                            // 前回とのタップの間隔が現在の間隔の倍と1/2の間隔ではない -> タップ記録クリア
                            clearTapTimes();
                        }
                    }

                    // Shifts the history one slot older, dropping the oldest, and stores the new
                    // tap at index 0.
                    for (int i = tapTimes.length - 1; i > 0; --i) {
                        tapTimes[i] = tapTimes[i - 1];
                    }
                    tapTimes[0] = tapTime;

                    tapCount = tapTimes.length;
                    while (--tapCount > 0) {
                        if (tapTimes[tapCount] > 0) {
                            break;
                        }
                    }

                    // Needs at least two taps; tempo is 60000 ms divided by the average interval,
                    // truncated. Example: taps 500 ms apart filling three slots give tapCount 2,
                    // average (t + 1000 - t) / 2 = 500, and tempo 120.
                    if (tapCount > 0) {
                        float avgInterval = ((float) (tapTimes[0] - tapTimes[tapCount]) / tapCount);
                        setTempo((int) (DateUtils.MINUTE_IN_MILLIS / avgInterval));
                    }
                    lastTapTime = tapTime;
                    break;
            }
            return v.performClick();
        }
    };

    /**
     * Steps of 1 and 5 go through setTempo, which clamps at 10 and 300; the default branch returns
     * early, so only the handled buttons clear the tap series.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.btn_dec1: {
                    setTempo(tempo - 1);
                    break;
                }
                case R.id.btn_dec5: {
                    setTempo(tempo - 5);
                    break;
                }
                case R.id.btn_inc1: {
                    setTempo(tempo + 1);
                    break;
                }
                case R.id.btn_inc5: {
                    setTempo(tempo + 5);
                    break;
                }
                case R.id.btn_tempo_markings: {
                    // One popup item per term, with the term's index as item id, so the click
                    // handler looks up tempoTypes at that index; the tap series is cleared when
                    // the popup opens, not when an item is chosen.
                    PopupMenu popup = new PopupMenu(MainActivity.this, v);
                    Menu menu = popup.getMenu();

                    for (int i = 0; i < tempoTerms.length(); i++) {
                        menu.add(Menu.NONE, i, Menu.NONE, tempoTerms.getString(i));
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            setTempo(tempoTypes.getInt(item.getItemId(), -1));
                            return true;
                        }
                    });

                    popup.show();
                    break;
                }
                default:
                    return;
            }
            // タップ記録クリア
            clearTapTimes();
        }
    };

    /**
     * Shows Stop with a pause icon while the engine runs and Start with a play icon otherwise; the
     * icon sits above the text.
     */
    public final void updateStartStopButton() {
        Button button = findViewById(R.id.btn_startstop);
        final Drawable img;
        if (metronome.running) {
            button.setText(getString(R.string.stop));
            img = getResources().getDrawable(android.R.drawable.ic_media_pause);
        } else {
            button.setText(getString(R.string.start));
            img = getResources().getDrawable(android.R.drawable.ic_media_play);
        }
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, img, null, null);
    }

    public SeekBar.OnSeekBarChangeListener tempoSliderListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Only user drags change the tempo; setTempo's own setProgress call arrives with
            // fromUser false, which keeps the two from looping.
            if (fromUser) {
                setTempo(progress + 10);
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
    };

    public AdapterView.OnItemSelectedListener beatSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            // Passes the selected entry, parsed as an integer, to setBeat, which also updates the
            // engine.
            setBeat(Integer.parseInt(adapterView.getSelectedItem().toString()));
        }

        @Override
        public void onNothingSelected(final AdapterView<?> adapterView) {
        }
    };

    /**
     * Resets every slot to 0, the empty marker that the tap handler's scans skip over.
     */
    public final void clearTapTimes() {
        for (int i = 0; i < tapTimes.length; ++i) {
            tapTimes[i] = 0;
        }
    }
}
