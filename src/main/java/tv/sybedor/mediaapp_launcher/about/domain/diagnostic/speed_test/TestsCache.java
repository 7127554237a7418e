/*
 * Keeps the speed-test configuration JSON in speed_tests.json under the files directory, along
 * with its parsed groups and tests. Construction loads the file, put() rewrites and re-parses it,
 * and the synchronized getters read the current lists.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the tests' configuration JSON in a file and its parsed groups and tests in memory.
 */
public class TestsCache implements ITestsCache {
    private static final String FILE_NAME = "speed_tests.json";

    private final String filePath;
    private List<TestGroup> groups;
    private List<TestParameters> tests;

    public static TestsCache create(Context context) {
        return new TestsCache(new File(context.getFilesDir(), FILE_NAME).getPath());
    }

    private TestsCache(String filePath) {
        this.filePath = filePath;
        // Parses whatever the file holds before the object is shared, so no lock is needed here.
        parse(JsonFileUtils.loadStrFromFile(filePath));
    }

    /**
     * Stores the JSON in the file and replaces the groups and tests with its content.
     */
    @Override
    public synchronized void put(String json) {
        // The file is written before parsing, so the next start loads the same JSON this call
        // parsed.
        JsonFileUtils.saveToFile(filePath, json);
        parse(json);
    }

    /**
     * Returns a new list, so the caller may sort it.
     */
    @Override
    public synchronized List<TestGroup> getAllGroups() {
        return new ArrayList<>(groups);
    }

    @Override
    public synchronized List<TestParameters> getTestsByGroup(String groupId) {
        List<TestParameters> result = new ArrayList<>();
        for (TestParameters test : tests) {
            // Group ids match exactly and case-sensitively; an unknown id gives an empty list.
            if (test.getGroup().equals(groupId)) {
                result.add(test);
            }
        }
        return result;
    }

    private void parse(String json) {
        groups = TestsParser.parseListGroups(json);
        tests = TestsParser.parseListParameters(json);
    }
}
