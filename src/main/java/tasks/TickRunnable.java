/*
 * Each run takes one minute off the service's remaining minutes and stores and announces the new
 * value through TimerUtils. It then redraws the notification with that number and either hands
 * over to the countdown or schedules the next run, so the ticks form a chain of one task at a
 * time.
 */
package tasks;

import com.lantavio.sleeptimer.service.SleepTimerService;

import timer.TimerUtils;

/**
 * The service's minute tick (12 is its index under the machine-made name): one minute less,
 * shown in the notification and on the main screen; at 0 the countdown starts.
 */
public final class TickRunnable implements Runnable {
    public final SleepTimerService service;

    public TickRunnable(SleepTimerService service, int index) {
        this.service = service;
    }

    @Override
    public void run() {
        int minutes = service.getRemainingMinutes() - 1;
        TimerUtils.updateRemainingTime(service, minutes);
        service.getNotifier().update(service.buildNotification(minutes));
        // Only exactly 0 ends the chain: a run starting from 1 stores 0, shows it, and starts the
        // countdown instead of another tick.
        if (minutes == 0) {
            service.startCountdown();
        } else {
            service.scheduleTick();
        }
    }
}
