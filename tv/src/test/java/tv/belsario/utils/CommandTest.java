/*
 * Tests the retry, timeout and cancel rules of Command and its wrappers by answering each attempt
 * by hand. Probe keeps every attempt's callback and the looper time it started, and a test
 * completes an attempt by calling that callback. Answers records, in order, everything the caller
 * is told. idle advances Robolectric's main looper clock, so retry delays and timeouts fire at
 * exact times without real waiting. The assertions then check the count of attempts, their spacing
 * and that the caller gets exactly one answer.
 */
package tv.belsario.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /** A command whose attempts the test answers by hand. */
    private static class Probe extends Command<String> {
        final List<ICommandCallback<String>> attempts = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        int cancels;

        @Override
        protected void action(ICommandCallback<String> callback) {
            attempts.add(callback);
            // Under Robolectric's paused looper this clock moves only when idle advances it, so
            // differences between attempts equal the idled time exactly.
            times.add(SystemClock.uptimeMillis());
        }

        @Override
        public void cancel() {
            // Counted before delegating, so a test can check how often a wrapper cancelled this
            // command.
            cancels++;
            super.cancel();
        }

        void fail(int attempt, String code) {
            // The attempt index picks which recorded callback fails; failing an attempt that has
            // not started throws IndexOutOfBoundsException.
            attempts.get(attempt).onFailure(BelsarioError.newError(code, "attempt " + attempt));
        }
    }

    /** What the caller is told: results and error codes, in order. */
    private static class Answers implements ICommandCallback<String> {
        final List<String> got = new ArrayList<>();

        @Override
        public void onSuccess(String result) {
            got.add(result);
        }

        @Override
        public void onFailure(BelsarioError error) {
            got.add(error.getError());
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void retriesUntilSuccessAndGivesUpAfterTheRetries() {
        Probe probe = new Probe();
        Answers answers = new Answers();
        // Two retries allow three attempts: attempt 0 fails, attempt 1 starts after RETRY_DELAY
        // and fails, attempt 2 succeeds.
        probe.setRetries(2).execute(answers);
        probe.fail(0, "COMMAND_FAILED");
        idle(Command.RETRY_DELAY);
        probe.fail(1, "COMMAND_FAILED");
        idle(Command.RETRY_DELAY);
        probe.attempts.get(2).onSuccess("ok");
        // a second answer of an answered attempt is dropped
        probe.attempts.get(0).onSuccess("late");
        assertEquals(Arrays.asList("ok"), answers.got);

        Probe failing = new Probe();
        Answers failures = new Answers();
        failing.setRetries(1).execute(failures);
        failing.fail(0, "COMMAND_FAILED");
        idle(Command.RETRY_DELAY);
        failing.fail(1, "APP_NOT_RUNNING");
        // Waiting ten delays shows no third attempt starts once the one retry is used, and the
        // caller gets the last error, not the first.
        idle(10 * Command.RETRY_DELAY);
        assertEquals(2, failing.attempts.size());
        assertEquals(Arrays.asList("APP_NOT_RUNNING"), failures.got);
    }

    @Test
    public void timeoutIsReportedOnceAndEndsTheRetries() {
        Probe probe = new Probe();
        Answers answers = new Answers();
        probe.setRetries(5).setTimeout(3000).execute(answers);
        probe.fail(0, "COMMAND_FAILED");
        idle(Command.RETRY_DELAY);
        // Timeout 3000 runs from execute: attempt 1 is still open when the clock passes 3000, so
        // EXCEEDED_TIMEOUT is reported.
        idle(5000);
        // late answers neither retry nor answer again
        probe.fail(1, "COMMAND_FAILED");
        idle(5000);
        probe.attempts.get(1).onSuccess("late");
        assertEquals(Arrays.asList("EXCEEDED_TIMEOUT"), answers.got);
        assertEquals(2, probe.attempts.size());
    }

    @Test
    public void cancelDropsALateResultAndTheNextExecuteAnswers() {
        Probe probe = new Probe();
        Answers answers = new Answers();
        probe.setTimeout(1000).execute(answers);
        probe.cancel();
        probe.attempts.get(0).onSuccess("late");
        // Idling past the 1000 timeout shows a cancelled command reports no timeout either.
        idle(2000);
        assertEquals(0, answers.got.size());

        // The same command can run again after cancel, and only its new attempt answers.
        probe.execute(answers);
        probe.attempts.get(1).onSuccess("ok");
        assertEquals(Arrays.asList("ok"), answers.got);
    }

    @Test
    public void metaCommandRunsItsCommandAgainWithinItsOwnTimeout() {
        Probe hello = new Probe();
        hello.setTimeout(1000);
        Answers answers = new Answers();
        new MetaCommand<>(hello).setTimeout(10000).setRetries(50).execute(answers);
        // the first attempt times out on its own timeout, the next one answers
        idle(1000);
        idle(Command.RETRY_DELAY);
        hello.attempts.get(1).onSuccess("ok");
        assertEquals(Arrays.asList("ok"), answers.got);

        Probe silent = new Probe();
        Answers timedOut = new Answers();
        new MetaCommand<>(silent).setTimeout(2000).setRetries(50).execute(timedOut);
        idle(2000);
        silent.attempts.get(0).onSuccess("late");
        assertEquals(Arrays.asList("EXCEEDED_TIMEOUT"), timedOut.got);
        // The wrapper's 2000 timeout ends the run, and the inner command is cancelled exactly
        // once.
        assertEquals(1, silent.cancels);
    }

    @Test
    public void exponentialRetriesWaitLongerEachTimeAndStopAtARefusedError() {
        Probe launch = new Probe();
        ExponentialRetriesCommand<String> retries = new ExponentialRetriesCommand<>(launch);
        // The predicate allows retries for any error except BAD_ARGS.
        retries.setRetries(5, error -> !"BAD_ARGS".equals(error.getError()));
        retries.setInitialRetryDelay(100);
        retries.setRetryDelayMultiplier(2);
        Answers answers = new Answers();
        retries.execute(answers);
        launch.fail(0, "COMMAND_FAILED");
        idle(100);
        launch.fail(1, "COMMAND_FAILED");
        idle(200);
        launch.fail(2, "BAD_ARGS");
        // Delays grow by the multiplier, 100 then 200; BAD_ARGS stops retries with three left, so
        // no fourth attempt comes even after 10000.
        idle(10000);
        assertEquals(Arrays.asList(100L, 200L),
                Arrays.asList(launch.times.get(1) - launch.times.get(0), launch.times.get(2) - launch.times.get(1)));
        assertEquals(3, launch.attempts.size());
        assertEquals(Arrays.asList("BAD_ARGS"), answers.got);
    }
}
