/*
 * Stores a reading diary in a local SQLite database with three tables: books, shelves, and
 * per-book notes kept in the THREAD table. A single shared manager comes from getInstance. Nearly
 * every public operation opens a fresh helper and writable connection, runs its statements, and
 * closes it again, so no connection is kept between calls. Free text goes through
 * StoredText.encode on the way in and StoredText.decode on the way out. File locations are stored
 * in FileManager's relative form and turned back into real paths when read. The nested helper
 * creates the version 7 schema or rebuilds older tables in place.
 */
package net.dranotro.reading_diary.application.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import app.util.BookTextNormalizer;
import app.util.StoredText;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.common.data.BookNote;
import net.dranotro.reading_diary.application.common.data.BookShelf;

/**
 * Most public methods are synchronized on the one instance, so their open, query and close cycles
 * run one at a time. touchBookUpdateTime, ensureDatabase and addBook are not synchronized; addBook
 * reaches the database only through the synchronized insertBookRow.
 */
public class DatabaseManager {

    /**
     * Replaced on every openDatabase call, after the previous helper has been closed.
     */
    private DatabaseHelper helper;
    /**
     * Connection from the most recent openDatabase call. Methods that use it without opening it,
     * such as touchBookUpdateTime and fillShelfStats, assume a caller has opened it and not yet
     * closed it.
     */
    private SQLiteDatabase database;
    /**
     * The context from the first getInstance call. It is handed to each new helper and to the
     * FileManager path lookups.
     */
    private Context context;

    private static DatabaseManager instance;
    
    /**
     * The order of this array fixes the cursor indexes that cursorToBook reads, from seq at 0 to
     * rating at 10. Any reorder or new column must be mirrored there. Every book list query
     * selects with this array.
     */
    public static final String[] BOOK_ALL_COLUMNS = {
        "seq", "title", "author", "uri", "cur_page", "total_pages", 
        "read_start", "read_end", "update_time", "book_shelf_seq",
        "rating"
    };
    
    private DatabaseManager(Context context) {
        this.context = context;
    }
    
    /**
     * Creates the instance on the first call only, so the context passed on any later call is
     * ignored.
     */
    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    // Schema management is handled by DatabaseHelper.
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        private static final String DATABASE_NAME = "READING_DIARY";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open. onUpgrade
         * migrates step by step only when the new version is 7; for any other value it drops and
         * recreates all three tables.
         */
        private static final int DATABASE_VERSION = 7;
        
