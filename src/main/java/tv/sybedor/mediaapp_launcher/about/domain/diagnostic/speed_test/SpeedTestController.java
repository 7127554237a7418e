/*
 * Runs network diagnostics (DNS resolve, TCP connect, download speed) for each test group, using
 * test parameters held in a cache that updateParameters refills from a loader. measureAll
 * publishes Reports on a PublishSubject. UI code listens to one group through getReportByGroup: it
 * gets a start report with the progress flag set, then a final report listing failed checks. Since
 * a PublishSubject does not replay, a listener must subscribe before measureAll runs. Work runs on
 * the io scheduler and results are delivered on the Android main thread.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.TestResult;
import tv.sybedor.mediaapp_launcher.common.LogCallback;

public class SpeedTestController {
    private final String TAG = this.getClass().getName();

    /**
     * Progress for one group. The start report carries showProgressBar true and an empty list; the
     * final report carries false and the checks that failed.
     */
    public class Report {
        final public boolean showProgressBar;
        final public String group;
        final public List<Check> failedChecks;
        public Report(boolean showProgressBar, String group, List<Check> failedChecks) {
            this.showProgressBar = showProgressBar;
            this.group = group;
            this.failedChecks = failedChecks;
        }
    }

    private final SpeedTester speedTester;
    private final ITestsLoader loader;
    private final ITestsCache cache;
    private final PublishSubject<Report> eventBus;
    private final LogCallback logger;
    /**
     * True while an updateParameters subscription is active, so checkUpdate does not start a
     * second one.
     */
    private boolean isUpdatingParameters;

    public SpeedTestController(ITestsLoader loader, ITestsCache cache, SpeedTester speedTester) {
        this.loader = loader;
        this.cache = cache;
        this.speedTester = speedTester;
        this.eventBus = PublishSubject.create();
        // The logger discards every message, so the onLog calls in this class produce no output.
        this.logger = str -> {};
    }

    private void logDebug(String message) {
        Log.d(TAG, message);
    }

    public void checkUpdate() {
        if (isUpdatingParameters) {
            return;
        }
        // An error from the loader or the cache is swallowed by the empty error handler.
        updateParameters().subscribe(() -> {}, throwable -> {});
    }

    /**
     * Nothing runs until subscription. The flag is set on subscribe and cleared after either
     * completion or error.
     */
    public Completable updateParameters() {
        return Completable
                .fromCallable(() -> {
                    String params = this.loader.loadParameters();
                    this.cache.put(params);

                    // fromCallable ignores this return value; only normal return versus a thrown
                    // exception matters.
                    return Completable.complete();
                })
                .doOnSubscribe(disposable -> isUpdatingParameters = true)
                .doAfterTerminate(() -> isUpdatingParameters = false)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Delivers only the reports for this group that are emitted after subscription.
     */
    public Observable<Report> getReportByGroup(String group) {
        return eventBus
                .filter(report -> report.group.equals(group))
                .compose(ioToUiObsTransform());
    }

    public List<TestGroup> getTestGroup() {
        return cache.getAllGroups();
    }

    /**
     * Start reports for all groups go out before any test runs. The groups are then measured one
     * after another on the io thread, and the stream completes when they are done.
     */
    public Observable<Boolean> measureAll() {
        return Observable.<Boolean>create(emitter -> {
            List<TestGroup> allGroup = cache.getAllGroups();
            for (TestGroup group : allGroup) {
                eventBus.onNext(new Report(true, group.getId(), Collections.emptyList()));
            }

            for (TestGroup group : allGroup) {
                String groupId = group.getId();
                // Groups without an id still received a start report in the first loop, but they
                // are not measured here and get no final report.
                if (groupId == null || groupId.isEmpty()) {
                    continue;
                }

                logger.onLog("---------- start tests of group: " + groupId);
                measureParameters(emitter, groupId);
                logger.onLog("------------------- stop ");
            }
            // The stream emits no Boolean values, only completion.
            emitter.onComplete();
        })
                .compose(ioToUiObsTransform());
    }

    private void measureParameters(ObservableEmitter<Boolean> emitter, String groupId) {
        if (groupId == null || groupId.isEmpty()) {
            return;
        }

        List<TestParameters> testParametersList = this.cache.getTestsByGroup(groupId);
        // A group with no tests returns without sending its final report.
        if (testParametersList.isEmpty()) {
            return;
        }

        List<Check> failedChecks = new ArrayList<>();
        for (TestParameters testParameter : testParametersList) {
            // Cancellation is checked between tests and also passed into each measurement through
            // emitter::isDisposed. Returning early sends no final report.
            if (emitter.isDisposed()) {
                return;
            }

            String resource = testParameter.getResource();
            long timeout = testParameter.getTimeLimit();
            int repeat = testParameter.getAttempts();

            // A type with no matching case leaves testRes null, so that test gets no checks.
            TestResult testRes = null;
            switch (testParameter.getType()) {
                case DNS_RESOLVE:
                    logger.onLog("== dns ==");
                    testRes = speedTester.measureResolveTime(resource, timeout, repeat, emitter::isDisposed);
                    break;

                case TCP_CONNECT:
                    logger.onLog("== connect ==");
                    testRes = speedTester.measureConnectionTime(resource, timeout, repeat, emitter::isDisposed);
                    break;

                case DOWNLOAD_SPEED:
                    logger.onLog("== download speed ==");
                    testRes = speedTester.measureDownloadSpeed(resource, timeout, repeat,
                            testParameter.getChunkSize(), testParameter.getNumChunks(),
                            emitter::isDisposed);
                    break;
            }

            if (testRes != null) {
                logger.onLog("result: " + testRes.toString());

                // Each test adds at most one check. The first ERROR check whose apply returns true
                // wins; only if none does is the first such WARNING check added. For example, if
                // ERROR checks with priorities 1 and 2 both fire, only priority 1 is recorded.
                Check firstCriticalFailed =
                        applyChecks(testRes, testParameter.getCheckList(), Check.SeverityLevel.ERROR);
                if (firstCriticalFailed != null) {
                    failedChecks.add(firstCriticalFailed);
                }

                Check firstNotCriticalFailed =
                        applyChecks(testRes, testParameter.getCheckList(), Check.SeverityLevel.WARNING);
                if (firstCriticalFailed == null && firstNotCriticalFailed != null) {
                    failedChecks.add(firstNotCriticalFailed);
                }
            }
        }

        // Sent even when failedChecks is empty, which means every check passed.
        eventBus.onNext(new Report(false, groupId, failedChecks));
    }

    /**
     * subscribeOn moves the source's work, such as the measureAll body, onto io; observeOn hands
     * the results to the main thread.
     */
    private <T> ObservableTransformer<T, T> ioToUiObsTransform() {
        return upstream -> upstream
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns the first check of the given level, in ascending priority order, whose apply returns
     * true. It returns null when the list is null or empty, when no check has that level, or when
     * none fires.
     */
    private Check applyChecks(TestResult testResult, List<Check> checkList, Check.SeverityLevel severityLevel) {
        if (checkList == null || checkList.isEmpty()) {
            return null;
        }

        List<Check> checks = filterAndSort(checkList, severityLevel);
        if (checks.isEmpty()) {
            return null;
        }

        for (Check chk : checks) {
            if (chk.apply(testResult)) {
                return chk;
            }
        }

        return null;
    }

    private List<Check> filterAndSort(List<Check> list, Check.SeverityLevel severityLevel) {
        List<Check> filtered = new ArrayList<>();
        for (Check chk : list) {
            if (chk.getLevel().equals(severityLevel)) {
                filtered.add(chk);
            }
        }

        // Sorts in ascending priority, so priorities 3 and 1 come out as 1, 3. Collections.sort is
        // stable, so checks with equal priority keep their list order.
        Collections.sort(filtered, (first, second) -> first.getPriority() - second.getPriority());

        return filtered;
    }
}
