/*
 * Loads a string-to-int map from the store once, in create, and from then on keeps it only in
 * memory. Reads and writes touch the map alone, and save rewrites the whole map as an entry count
 * followed by one UTF key and one int per entry. Writes set a flag that lets save skip the store
 * when nothing changed. release closes the store after an optional save, even when that save
 * fails. Booleans live in the same ints as 1 or 0.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's settings and high scores: named int values, kept in the first record of a record
 * store named after the MIDlet's class.
 */
public class GameEngine {

    private RecordStore store;
    private Hashtable values = new Hashtable();
    private boolean changed;

    public static GameEngine create(MIDlet midlet) throws IOException, RecordStoreException {
        GameEngine engine = new GameEngine();
        engine.store = RecordStore.openRecordStore(midlet.getClass().getName(), true);
        if (engine.store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(engine.store.getRecord(1)));
            // The leading count says how many key and value pairs follow, and a count of 0 leaves
            // the map empty.
            for (int count = in.readInt(); count > 0; count--) {
                engine.values.put(in.readUTF(), new Integer(in.readInt()));
            }
        }
        return engine;
    }

    public int readInt(String key, int defaultValue) {
        Integer value = (Integer) values.get(key);
        return value == null ? defaultValue : value.intValue();
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        // Any stored value other than 0 reads as true, so a stored 5 is true.
        return readInt(key, defaultValue ? 1 : 0) != 0;
    }

    public void writeInt(String key, int value) {
        values.put(key, new Integer(value));
        changed = true;
    }

    public void writeBoolean(String key, boolean value) {
        writeInt(key, value ? 1 : 0);
    }

    /**
     * Writes the values to the record store when they changed, or always when forced.
     */
    public void save(boolean force) throws IOException, RecordStoreException {
        if (!changed && !force) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(values.size());
        for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            out.writeInt(readInt(key, 0));
        }
        byte[] record = bytes.toByteArray();
        // An empty store gets its record through addRecord, which gives the first record id 1, the
        // id that create reads and setRecord overwrites.
        if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
        } else {
            store.setRecord(1, record, 0, record.length);
        }
        // The flag is cleared only once the record is written, so a failed write leaves it set for
        // a later save.
        changed = false;
    }

    /**
     * Ends the use of the store, first saving what changed when asked to.
     */
    public void release(boolean save) throws IOException, RecordStoreException {
        try {
            if (save) {
                save(false);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
