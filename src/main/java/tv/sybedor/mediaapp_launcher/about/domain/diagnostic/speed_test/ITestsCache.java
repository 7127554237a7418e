/*
 * Stores configuration JSON and answers group lists and per-group test queries.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.util.List;

public interface ITestsCache {
    void put(String json);

    List<TestGroup> getAllGroups();

    List<TestParameters> getTestsByGroup(String groupId);
}
