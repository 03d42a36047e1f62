/*
 * Stand-in for the peer-model runtime (no registry serves it): only what the library calls.
 */
package at.ac.tuwien.mobilepeermodel.entry;

import at.ac.tuwien.mobilepeermodel.peer.PeerURI;

import java.io.Serializable;

/**
 * An entry: its type, its data and the peer it is for, with how long to keep it (tts) and how
 * long its peer is to live (ttl); -1 means no limit.
 */
public class Entry implements IEntry, Serializable {
    private final String type;
    private Serializable data;
    private PeerURI dest;
    private final long tts;
    private final int ttl;

    public Entry(String type) {
        this(type, null, null, -1L, -1);
    }

    public Entry(String type, Serializable data, PeerURI dest, long tts, int ttl) {
        this.type = type;
        this.data = data;
        this.dest = dest;
        this.tts = tts;
        this.ttl = ttl;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Serializable getData() {
        return data;
    }

    @Override
    public void setData(Serializable data) {
        this.data = data;
    }

    @Override
    public PeerURI getDest() {
        return dest;
    }

    @Override
    public void setDest(PeerURI dest) {
        this.dest = dest;
    }
}
