/*
 * Pairs a group id with its title; sorting compares the ids as strings, so "10" sorts before "2".
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

/**
 * A group of tests shown in one row of the diagnostic screen. Groups sort by id.
 */
public class TestGroup implements Comparable<TestGroup> {
    private final String id;
    private final String title;

    public TestGroup(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int compareTo(TestGroup other) {
        // A null id on either side throws NullPointerException.
        return id.compareTo(other.id);
    }
}
