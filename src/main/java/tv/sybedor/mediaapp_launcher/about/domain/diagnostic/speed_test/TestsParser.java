/*
 * Turns speed-test configuration JSON into domain objects: a top-level "groups" array becomes
 * TestGroup entries, and a top-level "speedTests" array becomes TestParameters, each with its
 * parsed Check list. The list methods walk their array and call a per-item parser. That parser
 * returns null instead of throwing when a field is missing or a string matches no known enum
 * value, so bad items are skipped. Empty or malformed input gives an empty list rather than an
 * exception. The methods are static and share no state.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestsParser {
    private static final String TAG = TestsParser.class.getName();
    private static final String JSON_GROUPS = "groups";
    private static final String JSON_GROUPS_ID = "id";
    private static final String JSON_GROUPS_TITLE = "title";
    private static final String JSON_SPEED_TESTS = "speedTests";
    private static final String JSON_ID = "id";
    private static final String JSON_TYPE = "type";
    private static final String JSON_TITLE = "title";
    private static final String JSON_GROUP = "group";
    private static final String JSON_RESOURCE = "resource";
    private static final String JSON_ATTEMPTS = "attempts";
    private static final String JSON_TIME_LIMIT_MS = "timeLimitMs";
    private static final String JSON_CHUNK_SIZE_BYTES = "chunkSizeBytes";
    private static final String JSON_NUM_CHUNKS = "numChunks";
    private static final String JSON_CHECK_LIST = "checkList";
    private static final String JSON_CHECK_TYPE = "type";
    private static final String JSON_CHECK_PRIORITY = "priority";
    private static final String JSON_CHECK_LEVEL = "severityLevel";
    private static final String JSON_CHECK_TITLE = "title";
    private static final String JSON_CHECK_THRESHOLD = "threshold";

    public static List<TestGroup> parseListGroups(String json) {
        List<TestGroup> list = new ArrayList<>();
        // Null or empty text gives an empty list, so callers never receive null.
        if (json == null || json.isEmpty()) return list;

        JSONArray groups;
        try {
            // Unparsable JSON or a missing "groups" key also ends parsing with an empty list.
            groups = new JSONObject(json).getJSONArray(JSON_GROUPS);
        } catch (JSONException e) {
            return list;
        }

        for (int i = 0; i < groups.length(); i++) {
            JSONObject group;
            try {
                // An entry that is not an object stops the loop and returns only the groups
                // collected before it. An object lacking id or title is different: parseGroup
                // turns it into null and the loop just skips it.
                group = groups.getJSONObject(i);
            } catch (JSONException e) {
                return list;
            }
            TestGroup testGroup = parseGroup(group);
            if (testGroup != null)
                list.add(testGroup);
        }
        return list;
    }

    public static List<TestParameters> parseListParameters(String json) {
        List<TestParameters> list = new ArrayList<>();
        if (json == null || json.isEmpty()) return list;

        JSONArray tests;
        try {
            // Same rules as parseListGroups but for "speedTests": a non-object entry cuts the
            // result short, while an invalid test object is only dropped.
            tests = new JSONObject(json).getJSONArray(JSON_SPEED_TESTS);
        } catch (JSONException e) {
            return list;
        }

        for (int i = 0; i < tests.length(); i++) {
            JSONObject test;
            try {
                test = tests.getJSONObject(i);
            } catch (JSONException e) {
                return list;
            }
            TestParameters parameters = parseParameters(test);
            if (parameters != null)
                list.add(parameters);
        }

        return list;
    }

    public static TestParameters parseParameters(JSONObject test) {
        String id, typeStr, title, group, resource;
        // chunkSize and numChunks start at 0 so a test without chunk fields, such as a DNS test,
        // still parses; attempts and timeLimit have no default and must be present.
        Long attempts, timeLimit, chunkSize = 0L, numChunks = 0L;
        List<Check> checkList = new ArrayList<>();

        try {
            id = test.getString(JSON_ID);
            typeStr = test.getString(JSON_TYPE);
            title = test.getString(JSON_TITLE);
            group = test.getString(JSON_GROUP);
            resource = test.getString(JSON_RESOURCE);
            attempts = test.getLong(JSON_ATTEMPTS);
            timeLimit = test.getLong(JSON_TIME_LIMIT_MS);
            if (test.has(JSON_CHUNK_SIZE_BYTES))
                chunkSize = test.getLong(JSON_CHUNK_SIZE_BYTES);
            if (test.has(JSON_NUM_CHUNKS))
                numChunks = test.getLong(JSON_NUM_CHUNKS);

            // An unknown type string throws IllegalArgumentException, which the catch below
            // handles, so "type": "ping" makes the whole test null. Matching here is
            // case-sensitive, unlike check types.
            TestType type = toTestType(typeStr);

            // checkList is mandatory, and without it the test is rejected. A single check that
            // fails parseCheck is only left out: a test with three checks, one of them with
            // severityLevel "info", keeps the other two.
            JSONArray checkListJson = test.getJSONArray(JSON_CHECK_LIST);
            for (int i = 0; i < checkListJson.length(); i++) { //parse check list
                JSONObject checkJson = checkListJson.getJSONObject(i);
                Check check = parseCheck(checkJson);
                if (check != null)
                    checkList.add(check);
            }

            return new TestParameters.Builder()
                    .id(id)
                    .type(type)
                    .title(title)
                    .group(group)
                    .resource(resource)
                    .attempts(attempts.intValue())
                    .timeLimit(timeLimit)
                    .chunkSize(chunkSize)
                    .numChunks(numChunks)
                    .checkList(checkList)
                    .build();
        } catch (JSONException | NullPointerException | IllegalArgumentException e) { //parse error or lack of mandatory arguments
            // Null tells parseListParameters to skip this test; an exception of these types thrown
            // by the builder is handled the same way as a missing field.
            return null;
        }
    }

    public static Check parseCheck(JSONObject json) {
        Check check = null;

        try {
            String typeStr = json.getString(JSON_CHECK_TYPE);
            Long priority = json.getLong(JSON_CHECK_PRIORITY);
            String levelStr = json.getString(JSON_CHECK_LEVEL);
            String title = json.getString(JSON_CHECK_TITLE);
            Long threshold = json.getLong(JSON_CHECK_THRESHOLD);

            // Type text is lowercased before matching, so "MIN-MS" and "min-ms" both map to
            // MIN_MS. The severity level is matched as written, so "Error" is rejected.
            Check.Type type = toCheckType(typeStr.toLowerCase());
            Check.SeverityLevel level = toSeverityLevel(levelStr);

            check = new Check.Builder()
                    .type(type)
                    .priority(priority.intValue())
                    .level(level)
                    .title(title)
                    .threshold(threshold)
                    .build();

        } catch (JSONException | NullPointerException | IllegalArgumentException e) { //parse error or lack of mandatory arguments
        }

        // Stays null when any field is missing or any enum string is unknown.
        return check;
    }

    private static TestGroup parseGroup(JSONObject group) {
        // Null when id or title is absent, which makes parseListGroups skip the group.
        TestGroup testGroup = null;

        try {
            String id = group.getString(JSON_GROUPS_ID);
            String title = group.getString(JSON_GROUPS_TITLE);
            testGroup = new TestGroup(id, title);
        } catch (JSONException | NullPointerException e) { //parse error
        }

        return testGroup;
    }

    private static Check.SeverityLevel toSeverityLevel(String input) {
        switch (input) {
            case "error":
                return Check.SeverityLevel.ERROR;
            case "warning":
                return Check.SeverityLevel.WARNING;
            default:
                // This exception reaches parseCheck's catch and turns the whole check into null.
                throw new IllegalArgumentException("severity level error");
        }
    }

    private static TestType toTestType(String input) {
        switch (input) {
            case "dns-resolve":
                return TestType.DNS_RESOLVE;
            case "tcp-connect":
                return TestType.TCP_CONNECT;
            case "download-speed":
                return TestType.DOWNLOAD_SPEED;
        }
        throw new IllegalArgumentException("test type error");
    }

    private static Check.Type toCheckType(String input) {
        switch (input) {
            case "min-ms":
                return Check.Type.MIN_MS;
            case "avg-ms":
                return Check.Type.AVG_MS;
            case "max-ms":
                return Check.Type.MAX_MS;
            case "successful-attempts":
                return Check.Type.SUCCESSFUL_ATTEMPTS;
            case "failed-attempts":
                return Check.Type.FAILED_ATTEMPTS;
            case "min-chunk-download-speed":
                return Check.Type.MIN_CHUNK_DOWNLOAD_SPEED;
            case "avg-chunk-download-speed":
                return Check.Type.AVG_CHUNK_DOWNLOAD_SPEED;
            case "min-file-download-speed":
                return Check.Type.MIN_FILE_DOWNLOAD_SPEED;
            case "avg-file-download-speed":
                return Check.Type.AVG_FILE_DOWNLOAD_SPEED;
            default:
                throw new IllegalArgumentException("check type error");
        }
    }
}
