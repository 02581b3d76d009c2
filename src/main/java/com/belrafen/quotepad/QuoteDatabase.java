/*
 * Stores quotes (the Note table), their categories, per-category tag counters and a record of
 * content uris whose access the app keeps, all through one process-wide SQLite helper. Note writes
 * keep two derived counters in step with the rows: Cats.numTotal per category and Tags.num per tag
 * name within a category. insertNote, updateNote, deleteNote and updateCategory each change those
 * counters next to the row they touch. The entry points store a handle in the shared database
 * field before using it, and the private helpers addTagCount, addTag, decrementTag and
 * moveNotesToDefault rely on that. The media maintenance passes first read matching rows into a
 * map or list, close the cursor, and only then write the collected updates.
 */
package com.belrafen.quotepad;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;

import com.belrafen.quotepad.model.Attachment;
import com.belrafen.quotepad.model.Category;
import com.belrafen.quotepad.model.Label;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.utils.AppSettings;
import com.belrafen.quotepad.utils.AppUtils;
import com.belrafen.quotepad.utils.FileUtils;
import com.belrafen.quotepad.utils.ImageUtils;
import com.belrafen.quotepad.utils.MediaUtils;
import com.belrafen.quotepad.utils.QuoteCache;
import com.belrafen.quotepad.utils.SqlQueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only one instance exists, created by getInstance. Each column-name array is paired index by
 * index with a type array, and onCreate and onUpgrade build their CREATE statements from those
 * pairs.
 */
public class QuoteDatabase extends SQLiteOpenHelper {
    private static QuoteDatabase instance;
    private android.content.Context appContext;
    private static final String database_name = "quotepad.db";
    private static final int database_version = 5;
    /**
     * Shared handle that most methods reassign on entry; the private tag and category helpers read
     * it without reassigning it.
     */
    private SQLiteDatabase database = null;
    private final String[] catColumns = {"_id", "name", "colorId", "numTotal"};
    /**
     * Each type string carries its own trailing separator. The last Cats entry ends without a
     * comma, so the CREATE statement closes straight after numTotal.
     */
    private final String[] catColumnTypes = {" INTEGER PRIMARY KEY AUTOINCREMENT, ", " TEXT NOT NULL, ", " INTEGER, ",
            " INTEGER DEFAULT 0 "};
    private final String[] noteColumns = {"_id", "text", "author", "source", "extras", "_idCat", "tags", "imgPath", "isPoster",
            "posterOptions", "star", "mediaType", "quoteStyle", "authorStyle", "posterQuoteStyle", "posterAuthorStyle",
            "datetimeModified", "mediaName"};
    /**
     * The last entry, for mediaName, ends with a comma because onCreate appends a FOREIGN KEY
     * clause after the column list.
     */
    private final String[] noteColumnTypes = {" INTEGER PRIMARY KEY AUTOINCREMENT, ", " TEXT, ", " TEXT, ", " TEXT, ", " TEXT, ",
            " INTEGER, ", " TEXT, ", " TEXT, ", " INTEGER, ", " TEXT, ", " INTEGER, ", " INTEGER, ", " TEXT, ",
            " TEXT, ", " TEXT, ", " TEXT, ", " INTEGER, ", " TEXT, "};
    private final String[] tagColumns = {"_id", "_idCat", "name", "num"};
    /**
     * Like the Note types, the last entry ends with a comma so that the FOREIGN KEY clause can
     * follow.
     */
    private final String[] tagColumnTypes = {" INTEGER PRIMARY KEY AUTOINCREMENT, ", " INTEGER, ", " TEXT NOT NULL, ",
            " INTEGER DEFAULT 0, "};
    private final String[] uriColumns = {"_id", "uri", "noteId", "type", "tableId"};
    private final String[] uriColumnTypes = {" INTEGER PRIMARY KEY AUTOINCREMENT, ", " TEXT, ", " INTEGER, ", " INTEGER, ",
            " INTEGER "};

    /**
     * Only the note's own columns are selected from the Note–Cats join. Category columns stay out
     * of the cursor that builds each Note.
     */
    private final String[] noteJoinColumns = {"n.*"};
    private final String[] uriJoinColumns = {"u.*", "n.text"};
    private final String[] countColumn = {"COUNT(*)"};
    private final String[] idColumn = {"_id"};
    private final String[] idNumColumns = {"_id", "num"};
    private final String[] nameColumn = {"name"};
    /**
     * One element holds both names. checkMediaFiles reads index 0 as the path list and index 1 as
     * the type list.
     */
    private final String[] mediaColumns = {"imgPath, mediaType"};

