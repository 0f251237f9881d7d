package app.metronome.engine.core.impl;

import android.content.Context;

/**
 * The metronome's clock. A cycle is one beat from cycleStart to cycleEnd (wall-clock ms) and lasts
 * 6000000 / (tempo * subdivision) ms, subdivision counting hundredths. At each cycleEnd the clock
 * thread moves the cycle on by one beat at the tempo of that moment and sounds the beat.
 */
public class MetronomeEngine {

    public static long cycleStart = 0L;
    public static long cycleEnd = 0L;

    public Context context;
    public AudioOutput audioOutput;
    public VibrationOutput vibrationOutput;
    public volatile boolean running = false;
    // -1 until the first start counts it up to 0, so the first sweep runs forward from the start.
    public int barCount = -1;
    public int subdivision = 100;
    public Thread clock = null;
    public int tempo = 120;
    public int beat = 4;
    public int beatPosition = 0;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = false;

    public MetronomeEngine(final Context context) {
        this.context = context;
        audioOutput = new AudioOutput(context);
        vibrationOutput = new VibrationOutput(context);
    }

    public void prepareBeats() {
        audioOutput.prepare();
    }

    public synchronized void startClock() {
        running = true;
        clock = new Thread(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        });
        clock.setDaemon(true);
        clock.start();
    }

    public synchronized void stop() {
        running = false;
        clock = null;
        notifyAll();
    }

    /**
     * Runs on the clock thread until stop() replaces or clears it. wait() gives the lock up until
     * the cycle ends or stop() notifies.
     */
    public synchronized void tick() {
        while (running && clock == Thread.currentThread()) {
            long remaining = cycleEnd - System.currentTimeMillis();
            if (remaining > 0) {
                try {
                    wait(remaining);
                } catch (final InterruptedException e) {
                    return;
                }
                continue;
            }
            barCount++;
            cycleStart = cycleEnd;
            cycleEnd += 6000000 / (tempo * subdivision);

            // The first beat of each bar is accented; beatPosition == beat also wraps to an accent.
            if (beatPosition >= beat) {
                beatPosition = 0;
            }
            boolean accent = beatPosition++ == 0;
            if (soundEnabled) {
                audioOutput.play(accent);
            }
            if (vibrationEnabled) {
                vibrationOutput.vibrator.vibrate(accent ? 60 : 30);
            }
        }
    }
}
