package com.garlemex.util;

import org.apache.log4j.Logger;

/**
 * A watchdog thread: once started, it raises a TimeoutError after the given number of
 * milliseconds, which its handler logs.
 */
public class Timer extends Thread {

    Logger log = Logger.getLogger(this.getClass());

    private long length;

    public Timer(long length) {
        this.length = length;
        // Daemon, so a pending timer never keeps the JVM from exiting.
        setDaemon(true);
        setUncaughtExceptionHandler((thread, error) -> log.debug(error.getMessage()));
    }

    public void run() {
        try {
            sleep(length);
        } catch (InterruptedException ie) {
            // Interrupting the thread cancels the timer with no error.
            return;
        }
        // Ends only this thread, and the handler logs it; the thread that started the timer is not
        // interrupted.
        throw new TimeoutError("Timer expired after " + length + " msec");
    }
}
