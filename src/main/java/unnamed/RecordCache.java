package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import nox.midlet.JuiceMIDlet;

/**
 * Caches named byte blobs across slotCount record stores, each holding up to slotCapacity bytes,
 * with an index store that maps each name to its slot and record id.
 */
public class RecordCache  {
  private String indexStoreName;
  /**
   * In each ResourceInfo, type holds the slot index and size holds the record id in that slot's
   * store; this naming must stay consistent across put, get and the index format.
   */
  private byte slotCount;
  private String[] slotStoreNames;
  private int[] slotUsedBytes;
  private int[] slotLiveBytes;
  
  private int slotCapacity;
  private boolean compacting;
  private boolean dirty;
  
  private Hashtable entries; 

  public RecordCache(byte slotCount_, int slotCapacity_, String id, boolean compacting_) {
  	slotCount = slotCount_;
  	
  	slotCapacity = slotCapacity_;
				
  	compacting = compacting_;
  	dirty = false;
  	
    entries = new Hashtable();

    slotStoreNames = new String[slotCount];
    indexStoreName = id + "index";

    slotUsedBytes = new int[slotCount];
    slotLiveBytes = new int[slotCount];
    
    // figure out slot slotStoreNames
    String slotStoreNamesTpm = String.valueOf(slotCount);
    // The slot suffix is padded to the digit count of slotCount, e.g. slotCount 12 gives suffixes
    // "01" to "12".
    int slotStoreNamesTpmlen = slotStoreNamesTpm.length();
		for (int i = 0; i < slotCount; i++) {
			slotStoreNames[i] = id;
			slotUsedBytes[i] = slotLiveBytes[i] = 0;
			
			// construct actual name with number
			slotStoreNamesTpm = "0000" + (i + 1);
			slotStoreNames[i] += slotStoreNamesTpm.substring(slotStoreNamesTpm.length() - slotStoreNamesTpmlen);
		}
  }

