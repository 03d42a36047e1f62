/*
 * Tests AndroidPersistenceManager on Robolectric's application: moving entries between containers
 * in one transaction, the mark kept on an entry while it is being sent, and clearing all data.
 * stored() reads through a new manager instance, so each check is made against what was persisted
 * and not against state held by pm. The send test uses another new instance to play the app after
 * a restart. Entries are built with type note and no destination.
 */
package at.ac.tuwien.mpmandroidlibrary.persistence;

import android.app.Application;

import at.ac.tuwien.mobilepeermodel.entry.Entry;
import at.ac.tuwien.mobilepeermodel.entry.IEntry;
import at.ac.tuwien.mobilepeermodel.peer.container.Container;
import at.ac.tuwien.mobilepeermodel.peer.container.ContainerUpdate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AndroidPersistenceManagerTest {
    private final Container peer = new Container("PEER");
    private final Container sender = new Container("SENDERPEER");
    private Application app;
    private AndroidPersistenceManager pm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pm = new AndroidPersistenceManager(app);
    }

    private List<Object> stored(Container container) {
        List<Object> data = new ArrayList<>();
        for (IEntry entry : new AndroidPersistenceManager(app).getValidEntriesForContainer(container)) {
            data.add(entry.getData());
        }
        return data;
    }

    private static Entry entry(Serializable data) {
        return new Entry("note", data, null, -1L, -1);
    }

    @Test
    public void removeAndPersistMovesEntriesInOneTransaction() {
        Entry a = entry("a");
        Entry b = entry("b");
        pm.persist(a, peer);
        pm.persist(b, peer);

        // The first update removes a from PEER and the second persists a in SENDERPEER, leaving b
        // in PEER and a in SENDERPEER.
        pm.removeAndPersist(new ContainerUpdate(peer, List.of(a)), new ContainerUpdate(sender, List.of(a)));
        assertEquals(List.of("b"), stored(peer));
        assertEquals(List.of("a"), stored(sender));

        // an entry that can't be serialized rolls the removal back too
        Entry bad = entry(new ArrayList<Object>(List.of(new Object())));
        pm.removeAndPersist(new ContainerUpdate(peer, List.of(b)), new ContainerUpdate(sender, List.of(bad)));
        // b is still in PEER, so the removal half did not commit either.
        assertEquals(List.of("b"), stored(peer));
        assertEquals(List.of("a"), stored(sender));
    }

    @Test
    public void sendingEntriesAreMarkedUnmarkedOnRollbackDeletedOnEndAndFoundAfterACutOff() {
        Entry a = entry("a");
        pm.persist(a, sender);
        // beginSend marks a, and getNotSuccessfulSentEntry returns it until rollbackSend or
        // endSend.
        pm.beginSend(a);
        assertEquals("a", pm.getNotSuccessfulSentEntry().getData());
        pm.rollbackSend();
        assertNull(pm.getNotSuccessfulSentEntry());

        pm.beginSend(a);
        // endSend deletes the entry from storage as well as clearing the mark.
        pm.endSend();
        assertNull(pm.getNotSuccessfulSentEntry());
        assertEquals(List.of(), stored(sender));

        Entry b = entry("b");
        pm.persist(b, sender);
        pm.beginSend(b);
        // the send is cut off: after a restart the entry is not restored, but found
        AndroidPersistenceManager restarted = new AndroidPersistenceManager(app);
        // The marked entry is left out of the container's valid entries.
        assertEquals(List.of(), stored(sender));
        assertEquals("b", restarted.getNotSuccessfulSentEntry().getData());
        restarted.removeNotSuccessfulSentEntry();
        assertNull(restarted.getNotSuccessfulSentEntry());
    }

    @Test
    public void removeAllDeletesEveryEntryAndResetsTheInitialEntriesFlag() {
        assertFalse(pm.initialEntriesInserted());
        pm.setInitialEntriesInserted(true);
        pm.persist(entry("a"), peer);
        // Persisting an entry leaves the flag set.
        assertTrue(pm.initialEntriesInserted());

        pm.removeAll();
        // removeAll clears the flag along with every entry, so a check like
        // GreeterRuntimeService's would insert the initial entries again.
        assertFalse(pm.initialEntriesInserted());
        assertEquals(List.of(), stored(peer));
    }
}
