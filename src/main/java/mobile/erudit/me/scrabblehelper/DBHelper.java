/*
 * Builds the local word dictionary in SQLite by downloading a text file whose lines hold
 * comma-separated words. The constructor opens the database at once, so SQLiteOpenHelper runs
 * onCreate, or onUpgrade (which drops the table and reruns onCreate), inside the constructor
 * whenever the stored version differs from the requested one. onCreate fills the table and saves
 * the version and word count into shared preferences. On any failure it sets needUpdateAgain so
 * that onOpen resets the stored version to 0, which forces a rebuild on the next open. The context
 * must be a MainActivity that holds the progBar view.
 */
package mobile.erudit.me.scrabblehelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class DBHelper extends SQLiteOpenHelper implements BaseColumns{
    /**
     * The UNIQUE word column makes duplicate normalised words fail to insert; with CONFLICT_IGNORE
     * in onCreate, the saved size therefore counts distinct words only.
     */
    public static final String DATABASE_CREATE_SCRIPT = "create table "
            + DBHelper.TABLE_NAME + " (" + _ID
            + " integer primary key autoincrement, " + DBHelper.COLUMN_WORD
            + " text not null "
            + " UNIQUE"
            + ");";
    public static final String DATABASE_NAME = "scrabble";
    public static final String TABLE_NAME = "words";
    public static final String COLUMN_WORD = "word";
    private static final String TAG = "DBHelper";
    private Context context;
    private SQLiteDatabase localDB;
    private String databaseUrl;
    private int databaseVersion;
    /**
     * Set only by a failed load in onCreate and consumed by onOpen, which SQLiteOpenHelper calls
     * after onCreate during the same open.
     */
    private boolean needUpdateAgain = false;

    public DBHelper(Context context, int version, String url) throws Exception {
        super(context, DATABASE_NAME, null, version );
        this.context = context;
        this.databaseVersion = version;
        this.databaseUrl = url;
        // Opening here runs onCreate or onUpgrade synchronously on the caller's thread, including
        // the download; that is why the progress bar changes in onCreate are posted to the view
        // rather than made directly.
        localDB = getReadableDatabase();
    }

    public SQLiteDatabase getDB (){
        return localDB;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if(needUpdateAgain){
            // With version 0 stored, the next open sees a mismatch with databaseVersion and calls
            // onUpgrade, which reloads the whole dictionary.
            db.setVersion(0);
            needUpdateAgain = false;
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // ловим пока в UI потоке
        final ProgressBar pb = (ProgressBar) ((MainActivity) context).findViewById(R.id.progBar);
        // показываем прогресс
        pb.post(new Runnable() {
            @Override
            public void run() {
                pb.setVisibility(View.VISIBLE);
            }
        });
        InputStream content = null;
        try {
            URL url = new URL(databaseUrl);
            content = (InputStream) url.getContent();
            InputStreamReader inputStreamReader = new InputStreamReader(content);
            BufferedReader br_normal = new BufferedReader(inputStreamReader);

            // Lines are read one at a time and split on commas, so a single long line holding many
            // words works as well as one word per line.
            String bigline = br_normal.readLine();
            int size = 0;
            // таблица могла остаться от прерванной загрузки
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            db.execSQL(DATABASE_CREATE_SCRIPT);
            while(bigline!=null){
                final String[] split = bigline.split(",");
                for (String line : split) {
                    if(line.trim().length()==0)continue; // только слова не пустые. пустые в скрипте до преобразования в локальной БД!
                    ContentValues values = new ContentValues();
                    // Each token is normalised by Word.doSlovarFilter (lowercased, resource
                    // pattern removed, ё turned into е) before it is stored, so the searches in
                    // FilterAsyncTask compare against normalised text.
                    values.put(COLUMN_WORD, Word.doSlovarFilter(line, context));
                    try {
                        // только уникальные добавляем и считаем, повтор пропускаем
                        if (db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) size++;
                    }catch (Exception e){
                        // A failing insert is only logged; the loop carries on with the next token
                        // and the word is not counted.
                        Log.e("Added Error: ", line+"; "+e.toString());
                    }
                }
                bigline = br_normal.readLine();
            }
            br_normal.close();
            inputStreamReader.close();
            content.close();

            /*Save version*/
            context.getApplicationContext().getSharedPreferences("DBPREF", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("db.version", databaseVersion)
                    .putInt("db.size", size)
                    .commit();
        }
        catch (Throwable e){
            // ставим точечку чтобы при вылете из поправить
            needUpdateAgain=true;
            // переходим в UI поток
            pb.post(new Runnable() {
                @Override
                public void run() {
                    // показываем сообщение в UI
                    Snackbar.make(pb,R.string.connectionError,Snackbar.LENGTH_LONG).setCallback(new Snackbar.Callback(){
                        // Finishing MainActivity only when the Snackbar is dismissed lets the
                        // connection error be read before the screen closes.
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // причесываем GUI и выбрасываем
                            ((MainActivity)context).finish();
                        }
                    }).show();
                }
            });
        } finally {
            // закрываем поток и при ошибке
            try { if (content != null) content.close(); } catch (IOException ignored) { }
            // скрываем полюбому
            pb.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on both success and failure, so the bar never stays visible after a
                    // load attempt.
                    pb.setVisibility(View.INVISIBLE);
                }
            });
        }

        // Also logged after a failed load, because the exception is caught above and not rethrown.
        Log.i(TAG, "DATABASE_CREATE_SCRIPT DONE");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("SQLite", "Обновляемся с версии " + oldVersion + " на версию " + newVersion);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Any upward version change therefore means a full download; onCreate drops the table
        // again, which is harmless after the drop here.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