  private static void deleteStore(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreNotFoundException e) {
			// ignore
		} catch (Exception e) {
			// ignore
		}
  }

  private synchronized void deleteAllStores() {
  		// delete index
  		deleteStore(indexStoreName);
  		
  		// delete slots
		for (int i = 0; i < slotCount; i++)
			deleteStore(slotStoreNames[i]);
  }

  /**
   * Rebuilds the in-memory index from the stored record; returns true only when a version mismatch
   * wiped the stores. A length mismatch also wipes them but still returns false.
   */
  public final synchronized boolean load() {
    boolean cleared = false;
    // clear all entries
    entries.clear();

    // Reset slot stats
    for (int i = 0; i < slotCount; i++) {
      slotUsedBytes[i] = 0;
      slotLiveBytes[i] = 0;
    }

    byte[] buff = readMarkedRecord(indexStoreName, (byte)0);
    
    if (buff != null) {
    	// Check record sane
    	int size = 0;
    	// The first four bytes hold the record length as a big-endian int that counts those four
    	// bytes too, matching what save writes.
    	for (int i = 0; i < 4; i++)
			  size = (size << 8) | (buff[0 + i] & 0xff);
    	
    	// Sane?
    	if (size != buff.length) {
    		// nope, wipe all
    		deleteAllStores();
    		buff = null;
    	}
    }
    
   	if (buff != null) {
	    ByteArrayInputStream bais = new ByteArrayInputStream(buff, 4, buff.length - 4);
	    DataInputStream dis = new DataInputStream(bais);
	    // A read failure partway through keeps the entries read so far and the slot stats already
	    // loaded.
	    try {
        String version = Packet.readString(dis);
        if (!JuiceMIDlet.getVersion().equals(version)) {
          // Data is from a different version, wipe it
	        deleteStore(indexStoreName);
			 		for (int i = 0; i < slotCount; i++)
      	 		deleteStore(slotStoreNames[i]);
	    		cleared = true;
        } else {
			    // Slot stats
			    for (int i = 0; i < slotCount; i++) {
			      slotUsedBytes[i] = dis.readInt();
				 	  slotLiveBytes[i] = dis.readInt();
			    }

			    // Entries
			    int entryCount = dis.readInt();
				  for (int i = 0; i < entryCount; ++i) {
	          ResourceInfo info = new ResourceInfo();
				  	
	          info.name = Packet.readString(dis);
	          info.type = dis.readByte();
	          info.size = dis.readInt();
	          info.offset = dis.readInt();
	
	          entries.put(info.name, info);
				  }
        }
	    } catch (Exception e) {
		  } finally {
		  	try {
		  		dis.close();
		  	} catch (Exception f) {
		  		// ignore
		  	}
		  }
    }

    dirty = false;
    return cleared;
  }

  /**
   * Writes nothing unless put has changed the index since the last load or save.
   */
  public final synchronized void save() {
    if (dirty == false)
      return;
    
  	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
   	try {
    	// writeUTF here and Packet.readString in load must use the same string format, or every
    	// load will fail or wipe the cache.
    	dos.writeUTF(JuiceMIDlet.getVersion());

      for (int i = 0; i < slotCount; i++) {
        dos.writeInt(slotUsedBytes[i]);
        dos.writeInt(slotLiveBytes[i]);
      }
    		
      dos.writeInt(entries.size());
      for (Enumeration e = entries.elements(); e.hasMoreElements();) {
				ResourceInfo info = (ResourceInfo)e.nextElement();
		    dos.writeUTF(info.name);
		    
		    dos.writeByte(info.type);
		    dos.writeInt(info.size);
		    dos.writeInt(info.offset);
      }
    	
			// prefix the data with its total length
      byte[] buff = baos.toByteArray();
      
   		// The layout is 4 length bytes then the payload; writeMarkedRecord then adds a marker byte
   		// in front, and readMarkedRecord strips it again.
   		byte[] data = new byte[buff.length + 4];
			System.arraycopy(buff, 0, data, 4, buff.length);
			PacketWriter.putInt(data.length, data, 0, 4);
			writeMarkedRecord(indexStoreName, data, (byte)0);
    } catch (Exception e) {
    } finally {
    	try {
    		dos.close();
    	} catch (Exception f) {
    		// ignore
    	}
    }
    
    dirty = false;
  }

  /**
   * Blobs larger than slotCapacity are silently not stored.
   */
  public final synchronized void put(String id, byte[] res, int defaultslot) {
    // prechecks
    if (res.length > slotCapacity)
      return;

    ResourceInfo resourceInfo = (ResourceInfo)entries.get(id);
    if (resourceInfo != null) {
      // We have the id
      byte[] oldRes = readRecord(slotStoreNames[resourceInfo.type], resourceInfo.size);
      int oldLength = (oldRes != null) ? oldRes.length : 0;
      slotLiveBytes[resourceInfo.type] -= oldLength;
      if (compacting) {
        slotUsedBytes[resourceInfo.type] -= oldLength;
        deleteRecord2(slotStoreNames[resourceInfo.type], resourceInfo.size);
      }
    } else {
      // We don't have the id
      resourceInfo = new ResourceInfo();
      resourceInfo.name = id;
    }

    // figure out slot
    // is not full?
    resourceInfo.type = -1;

    // First fit: the lowest-numbered slot with room for the blob gets it.
    for (int i = 0; i < slotCount; ++i) {
      // can fit?
      if (slotUsedBytes[i] + res.length <= slotCapacity) {
        resourceInfo.type = (byte)i;
        break;
      }
    }
    resourceInfo.offset = 0;
    resourceInfo.compressed = false;

    // need to remove a slot?
    if (resourceInfo.type < 0) {
      // When no slot has room, the slot with the most dead bytes (used minus live) is wiped; on a
      // tie or with no dead bytes, the lowest-numbered slot, slot 0, is used.
      int best = 0;
      resourceInfo.type = 0;
      for (int i = 0; i < slotCount; ++i) {
        if (slotUsedBytes[i] - slotLiveBytes[i] > best) {
          best = slotUsedBytes[i] - slotLiveBytes[i];
          resourceInfo.type = (byte)i;
        }
      }

      // wipe the chosen slot and drop its entries
      deleteStore(slotStoreNames[resourceInfo.type]);
	    
	    Hashtable newEntries = new Hashtable();
	    byte slotId = resourceInfo.type;

	    for (Enumeration e = entries.elements(); e.hasMoreElements();) {
	      ResourceInfo res1 = (ResourceInfo)e.nextElement();

	      if (res1.type != slotId)
	        newEntries.put(res1.name, res1);
	    }
	    entries = newEntries;
	
	    // Reset slot info
	    slotUsedBytes[slotId] = 0;
	    slotLiveBytes[slotId] = 0;
    }

    slotUsedBytes[resourceInfo.type] += res.length;
    slotLiveBytes[resourceInfo.type] += res.length;
    // write record
    resourceInfo.size = appendRecord(slotStoreNames[resourceInfo.type], res);
    // appendRecord returns -1 on failure; the entry is then dropped, though the byte counters have
    // already been raised.
    if (resourceInfo.size >= 0)
      entries.put(id, resourceInfo);
    else
      entries.remove(id);
    dirty = true;
  }

  public final synchronized byte[] get(String id) {
    ResourceInfo resourceInfo = (ResourceInfo)entries.get(id);
    byte[] byteArray = null;
    // read buff
    if (resourceInfo != null)
      byteArray = readRecord(slotStoreNames[resourceInfo.type], resourceInfo.size);
    return byteArray;
  }

  /**
   * Unlike deleteAllStores this is not synchronized, but load() takes the lock and rebuilds an
   * empty index.
   */
  public final void clear() {
  		// delete index
  		deleteStore(indexStoreName);
  		
  		// delete slots
		for (int i = 0; i < slotCount; i++)
			deleteStore(slotStoreNames[i]);

		load();
  }

  private static byte[] readRecord(String storeName, int id){
    byte[] retbuf = null;
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore(storeName, true);
      retbuf = store.getRecord(id);
    } catch (Exception e) {
    } finally {
      try {
        if (store != null)
          store.closeRecordStore();
      } catch (Exception e) {
        // ignore
      }
    }

    return retbuf;
  }

  private static int appendRecord(String aName, byte[] aData) {
    RecordStore store = null;
    int id = -1;

    try {
      store = RecordStore.openRecordStore(aName, true);
      id = store.addRecord(aData, 0, aData.length);
    } catch (Exception e) {
    } finally {
      try {
        if (store != null)
          store.closeRecordStore();
      } catch (Exception e) {
        // ignore
      }
    }
    return id;
  }

  private static boolean deleteRecord2(String storeName, int id) {
	  RecordStore store = null;
	  boolean retval = false;

	  try {
	      store = RecordStore.openRecordStore(storeName, true);
		  store.deleteRecord(id);
		  retval = true;
		} catch (Exception e) { 
		} finally {
		  try {
		    if (store != null)
		      store.closeRecordStore();
		  } catch (Exception e) {}
		}
		return retval;
  }

  /**
   * Opens without creating, so a missing store returns null. Returns the first record whose first
   * byte equals marker, with that byte removed.
   */
  private static byte[] readMarkedRecord(String aName, byte marker) {
    RecordStore store = null;
    RecordEnumeration enumeration;
    byte[] result = null;

    try {
      store = RecordStore.openRecordStore(aName, false);
      enumeration = store.enumerateRecords(null, null, false);
      while (enumeration.hasNextElement()) {
      	
          byte[] rec = enumeration.nextRecord();
		  if (rec.length > 0 && rec[0] == marker) {
		      result = rec;
		      
		      break;
		  }
      }
      enumeration.destroy();
      if(null == result) {
          return null;
      }
     
      byte [] tmp = new byte[result.length-1];
      System.arraycopy(result, 1, tmp, 0, result.length-1);
      result = null;
      return tmp;
    } catch (Exception exception) {
        return null;
    } finally {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
      
        }    
    }
  }

  /**
   * Replaces the first record that begins with marker, or adds one, storing marker followed by
   * aData.
   */
  private static boolean writeMarkedRecord(String aName, byte[] aData, byte marker) {
    boolean result = false;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(aName, true);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      int decl_id = -1;
      while (enumeration.hasNextElement()) {
				int id = enumeration.nextRecordId();
		
				byte[] rec = store.getRecord(id);
				if (rec.length > 0 && rec[0] == marker) {
				    decl_id = id;
				    break; 
				}
      }
      enumeration.destroy();
      byte [] data = new byte[aData.length + 1];
      data[0] = marker;
      System.arraycopy(aData, 0, data, 1, aData.length);

      if (decl_id == -1){
            store.addRecord(data, 0, data.length);
		  } else {
            store.setRecord(decl_id, data, 0, data.length);
      }
      result = true;
    } catch (Exception e){
        result = false;
    } finally {
		  try {
		    if (store != null)
		      store.closeRecordStore();
		  } catch (Exception exception) {}
    }
    return result;
  }
	
	public RecordCache() { }
	
  /**
   * Store manipulation methods
   */

  /**
   * to check if the record store can be opened; it is created if missing
   * @param aName <code>String<code> of the name of the store
   * @return boolean <code>true<code> if the store could be opened
   * <code>false<code> if not
   */
  public static boolean storeExists(String aName) {
    RecordStore recstore = null;
    try {
      recstore = RecordStore.openRecordStore(aName, true);
      recstore.closeRecordStore();
      return true;
    } catch (Exception exp) {
      try {
        if (recstore != null)
          recstore.closeRecordStore();
      } catch (Exception exception) {
        // ignore
      }
    }

    return false;
  }

  /**
   * To open a record store by providing its name, it will be created
   * if it does not already exist
   * @param aName <code>String<code> of the name of the store
   * @return successful <code>RecordStore<code> object if it exist
   * null if fails
   */
  public static RecordStore openStore(String aName) {
    RecordStore recstore = null;
    try {
      recstore = RecordStore.openRecordStore(aName, true);
    } catch (Exception exp) {
    }
    return recstore;
  }

  /**
   * To close a record store by providing its handle
   * @param aStore <code>RecordStore<code> handle of the store
   * @return <code>boolean<code> true if sucessfull false if fails
   */
  public static boolean closeStore(RecordStore aStore) {
    try {
      aStore.closeRecordStore();
      return true;
    } catch (Exception e) {
    }
    return false;
  }


  //Start of UTF methods
  /**
   * To write a single String into record store by providing its handle
   * @param aStore <code>RecordStore<code> handle that identifies the store
   * @param aString <code>String<code> to be written to the store
   * @return <code>int<code> ID of the record if no errors
   * -1 if error occurs
   */
  public static int writeUtfRecord(RecordStore aStore, String aString, int aID) {
    // Serialize data
    ByteArrayOutputStream songItemsByteOut = new ByteArrayOutputStream();
    DataOutputStream songItemsDataOut = new DataOutputStream(songItemsByteOut);
    try {
      songItemsDataOut.writeUTF(aString);
      songItemsByteOut.close();
      songItemsDataOut.close();
    } catch (Exception e) {
        return -1;
    }
    
    return writeRecord(aStore,songItemsByteOut.toByteArray(),aID);
  }

  /**
   * To write a byte array into record store by providing its handle
   * @param aStore <code>RecordStore<code> handle that identifies the store
   * @param aBytes <code>byte array<code> to be written to the store
   * @param aID <code>int<code> that identifies the ID of the record to be written<br>
   * or to be created
   * @return <code>int<code> ID of the record if no errors
   * -1 if error occurs
   */
  public static int writeRecord(RecordStore aStore, byte[] aBytes, int aID) {
    if (aBytes == null)
      return -1;
    try {
    	// aID may be one past the current record count to append a new record; any higher id
    	// returns -1. This assumes record ids run 1..n with no gaps, since addRecord returns the
    	// id the store assigns.
    	if (aStore.getNumRecords() < aID){
    		if (aStore.getNumRecords() == (aID - 1)){
    	    	return aStore.addRecord(aBytes, 0, aBytes.length);
    		} else {
    			return -1;
    		}
    	} else {
    		aStore.setRecord(aID, aBytes, 0, aBytes.length);
    		return aID;
    	}
    } catch (Exception e) {
      NetworkClient.sendClientLog("write Record error "+e);
      return -1;
    }
  }

  /**
   * To read a single String from record store by providing its handle
   * and ID
   * @param aStore <code>RecordStore<code> handle that identifies the store
   * @param aID <code>int<code> that identifies the ID of the record to be read
   * @return <code>String<code> that identifies the String stored in
   * the specified record, "" if no data saved or an error occurs
   */
  public static String readUtfRecord(RecordStore aStore, int aID) {
    byte[] bytes = readRawRecord(aStore,aID);
    
    // A writeUTF record always has at least its 2-byte length prefix, so anything shorter is
    // treated as having no string.
    if ((bytes == null) || (bytes != null && bytes.length < 2))
      return "";
      
    ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
    DataInputStream dataIn = new DataInputStream(byteIn);  
    
    String resultString = "";
    
    try {
      if (dataIn.available() > 0)
        resultString = dataIn.readUTF();
      dataIn.close();
      byteIn.close();
    } catch (Exception exp) {
    }
    return resultString;
  }

  /**
   * To read a byte array from record store by providing its handle
   * and ID
   * @param aStore <code>RecordStore<code> handle that identifies the store
   * @param aID <code>int<code> that identifies the ID of the record to be read
   * @return byte arrat that identifies the record stored in the specified record
   * , <code>null<code> if error occurs
   */
  public static byte[] readRawRecord(RecordStore aStore, int aID) {
    byte[] resultByte = null;
    try {
    	// Ids above the record count return null without touching the store; a deleted id within
    	// range throws and also returns null.
    	if (aStore.getNumRecords() < aID) {
    		return null;
    	} else {
    		resultByte = aStore.getRecord(aID);
    	}
    } catch (Exception exp) {
      resultByte = null;
    }
    return resultByte;
  }
}
