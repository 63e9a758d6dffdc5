/*
 * Keeps one personal best record in a record store and shows it. The constructor stamps the
 * current date and time, then loadRecord reads the first record of 28 bytes into the fields, or
 * keeps the current values when none exists or its size differs. updateScore raises levels passed
 * and high score, restamps the time when either rises, packs seven big-endian ints into the
 * buffer, and adds or overwrites the record. refreshContent then shows the fields, or a memory
 * message once a save has failed.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScoreScreen extends Form {

    /**
     * Both are static and shared by every instance; the constructor resets levelsPassed to 0 but
     * leaves highScore, which keeps its earlier value until loadRecord reads a stored one.
     */
    public static int levelsPassed;
    public static int highScore;
    private int day;
    private int month;
    private int year;
    private int hour;
    private int minute;

    /**
     * Zero means no record has been read or written yet, so updateScore adds a new record; record
     * store IDs start at 1.
     */
    private int recordId;
    private long timestamp;
    private Calendar calendar;
    private Date date;

    private byte[] recordBuffer;
    private RecordStore recordStore = null;
    /**
     * Layout by byte offset: 0 levels passed, 4 hour, 8 minute, 12 month, 16 day, 20 year, 24 high
     * score.
     */
    private static final int RECORD_SIZE = 4 * 7; // 7 integer values
    /**
     * Once set, updateScore returns false at once and refreshContent shows the memory message
     * instead of the score.
     */
    private boolean saveFailed;

    private StreamConnection connection = null;
    private InputStream inputStream = null;

    public HighScoreScreen() {
        super("High Score");

        saveFailed = false;
        recordBuffer = new byte[RECORD_SIZE];
        recordId = 0;
        levelsPassed = 0;

        calendar = Calendar.getInstance();
        date = calendar.getTime();
        timestamp = date.getTime();

        // Calendar.MONTH counts from 0, so one is added to get 1 to 12.
        month = calendar.get( Calendar.MONTH ) + 1;
        day = calendar.get( Calendar.DAY_OF_MONTH );
        year = calendar.get( Calendar.YEAR );
        hour = calendar.get( Calendar.HOUR_OF_DAY );
        minute = calendar.get( Calendar.MINUTE );

        loadRecord();
    }

    public void refreshContent() {

        // Clears any currently displayed items.
        while(size() > 0) delete(0);

        if (saveFailed) {
            append("No Memory!\n\nPersonal high score did not save");
        } else {
            append (
                    "Date: " + month +"/" + day + "/" + year
                    +"\nTime: "+hour+":"+(minute<10?"0":"")+minute
                    +"\nLevel Passed: "+levelsPassed
                    +"\nHigh Score: "+highScore
                    );
        }
    }

    private boolean loadRecord() {
        try {
            // The store is created if it does not exist; if opening throws, recordStore stays null
            // and the method returns false.
            recordStore = RecordStore.openRecordStore("ws", true);
        } catch (RecordStoreException e) {
            // Failure opening record store
        }
        if (recordStore == null) {
            return false;
        }
        try {
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
            if (!records.hasNextElement()) {
                // No records exist. Initialize the buffer with the current values.
                date = calendar.getTime();
                timestamp = date.getTime();
                writeInt(recordBuffer, 0, levelsPassed);
                writeInt(recordBuffer, 4, hour);
                writeInt(recordBuffer, 8, minute);
                writeInt(recordBuffer, 12, month);
                writeInt(recordBuffer, 16, day);
                writeInt(recordBuffer, 20, year);
                return true;
            }
            int id = records.nextRecordId();
            // A record of the wrong size is treated like an empty store, and recordId stays 0, so
            // the next save adds a record instead of overwriting this one.
            if(recordStore.getRecordSize(id) != RECORD_SIZE) {
                date = calendar.getTime();
                timestamp = date.getTime();
                writeInt(recordBuffer, 0, levelsPassed);
                writeInt(recordBuffer, 4, hour);
                writeInt(recordBuffer, 8, minute);
                writeInt(recordBuffer, 12, month);
                writeInt(recordBuffer, 16, day);
                writeInt(recordBuffer, 20, year);
                return true;
            }
            if(recordStore.getRecord(id, recordBuffer, 0)
                    != RECORD_SIZE) {
                date = calendar.getTime();
                timestamp = date.getTime();
                writeInt(recordBuffer, 0, levelsPassed);
                writeInt(recordBuffer, 4, hour);
                writeInt(recordBuffer, 8, minute);
                writeInt(recordBuffer, 12, month);
                writeInt(recordBuffer, 16, day);
                writeInt(recordBuffer, 20, year);
                return true;
            }
            // Keeping the ID makes later saves overwrite this record rather than add another.
            recordId = id;
            // We now have the first (and only record) in the store.
            // Convert the byte record to the stored values.
            levelsPassed = readInt(recordBuffer,0);
            hour = readInt(recordBuffer, 4);
            minute = readInt(recordBuffer, 8);
            month = readInt(recordBuffer, 12);
            day = readInt(recordBuffer, 16);
            year = readInt(recordBuffer, 20);
            highScore = readInt(recordBuffer, 24);
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public boolean updateScore( int levels, int score ) {
        boolean update = false;
        if ( saveFailed) {
            return false;
        }
        // Each value is raised on its own: with 3 levels and 500 stored, updateScore(2, 800) keeps
        // 3, sets 800 and restamps the time.
        if (levelsPassed < levels) {
            levelsPassed = levels;
            update = true;
        }
        if( score > highScore ) {
            highScore = score;
            update = true;
        }
        if( update ) {
            timestamp = System.currentTimeMillis();
            date.setTime(timestamp);
            calendar.setTime(date);

            month = calendar.get( Calendar.MONTH ) + 1;
            day = calendar.get( Calendar.DAY_OF_MONTH );
            year = calendar.get( Calendar.YEAR );
            hour = calendar.get( Calendar.HOUR_OF_DAY );
            minute = calendar.get( Calendar.MINUTE );
        }
        // The buffer is packed and saved even when nothing rose, so the first call creates the
        // record and later calls rewrite it.
        writeInt(recordBuffer, 0, levelsPassed);
        writeInt(recordBuffer, 4, hour);
        writeInt(recordBuffer, 8, minute);
        writeInt(recordBuffer, 12, month);
        writeInt(recordBuffer, 16, day);
        writeInt(recordBuffer, 20, year);
        writeInt(recordBuffer, 24, highScore);
        try {
            if(recordId == 0)
                recordId = recordStore.addRecord(recordBuffer, 0,
                        recordBuffer.length);
            else
                recordStore.setRecord(recordId, recordBuffer, 0,
                        recordBuffer.length);
        } catch(Exception e) {
            // Any exception counts as a failed save, including a null recordStore after a failed
            // open, and it blocks every later update.
            saveFailed = true;
            return false;
        }
        return true;
    }

    // Convert 4 bytes to a 32 bit integer value (big endian order)
    private int readInt(byte[] b, int idx) {
        // Convert the four bytes to a 4 byte value.
        return (b[idx + 0]&0xFF) << 24 | (b[idx + 1]&0xFF) << 16 |
                (b[idx + 2]&0xFF) << 8 | b[idx + 3]&0xFF;
    }

    // Convert an int to 4 bytes in big endian order.
    private void writeInt(byte[] b, int idx, int val) {
        // Each byte takes 8 bits of the value, high byte first, so 300 becomes 00 00 01 2C, which
        // readInt turns back into 300.
        b[idx + 0] = (byte)(val >> 24 & 0xFF); // Top value
        b[idx + 1] = (byte)(val >> 16 & 0xFF); // Top middle value
        b[idx + 2] = (byte)(val >>  8 & 0xFF); // Bottom middle value
        b[idx + 3] = (byte)(val & 0xFF);       // Bottom value
    }

}
