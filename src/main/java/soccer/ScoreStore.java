package soccer;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Records: header is 5 bytes, tag 1 then an int; score record is 13 bytes, tag 2 then three
 * big-endian ints at offsets 1, 5 and 9.
 */
final class ScoreStore {
	private RecordStore m_RecordStore;
	private int m_ScoreRecordId;
	private byte[] m_ScoreRecord;
	private int m_HeaderRecordId = 0;
	private byte m_HeaderRecord[] = new byte[5];

	public ScoreStore() {
		m_HeaderRecord[0] = 1;
		writeInt(m_HeaderRecord, 1, 0);
		m_ScoreRecordId = 0;
		m_ScoreRecord = new byte[13];
		m_ScoreRecord[0] = 2;
		writeInt(m_ScoreRecord, 1, 0);

	}

	final int getRecordCount() {
		try {
			return m_RecordStore.getNumRecords();
		} catch (RecordStoreNotOpenException _ex) {
			return -1;
		}
	}

	/**
	 * Returns false only when the store cannot open or cannot be read; finding no header still
	 * returns true, leaving the header id 0 so save adds a new header record.
	 */
	final boolean openStore() {
		try {
			m_RecordStore = RecordStore.openRecordStore("wfbScores", true);
		} catch (RecordStoreException _ex) {
			// a store that failed to open is caught by the null check below
		}
		if (m_RecordStore == null)
			return false;

		try {
			m_HeaderRecordId = 0;
			RecordEnumeration e = m_RecordStore.enumerateRecords(null, null,
					false);
			while (e.hasNextElement()) {
				int id = e.nextRecordId();
				// Size is checked before getRecord so a longer record cannot overflow the 5-byte
				// buffer.
				if (m_RecordStore.getRecordSize(id) == 5
						&& m_RecordStore.getRecord(id, m_HeaderRecord, 0) == 5
						&& m_HeaderRecord[0] == 1) {
					m_HeaderRecordId = id;
					return true;
				}
			}
		} catch (RecordStoreException _ex) {
			return false;
		}
		return true;
	}

	/**
	 * Both buffers take the key before the null check, so in-memory state changes even when
	 * nothing is written.
	 */
	final boolean save(int key) {
		writeInt(m_HeaderRecord, 1, key);
		writeInt(m_ScoreRecord, 1, key);

		if (m_RecordStore == null)
			return false;
		try {
			if (m_HeaderRecordId == 0)
				m_HeaderRecordId = m_RecordStore.addRecord(m_HeaderRecord, 0,
						m_HeaderRecord.length);
			else
				m_RecordStore.setRecord(m_HeaderRecordId, m_HeaderRecord, 0,
						m_HeaderRecord.length);
		} catch (RecordStoreException _ex) {
			return false;
		}
		// After the header is stored, this loads or resets the score record matching this key;
		// a failed read there fails the save.
		return findRecord(key);
	}

	/**
	 * Returns true even when no record matches; then the buffer is reset to tag 2, this key and
	 * zeros, with id 0, so the next saveScore adds a record.
	 */
	final boolean findRecord(int key) {
		try {
			m_ScoreRecordId = 0;
			RecordEnumeration e = m_RecordStore.enumerateRecords(null, null,
					false);
			while (e.hasNextElement()) {
				int id = e.nextRecordId();
				// Failed candidates still overwrite m_ScoreRecord, which is why the buffer is
				// rebuilt after the loop.
				if (m_RecordStore.getRecordSize(id) == 13
						&& m_RecordStore.getRecord(id, m_ScoreRecord, 0) == 13
						&& m_ScoreRecord[0] == 2
						&& readInt(m_ScoreRecord, 1) == key) {
					m_ScoreRecordId = id;
					return true;
				}
			}
		} catch (RecordStoreException _ex) {
			return false;
		}
		m_ScoreRecord[0] = 2;
		writeInt(m_ScoreRecord, 1, key);
		writeInt(m_ScoreRecord, 5, 0);
		writeInt(m_ScoreRecord, 9, 0);
		return true;
	}

	// big-endian int at the given offset
	private static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
				| (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
	}

	/**
	 * Stores value big-endian: 258 at offset 1 writes 0,0,1,2 into bytes 1 to 4.
	 */
	private static void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >>> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}

	/**
	 * The result argument is not stored; offset 9 is always written as 0.
	 */
	final boolean saveScore(int score, int result) {
		writeInt(m_ScoreRecord, 5, score);
		writeInt(m_ScoreRecord, 9, 0);
		try {
			if (m_ScoreRecordId == 0)
				m_ScoreRecordId = m_RecordStore.addRecord(m_ScoreRecord, 0,
						m_ScoreRecord.length);
			else
				m_RecordStore.setRecord(m_ScoreRecordId, m_ScoreRecord, 0,
						m_ScoreRecord.length);
		} catch (RecordStoreException _ex) {
			return false;
		}
		return true;
	}

	final int getScore() {
		return readInt(m_ScoreRecord, 5);
	}
}
