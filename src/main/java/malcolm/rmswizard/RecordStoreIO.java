/*
 * Turns a record store into a byte array and builds a store back from one. toByteArray writes the
 * store name as UTF, then each record's id, length and bytes in ascending id order. createStore
 * reads that layout back: it first deletes any store of that name, then pads each gap in the ids
 * with a record that is added and then deleted, so each restored record gets its old id.
 */
package malcolm.rmswizard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * This class is a Record Store input-output module for MIDP profile 
 * without any external libraries. RecordStoreIO:
 * <ul>
 * <li>converts RecordStore to byte array;</li>
 * <li>creates RecordStore from byte array.</li>
 * </ul>
 */
public class RecordStoreIO {
	public static byte[] toByteArray(String recordStoreName) throws RecordStoreException {
		Hashtable records=new Hashtable();
		RecordStore store=RecordStore.openRecordStore(recordStoreName, false);
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(baos);

		try {
			dos.writeUTF( store.getName() );
	
			RecordEnumeration re=store.enumerateRecords(null, null, false);
			while( re.hasNextElement() ) {
				int index=re.nextRecordId();
				byte[] data=store.getRecord(index);
				records.put(new Integer(index), data==null ? new byte[0] : data); // getRecord gives null for an empty record
			}
			re.destroy();
	
			// Ids are tried from 1 upward until every collected record is written. For example,
			// ids {1,3}: j=1 is written, j=2 is skipped, j=3 is written, then i reaches 2 and the
			// loop stops.
			for(int i=0, j=1; i<records.size(); j++) {
				byte data[]=(byte[])records.get( new Integer(j) );
				if( data!=null ) {
					dos.writeInt(j);
					dos.writeInt( data.length );
					dos.write(data);
					i++;
				}
			}
			
			dos.close();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		store.closeRecordStore();
		
		return baos.toByteArray();
	}

	
	public static void createStore(byte[] storeData) throws RecordStoreException {
		ByteArrayInputStream bais=new ByteArrayInputStream(storeData);
		DataInputStream dis=new DataInputStream(bais);

		try {
			String name=dis.readUTF();
			try {
				RecordStore.deleteRecordStore(name);
			} catch (RecordStoreNotFoundException rsnfe) {}
			RecordStore newStore=RecordStore.openRecordStore(name, true);
			
			int prevIndex=0; // предыдущий код записи
			// The loop has no exit test; reaching the end of the data raises EOFException, which
			// is the normal way out.
			try {
				for(;;) {
					// проверяем, нет ли дыр в последовательности имён записей
					int index=dis.readInt();
					// For example, prevIndex 1 and index 4 give two placeholders (ids 2 and 3), so
					// the next addRecord gets id 4.
					if( (index-prevIndex)>1 ) {
						for(int i=0; i < (index-prevIndex)-1; i++) {
							newStore.deleteRecord(newStore.addRecord(null, 0, 0));
						}
					}

					int length=dis.readInt();
					// The length is checked against the bytes left, so a corrupt length fails
					// before the array is allocated.
					if( length<0 || length>dis.available() )
						throw new RecordStoreException("Invalid record length: "+length);
					byte[] recordData=new byte[ length ];
					dis.readFully(recordData);
					newStore.addRecord(recordData, 0, recordData.length);
					
					prevIndex=index;
				}
			} catch (EOFException eofe) {
			} finally {
				newStore.closeRecordStore();
			}

			dis.close();
			bais.close();
		} catch (IOException e) {
			e.printStackTrace();
			// no name could be read: nothing was restored
			throw new RecordStoreException(e.toString());
		}
	
	}
	
}
