/*
 * Maps VideoFileData to the VIDEO_FILE_DATA table for greenDAO. The Properties ordinals, the
 * CREATE TABLE column order, the 1-based bind positions and the cursor offsets in readEntity all
 * follow one order, 0 to 17, so a column that is added or moved must be changed in every one of
 * them. Writes go through bindValues, which leaves null strings and a null id unbound. Reads come
 * back through readEntity, and after an insert the generated row id is copied into the entity.
 */
package io.prover.swypeid.greendao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "VIDEO_FILE_DATA".
*/
public class VideoFileDataDao extends AbstractDao<VideoFileData, Long> {

    /**
     * Must match the quoted table name written out in createTable and dropTable.
     */
    public static final String TABLENAME = "VIDEO_FILE_DATA";

    /**
     * Properties of entity VideoFileData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, stored in the column _id; ordinals equal cursor offsets
         * and are one less than the bind positions, so Id binds at 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The column name is file, the one column that is indexed.
         */
        public final static Property FilePath = new Property(1, String.class, "filePath", false, "file");
        public final static Property OfferId = new Property(2, String.class, "offerId", false, "OFFER_ID");
        public final static Property SwypeCode = new Property(3, String.class, "swypeCode", false, "SWYPE_CODE");
        /**
         * Boolean properties map to INTEGER NOT NULL columns holding 1 or 0.
         */
        public final static Property SwypeDone = new Property(4, boolean.class, "swypeDone", false, "SWYPE_DONE");
        public final static Property ShouldSendHash = new Property(5, boolean.class, "shouldSendHash", false, "SHOULD_SEND_HASH");
        public final static Property HashSent = new Property(6, boolean.class, "hashSent", false, "HASH_SENT");
        public final static Property HashConfirmedPlaced = new Property(7, boolean.class, "hashConfirmedPlaced", false, "HASH_CONFIRMED_PLACED");
        public final static Property VerificationId = new Property(8, String.class, "verificationId", false, "VERIFICATION_ID");
        public final static Property VerificationResult = new Property(9, String.class, "verificationResult", false, "VERIFICATION_RESULT");
        /**
         * Holds the Base64 text, not the raw bytes.
         */
        public final static Property FileHash = new Property(10, String.class, "fileHash", false, "FILE_HASH");
        public final static Property VerificationFileSent = new Property(11, boolean.class, "verificationFileSent", false, "VERIFICATION_FILE_SENT");
        /**
         * Long timestamp properties map to INTEGER NOT NULL columns.
         */
        public final static Property VideoFinishedTimestamp = new Property(12, long.class, "videoFinishedTimestamp", false, "VIDEO_FINISHED_TIMESTAMP");
        public final static Property HashSentTimestamp = new Property(13, long.class, "hashSentTimestamp", false, "HASH_SENT_TIMESTAMP");
        public final static Property HashConfirmedPlacedTimestamp = new Property(14, long.class, "hashConfirmedPlacedTimestamp", false, "HASH_CONFIRMED_PLACED_TIMESTAMP");
        public final static Property VerificationStartTimestamp = new Property(15, long.class, "verificationStartTimestamp", false, "VERIFICATION_START_TIMESTAMP");
        public final static Property VerificationFileSentTimestamp = new Property(16, long.class, "verificationFileSentTimestamp", false, "VERIFICATION_FILE_SENT_TIMESTAMP");
        public final static Property VerificationDoneTimestamp = new Property(17, long.class, "verificationDoneTimestamp", false, "VERIFICATION_DONE_TIMESTAMP");
    }

    public VideoFileDataDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * DaoSession uses this form, passing its cloned config with the identity scope already set up.
     */
    public VideoFileDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the same prefix guards both the table and the index, so calling
        // createTable twice does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite assigns the row id when none is bound; TEXT
        // columns allow NULL, while every primitive column is NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO_FILE_DATA\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"file\" TEXT," + // 1: filePath
                "\"OFFER_ID\" TEXT," + // 2: offerId
                "\"SWYPE_CODE\" TEXT," + // 3: swypeCode
                "\"SWYPE_DONE\" INTEGER NOT NULL ," + // 4: swypeDone
                "\"SHOULD_SEND_HASH\" INTEGER NOT NULL ," + // 5: shouldSendHash
                "\"HASH_SENT\" INTEGER NOT NULL ," + // 6: hashSent
                "\"HASH_CONFIRMED_PLACED\" INTEGER NOT NULL ," + // 7: hashConfirmedPlaced
                "\"VERIFICATION_ID\" TEXT," + // 8: verificationId
                "\"VERIFICATION_RESULT\" TEXT," + // 9: verificationResult
                "\"FILE_HASH\" TEXT," + // 10: fileHash
                "\"VERIFICATION_FILE_SENT\" INTEGER NOT NULL ," + // 11: verificationFileSent
                "\"VIDEO_FINISHED_TIMESTAMP\" INTEGER NOT NULL ," + // 12: videoFinishedTimestamp
                "\"HASH_SENT_TIMESTAMP\" INTEGER NOT NULL ," + // 13: hashSentTimestamp
                "\"HASH_CONFIRMED_PLACED_TIMESTAMP\" INTEGER NOT NULL ," + // 14: hashConfirmedPlacedTimestamp
                "\"VERIFICATION_START_TIMESTAMP\" INTEGER NOT NULL ," + // 15: verificationStartTimestamp
                "\"VERIFICATION_FILE_SENT_TIMESTAMP\" INTEGER NOT NULL ," + // 16: verificationFileSentTimestamp
                "\"VERIFICATION_DONE_TIMESTAMP\" INTEGER NOT NULL );"); // 17: verificationDoneTimestamp
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_VIDEO_FILE_DATA_file" +
                " ON \"VIDEO_FILE_DATA\"" +
                " (\"file\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // In SQLite, dropping the table also removes its index on file.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_FILE_DATA\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VideoFileData entity) {
        // Clearing first matters because the statement may be reused: a null field is skipped
        // below, and without this it would keep the previous entity's value instead of becoming
        // NULL.
        stmt.clearBindings();
 
        // A null id is left unbound, so column _id gets NULL and SQLite picks a new row id on
        // insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(2, filePath);
        }
 
        String offerId = entity.getOfferId();
        if (offerId != null) {
            stmt.bindString(3, offerId);
        }
 
        String swypeCode = entity.getSwypeCode();
        if (swypeCode != null) {
            stmt.bindString(4, swypeCode);
        }
        // Booleans become 1 or 0, matching the non-zero test used when reading.
        stmt.bindLong(5, entity.getSwypeDone() ? 1L: 0L);
        stmt.bindLong(6, entity.getShouldSendHash() ? 1L: 0L);
        stmt.bindLong(7, entity.getHashSent() ? 1L: 0L);
        stmt.bindLong(8, entity.getHashConfirmedPlaced() ? 1L: 0L);
 
        String verificationId = entity.getVerificationId();
        if (verificationId != null) {
            stmt.bindString(9, verificationId);
        }
 
        String verificationResult = entity.getVerificationResult();
        if (verificationResult != null) {
            stmt.bindString(10, verificationResult);
        }
 
        // Bound at position 11 for property ordinal 10, following the rule that bind position is
        // ordinal plus one.
        String fileHash = entity.getFileHash();
        if (fileHash != null) {
            stmt.bindString(11, fileHash);
        }
        // Read through isFileSentToVerification, whose name differs from the field
        // verificationFileSent.
        stmt.bindLong(12, entity.isFileSentToVerification() ? 1L: 0L);
        // Timestamps are bound as they are; since the columns are NOT NULL there is no null check.
        stmt.bindLong(13, entity.getVideoFinishedTimestamp());
        stmt.bindLong(14, entity.getHashSentTimestamp());
        stmt.bindLong(15, entity.getHashConfirmedPlacedTimestamp());
        stmt.bindLong(16, entity.getVerificationStartTimestamp());
        stmt.bindLong(17, entity.getVerificationFileSentTimestamp());
        stmt.bindLong(18, entity.getVerificationDoneTimestamp());
    }

    /**
     * Same bindings for the SQLiteStatement type; any change to the positions above must be
     * repeated here.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, VideoFileData entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(2, filePath);
        }
 
        String offerId = entity.getOfferId();
        if (offerId != null) {
            stmt.bindString(3, offerId);
        }
 
        String swypeCode = entity.getSwypeCode();
        if (swypeCode != null) {
            stmt.bindString(4, swypeCode);
        }
        stmt.bindLong(5, entity.getSwypeDone() ? 1L: 0L);
        stmt.bindLong(6, entity.getShouldSendHash() ? 1L: 0L);
        stmt.bindLong(7, entity.getHashSent() ? 1L: 0L);
        stmt.bindLong(8, entity.getHashConfirmedPlaced() ? 1L: 0L);
 
        String verificationId = entity.getVerificationId();
        if (verificationId != null) {
            stmt.bindString(9, verificationId);
        }
 
        String verificationResult = entity.getVerificationResult();
        if (verificationResult != null) {
            stmt.bindString(10, verificationResult);
        }
 
        String fileHash = entity.getFileHash();
        if (fileHash != null) {
            stmt.bindString(11, fileHash);
        }
        stmt.bindLong(12, entity.isFileSentToVerification() ? 1L: 0L);
        stmt.bindLong(13, entity.getVideoFinishedTimestamp());
        stmt.bindLong(14, entity.getHashSentTimestamp());
        stmt.bindLong(15, entity.getHashConfirmedPlacedTimestamp());
        stmt.bindLong(16, entity.getVerificationStartTimestamp());
        stmt.bindLong(17, entity.getVerificationFileSentTimestamp());
        stmt.bindLong(18, entity.getVerificationDoneTimestamp());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, so the key is read from
        // column offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public VideoFileData readEntity(Cursor cursor, int offset) {
        // Builds a new entity from columns offset to offset+17; with offset 0 the hash is column
        // 10. Nullable columns are checked with isNull, flags are true for any non-zero value, and
        // NOT NULL long columns are read directly.
        VideoFileData entity = new VideoFileData(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // filePath
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // offerId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // swypeCode
            cursor.getShort(offset + 4) != 0, // swypeDone
            cursor.getShort(offset + 5) != 0, // shouldSendHash
            cursor.getShort(offset + 6) != 0, // hashSent
            cursor.getShort(offset + 7) != 0, // hashConfirmedPlaced
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // verificationId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // verificationResult
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // fileHash
            cursor.getShort(offset + 11) != 0, // verificationFileSent
            cursor.getLong(offset + 12), // videoFinishedTimestamp
            cursor.getLong(offset + 13), // hashSentTimestamp
            cursor.getLong(offset + 14), // hashConfirmedPlacedTimestamp
            cursor.getLong(offset + 15), // verificationStartTimestamp
            cursor.getLong(offset + 16), // verificationFileSentTimestamp
            cursor.getLong(offset + 17) // verificationDoneTimestamp
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing instance in place, using the same column positions as
     * the constructing form.
     */
    @Override
    public void readEntity(Cursor cursor, VideoFileData entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilePath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOfferId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSwypeCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSwypeDone(cursor.getShort(offset + 4) != 0);
        entity.setShouldSendHash(cursor.getShort(offset + 5) != 0);
        entity.setHashSent(cursor.getShort(offset + 6) != 0);
        entity.setHashConfirmedPlaced(cursor.getShort(offset + 7) != 0);
        entity.setVerificationId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setVerificationResult(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setFileHash(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setVerificationFileSent(cursor.getShort(offset + 11) != 0);
        entity.setVideoFinishedTimestamp(cursor.getLong(offset + 12));
        entity.setHashSentTimestamp(cursor.getLong(offset + 13));
        entity.setHashConfirmedPlacedTimestamp(cursor.getLong(offset + 14));
        entity.setVerificationStartTimestamp(cursor.getLong(offset + 15));
        entity.setVerificationFileSentTimestamp(cursor.getLong(offset + 16));
        entity.setVerificationDoneTimestamp(cursor.getLong(offset + 17));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(VideoFileData entity, long rowId) {
        // Stores the SQLite row id in the entity after insert, so a later update or delete finds
        // the row by this key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(VideoFileData entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(VideoFileData entity) {
        // The entity must not be null here; a null id means the entity has not been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets update calls rewrite existing rows.
        return true;
    }
    
}
