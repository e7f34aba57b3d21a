/*
 * Stores numbered fields in a MIDP RecordStore, mapping each field number to a record id through
 * an index kept in record 1. The index holds two bytes per field, a big-endian record id, where 0
 * means no record has been allocated yet. initStore must run first to load or create the index,
 * because recordIdFor reads it directly. Strings use the DataOutput UTF format and ints four
 * big-endian bytes, both through readRecord and writeRecord. Failures are printed and come back as
 * null, 0 or false.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreUtil {

    /**
     * Hidden constructor to prevent class from being instantiated.
     */
    private RecordStoreUtil() {
    }

	/**
	 * The store is opened once by openStore and reused; setting it to null makes the next call
	 * reopen it.
	 */
	public static RecordStore store =null;

    /**
     * The record store index data.
     */
    public static byte[] index;
	
	public static int slotCount;
	
    /**
     * Special ones.
     */
    public static final byte[] ONE = new byte[]{(byte) 0x01};
    public static final byte[] ZERO = new byte[]{(byte) 0x00};
    /**
     * A zero-length record serves as the placeholder for a newly allocated field and as the stored
     * form of a null write.
     */
    public static final byte[] EMPTY = new byte[]{};
	
	/**
	 * Returns false only if a Throwable escapes. For example, slot 5 expects a 10-byte index; any
	 * other length deletes the whole store and starts again.
	 */
	public static boolean initStore(int slot)
	{
		boolean firstrun = false;
		slotCount=slot;
		try {
			// A store with no records is treated as a first run.
			if (openStore().getNumRecords() == 0) {
				firstrun = true;
			}
			else
			{
				try {
					index = openStore().getRecord(1);
					if(index.length!=slot*2)
					{
						if(store!=null)
						store.closeRecordStore();
						store=null;
						// The store is closed and cleared before deletion, so openStore creates a
						// new, empty one afterwards.
						RecordStore.deleteRecordStore("mWorldMenu");
						firstrun = true;
						//clean game
					}
				} catch (RecordStoreException recordException) {
					firstrun = true;
					if(store!=null)
					store.closeRecordStore();
					store=null;
					RecordStore.deleteRecordStore("mWorldMenu");
					//clean game
				}
			}

            if (firstrun) {
                // Create a fresh new one.
                index = new byte[slot*2];
                // In a new, empty store the first record added gets id 1, which is where
                // recordIdFor writes the index.
                openStore().addRecord(index, 0, slot);
            }
            return true;
		}
		catch (Throwable t) {
            t.printStackTrace();
		}
        return false;
	}
    /**
     * Returns null when the field has no record, when its record is empty, or when decoding fails.
     */
    public static String readString(int field) {
		String value = null;

        byte[] record = readRecord(field);

        if (record == null) {
            return null;
        }

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
		try {
			value = dis.readUTF();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}	

		return value;
	}

	

	public static void writeString(int field, String data) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream daos = new DataOutputStream(baos);

		try {
			daos.writeUTF(data);
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}

        byte[] stringData = baos.toByteArray();
        writeRecord(field, stringData, stringData.length);
	}

    /**
     * Any length other than 4 gives 0, so a stored 0 and a missing field read the same. Bytes 00
     * 00 01 02 give 258.
     */
    public static int readInt(int field) {
        byte[] data = readRecord(field);
        if (data != null && data.length == 4) {
            return
                    (data[0] & 0xFF) << 24 |
                            (data[1] & 0xFF) << 16 |
                            (data[2] & 0xFF) << 8 |
                            (data[3] & 0xFF);

        }
        return 0;
    }

    public static void writeInt(int field, int value) {
        byte[] data = new byte[4];
        // 258 is written as 00 00 01 02, the same order readInt reassembles.
        data[0] = (byte) ((value & 0xFF000000) >> 24);
        data[1] = (byte) ((value & 0x00FF0000) >> 16);
        data[2] = (byte) ((value & 0x0000FF00) >> 8);
        data[3] = (byte) (value & 0x000000FF);
        writeRecord(field, data, data.length);
    }

	public static byte[] readRecord(int field) {
        byte[] record = null;


        try {
            record = openStore().getRecord(recordIdFor(field));
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        // An empty record is reported as absent, so a field written with null data later reads as
        // null.
        if (record == null || record.length == 0) {
            return null;
        }
        return record;
	}

    public static boolean writeRecord(int field, byte[] data, int length) {
        boolean result;

        try {
            if (data == null) {
                openStore().setRecord(recordIdFor(field), EMPTY, 0, 0);
            } else {
                // A negative length means the whole array is stored.
                openStore().setRecord(recordIdFor(field), data, 0, length >= 0 ? length : data.length);
            }
            result = true;
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
            result = false;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public static RecordStore openStore() throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
		// The true flag creates the store if it does not exist yet.
		if(store==null)
		store = RecordStore
	            .openRecordStore("mWorldMenu", true);

        return store;
	}

    /**
     * Synchronized so two callers cannot both allocate a record for the same unassigned field.
     */
    public static synchronized int recordIdFor(int field)
            throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        boolean updateIndex = false;
        // Only the low 16 bits of field count. Field 4 uses index bytes 8 and 9.
        int offset = (field & 0xFFFF) << 1;
        int recordId = (index[offset] & 0xFF) << 8 | (index[offset + 1] & 0xFF);

        // Do we already have a record id?
        if (recordId == 0) {
            // No!

            // Make space for one more byte array.
            recordId = openStore().addRecord(EMPTY, 0, 0);

            // Store the new record store id in the index.
            index[offset] = (byte) ((recordId & 0xFF00) >> 8);
            index[offset + 1] = (byte) (recordId & 0xFF);
            updateIndex = true;
        }

        // Time to update the index in the record store?
        if (updateIndex) {
            // Record 1 is rewritten only when a new id was allocated, which keeps the stored index
            // in step with the in-memory copy.
            openStore().setRecord(1, index, 0, index.length);
        }

        return recordId;
    }



}
