/*
 * Feeds TestsParser one JSON document that holds both the groups and the speed tests, and checks
 * that invalid entries are dropped one by one while the rest are still parsed.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class TestsParserTest {
    /**
     * Template for one check, whose only variable is its severity level.
     */
    private static final String CHECK = "{\"type\": \"avg-ms\", \"priority\": 1, \"severityLevel\": \"%s\","
            + " \"title\": \"slow\", \"threshold\": 10}";
    /**
     * Template for one test, filled with its id, its type and the contents of its check list.
     */
    private static final String TEST = "{\"id\": \"%s\", \"type\": \"%s\", \"title\": \"t\", \"group\": \"g\","
            + " \"resource\": \"r\", \"attempts\": 1, \"timeLimitMs\": 100, \"checkList\": [%s]}";

    @Test
    public void malformedEntriesAreDroppedAndTheRestKept() {
        // The group without a title is dropped. The kept test has one check at level error and one
        // at fatal, and only the error check survives.
        String json = "{\"groups\": [{\"id\": \"g\", \"title\": \"G\"}, {\"id\": \"untitled\"}],"
                + " \"speedTests\": ["
                + String.format(TEST, "kept", "tcp-connect", String.format(CHECK, "error") + ", " + String.format(CHECK, "fatal"))
                + ", " + String.format(TEST, "unknown-type", "ping", String.format(CHECK, "error"))
                + ", " + String.format(TEST, "no-checks", "dns-resolve", "").replace(", \"checkList\": []", "")
                + "]}";

        List<TestGroup> groups = TestsParser.parseListGroups(json);
        assertEquals(1, groups.size());
        assertEquals("g", groups.get(0).getId());
        List<TestParameters> tests = TestsParser.parseListParameters(json);
        assertEquals(1, tests.size());
        assertEquals(TestType.TCP_CONNECT, tests.get(0).getType());
        assertEquals(1, tests.get(0).getCheckList().size());
        assertEquals(Check.SeverityLevel.ERROR, tests.get(0).getCheckList().get(0).getLevel());
    }
}
