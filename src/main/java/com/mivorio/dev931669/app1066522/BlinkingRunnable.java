package com.mivorio.dev931669.app1066522;

// Runs the screen's toggle of the current-time view each time it is posted
public class BlinkingRunnable implements Runnable {
    /**
     * Nothing here reposts this runnable, so blinking repeats only if whoever posts it posts it
     * again.
     */
    private final Runnable toggle;

    public BlinkingRunnable(Runnable toggle) {
        this.toggle = toggle;
    }

    @Override
    public void run() {
        toggle.run();
    }
}
