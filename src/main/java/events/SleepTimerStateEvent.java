/*
 * Carries the timer's remaining minutes from TimerUtils to the activities listening on the bus.
 */
package events;

/**
 * Posted on the application bus whenever the remaining minutes change.
 */
public class SleepTimerStateEvent {
    /** The remaining minutes; -1 means no timer. */
    public final int remaining;

    public SleepTimerStateEvent(int remaining) {
        this.remaining = remaining;
    }
}