        /**
         * Held weakly so the helper does not keep the context alive. createShelfTable falls back
         * to a literal name once the reference has been cleared.
         */
        private WeakReference<Context> contextRef; 
        
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            contextRef = new WeakReference<Context>(context);
        }
        
        /**
         * SQLiteOpenHelper calls this when the database file has no version yet. The column lists
         * match the tables the rebuild methods produce, so fresh and upgraded databases end with
         * the same schema. createShelfTable must run after the tables exist; its own create
         * statement then does nothing and it only adds the default shelf.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            final String BOOK_SHELF_COLUMNS 
                = "seq integer primary key autoincrement, " + 
                      "title varchar(100) not null, " +
                      "color integer";
            // update_time is filled from Calendar milliseconds. read_start and read_end use 0 to
            // mean unset, and the reading, finished and unstarted book lists select on those
            // zeros.
            final String BOOK_COLUMNS
                = "seq integer primary key autoincrement, " + 
                      "title varchar(100) not null, " +
                      "author varchar(50) not null, " + 
                      "uri text, " + 
                      "cur_page integer, " + 
                      "total_pages integer, " + 
                      "read_start integer, " + 
                      "read_end integer, " + 
                      "update_time integer, " + 
                      "book_shelf_seq integer, " + 
                      "rating integer";
            // A note belongs to a book only through book_seq; no foreign key is declared, so
            // removing a book does not remove its notes.
            final String THREAD_COLUMNS
                = "seq integer primary key autoincrement, " + 
                      "book_seq integer, " +
                      "contents text, " +
                      "uris text, " +
                      "time integer, " +
                      "page integer";
                
            db.execSQL("create table if not exists BOOK_SHELF (" + BOOK_SHELF_COLUMNS + ")");
            db.execSQL("create table if not exists BOOK (" + BOOK_COLUMNS + ")");
            db.execSQL("create table if not exists THREAD (" + THREAD_COLUMNS + ")");
            createShelfTable(db);
        }
        
        // Creates the shelf table if missing and inserts the default shelf (seq 0).
        private void createShelfTable(SQLiteDatabase db) {
            
            String defaultBookShelfName;
            Context context;
            
            // The shelf name comes from the app's string resources while the context is still
            // reachable, and from the fixed fallback otherwise.
            context = contextRef.get();
            if (context != null) {
                defaultBookShelfName = context.getString(R.string.left_menu_default_bookshelf);
            } else {
                defaultBookShelfName = "default";
            }

            // The if-not-exists guard lets this run whether or not the shelf table was already
            // created, as it is when called from onCreate.
            db.execSQL("create table if not exists BOOK_SHELF (" +
                  "seq integer primary key autoincrement, " +
                  "title varchar(100) not null, " +
                  "color integer" +
                  ")");

            int r = 255;
            int g = 255;
            int b = 0;
            // seq is set to 0 explicitly. The progress and update-time rebuilds write 0 into
            // book_shelf_seq, so migrated books land on this shelf. Color.rgb packs the three
            // components into an opaque color int, and later AUTOINCREMENT inserts get larger seq
            // values.
            String sql = "INSERT INTO BOOK_SHELF (seq, title, color) VALUES (0, ?, " 
                + Color.rgb(r, g, b) + ")";
            // The name is bound as an argument, so quotes in a translated name do not end an SQL
            // string literal.
            db.execSQL(sql, new Object[] { defaultBookShelfName });
        }
        
        /**
         * Rebuilds BOOK with every version 7 column but keeps only seq, title, author and uri from
         * the old table. The other columns get constants: cur_page 0, total_pages -1, read_start,
         * read_end and update_time 0, shelf 0 and rating 0. Because read_start and read_end are
         * both 0, every migrated book shows up in getUnstartedBooks afterwards.
         */
        private void rebuildBookTableAddProgress(SQLiteDatabase db) {
            
            String sql;

            sql = "create table if not exists BOOK_2 (" +
                  "seq integer primary key autoincrement, " + 
                  "title varchar(100) not null, " +
                  "author varchar(50) not null, " + 
                  "uri text, " + 
                  "cur_page integer, " + 
                  "total_pages integer, " + 
                  "read_start integer, " + 
                  "read_end integer, " + 
                  "update_time integer, " + 
                  "book_shelf_seq integer, " +
                  "rating integer" + 
                  ")";
            db.execSQL(sql);

            String columns 
                = "seq, title, author, uri, cur_page, total_pages, read_start, " +
                  "read_end, update_time, book_shelf_seq, rating";
            String select 
                = "seq, title, author, uri, 0, -1, 0, 0, 0, 0, 0";

            // Copy first, then drop the old table, then rename. Dropping before the copy would
            // lose the rows, and BOOK_2 can only take the name BOOK once BOOK is gone.
            sql = "INSERT INTO BOOK_2 (" + columns + ") SELECT " + select + " FROM BOOK";
            db.execSQL(sql);
            sql = "DROP TABLE BOOK";
            db.execSQL(sql);
            sql = "ALTER TABLE BOOK_2 RENAME TO BOOK";
            db.execSQL(sql);
        }
        
        /**
         * Keeps the progress columns cur_page through read_end, so the old BOOK must already have
         * them. update_time, book_shelf_seq and rating are set to 0. With update_time 0, these
         * books sort after any book touched later in lists ordered by update_time DESC.
         */
        private void rebuildBookTableAddUpdateTime(SQLiteDatabase db) {
            
            String sql;

            sql = "create table if not exists BOOK_2 (" +
                  "seq integer primary key autoincrement, " + 
                  "title varchar(100) not null, " +
                  "author varchar(50) not null, " + 
                  "uri text, " + 
                  "cur_page integer, " + 
                  "total_pages integer, " + 
                  "read_start integer, " + 
                  "read_end integer, " + 
                  "update_time integer, " + 
                  "book_shelf_seq integer, " +
                  "rating integer" + 
                  ")";
            db.execSQL(sql);

            String columns 
                = "seq, title, author, uri, cur_page, total_pages, read_start, " +
                  "read_end, update_time, book_shelf_seq, rating";
            String select 
                = "seq, title, author, uri, cur_page, total_pages, read_start, read_end, 0, 0, 0";

            sql = "INSERT INTO BOOK_2 (" + columns + ") SELECT " + select + " FROM BOOK";
            db.execSQL(sql);
            sql = "DROP TABLE BOOK";
            db.execSQL(sql);
            sql = "ALTER TABLE BOOK_2 RENAME TO BOOK";
            db.execSQL(sql);
        }
        
        /**
         * Copies every column including update_time and book_shelf_seq, so the old table must
         * already have both. Only rating is filled with the constant 0.
         */
        private void rebuildBookTableAddShelfAndRating(SQLiteDatabase db) {
            
            String sql;

            sql = "create table if not exists BOOK_2 (" +
                  "seq integer primary key autoincrement, " + 
                  "title varchar(100) not null, " +
                  "author varchar(50) not null, " + 
                  "uri text, " + 
                  "cur_page integer, " + 
                  "total_pages integer, " + 
                  "read_start integer, " + 
                  "read_end integer, " + 
                  "update_time integer, " + 
                  "book_shelf_seq integer, " +
                  "rating integer" + 
                  ")";
            db.execSQL(sql);

            String columns 
                = "seq, title, author, uri, cur_page, total_pages, read_start, " +
                  "read_end, update_time, book_shelf_seq, rating";
            String select 
                = "seq, title, author, uri, cur_page, total_pages, read_start, read_end, update_time, book_shelf_seq, 0";

            sql = "INSERT INTO BOOK_2 (" + columns + ") SELECT " + select + " FROM BOOK";
            db.execSQL(sql);
            sql = "DROP TABLE BOOK";
            db.execSQL(sql);
            sql = "ALTER TABLE BOOK_2 RENAME TO BOOK";
            db.execSQL(sql);
        }
        
        /**
         * Rebuilds THREAD with a page column. Existing notes are copied unchanged and each one
         * gets page -1.
         */
        private void rebuildThreadTableAddPage(SQLiteDatabase db) {
            
            String sql;
            
            sql = "create table if not exists THREAD_2 (" + 
                  "seq integer primary key autoincrement, " + 
                  "book_seq integer, " +
                  "contents text, " +
                  "uris text, " +
                  "time integer, " +
                  "page integer" + 
                  ")";
            db.execSQL(sql);

            String columns = "seq, book_seq, contents, uris, time, page";
            String select = "seq, book_seq, contents, uris, time, -1";
            
            sql = "INSERT INTO THREAD_2 (" + columns + ") SELECT " + select + " FROM THREAD";
            db.execSQL(sql);
            sql = "DROP TABLE THREAD";
            db.execSQL(sql);
            sql = "ALTER TABLE THREAD_2 RENAME TO THREAD";
            db.execSQL(sql);
        }
        
        /**
         * Exactly one branch of the else-if chain runs when the target is 7: the first one whose
         * bound is above oldVersion. Example: from version 5, only the update-time rebuild and the
         * default shelf run. From version 3, the progress rebuild already creates every version 7
         * column, so the update-time rebuild is skipped. The note rebuild runs only for old
         * versions below 5.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            
            Log.e(
                "DBManager", 
                "Upgrading database from version " + oldVersion +
                " to " + newVersion + ", which will destroy all old data");

            if (newVersion == 7) {
                if (oldVersion < 4) {
                    rebuildBookTableAddProgress(db);
                    rebuildThreadTableAddPage(db);
                    createShelfTable(db);
                } else if (oldVersion < 5) {
                    rebuildThreadTableAddPage(db);
                    rebuildBookTableAddUpdateTime(db);
                    createShelfTable(db);
                } else if (oldVersion < 6) {
                    rebuildBookTableAddUpdateTime(db);
                    createShelfTable(db);
                } else if (oldVersion < 7) {
                    // The version 6 branch copies book_shelf_seq as it is and inserts no default
                    // shelf.
                    rebuildBookTableAddShelfAndRating(db);
                }
            } else {
                String sql;
                sql = "DROP TABLE IF EXISTS BOOK_SHELF";
                db.execSQL(sql);
                sql = "DROP TABLE IF EXISTS BOOK";
                db.execSQL(sql);
                sql = "DROP TABLE IF EXISTS THREAD";
                db.execSQL(sql);
                onCreate(db);
            }
        }
    }
    
    // Open a database.
    private void openDatabase() {
        // Closing the earlier helper first means each operation works through one new helper.
        // getWritableDatabase then runs onCreate or onUpgrade when the file is missing or older
        // than DATABASE_VERSION.
        closeDatabase();
        helper = new DatabaseHelper(context);
        database = helper.getWritableDatabase();
    }
    
    // Close a database.
    private void closeDatabase() {
        // Closing the helper closes the connection it handed out, so the database field must not
        // be used again until the next openDatabase.
        if (helper != null) helper.close();
    }
    
    /**
     * The table name is concatenated into the SQL, so callers pass only the fixed names BOOK and
     * BOOK_SHELF. count(*) returns a single row; the zero fallback covers a cursor that has no
     * first row.
     */
    private int countRows(String tableName) {
        
        openDatabase();

        String sql = "select count(*) from " + tableName;
        Cursor cursor = database.rawQuery(sql, null);
        
        if (!cursor.moveToFirst()) {
            cursor.close();
            closeDatabase();
            return 0;
        }
        
        int count = cursor.getInt(0);
        
        cursor.close();
        closeDatabase();
        return count;
    }

    /**
     * The uri is stored in FileManager's relative form for book files, and cursorToBook resolves
     * it back. seq is left out, so inserts get a new AUTOINCREMENT key and updates keep the
     * existing one. rating is a float put into an integer column: under SQLite integer affinity
     * 4.0 is stored as 4 while 3.5 stays a real, and getFloat reads both back.
     */
    private ContentValues createBookValues(
        String title, String author, String uri, int curPage, int totalPages, 
        long readStart, long readEnd, long updateTime, int bookShelfSeq, float rating) {

        ContentValues values = new ContentValues();
        String relativeUri = FileManager.relativePathFor(uri, FileManager.PathType.BOOK);

        values.put("title", title);
        values.put("author", author);
        values.put("uri", relativeUri);
        values.put("cur_page", curPage);
        values.put("total_pages", totalPages);
        values.put("read_start", readStart);
        values.put("read_end", readEnd);
        values.put("update_time", updateTime);
        values.put("book_shelf_seq", bookShelfSeq);
        values.put("rating", rating);
        
        return values;
    }
    
    /**
     * Expects title and author already normalized and encoded, as addBook prepares them. The new
     * row's seq is not returned.
     */
    private synchronized void insertBookRow(
        String title, String author, String uri, int curPage, int totalPages, 
        long readStart, long readEnd, long updateTime, int bookShelfSeq, float rating) {
        
        openDatabase();
        
        ContentValues values = createBookValues(
            title, author, uri, curPage, totalPages, 
            readStart, readEnd, updateTime, bookShelfSeq, rating);

        database.insert("BOOK", null, values);
        closeDatabase();
    }

    /**
     * Uses the current database field without opening it, so it must run between a caller's
     * openDatabase and closeDatabase, as insertThread, updateThread and deleteThread do. Setting
     * update_time to now moves the book to the front of every book list ordered by update_time
     * DESC.
     */
    public void touchBookUpdateTime(int bookSeq) {
        ContentValues values = new ContentValues();
        long currentTime = Calendar.getInstance().getTimeInMillis();

        values.put("update_time", currentTime);
        // The quoted seq still matches the integer column because SQLite applies the column's
        // integer affinity to the text literal; for example, seq = '5' matches row 5. The same
        // holds for the other quoted seq conditions.
        database.update("BOOK", values, "seq = '" + bookSeq + "'", null);
    }
    
    /**
     * Inserts a new row even when a shelf with the same title and color already exists;
     * findBookShelf then returns the one with the highest seq.
     */
    public synchronized void insertBookShelf(String title, int color) {
        
        openDatabase();
        
        ContentValues values = new ContentValues();

        // Shelf titles pass through StoredText.encode before storage. Readers pass them back
        // through StoredText.decode.
        values.put("title", StoredText.encode(title));
        values.put("color", color);

        database.insert("BOOK_SHELF", null, values);
        closeDatabase();
    }
    
    /**
     * Encodes the contents before opening the connection and stores the attachment list through
     * joinPathsCsv. It then updates the owning book's update_time on the same open connection, so
     * adding a note moves that book to the top of update-ordered lists.
     */
    public synchronized void insertThread(int bookSeq, String contents, String uris, long time, int page) {

        String sContents = StoredText.encode(contents);
        
        openDatabase();
        
        ContentValues values = new ContentValues();

        values.put("book_seq", bookSeq);
        values.put("contents", sContents);
        values.put("uris", FileManager.joinPathsCsv(uris));
        values.put("time", time);
        values.put("page", page);

        database.insert("THREAD", null, values);
        touchBookUpdateTime(bookSeq);
        closeDatabase();
    }

    // 책의 uri를 FileManager 기준 상대 경로로 일괄 변환한다.
    public synchronized void convertBookUris() {
        
        openDatabase();
        
        String table = "BOOK";
        String[] columns = new String[] {
            "seq", "uri"
        };
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;

        // Reads every book's seq and uri and rewrites each uri into the relative form from
        // relativePathFor. The loop runs at most getCount times and stops early once moveToNext
        // fails.
        Cursor cursor = database.query(table, columns, 
            selection, selectionArgs, groupBy, having, orderBy, limit);
        
        if (!cursor.moveToFirst()) {
            cursor.close();
            closeDatabase();
        }

        int recordCount = cursor.getCount();

        for (int i = 1; i <= recordCount; i++) {

            int seq = cursor.getInt(0);
            String uri = cursor.getString(1);

            ContentValues values = new ContentValues();
            String relativeUri = FileManager.relativePathFor(uri, FileManager.PathType.BOOK);

            values.put("uri", relativeUri);
            table = "BOOK";
            String whereClause = "seq = '" + seq + "'";
            String[] whereArgs = null;
            database.update(table, values, whereClause, whereArgs);

            if (!cursor.moveToNext()) break;
        }

        cursor.close();
        closeDatabase();
    }

    // 스레드의 uris 컬럼을 FileManager로 일괄 변환한다.
    public synchronized void convertThreadUris() {

        openDatabase();

        String table = "THREAD";
        String[] columns = new String[] {
            "seq", "uris"
        };
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;

        // The same pass as convertBookUris, for notes: each uris value is rewritten through
        // joinPathsCsv, the function that insertThread and updateThread apply when storing.
        Cursor cursor = database.query(table, columns,
            selection, selectionArgs, groupBy, having, orderBy, limit);

        if (!cursor.moveToFirst()) {
            cursor.close();
            closeDatabase();
        }

        int recordCount = cursor.getCount();

        for (int i = 1; i <= recordCount; i++) {

            int seq = cursor.getInt(0);
            String urisCsv = cursor.getString(1);
            String relativeUris = FileManager.joinPathsCsv(urisCsv);

            ContentValues values = new ContentValues();
            values.put("uris", relativeUris);
            table = "THREAD";
            String whereClause = "seq = '" + seq + "'";
            String[] whereArgs = null;
            database.update(table, values, whereClause, whereArgs);

            if (!cursor.moveToNext()) break;
        }

        cursor.close();
        closeDatabase();
    }

    /**
     * Sets updateTime on the caller's book before copying it, so the caller's object and the
     * returned copy both carry the new time. The bookSeq argument, not a field of book, picks the
     * row. book.category is stored as book_shelf_seq and book.imagePath as the uri.
     */
    public synchronized Book updateBook(int bookSeq, Book book) {

        book.updateTime = Calendar.getInstance().getTimeInMillis();
        Book newBook = new Book(book);
        
        // Title and author pass through BookTextNormalizer.normalize and then StoredText.encode
        // before storage. The returned copy gets StoredText.decode of the stored value, not the
        // caller's original text.
        String title = StoredText.encode(BookTextNormalizer.normalize(book.title));
        String author = StoredText.encode(BookTextNormalizer.normalize(book.author));
        
        openDatabase();
        ContentValues values = createBookValues(
            title, author, book.imagePath, book.currentPage, book.totalPages, 
            book.startDate, book.finishDate, book.updateTime, book.category, book.rating);

        database.update("BOOK", values, "seq = '" + bookSeq + "'", null);
        closeDatabase();

        newBook.title = StoredText.decode(title);
        newBook.author = StoredText.decode(author);
        
        return newBook;
    }
    
    /**
     * Writes only title and color. The shelf's own seq picks the row, and its stats fields are not
     * stored.
     */
    public synchronized void updateBookShelf(BookShelf bookShelf) {
        
        openDatabase();
        
        ContentValues values = new ContentValues();

        values.put("title", StoredText.encode(bookShelf.title));
        values.put("color", bookShelf.color);

        database.update("BOOK_SHELF", values, "seq = '" + bookShelf.seq + "'", null);
        closeDatabase();
    }
    
    /**
     * Both book_seq and seq must match, so a note's seq paired with another book's seq updates
     * nothing. The book's update_time is touched while the connection is still open, whether or
     * not a note row matched.
     */
    public synchronized void updateThread(int bookSeq, int seq, String contents, String uris, long time, int page) {

        String sContents = StoredText.encode(contents);
        
        openDatabase();

        ContentValues values = new ContentValues();

        values.put("contents", sContents);
        values.put("uris", FileManager.joinPathsCsv(uris));
        values.put("time", time);
        values.put("page", page);

        int currentBookSeq = bookSeq;
        int currentSeq = seq;
        database.update(
            "THREAD", 
            values, 
            "book_seq = '" + currentBookSeq + "' and seq = '" + currentSeq + "'", 
            null
        );

        touchBookUpdateTime(bookSeq);
        closeDatabase();
    }

    /**
     * Removes only the BOOK row. Its notes stay in THREAD until deleteThreadsOfBook is called with
     * the same seq.
     */
    public synchronized void deleteBook(int bookSeq) {
        
        openDatabase();

        database.delete("BOOK", "seq = '" + bookSeq + "'", null);
        closeDatabase();
    }
    
    /**
     * The argument is matched against BOOK_SHELF.seq. Books whose book_shelf_seq holds that value
     * keep it after the shelf row is gone.
     */
    public synchronized void deleteBookShelf(int bookSeq) {
        
        openDatabase();

        database.delete("BOOK_SHELF", "seq = '" + bookSeq + "'", null);
        closeDatabase();
    }
    
    /**
     * Deletes by both keys, then touches the book's update_time before closing, as insertThread
     * and updateThread do.
     */
    public synchronized void deleteThread(int bookSeq, int seq) {
        
        openDatabase();

        database.delete("THREAD", "book_seq = '" + bookSeq + "' and seq = '" + seq + "'", null);
        touchBookUpdateTime(bookSeq);
        closeDatabase();
    }
    
    /**
     * Unlike deleteThread, this leaves the book's update_time unchanged.
     */
    public synchronized void deleteThreadsOfBook(int bookSeq) {
        
        openDatabase();

        database.delete("THREAD", "book_seq = '" + bookSeq + "'", null);
        closeDatabase();
    }

    /**
     * 데이터베이스가 참조하는 책 파일 경로 Set을 반환한다.
     */
    public synchronized Set<String> getBookFilePaths() {
        Set<String> paths = new HashSet<>();

        openDatabase();

        String table = "BOOK";
        String[] columns = new String[] {
            "uri"
        };
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;

        Cursor cursor = database.query(table, columns, 
            selection, selectionArgs, groupBy, having, orderBy, limit);

        if (!cursor.moveToFirst()) {
            cursor.close();
        }

        int recordCount = cursor.getCount();

        for (int i = 1; i <= recordCount; i++) {
            String uri = cursor.getString(0);
            // Each stored relative uri is resolved through resolveFilesPath. The HashSet collapses
            // books that share a file into a single path.
            String absPath = FileManager.resolveFilesPath(context, uri);
            paths.add(absPath);
            if (!cursor.moveToNext()) break;
        }

        cursor.close();
        closeDatabase();

        return paths;
    }

    public synchronized Set<String> getThreadFilePaths() {
        Set<String> paths = new HashSet<>();

        openDatabase();

        String table = "THREAD";
        String[] columns = new String[] {
            "uris"
        };
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;

        Cursor cursor = database.query(table, columns,
            selection, selectionArgs, groupBy, having, orderBy, limit);

        if (!cursor.moveToFirst()) {
            cursor.close();
        }

        int recordCount = cursor.getCount();

        for (int i = 1; i <= recordCount; i++) {
            String relativeUrisCsv = cursor.getString(0);
            // resolveAppPaths turns each note's stored uris value into a collection of paths, and
            // all of them are merged into one set, so a file attached to several notes appears
            // once.
            paths.addAll(FileManager.resolveAppPaths(context, relativeUrisCsv));
            if (!cursor.moveToNext()) break;
        }

        cursor.close();
        closeDatabase();

        return paths;
    }

    /**
     * Counts every book on every shelf; no shelf filter applies.
     */
    public synchronized int getBookCount() {
        return countRows("BOOK");
    }
    
    /**
     * Shelves come back ordered by seq, so the default shelf with seq 0 is first when it exists.
     * Stats are filled before closeDatabase because fillShelfStats queries through the open
     * connection.
     */
    public synchronized List<BookShelf> getBookShelves() {
        
        openDatabase();

        String table = "BOOK_SHELF";
        String[] columns = new String[] {
            "seq", "title", "color"
        };
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "seq ASC";
        String limit = null;
        Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        List<BookShelf> bookShelves = readBookShelves(cursor);
        cursor.close();
        
        for (BookShelf bookShelf : bookShelves) {
            fillShelfStats(bookShelf);
        }
        
        closeDatabase();
        
        return bookShelves;
    }
    
    // Fills the shelf's book count and its latest update time.
    private void fillShelfStats(BookShelf bookShelf) {
        
        String table;
        String[] columns;
        String selection;
        String[] selectionArgs;
        String groupBy;
        String having;
        String orderBy;
        String limit;

        table = "BOOK";
        columns = new String[]{ "update_time" };
        selectionArgs = null;
        groupBy = null;
        having = null;
        // Ordering by update_time DESC makes the first row the newest. Example: books on the shelf
        // with update times 100, 300 and 200 give bookCount 3 and lastUpdateTime 300.
        orderBy = "update_time DESC";
        limit = null;
        
        selection = "book_shelf_seq = " + bookShelf.seq;
                
        Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        
        if (!cursor.moveToFirst()) {
            cursor.close();
            bookShelf.bookCount = 0;
            bookShelf.lastUpdateTime = 0;
        }
        
        bookShelf.bookCount = cursor.getCount();
        
        // A shelf with no books gets lastUpdateTime 0, the same value migrated books carry in
        // update_time.
        if (bookShelf.bookCount > 0) {
            bookShelf.lastUpdateTime = cursor.getLong(0);
        } else {
            bookShelf.lastUpdateTime = 0;
        }

        cursor.close();
    }
    
    public synchronized int getBookShelfCount() {
        return countRows("BOOK_SHELF");
    }
    
    /**
     * A negative bookShelfSeq adds no shelf filter, so books from every shelf are returned.
     * queryText is not part of the SQL; readBooks applies it to each decoded row.
     */
    public synchronized List<Book> getBooks(int bookShelfSeq, String queryText) {
        
        openDatabase();

        String table = "BOOK";
        String[] columns = BOOK_ALL_COLUMNS;
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "update_time DESC";
        String limit = null;
        
        List<String> filters = new ArrayList<String>();
        
        if (bookShelfSeq >= 0) {
            filters.add("book_shelf_seq = " + bookShelfSeq);
        }
        
        if (filters.size() > 0) {
            selection = TextUtils.join(" AND ", filters);
        }
        
        Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        List<Book> bookList = readBooks(cursor, queryText);
        cursor.close();

        closeDatabase();
        
        return bookList;
    }

    /**
     * Column indexes follow BOOK_ALL_COLUMNS. When findExistingPath finds a file for the stored
     * uri, imagePath becomes that file's absolute path; otherwise the stored value is kept, so
     * callers may get either form.
     */
    private Book cursorToBook(Cursor cursor) {

        int seq = cursor.getInt(0);
        String title = cursor.getString(1);
        String author = cursor.getString(2);
        String sTitle = StoredText.decode(title);
        String sAuthor = StoredText.decode(author);
        String uri = cursor.getString(3);
        int curPage = cursor.getInt(4);
        int totalPages = cursor.getInt(5);
        long readStart = cursor.getLong(6);
        long readEnd = cursor.getLong(7);
        long updateTime = cursor.getLong(8);
        int bookShelfSeq = cursor.getInt(9);
        float rating = cursor.getFloat(10);
        
        File realFile = FileManager.findExistingPath(context, uri, FileManager.PathType.BOOK);
        String imagePath = (realFile != null) ? realFile.getAbsolutePath() : uri;
        
        return new Book(imagePath, sTitle, sAuthor, curPage, totalPages, readStart, readEnd, updateTime, bookShelfSeq, seq, rating);
    }
    
    /**
     * Leaves the cursor open for the caller to close. A null or empty queryText keeps every row;
     * otherwise Book.matches decides per book, working on the decoded title and author.
     */
    private List<Book> readBooks(Cursor cursor, String queryText) {
        List<Book> books = new ArrayList<>();

        if (!cursor.moveToFirst()) {
            return books;
        }

        int recordCount = cursor.getCount();

        for (int i = 1; i <= recordCount; i++) {
            Book book = cursorToBook(cursor);

            if (TextUtils.isEmpty(queryText) || book.matches(queryText)) {
                books.add(book);
            }

            if (!cursor.moveToNext()) break;
        }

        return books;
    }

    /**
     * Builds shelves without stats. getBookShelves fills them in afterwards, while the connection
     * is still open.
     */
    private List<BookShelf> readBookShelves(Cursor cursor) {
        List<BookShelf> bookShelves = new ArrayList<>();
        
        if (!cursor.moveToFirst()) {
            return bookShelves;
        }
        
        int recordCount = cursor.getCount(); 
        for (int i = 1; i <= recordCount; i++) {
            
            int seq = cursor.getInt(0);
            String title = StoredText.decode(cursor.getString(1));
            int color = cursor.getInt(2);
            BookShelf bookShelf = new BookShelf(seq, title, color);
            
            bookShelves.add(bookShelf);
            
            if (!cursor.moveToNext()) break;
        }
        
        return bookShelves;
    }
    
    /**
     * Returns null when no shelf has this seq; otherwise the shelf comes back with its book count
     * and newest update time already filled.
     */
    public synchronized BookShelf getBookShelf(int bookShelfSeq) {

        openDatabase();
        
        String table = "BOOK_SHELF";
        String[] columns = new String[] {
            "title", "color"
        };
        String selection = "seq = " + bookShelfSeq;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;
        Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        
        if (!cursor.moveToFirst()) {
            cursor.close();
            closeDatabase();
            return null;
        }

        String title = StoredText.decode(cursor.getString(0));
        int color = cursor.getInt(1);
        BookShelf bookShelf = new BookShelf(bookShelfSeq, title, color);
        
        cursor.close();
        
        fillShelfStats(bookShelf);
        closeDatabase();
        
        return bookShelf;
    }
    
    /**
     * When several shelves share a title and color, the one with the highest seq is returned. The
     * title is matched in its stored StoredText.encode form, but the returned shelf carries the
     * caller's plain title and no stats.
     */
    public synchronized BookShelf findBookShelf(String title, int color) {

        openDatabase();
        
        String table = "BOOK_SHELF";
        String[] columns = new String[] {
            "seq"
        };
        String sTitle = StoredText.encode(title);
        // The encoded title is bound as an argument, while the int color is concatenated into the
        // selection.
        String selection = "title = ? and color = " + color;
        String[] selectionArgs = new String[] { sTitle };
        String groupBy = null;
        String having = null;
        String orderBy = "seq DESC";
        String limit = null;
        Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        
        BookShelf bookShelf = null;
        
        if (cursor.moveToFirst()) {
            int seq = cursor.getInt(0);
            bookShelf = new BookShelf(seq, title, color);
        }

        cursor.close();
        
        closeDatabase();
        
        return bookShelf;
    }
    
    /**
     * Both keys must match, and null means there is no such note. The attachment list is whatever
     * findExistingNotePaths returns for the stored uris text, not the raw stored value.
     */
    public synchronized BookNote getThread(int bookSeq, int seq) {

        String table;
        String[] columns;
        String selection;
        String[] selectionArgs;
        String groupBy;
        String having;
        String orderBy;
        String limit;

        openDatabase();
        
        table = "THREAD";
        columns = new String[] {
            "contents", "uris", "time", "page"
        };
        selection = "book_seq = '" + bookSeq + "' and seq = '" + seq + "'";
        selectionArgs = null;
        groupBy = null;
        having = null;
        orderBy = null;
        limit = null;
        Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        
        if (!cursor.moveToFirst()) {
            cursor.close();
            closeDatabase();
            return null;
        }

        int recordCount = cursor.getCount();
        if (recordCount == 0) {
            return null;
        }
        
        String contents = StoredText.decode(cursor.getString(0));
        String uris = cursor.getString(1);
        long time = cursor.getLong(2);
        int page = cursor.getInt(3);

        List<String> uriList = FileManager.findExistingNotePaths(context, uris);
        BookNote bookNote = new BookNote(bookSeq, contents, uriList, time, seq, page);
        
        cursor.close();
        
        closeDatabase();
        
        return bookNote;
    }
    
    /**
     * order is appended after "time " unchanged, so callers pass an SQL direction such as ASC or
     * DESC. An empty string leaves SQLite's default ascending order.
     */
    public synchronized List<BookNote> getThreads(int bookSeq, String order) {

        String table;
        String[] columns;
        String selection;
        String[] selectionArgs;
        String groupBy;
        String having;
        String orderBy;
        String limit;
        
        openDatabase();

        List<BookNote> bookNotes = new ArrayList<BookNote>();
        
        table = "THREAD";
        columns = new String[] {
            "seq", "contents", "uris", "time", "page"
        };
        selection = "book_seq = '" + bookSeq + "'";
        selectionArgs = null;
        groupBy = null;
        having = null;
        orderBy = "time " + order;
        limit = null;
        Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        
        if (!cursor.moveToFirst()) {
            cursor.close();
            closeDatabase();
            return bookNotes;
        }

        int recordCount = cursor.getCount();
        for (int i = 1; i <= recordCount; i++) {
            
            int seq = cursor.getInt(0);
            String contents = StoredText.decode(cursor.getString(1));
            String uris = cursor.getString(2);
            long time = cursor.getLong(3);
            int page = cursor.getInt(4);

            List<String> uriList = FileManager.findExistingNotePaths(context, uris);
            bookNotes.add(new BookNote(bookSeq, contents, uriList, time, seq, page));
            
            if (!cursor.moveToNext()) break;
        }
        
        cursor.close();
        closeDatabase();
        return bookNotes;
    }

    /**
     * A book counts as reading when read_start is set and read_end is still 0. A negative
     * bookShelfSeq again means all shelves.
     */
    public synchronized List<Book> getReadingBooks(int bookShelfSeq, String queryText) {

        openDatabase();

        String table = "BOOK";
        String[] columns = BOOK_ALL_COLUMNS;

        String selection 
            = "read_start > 0 and " + 
              "read_end = 0";

        if (bookShelfSeq >= 0) {
            selection += " and book_shelf_seq = " + bookShelfSeq;
        }

        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "update_time DESC";
        String limit = null;

        Cursor cursor = database.query(
            table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        List<Book> bookList = readBooks(cursor, queryText);
        cursor.close();

        closeDatabase();

        return bookList;
    }
    
    /**
     * Any positive read_end counts as finished whatever read_start holds, so a book with only an
     * end time appears here and not among the unstarted books.
     */
    public synchronized List<Book> getFinishedBooks(int bookShelfSeq, String queryText) {

        openDatabase();

        String table = "BOOK";
        String[] columns = BOOK_ALL_COLUMNS;

        String selection = "read_end > 0";

        if (bookShelfSeq >= 0) {
            selection += " and book_shelf_seq = " + bookShelfSeq;
        }

        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "update_time DESC";
        String limit = null;

        Cursor cursor = database.query(
            table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        List<Book> bookList = readBooks(cursor, queryText);
        cursor.close();

        closeDatabase();

        return bookList;
    }
    
    // 주어진 기간 내에 쓴 스레드의 시간 컬럼들만을 가져 온다.
    public synchronized List<Long> getThreadTimes(long from, long to) {

        List<Long> times = new ArrayList<Long>();

        openDatabase();
        
        String table;
        boolean distinct;
        String[] columns;
        String selection;
        String[] selectionArgs;
        String groupBy;
        String having;
        String orderBy;
        String limit;

        distinct = true;
        table = "THREAD";
        columns = new String[] {
            "time"
        };
        // The range is half-open: with from 1000 and to 2000, a note at 1000 is included and one
        // at 2000 is not. distinct makes notes written in the same millisecond appear once.
        selection = "time >= " + from + " and time < " + to;
        selectionArgs = null;
        groupBy = null;
        having = null;
        orderBy = "time ASC";
        limit = null;
        Cursor cursor = database.query(
            distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        if (!cursor.moveToFirst()) {
            cursor.close();
            closeDatabase();
            return times;
        }

        int recordCount = cursor.getCount();
        for (int i = 0; i < recordCount; i++) {
            
            long time = cursor.getLong(0);
            times.add(time);
            
            if (!cursor.moveToNext()) break;
        }
        
        cursor.close();
        closeDatabase();
        return times;
    }

    // Unstarted books.
    public synchronized List<Book> getUnstartedBooks(int bookShelfSeq, String queryText) {

        openDatabase();

        String table = "BOOK";
        String[] columns = BOOK_ALL_COLUMNS;

        // Both read_start and read_end must be 0, the values the progress rebuild writes, so books
        // from that migration are listed here.
        String selection 
            = "read_start = 0 and " + 
              "read_end = 0";

        if (bookShelfSeq >= 0) {
            selection += " and book_shelf_seq = " + bookShelfSeq;
        }

        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "update_time DESC";
        String limit = null;

        Cursor cursor = database.query(
            table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        List<Book> bookList = readBooks(cursor, queryText);
        cursor.close();

        closeDatabase();

        return bookList;
    }
    
    /**
     * Opening runs onCreate or onUpgrade as needed. Closing right after leaves the file at the
     * current schema with no connection held.
     */
    public void ensureDatabase() {

        // Ensure that the DB is created.
        openDatabase();
        closeDatabase();
    }
    
    /**
     * Not synchronized itself; insertBookRow takes the lock. The caller's book gets the new
     * updateTime. The stored text is normalized and then encoded, so a later read returns the
     * decoded normalized text rather than the original. The new row's seq is not written back to
     * book.
     */
    public void addBook(Book book) {

        String title = BookTextNormalizer.normalize(book.title);
        String author = BookTextNormalizer.normalize(book.author);
        String sTitle = StoredText.encode(title);
        String sAuthor = StoredText.encode(author);

        book.updateTime = Calendar.getInstance().getTimeInMillis();
        
        insertBookRow(
            sTitle, sAuthor, book.imagePath, book.currentPage, book.totalPages, 
            book.startDate, book.finishDate, book.updateTime, book.category, book.rating);
    }
}
