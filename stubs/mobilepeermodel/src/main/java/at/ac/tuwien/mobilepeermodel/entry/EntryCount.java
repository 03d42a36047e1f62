/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.entry;

/**
 * How many entries a link takes or sends.
 */
public class EntryCount {
    private final int count;

    private EntryCount(int count) {
        this.count = count;
    }

    public static EntryCount exactly(int count) {
        return new EntryCount(count);
    }

    public int getCount() {
        return count;
    }
}
