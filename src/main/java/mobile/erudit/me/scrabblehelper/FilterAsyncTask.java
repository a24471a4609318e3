/*
 * Searches the local dictionary in the background for words that fit the player's tiles and mask,
 * showing partial results while it scans and the sorted list at the end. doInBackground reads the
 * words table in pages, passes each word to Word.doFilter and wraps matches in Word objects. At
 * most once a second it publishes a copy of the matches, which onProgressUpdate copies into
 * listWords before notifying the result ListView's adapter. onPostExecute puts in the final
 * matches sorted by price, or shows a connection error when the search failed. The Activity must
 * be a MainActivity, whose cancel flag stops the scan.
 */
package mobile.erudit.me.scrabblehelper;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilterAsyncTask extends AsyncTask<String, MyPublish, List<Word>> {
    private static final String TAG = "FilterAsyncTask";

    private Filter[] filters;
    private List<Word> listWords;
    private Activity c;
    private DBHelper dbHelper;
    private ProgressBar pb;

    /**
     * The task refills listWords and then notifies the adapter of R.id.result, so what appears on
     * screen depends on that adapter showing this same list.
     */
    public FilterAsyncTask(Activity mainActivity, DBHelper dbHelper, List<Word> listWords) {
        c = mainActivity;
        this.dbHelper = dbHelper;
        this.listWords = listWords;
        pb = c.findViewById(R.id.progBar);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pb.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(List<Word> words) {
        // A null result means an exception ended the background scan; the list is then left empty
        // and a Toast reports the error.
        pb.setVisibility(View.INVISIBLE);
        listWords.clear();
        ListView lv = c.findViewById(R.id.result);
        if(words!=null) {
            listWords.addAll(words);
        }else{
            Toast.makeText(c,R.string.connectionError,Toast.LENGTH_LONG).show();
        }
        ((ArrayAdapter)lv.getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onProgressUpdate(MyPublish... values) {
        super.onProgressUpdate(values);
        ListView lv = c.findViewById(R.id.result);
        listWords.clear();
        // values[0] holds a snapshot copy, so the background thread keeps adding to its own list
        // without touching the one being displayed.
        listWords.addAll(values[0].getList());
        ((ArrayAdapter)lv.getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected List<Word> doInBackground(String... params) {
        // params[0] holds the tiles and params[1] the mask; both must be passed to execute.
        String chars = params[0];
        String mask = params[1];


        List<Word> words = new ArrayList<>();
        Cursor cursor = null;
        try {
            //сбросили отмену один раз на весь поиск, чтобы отмена остановила и следующие порции
            ((MainActivity) c).resetCanceled();
            // перебираем словарь порциями по 20000 слов
            for (int pos = 0; pos < 10; pos++) {
                // At most 10 pages of 20000 rows are read, so no more than 200000 words are
                // scanned.
                SQLiteDatabase db = dbHelper.getDB();
                // LIMIT "offset, count" pages through the table, for example pos 2 gives "40000,
                // 20000", the rows after the first 40000.
                cursor = db.query(DBHelper.TABLE_NAME, /* FROM */
                        new String[]{DBHelper.COLUMN_WORD},/* SELECT */
                        null, /* WHERE */
                        null,/* WHERE args */
                        null, /* GROUP BY */
                        null, /* HAVING */
                        null, /* ORDER BY */
                        (pos * 20000) + ", " + 20000/* LIMIT */
                );
                // готовим отлов окончания работы
                boolean end = true;

                //прогресс бар по минимуму
                long last = System.currentTimeMillis();
                // Publishing happens only when more than 1000 ms have passed since the last
                // publish and the match count has changed since then.
                long lastSize = 0;
                //в цикле обрабатоываем пока не выберем все записи или пока не отменят поиск
                while (cursor.moveToNext() && ((MainActivity) c).isNotCanceled()) {
                    // end stays true only when no row was handled in this page, either because the
                    // table is exhausted or because cancellation was seen before the first row;
                    // the outer loop then stops.
                    if (end) end = false; // помечаем что мы начали работу
                    String word = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_WORD));
                    try {
                        // doFilter returns null for a word that fails the length, mask or tile
                        // check, so only matching words are kept.
                        word = Word.doFilter(word, chars, mask);
                        if (word != null) {
                            words.add(new Word(word, c));
                        }

                        //не тыкаем много раз.
                        if (System.currentTimeMillis() > last + 1000 && lastSize != words.size()) {
                            //обновляем инфу выведенную
                            publishProgress(new MyPublish(new ArrayList<>(words)));
                            // A fresh copy of the list is published so the UI never shares the
                            // list this thread keeps appending to.
                            last = System.currentTimeMillis();
                            lastSize = words.size();
                        }
                    } catch (NullPointerException e) {
                    }

                }
                // Each page's cursor is closed before the next query, so only one cursor is open
                // at a time.
                cursor.close();
                if (end) {
                    break;
                }
            }
            // сортируем по цене
            Collections.sort(words, new Comparator<Word>() {
                /*
                 * Сортировка по цене
                 */
                @Override
                public int compare(Word lhs, Word rhs) {
                    // Descending by price: comparing a word worth 7 with one worth 12 gives 12 - 7
                    // = 5, so the 12-point word sorts first.
                    return rhs.getPrice() - lhs.getPrice();
                }
            });
        } catch (Exception e) {
            // Any exception drops all partial results, which makes onPostExecute show the error
            // message.
            if (cursor != null) cursor.close();
            words = null;
        }
        return words;
    }

    private class Filter{

    }
}
