package app.alerts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import localnet.https.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The watchdog installs once per sandbox and MainActivity installs it too, so this class asks for
 * a sandbox of its own (a package list no other test has): here install() runs first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.alerts.vigia")
public class ThreadWatchdogTest {
    final int from = Handler.requests().size();

    List<String> sent(String word) {
        List<String> all = new ArrayList<>(Handler.requests());
        return all.subList(from, all.size()).stream().filter(r -> r.contains(word)).collect(Collectors.toList());
    }

    @Test
    public void reportsAStallAndItsEndOnceAndACrashBeforeThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<String> handed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e.getMessage() + " " + sent("quebrou").size()));
        try {
            ThreadWatchdog.INSTANCE.install();
            Thread crash = new Thread(() -> { throw new IllegalStateException("quebrou"); }, "trabalho");
            crash.start();
            crash.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of("quebrou 1"), handed);
        String report = sent("quebrou").get(0);
        assertTrue(report, report.startsWith("GET https://telemetry.example/api/v1/debug/heartbeat?src=falha&msg=fechou+IllegalStateException%3A+quebrou+em+app.alerts.ThreadWatchdogTest"));
        assertTrue(report, report.contains("thread%3Dtrabalho"));

        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        sleepOnMain(main, false, "travou", 6);
        String stall = sent("msg=travou").get(0);
        assertTrue(stall, stall.matches(".*src=falha&msg=travou\\+1[0-9]s\\+em\\+.*ThreadWatchdogTest.*"));
        sleepOnMain(main, true, "voltou", 6);
        assertEquals(1, sent("msg=travou").size());
        List<String> reports = sent("src=falha");
        assertTrue(reports.get(reports.size() - 1).endsWith("msg=voltou"));
    }

    /**
     * Sleeps on the main thread while the clock goes on, 1.3 s a second (within the watchdog's 8 s
     * for a 5 s sleep), either blocked (its looper does not run) or well; until a report with the
     * word comes, then for some seconds more.
     */
    void sleepOnMain(ShadowLooper main, boolean well, String word, int more) throws InterruptedException {
        for (int s = 0; s < 40 && more > 0; s++) {
            Thread.sleep(1000);
            ShadowSystemClock.advanceBy(Duration.ofMillis(1300));
            if (well) {
                main.idle();
            }
            if (!sent("msg=" + word).isEmpty()) {
                more--;
            }
        }
        assertEquals(1, sent("msg=" + word).size());
    }
}
