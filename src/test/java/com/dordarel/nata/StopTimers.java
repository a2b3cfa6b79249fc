package com.dordarel.nata;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric never destroys a test's activities, so the timers that screens start (the dashboard's
 * clock) would go on ticking into the next test. When a test ends its process ends: so do its timers.
 */
public class StopTimers extends RunListener {

    @Override
    public void testFinished(Description description) throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("java.util.TimerThread")) {
                Field queueField = thread.getClass().getDeclaredField("queue");
                queueField.setAccessible(true);
                Object queue = queueField.get(thread);
                Field scheduling = thread.getClass().getDeclaredField("newTasksMayBeScheduled");
                scheduling.setAccessible(true);
                Method clear = queue.getClass().getDeclaredMethod("clear");
                clear.setAccessible(true);
                synchronized (queue) {
                    scheduling.setBoolean(thread, false);
                    clear.invoke(queue);
                    queue.notify();
                }
                thread.join(1000);
            }
        }
    }
}