    /**
     * Synchronized lazy creation keeps a single helper per process. The application context is
     * stored so the helper holds no activity.
     */
    public static synchronized QuoteDatabase getInstance(android.content.Context context) {
        if(instance == null) {
            instance = new QuoteDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private QuoteDatabase(android.content.Context context) {
        super(context, database_name, null, database_version);
        appContext = context.getApplicationContext();
    }

    /**
     * An id above -1 marks an existing category. That case only bumps numTotal and returns
     * -1. Otherwise a row is inserted and its id returned, or -1 if the insert fails.
     */
    public synchronized long saveCategory(Category category) {
        database = QuoteDatabase.this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Example: a category with id 3 makes row 3's numTotal grow by one. The call returns -1,
        // so a caller cannot tell this case from a failed insert by the result.
        if (category.getId() > -1) {
            //increase number of quotes when updating
            database.execSQL("UPDATE Cats SET numTotal = numTotal + 1 WHERE _id = " + category.getId() + ";");
            return -1L;
        } else {
            //insert category
            values.put(catColumns[1], category.getName());
            // A negative colour index leaves colorId unset, so the column stays null for that row.
            if(category.getColorIndex() > -1) values.put(catColumns[2], category.getColorIndex()); //colorId;
            return database.insert("Cats", null, values);
        }
    }

    /**
     * An id below 0 inserts. A null name removes the category. Otherwise the name and colour
     * are updated. Only the insert path returns an id.
     */
    synchronized long updateCategory(Category category){
        // Stays -1 for the rename and removal paths, because only an insert produces a new id.
        long result = -1L;

        if (category.getId() < 0) {
            //no category id - insert new category
            result = saveCategory(category);
        } else {
            database = QuoteDatabase.this.getWritableDatabase();
            ContentValues values = new ContentValues();

            if(category.getName() == null){
                //category was set for removal, i.e. name is null
                String categoryId = String.valueOf(category.getId());
                // The notes are moved before the Cats row is deleted, so no note is left pointing
                // at a category that no longer exists.
                moveNotesToDefault(categoryId);

                //delete from Cats table
                database.delete("Cats", "_id = ?", new String[]{categoryId});

                values.put("_idCat", 0);
                //delete tag counters for category
                database.delete("Tags", "_idCat = ?", new String[]{categoryId});
            } else {
                values.put("name", category.getName());
                values.put("colorId", category.getColorIndex());
                database.update("Cats", values, "_id = ?", new String[]{String.valueOf(category.getId())});
            }
        }

        return result;
    }

    synchronized void updateNote(Context context, Note note) {
        // The stored version is read before the update below. Its category, tags and uri are the
        // baseline for the counter and permission changes that follow the write.
        Note oldNote = getNote(note.getNoteId());
        database = QuoteDatabase.this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("text", note.getTitle());
        values.put("author", note.getAuthor());
        values.put("source", note.getSource());
        values.put("extras", note.getExtraText());
        values.put("_idCat", note.getCategory().getId());
        values.put("tags", note.getTagsRaw());
        values.put("imgPath", note.getUri());

        // A type of -1 or lower means no media and is stored as an empty string, not as a number.
        if (note.getType() > -1) {
            values.put("mediaType", note.getType());
        } else {
            values.put("mediaType", "");
        }

        values.put("isPoster", note.getHighlightFlag());
        values.put("posterOptions", note.serializeLayout());
        values.put("star", note.getStarredFlag());
        values.put("quoteStyle", note.getQuoteBgSpec());
        values.put("authorStyle", note.getSourceBgSpec());
        values.put("posterQuoteStyle", note.getCellSpec());
        values.put("posterAuthorStyle", note.getPosterSpec());
        values.put("datetimeModified", note.getCreatedTime());

        // mediaName rules: no uri gives an empty name. The same uri as before, with a non-empty
        // memo, keeps that memo. Any other case computes the name again through getDisplayPath.
        if (!note.hasUri()) {
            values.put("mediaName", "");
        } else if (oldNote != null && oldNote.hasUri() && oldNote.getUri().equals(note.getUri())
                && !note.getMemo().isEmpty()) {
            //same media as before - keep the known name
            values.put("mediaName", note.getMemo());
        } else {
            values.put("mediaName", note.getDisplayPath(context));
        }

        database.update("Note", values, "_id = ?", new String[]{String.valueOf(note.getNoteId())});

        // Both lists are copies, because the tag diff below removes elements from them.
        List<String> oldTags = new ArrayList<>(oldNote.getTagNames());
        List<String> newTags = new ArrayList<>(note.getTagNames());

        // Example: moving from category 2 with tags a, b to category 3 with tags b, c. Category 2
        // loses one note and its a and b counters drop by one. Category 3 gains one note, b goes
        // up and c goes up, and a c row with num 1 is inserted if none exists there yet.
        if (oldNote.getSafeCategoryId() != note.getSafeCategoryId()) {
            //category changed - move note and tag counters to the new category
            String sql = "UPDATE Cats SET numTotal = numTotal - 1 WHERE _id = " + oldNote.getSafeCategoryId() + ";";
            database.execSQL(sql);
            for (String tag : oldTags) {
                decrementTag(oldNote.getSafeCategoryId(), tag);
            }
            String sqlAdd = "UPDATE Cats SET numTotal = numTotal + 1 WHERE _id = " + note.getSafeCategoryId() + ";";
            database.execSQL(sqlAdd);
            for (String tag : newTags) {
                addTagCount(note.getSafeCategoryId(), tag);
            }
        }

        // A null raw tag string becomes empty, so the equals comparison below can run on both
        // notes.
        if (oldNote.getTagsRaw() == null) {
            oldNote.setTagList("");
        }
        if (note.getTagsRaw() == null) {
            note.setTagList("");
        }

        // When the category stays the same, only the difference is counted. Example: old tags a, b
        // and new tags b, c give a kept list of b; a is then decremented and c added, while b is
        // untouched.
        if (oldNote.getSafeCategoryId() == note.getSafeCategoryId() && !oldNote.getTagsRaw().equals(note.getTagsRaw())) {
            //only count tags that were removed or added
            List<String> keptTags = new ArrayList<>();
            for (String tag : newTags) {
                if (oldTags.contains(tag)) {
                    keptTags.add(tag);
                }
            }
            for (String tag : keptTags) {
                oldTags.remove(tag);
                newTags.remove(tag);
            }
            for (String tag : oldTags) {
                decrementTag(oldNote.getSafeCategoryId(), tag);
            }
            for (String tag : newTags) {
                addTagCount(note.getSafeCategoryId(), tag);
            }
        }

        //remove uri permission of a replaced uri if applicable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String uriText = oldNote.getUri();
            // This only applies when the old media type passes isAtLeastTen, the uri actually
            // changed, and the uri is a user content uri.
            if (uriText != null && AppUtils.isAtLeastTen(oldNote.getType()) && !uriText.equals(note.getUri())
                    && AppUtils.isUserContentUri(uriText)) {
                // This removes just this note's permission record. Other notes may still hold the
                // same uri.
                deleteUriPermission(uriText, Attachment.noteTableId, note.getNoteId());
                // The system permission is given up only once no stored record names the uri. A
                // SecurityException is ignored.
                if(isUriUnused(uriText)) {
                    try {
                        context.getContentResolver().releasePersistableUriPermission(Uri.parse(uriText), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException se) {
                    }
                }
            }
        }
    }

    /**
     * For notes with a stored media name, looks up an id in a content provider by matching
     * _display_name or title against that name. On a hit, the path is rewritten as that provider's
     * uri plus "/" plus the id, and a type below 10 is raised by 10. Example: type 1 and id 42
     * give the path "<providerUri>/42" with type 11.
     */
    void refreshMediaPaths() {
        database = QuoteDatabase.this.getWritableDatabase();
        String[] selectColumns = new String[]{"_id", "imgPath", "mediaType", "mediaName"};
        SqlQueryBuilder sqb = new SqlQueryBuilder(selectColumns, "Note");
        // Rows without a media name are skipped, because the lookup needs a name to match.
        sqb.addWhere("mediaName NOT NULL AND mediaName <> ''");
        Cursor qCursor = database.rawQuery(sqb.getSql(), null);
        qCursor.moveToFirst();

        Map<Integer, String> updatePaths = new HashMap<>();
        Map<Integer, Integer> updateTypes = new HashMap<>();
        String[] selectIdColumn = {"_id"};

        while(!qCursor.isAfterLast()){
            // This untouched copy lets the end of the loop detect whether the path changed.
            String pathCopy = qCursor.getString(1);
            String path = qCursor.getString(1);
            String ts = qCursor.getString(2);
            String name = qCursor.getString(3);
            int oldType = 0;
            int type = 0;
            if(!path.isEmpty()) {
                // An empty type text leaves the type at 0.
                if(!ts.isEmpty()) oldType = Integer.parseInt(ts);
                type = oldType;
                // Types that MediaUtils.isEmptyType reports as empty keep their path and type
                // unchanged.
                if(!MediaUtils.isEmptyType(oldType)) {
                    //look the media up by its name to get a content uri with id
                    Uri currentUri = MediaUtils.getImagesContentUri(oldType, false);
                    Cursor pathCursor = null;
                    long id = -1;
                    try{
                        pathCursor = appContext.getContentResolver()
                                .query(currentUri, selectIdColumn, "_display_name = ? OR title = ?", new String[]{name, name}, null);
                    } catch (IllegalArgumentException | SecurityException e) {
                    } catch (Exception e) {
                        FileUtils.appendLog(appContext, "exceptions", e.getMessage()+": reindexing "+path+" "+oldType+" "+name);
                    }

                    //try to get content_uri/id
                    if(pathCursor != null && pathCursor.moveToFirst()){
                        int idIndex = pathCursor.getColumnIndex(selectIdColumn[0]);
                        if(idIndex > -1) {
                            id = pathCursor.getLong(idIndex);
                            if(id > 0) {
                                path = currentUri.toString() + "/" + id;
                                // A type already at 10 or above is left as it is, so running this
                                // pass again cannot push it past that range.
                                if(type < 10) type += 10;
                            }
                        }

                        pathCursor.close();
                    } else if (pathCursor != null) {
                        pathCursor.close();
                    }

                    //nothing found, try the second provider
                    if(-1 == id) {
                        // No increment has happened on this branch, so type still equals oldType
                        // here; only the second flag differs from the first lookup.
                        currentUri = MediaUtils.getImagesContentUri(type, true);
                        pathCursor = null;

                        try{
                            pathCursor = appContext.getContentResolver()
                                    .query(currentUri, selectIdColumn, "_display_name = ? OR title = ?", new String[]{name, name}, null);
                        } catch (IllegalArgumentException | SecurityException e) {
                        } catch (Exception e) {
                            FileUtils.appendLog(appContext, "exceptions", e.getMessage()+": reindexing "+path+" "+type+" "+name);
                        }

                        if(pathCursor != null && pathCursor.moveToFirst()){
                            int idIndex = pathCursor.getColumnIndex(selectIdColumn[0]);
                            if(idIndex > -1) {
                                long foundId = pathCursor.getLong(idIndex);
                                if(foundId > 0) {
                                    path = currentUri.toString() + "/" + foundId;
                                    if(type < 10) type += 10;
                                }
                            }

                            pathCursor.close();
                        } else if (pathCursor != null) {
                            pathCursor.close();
                        }
                    }
                }
            }

            // Only rows whose path or type changed are queued for writing.
            if(!path.equals(pathCopy) || type != oldType) {
                updatePaths.put(qCursor.getInt(0), path);
                updateTypes.put(qCursor.getInt(0), type);
            }

            qCursor.moveToNext();
        }

        qCursor.close();

        // Updates run after the read cursor is closed. The type is bound as the text form of the
        // integer.
        for (Integer key : updatePaths.keySet()) {
            String updateSql = "UPDATE Note SET imgPath = ?, mediaType = ? WHERE _id = " + key + ";";
            database.execSQL(updateSql, new Object[]{updatePaths.get(key), String.valueOf(updateTypes.get(key))});
        }
    }

    public void insertDefaultCategory() {
        // saveCategory inserts only when the category's id is -1 or lower. Whether this call adds
        // a row therefore depends on the id the Category constructor sets.
        String name = appContext.getString(R.string.default_cat_0);
        Category defaultCat = new Category(name, 0, 20);
        saveCategory(defaultCat);
    }

    /**
     * Fills mediaName for notes that have a media path but an empty name. Names are collected
     * keyed by note id and written after the cursor is closed.
     */
    public synchronized void fillMediaNames() {
        database = QuoteDatabase.this.getWritableDatabase();
        String[] selectColumns = new String[]{"_id", "imgPath", "mediaType"};
        SqlQueryBuilder sqb = new SqlQueryBuilder(selectColumns, "Note");
        sqb.addWhere("imgPath NOT NULL AND imgPath <> ''");
        sqb.addWhere("mediaName = ''");

        Cursor qCursor = database.rawQuery(sqb.getSql(), null);
        qCursor.moveToFirst();

        SparseArray<String> updatePaths = new SparseArray<>();
        String media_name;

        while(!qCursor.isAfterLast()){
            String path = qCursor.getString(1);
            String ts = qCursor.getString(2);

            if(!path.isEmpty()) {
                int type = 0;
                // A null or empty type text counts as type 0.
                if(ts != null && !ts.isEmpty()) type = Integer.parseInt(ts);
                // Extended types resolve their name from the uri through
                // MediaUtils.getUriFileName. All other types take the file name from the path
                // text.
                if(MediaUtils.isExtendedType(type)) {
                    media_name = MediaUtils.getUriFileName(appContext, Uri.parse(path));
                } else {
                    //take name from path
                    media_name = MediaUtils.fileNameFromPath(path);
                }

                updatePaths.put(qCursor.getInt(0), media_name);
            }

            qCursor.moveToNext();
        }

        qCursor.close();

        //execute SQL
        for (int i = 0; i < updatePaths.size(); i++) {
            int nId = updatePaths.keyAt(i);
            String updateSql = "UPDATE Note SET mediaName = ? WHERE _id = " + nId + ";";
            try{
                database.execSQL(updateSql, new Object[]{updatePaths.get(nId)});
            } catch (SQLiteException sqle) {
                FileUtils.appendLog(appContext, "exceptions", sqle.getMessage()+": setMediaName: "+updateSql);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //category table
        String query = "CREATE TABLE Cats ( ";
        // Example result: "CREATE TABLE Cats ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT
        // NOT NULL, colorId INTEGER, numTotal INTEGER DEFAULT 0 );".
        for (int i = 0; i < catColumns.length; i++) {
            query += catColumns[i] + catColumnTypes[i];
        }
        db.execSQL(query + ");");

        //notes table
        query = "CREATE TABLE Note ( ";
        for (int i = 0; i < noteColumns.length; i++) {
            query += noteColumns[i] + noteColumnTypes[i];
        }
        // The comma left after the last column type separates the column list from this FOREIGN
        // KEY clause.
        db.execSQL(query + " FOREIGN KEY (_idCat) REFERENCES Cats (" + catColumns[0] + "));");

        //tags table
        query = "CREATE TABLE Tags ( ";
        for (int i = 0; i < tagColumns.length; i++) {
            query += tagColumns[i] + tagColumnTypes[i];
        }
        db.execSQL(query + " FOREIGN KEY (_idCat) REFERENCES Cats (" + catColumns[0] + "));");

        //keep uri permissions
        StringBuilder temp = new StringBuilder("CREATE TABLE UriPermissions ( ");
        for (int i = 0; i < uriColumns.length; i++) {
            temp.append(uriColumns[i]).append(uriColumnTypes[i]);
        }
        // Fresh installs get every current column here, while onUpgrade adds the same columns step
        // by step to older databases.
        db.execSQL(temp.append(");").toString());
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Write-ahead logging is turned off on every open, so the database keeps SQLite's rollback
        // journal.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative and run in version order. Example: upgrading from 1 runs all
        // four blocks, while upgrading from 3 runs only the blocks for versions 4 and 5.
        if(oldVersion < 2) {
            //star note feature
            db.execSQL("ALTER TABLE Note ADD COLUMN star INTEGER;");
            // Existing rows get 0 so that star is never null for notes created before the column
            // existed.
            db.execSQL("UPDATE Note SET star = 0;");
        }
        // The table is built from the current uriColumns, the same definition onCreate uses.
        if(oldVersion < 3) {
            //keep uri permissions
            StringBuilder temp = new StringBuilder("CREATE TABLE UriPermissions ( ");
            for (int i = 0; i < uriColumns.length; i++) {
                temp.append(uriColumns[i]).append(uriColumnTypes[i]);
            }
            db.execSQL(temp.append(");").toString());

            db.execSQL("ALTER TABLE Note ADD COLUMN mediaType INTEGER;");
            //add media types for existing image paths
            db.execSQL("UPDATE Note SET mediaType = 0 where (imgPath IS NOT NULL AND imgPath <> '');");

            //quote and poster styles
            db.execSQL("ALTER TABLE Note ADD COLUMN quoteStyle TEXT;");
            db.execSQL("ALTER TABLE Note ADD COLUMN authorStyle TEXT;");
            db.execSQL("ALTER TABLE Note ADD COLUMN posterQuoteStyle TEXT;");
            db.execSQL("ALTER TABLE Note ADD COLUMN posterAuthorStyle TEXT;");
            // The new style columns start empty instead of null for existing rows.
            db.execSQL("UPDATE Note SET quoteStyle = '';");
            db.execSQL("UPDATE Note SET authorStyle = '';");
            db.execSQL("UPDATE Note SET posterQuoteStyle = '';");
            db.execSQL("UPDATE Note SET posterAuthorStyle = '';");
        }
        if(oldVersion < 4) {
            // No backfill is done, so existing rows keep a null datetimeModified.
            db.execSQL("ALTER TABLE Note ADD COLUMN datetimeModified INTEGER;");
        }
        if(oldVersion < 5) {
            db.execSQL("ALTER TABLE Note ADD COLUMN mediaName TEXT;");
            // Existing rows start with an empty name, which is exactly the set of rows
            // fillMediaNames looks for.
            db.execSQL("UPDATE Note SET mediaName = '';");
        }
    }

    /**
     * Returns the highest note id, or 0 when the table is empty.
     */
    public long getLastNoteId() {
        database = QuoteDatabase.this.getReadableDatabase();

        SqlQueryBuilder sqb = new SqlQueryBuilder(idColumn, "Note");
        sqb.setOrderBy("_id DESC");
        sqb.setLimit(1);

        Cursor qCursor = database.rawQuery(sqb.getSql(), null);
        qCursor.moveToFirst();
        long key = 0L;
        if(!qCursor.isAfterLast()){
            key = qCursor.getLong(0);
        }
        qCursor.close();
        return key;
    }

    /**
     * Each selection string is added as a raw WHERE clause. Categories come back with the most
     * notes first, and ties are broken by id.
     */
    public List<Category> getCategories(List<String> selection) {
        List<Category> list_cat = new ArrayList<>();
        Cursor qCursor = queryCategories(selection, "numTotal DESC, _id");
        qCursor.moveToFirst();

        while(!qCursor.isAfterLast()){
            list_cat.add(new Category(qCursor));
            qCursor.moveToNext();
        }

        qCursor.close();
        return list_cat;
    }

    /**
     * Adds one to a tag's count within a category, or inserts a row with num 1 when the name is
     * new there. Example: "love" in category 2 with num 3 becomes 4. A null category, or a null or
     * empty label, does nothing, which lets callers pass empty parts of a split tag string.
     */
    private synchronized void addTagCount(Integer categoryId, String label) {
        if(categoryId == null || label == null || label.isEmpty()) return;

        SqlQueryBuilder sqb = new SqlQueryBuilder(idNumColumns, "Tags");
        sqb.addWhere("name = ?");
        sqb.addWhere("_idCat = " + categoryId);
        Cursor qCursor = database.rawQuery(sqb.getSql(), new String[]{label});
        qCursor.moveToFirst();

        if(qCursor.getCount() > 0) {
            String sql = "UPDATE Tags SET num = num + 1 WHERE name = ? AND _idCat = " + categoryId + ";";
            database.execSQL(sql, new Object[]{label});
            qCursor.close();
        } else {
            ContentValues values = new ContentValues();
            values.put("name", label);
            values.put("_idCat", categoryId);
            values.put("num", 1);
            database.insert("Tags", null, values);
            qCursor.close();
        }
    }

    /**
     * Returns an open cursor that the caller must close. Null or empty conditions select every
     * category.
     */
    private Cursor queryCategories(List<String> conditions, String categoryOrder) {
        database = QuoteDatabase.this.getReadableDatabase();
        SqlQueryBuilder sqb = new SqlQueryBuilder(catColumns, "Cats");

        if (conditions != null && !conditions.isEmpty()) {
            for (String where : conditions) {
                sqb.addWhere(where);
            }
        }

        sqb.setOrderBy(categoryOrder);

        return database.rawQuery(sqb.getSql(), null);
    }

    /**
     * A label with a known tag id is counted by id and category. Otherwise it goes through the
     * name-based upsert, which may insert a new row.
     */
    private synchronized void addTag(Label label) {
        if(label.getTagId() > -1) {
            String sql = "UPDATE Tags SET num = num + 1 WHERE _id = " + label.getTagId() + " AND _idCat = " + label.getCategoryId() + ";";
            database.execSQL(sql);
        } else {
            addTagCount(label.getCategoryId(), label.getText());
        }
    }

    synchronized long insertNote(Context context, Note nq) {
        database = QuoteDatabase.this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("text", nq.getTitle());
        values.put("author", nq.getAuthor());
        values.put("source", nq.getSource());
        values.put("extras", nq.getExtraText());
        // getSafeCategoryId is used both for the stored category and for the counter update below,
        // so the two always refer to the same row.
        values.put("_idCat", nq.getSafeCategoryId());
        values.put("tags", nq.getTagsRaw());

        // Without a uri, imgPath and mediaType stay unset and therefore null.
        if (nq.getUri() != null) {
            values.put("imgPath", nq.getUri());
            values.put("mediaType", nq.getType());
        }

        values.put("isPoster", nq.getHighlightFlag());
        values.put("posterOptions", nq.serializeLayout());
        values.put("star", nq.getStarredFlag());
        values.put("quoteStyle", nq.getQuoteBgSpec());
        values.put("authorStyle", nq.getSourceBgSpec());
        values.put("posterQuoteStyle", nq.getCellSpec());
        values.put("posterAuthorStyle", nq.getPosterSpec());
        values.put("datetimeModified", nq.getCreatedTime());
        values.put("mediaName", nq.getUri() == null ? "" : nq.getDisplayPath(context));

        long result = database.insert("Note", null, values);

        // The category count and the tag counts are raised together with the insert, and
        // deleteNote reverses both.
        String sql = "UPDATE Cats SET numTotal = numTotal + 1 WHERE _id = " + nq.getSafeCategoryId() + ";";
        database.execSQL(sql);

        //increase tag count
        for(Label t : nq.getLabels()) {
            addTag(t);
        }

        return result;
    }

    /**
     * Rows are kept when the count reaches zero. searchTagNames hides them through its num > 0
     * filter.
     */
    private synchronized void decrementTag(Integer categoryId, String label) {
        String sql = "UPDATE Tags SET num = num - 1 WHERE name = ? AND _idCat = " + categoryId + ";";
        database.execSQL(sql, new Object[]{label});
    }

    /**
     * category_condition goes into the query as a raw WHERE clause. At most 20 distinct names are
     * returned.
     */
    List<String> searchTagNames(String text, String category_condition) {
        List<String> tagNames = new ArrayList<>();
        String[] args = null;

        database = QuoteDatabase.this.getReadableDatabase();
        SqlQueryBuilder sqb = new SqlQueryBuilder(nameColumn, "Tags");
        sqb.addWhere(category_condition);
        sqb.addWhere("num > 0");

        //search for labels starting with text or containing a word starting with it
        if(text.isEmpty()) {
            sqb.setOrderBy("sum(num) DESC");
        } else {
            // Example: the text "lo" matches "love" through "lo%" and "true love" through "% lo%".
            // Matching ignores case.
            sqb.addWhere("name COLLATE NOCASE LIKE ? OR name COLLATE NOCASE LIKE ?");
            args = new String[]{text + "%", "% " + text + "%"};
            sqb.setOrderBy(AppSettings.getTagOrderQuery());
        }

        // Grouping by name merges a tag that exists in several categories into one entry.
        sqb.setGroupBy("name");
        sqb.setLimit(20);
        Cursor qCursor = database.rawQuery(sqb.getSql(), args);
        qCursor.moveToFirst();

        while(!qCursor.isAfterLast()){
            tagNames.add(qCursor.getString(0));
            qCursor.moveToNext();
        }

        qCursor.close();
        return tagNames;
    }

    //random notes matching the conditions, excluding the current note
    List<Note> getRandomNotes(List<String> conditions, int numberOfNotes, long currentNoteId) {
        List<Note> list_note = new ArrayList<>();

        database = QuoteDatabase.this.getReadableDatabase();
        SqlQueryBuilder sqb = new SqlQueryBuilder(noteJoinColumns, "Note n INNER JOIN Cats c on n._idCat = c._id");
        for (String condition : conditions) {
            sqb.addWhere(condition);
        }
        // -1 means no note is excluded, which is how getRandomNote calls this.
        if (currentNoteId > -1L) {
            sqb.addWhere("n._id <> " + currentNoteId);
        }

        sqb.setOrderBy("RANDOM()");
        sqb.setLimit(numberOfNotes);

        Cursor qCursor = database.rawQuery(sqb.getSql(), null);
        qCursor.moveToFirst();
        while(!qCursor.isAfterLast()){
            list_note.add(new Note(qCursor));
            qCursor.moveToNext();
        }

        qCursor.close();
        return list_note;
    }

    //get a Note by id or the most recent one
    public Note getNote(long noteId) {
        Note ret = null;

        SqlQueryBuilder sqb = new SqlQueryBuilder(noteColumns, "Note");

        // An id of 0 or lower falls back to the newest note by id. The method returns null when
        // nothing matches.
        if(noteId > 0) {
            sqb.addWhere("_id = " + noteId);
        } else {
            sqb.setOrderBy("_id DESC");
            sqb.setLimit(1);
        }

        database = QuoteDatabase.this.getReadableDatabase();

        Cursor qCursor = database.rawQuery(sqb.getSql(), null);
        qCursor.moveToFirst();
        if(!qCursor.isAfterLast()){
            ret = new Note(qCursor);
        }

        qCursor.close();
        return ret;
    }

    /**
     * Reassigns every note of the given category to category 1, counts each note's tags again
     * there, and adds the number of moved notes to category 1's numTotal. This relies on the
     * caller having opened the writable database.
     */
    private void moveNotesToDefault(String categoryId) {
        SqlQueryBuilder sqbFind = new SqlQueryBuilder(new String[]{"_id", "tags"}, "Note");
        sqbFind.addWhere("_idCat = " + categoryId);
        Cursor qCursor = database.rawQuery(sqbFind.getSql(), null);
        int count = 0;
        qCursor.moveToFirst();
        while(!qCursor.isAfterLast()){
            ContentValues values = new ContentValues();
            //category 1 is the default category
            values.put("_idCat", 1);
            database.update("Note", values, "_id = ?", new String[]{qCursor.getString(0)});
            // the moved note's tags are counted in the default category
            String tags = qCursor.getString(1);
            // Example: "|a|b|" splits into "", "a" and "b" (Java drops trailing empty strings).
            // addTagCount ignores the empty first part. A null tag string moves the note without
            // counting anything.
            for (String tag : tags == null ? new String[0] : tags.split("\\|")) addTagCount(1, tag);
            qCursor.moveToNext();
            count++;
        }

        qCursor.close();

        // If no notes were moved, category 1's total is left alone.
        if(count > 0) {
            String sql = "UPDATE Cats SET numTotal = numTotal + " + count + " WHERE _id = 1;";
            database.execSQL(sql);
        }
    }

    public List<Note> getNotes(List<String> conditions, int limit, int offset) {
        List<Note> list_note = new ArrayList<>();

        SqlQueryBuilder sqb = new SqlQueryBuilder(noteJoinColumns, "Note n INNER JOIN Cats c on n._idCat = c._id");

        // A null list means no filter. Empty condition strings are skipped.
        if (conditions == null) {
            conditions = new ArrayList<>();
        }

        for (String condition : conditions) {
            if(!condition.isEmpty()) {
                sqb.addWhere(condition);
            }
        }

        // A limit of 0 or lower returns every match and ignores the offset.
        if(limit > 0) {
            sqb.setLimit(limit);
            sqb.setOffset(offset);
        }

        // The sort order comes from AppSettings, so the same conditions can list notes in a
        // different order depending on the user's setting.
        sqb.setOrderBy(AppSettings.getFilterOrderByValue());

        database = QuoteDatabase.this.getReadableDatabase();
        Cursor qCursor = database.rawQuery(sqb.getSql(), null);
        qCursor.moveToFirst();
        while(!qCursor.isAfterLast()){
            list_note.add(new Note(qCursor));
            qCursor.moveToNext();
        }

        qCursor.close();
        return list_note;
    }

    // get any random note matched by conditions
    public Note getRandomNote(List<String> conditions) {
        List<Note> list_note = getRandomNotes(conditions, 1, -1L);

        // Returns null when no note matches.
        if(list_note != null && !list_note.isEmpty()) {
            return list_note.get(0);
        }

        return null;
    }

    //uri permissions joined with the text of their notes
    List<Attachment> getUriPermissions(String query_condition, String memo_condition) {
        List<Attachment> findUriList = new ArrayList<>();

        // The inner join leaves out permission records whose note no longer exists. Each
        // Attachment is built from the record's columns plus the note text.
        SqlQueryBuilder sqb = new SqlQueryBuilder(uriJoinColumns, "UriPermissions u JOIN Note n ON u.noteId = n._id");
        sqb.addWhere(query_condition);

        database = QuoteDatabase.this.getReadableDatabase();
        Cursor qCursor = database.rawQuery(sqb.getSql(), null);
        qCursor.moveToFirst();

        while(!qCursor.isAfterLast()){
            findUriList.add(new Attachment(qCursor));
            qCursor.moveToNext();
        }

        qCursor.close();

        return findUriList;
    }

    public long countNotes() {
        database = QuoteDatabase.this.getReadableDatabase();
        SqlQueryBuilder sqb = new SqlQueryBuilder(countColumn, "Note");
        Cursor qCursor = database.rawQuery(sqb.getSql(), null);
        qCursor.moveToFirst();
        long count = 0;

        if(!qCursor.isAfterLast()){
            count = qCursor.getLong(0);
        }

        qCursor.close();
        return count;
    }

    void clearColumn(String columnName) {
        database = QuoteDatabase.this.getWritableDatabase();

        ContentValues nullValues = new ContentValues(1);
        nullValues.put(columnName, "");
        // The empty where clause updates every row, so the named column becomes an empty string
        // for all notes.
        database.update("Note", nullValues, "", null);
    }

    /**
     * Reverses what insertNote counted: the category total and each tag counter drop by one. Then
     * the note's permission record is removed, and the system permission is released if no record
     * still names the uri.
     */
    synchronized void deleteNote(Context context, Note noteToDelete) {
        database = QuoteDatabase.this.getWritableDatabase();
        database.delete("Note", "_id = ?", new String[]{String.valueOf(noteToDelete.getNoteId())});
        List<String> tags = noteToDelete.getTagNames();

        //decrease total count for category
        String sql = "UPDATE Cats SET numTotal = numTotal - 1 WHERE _id = " + noteToDelete.getSafeCategoryId() + ";";
        database.execSQL(sql);

        //reduce tag count
        for(String t : tags) {
            decrementTag(noteToDelete.getSafeCategoryId(), t);
        }

        //remove uri permission if applicable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String uriText = noteToDelete.getUri();
            if (uriText != null && AppUtils.isAtLeastTen(noteToDelete.getType()) &&
                    AppUtils.isUserContentUri(uriText)) {
                deleteUriPermission(uriText, Attachment.noteTableId, noteToDelete.getNoteId());
                //release the permission once no note refers to the uri
                if(isUriUnused(uriText)) {
                    try {
                        context.getContentResolver().releasePersistableUriPermission(Uri.parse(uriText), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException se) {
                    }
                }
            }
        }
    }

    /**
     * Computes the display name again, through the content resolver, for notes whose media type is
     * 10. Each name is collected with its note id and written after the cursor is closed, using
     * bound arguments.
     */
    public void refreshUriMediaNames(Context context) {
        database = QuoteDatabase.this.getWritableDatabase();
        SqlQueryBuilder sqb = new SqlQueryBuilder(new String[]{"_id", "imgPath", "mediaType"}, "Note");
        sqb.addWhere("mediaType = 10");

        Cursor qCursor = database.rawQuery(sqb.getSql(), null);
        qCursor.moveToFirst();
        List<Object[]> updateArgs = new ArrayList<>();
        String media_name;

        while(!qCursor.isAfterLast()){
            int nId = qCursor.getInt(0);
            String path = qCursor.getString(1);
            media_name = qCursor.getInt(2) == 10 ? AppUtils.getDisplayName(context, Uri.parse(path)) : AppUtils.getFileNameFromPath(path);
            updateArgs.add(new Object[]{media_name, nId});
            qCursor.moveToNext();
        }

        qCursor.close();

        for (Object[] args : updateArgs) {
            database.execSQL("UPDATE Note SET mediaName = ? WHERE _id = ?;", args);
        }
    }

    // drop all tables and create them again
    public void resetDatabase(Context context) {
        database = QuoteDatabase.this.getWritableDatabase();
        // The tables are dropped one by one and then rebuilt by onCreate. No default category is
        // inserted here.
        database.execSQL("DROP TABLE Tags");
        database.execSQL("DROP TABLE Note");
        database.execSQL("DROP TABLE Cats");
        //release persisted uri permissions
        clearUriPermissions(context, true);
        database.execSQL("DROP TABLE UriPermissions");
        //start fresh
        onCreate(database);
    }

    /**
     * Writes one line per note, newest first, with fields separated by ";". The return value is
     * "-1" on success and "1" when writing fails or any exception occurs. Example: the text "a;b"
     * followed by a newline and "c" becomes "a_b|c".
     */
    public String exportBackup(Context context, Uri fileUri) {
        String defaultReturn = "1";

        try {
            List<String> notes = new ArrayList<>();
            database = QuoteDatabase.this.getReadableDatabase();
            String[] columnNames = new String[]{"text", "author", "source", "extras", "_idCat", "tags",
                    "imgPath",
                    "datetimeModified"};

            SqlQueryBuilder sqb = new SqlQueryBuilder(columnNames, "Note");
            sqb.setOrderBy("_id DESC");

            Cursor cursor = database.rawQuery(sqb.getSql(), null);
            cursor.moveToFirst();
            SparseArray<String> categories = new SparseArray<>();

            while(!cursor.isAfterLast()){
                StringBuilder backupLine = new StringBuilder("");

                //text - also replace semicolon and newline
                String cursorValue = cursor.getString(0);
                if(cursorValue != null && !cursorValue.isEmpty()) backupLine.append(cursorValue.replace(";", "_").replace("\n", "|"));
                backupLine.append(";");

                //author
                cursorValue = cursor.getString(1);
                if(cursorValue != null && !cursorValue.isEmpty()) backupLine.append(cursorValue.replace(";", "_").replace("\n", "|"));
                backupLine.append(";");

                //source
                cursorValue = cursor.getString(2);
                // Source and extras are appended into the same field, with no separator between
                // them.
                if(cursorValue != null && !cursorValue.isEmpty()) backupLine.append(cursorValue.replace(";", "_").replace("\n", "|"));

                //extras
                cursorValue = cursor.getString(3);
                if(cursorValue != null && !cursorValue.isEmpty()) backupLine.append(cursorValue.replace(";", "_").replace("\n", "|"));

                backupLine.append(";");

                //category
                int categoryId = cursor.getInt(4);
                String categoryName;
                // Each category id is looked up in QuoteCache only once and then taken from this
                // local map.
                if(categories.indexOfKey(categoryId) < 0) {
                    //add to map
                    categoryName = QuoteCache.getNameById(categoryId);
                    categories.put(categoryId, categoryName);
                } else {
                    categoryName = categories.get(categoryId);
                }

                if(!categoryName.isEmpty()) {
                    backupLine.append(categoryName);
                }
                backupLine.append(";");

                //tags
                cursorValue = cursor.getString(5);
                if(cursorValue != null && !cursorValue.isEmpty()) {
                    //drop leading and trailing bars
                    if(cursorValue.charAt(0) == '|') {
                        cursorValue = cursorValue.substring(1);
                    }
                    if(cursorValue.charAt(cursorValue.length()-1) == '|') {
                        cursorValue = cursorValue.substring(0, cursorValue.length()-1);
                    }
                    cursorValue = cursorValue.replace("|", ", ").replace(";", "_");

                    backupLine.append(cursorValue);
                }
                backupLine.append(";");

                //imgPath
                cursorValue = cursor.getString(6);
                if(cursorValue != null) backupLine.append(cursorValue);
                backupLine.append(";");

                //modification date
                backupLine.append(AppUtils.formatDateTime(AppUtils.parseDateTimeKey(cursor.getLong(7)))).append(";");

                notes.add(backupLine.toString());
                cursor.moveToNext();
            }

            cursor.close();
            // Writing to a chosen uri needs API level 19. Otherwise the lines go to a file named
            // from the backup_file_csv string plus ".csv", and success is reported without
            // checking the write.
            if (fileUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if(FileUtils.writeToUri(context, fileUri, notes)) {
                    defaultReturn = "-1";
                }
            } else {
                FileUtils.writeToFile(context, notes, context.getString(R.string.backup_file_csv)+".csv");
                defaultReturn = "-1";
            }
        } catch (Exception se) {
            se.printStackTrace();
        }

        return defaultReturn;
    }

    // replace null img paths and types with empty strings
    public void clearNullPaths() {
        database = QuoteDatabase.this.getWritableDatabase();
        database.execSQL("UPDATE Note SET imgPath = '' WHERE imgPath IS NULL");
        database.execSQL("UPDATE Note SET mediaType = '' WHERE mediaType IS NULL");
    }

    public void clearPoster(long noteId) {
        database = QuoteDatabase.this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only the isPoster flag is reset; the stored posterOptions text is kept.
        values.put("isPoster", 0);
        database.update("Note", values, "_id = ?", new String[]{String.valueOf(noteId)});
    }

    void insertUriPermission(Attachment attachment) {
        database = QuoteDatabase.this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uri", attachment.getUriText());
        values.put("noteId", attachment.getNoteId());
        values.put("type", attachment.getKind());
        values.put("tableId", attachment.getTableId());
        database.insert("UriPermissions", null, values);
    }

    private void deleteUriPermission(String uriText, int tableId, long noteId) {
        //delete just one entry, other notes may use the same uri
        database = QuoteDatabase.this.getWritableDatabase();
        // The LIMIT 1 subquery deletes at most one matching row. Example: two records for the same
        // uri and note 5 leave one behind.
        String sql_del = "DELETE FROM UriPermissions WHERE _id IN  (SELECT _id FROM UriPermissions WHERE uri = ? AND tableId = " + tableId + " AND noteId = " + noteId + " LIMIT 1);";
        database.execSQL(sql_del, new Object[]{uriText});
    }

    /**
     * With resetAll on API 19 or higher, each stored uri's permission is released on the device
     * first, ignoring any SecurityException. In every case all records are then deleted.
     */
    void clearUriPermissions(Context context, boolean resetAll) {
        database = QuoteDatabase.this.getWritableDatabase();
        if (resetAll && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //release permissions on device when clearing all from the database
            SqlQueryBuilder sqb = new SqlQueryBuilder(new String[]{"uri"}, "UriPermissions");
            Cursor qCursor = database.rawQuery(sqb.getSql(), null);
            qCursor.moveToFirst();
            String uriText;

            while(!qCursor.isAfterLast()){
                uriText = qCursor.getString(0);
                try {
                    context.getContentResolver().releasePersistableUriPermission(Uri.parse(uriText), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException se) {
                }
                qCursor.moveToNext();
            }

            qCursor.close();
        }

        String sql_del = "DELETE FROM UriPermissions";
        database.execSQL(sql_del);
    }

    //true when no stored permission refers to the uri
    boolean isUriUnused(String uriText) {
        database = QuoteDatabase.this.getReadableDatabase();
        SqlQueryBuilder sqb = new SqlQueryBuilder(countColumn, "UriPermissions");
        sqb.addWhere("uri = ?");
        Cursor qCursor = database.rawQuery(sqb.getSql(), new String[]{uriText});
        qCursor.moveToFirst();
        int count = 0;
        if(!qCursor.isAfterLast()){
            count = qCursor.getInt(0);
        }

        qCursor.close();
        return count == 0;
    }

    public void resetModifiedDates() {
        database = QuoteDatabase.this.getWritableDatabase();
        // The key for 0 is built by AppUtils.toKey and concatenated into the statement, so every
        // note gets the same modified value.
        String sql = "UPDATE Note SET datetimeModified = " + AppUtils.toKey(0L, true);
        database.execSQL(sql);
    }

    //returns "missing/checked" when media files are missing, else an empty string
    String checkMediaFiles(Context context) {
        database = QuoteDatabase.this.getReadableDatabase();
        SqlQueryBuilder sqb = new SqlQueryBuilder(mediaColumns, "Note");
        sqb.addWhere("imgPath NOT NULL");
        sqb.setLimit(-1);

        Cursor qCursor = database.rawQuery(sqb.getSql(), null);
        qCursor.moveToFirst();
        int count = 0;
        int total = 0;
        String ten = String.valueOf(10);
        String legacy = String.valueOf(0);
        String paths;
        String types;
        String[] uriArray;
        String[] typeArray;

        while(!qCursor.isAfterLast()){
            paths = qCursor.getString(0);
            types = qCursor.getString(1);

            // An empty path string is skipped, so rows that hold an empty path do not count.
            if(!paths.isEmpty()) {
                uriArray = paths.split("\\|");
                typeArray = null;
                if(types != null && !types.isEmpty()) {
                    typeArray = types.split("\\|");
                }

                for (int i = 0; i < uriArray.length; i++) {
                    if (typeArray != null && !"".equals(typeArray[i]) && !legacy.equals(typeArray[i])) {
                        if (ten.equals(typeArray[i])) {
                            //check image at path
                            if (!ImageUtils.createMiniThumbnail(context, uriArray[i], Integer.parseInt(typeArray[i]))) {
                                count++;
                            }
                            total++;
                        }
                    } else {
                        if (!ImageUtils.createThumbnail(context, uriArray[i])) {
                            count++;
                        }
                        total++;
                    }
                }
            }
            qCursor.moveToNext();
        }

        qCursor.close();

        // The result is empty when nothing failed. Otherwise it is the number of failed checks,
        // then a slash, then the number of checks made.
        return count > 0 ? count+"/"+total : "";
    }

}
