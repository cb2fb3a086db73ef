package com.garlemex.util;

/**
 * Measures elapsed time in milliseconds, with laps.
 */
public class Stopwatch {

    private long startTime;
    private long stopTime;
    private long lapStart;
    private long lapTime;

    public void start() {
        startTime = System.currentTimeMillis();
        lapStart = startTime;
        // Zero marks a running watch; getElapsedTime measures to now until stop.
        stopTime = 0;
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
    }

    /** Ends the current lap and starts the next. */
    public void lap() {
        long now = System.currentTimeMillis();
        // The first lap is measured from start.
        lapTime = now - lapStart;
        lapStart = now;
    }

    public long getLapTime() {
        return lapTime;
    }

    /** Time from start to stop, or to now while running. */
    public long getElapsedTime() {
        return (stopTime == 0 ? System.currentTimeMillis() : stopTime) - startTime;
    }
}
