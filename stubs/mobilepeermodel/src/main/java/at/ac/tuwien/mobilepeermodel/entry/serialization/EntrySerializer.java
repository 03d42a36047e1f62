/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.entry.serialization;

import at.ac.tuwien.mobilepeermodel.entry.IEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * Turns an entry into a String (Java serialization in Base64) and back.
 */
public class EntrySerializer {
    private static final EntrySerializer INSTANCE = new EntrySerializer();

    public static EntrySerializer getInstance() {
        return INSTANCE;
    }

    public String serialize(IEntry entry) throws EntrySerializationException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(entry);
        } catch (IOException e) {
            throw new EntrySerializationException("The entry could not be serialized!", e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public IEntry deserialize(String serialized) throws EntrySerializationException {
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(serialized)))) {
            return (IEntry) in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException | ClassCastException e) {
            throw new EntrySerializationException("The entry could not be deserialized!", e);
        }
    }
}
