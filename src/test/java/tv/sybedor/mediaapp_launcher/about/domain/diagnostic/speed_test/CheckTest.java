/*
 * Tests how a Check compares a TestResult with its threshold. apply returns true when the check
 * fails: a time check fails above its threshold or when nothing succeeded, and attempt and speed
 * checks fail below theirs.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.TestResult;

public class CheckTest {

    @Test
    public void aTimeFailsAboveTheThresholdOrWhenNothingWasMeasured() {
        Check slow = check(Check.Type.AVG_MS, 100);
        // 50 and 150 average 100, which equals the threshold and passes. 100 and 102 average 101,
        // which is above it and fails.
        assertFalse(slow.apply(new TestResult.Builder().success(50).success(150).build()));
        assertTrue(slow.apply(new TestResult.Builder().success(100).success(102).build()));
        assertTrue(slow.apply(new TestResult.Builder().failure().build()));
    }

    @Test
    public void attemptsAndSpeedsFailBelowTheThreshold() {
        Check attempts = check(Check.Type.SUCCESSFUL_ATTEMPTS, 2);
        assertFalse(attempts.apply(new TestResult.Builder().success(1).success(1).failure().build()));
        // Two successes meet a threshold of 2, but one success does not.
        assertTrue(attempts.apply(new TestResult.Builder().success(1).failure().failure().build()));

        Check speed = check(Check.Type.MIN_CHUNK_DOWNLOAD_SPEED, 1000);
        assertFalse(speed.apply(new TestResult.Builder().success(1).chunkSpeeds(Collections.singletonList(1000L)).build()));
        // One chunk at 999 is below 1000, and that fails the check although the other chunk is at
        // 5000.
        assertTrue(speed.apply(new TestResult.Builder().success(1).chunkSpeeds(Arrays.asList(5000L, 999L)).build()));
    }

    private static Check check(Check.Type type, long threshold) {
        // Only type and threshold vary between these checks; level and title are fixed.
        return new Check.Builder().type(type).level(Check.SeverityLevel.ERROR).title("check").threshold(threshold).build();
    }
}
