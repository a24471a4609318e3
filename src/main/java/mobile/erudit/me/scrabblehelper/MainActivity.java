/*
 * Runs the main screen. A background thread picks a dictionary source and builds the DBHelper
 * while the UI is already usable. Each press of the search button starts a FilterAsyncTask with
 * the tiles and mask text, the current dbHelper and the words list, which is also the list the
 * result ListView shows. A shared cancel flag lets a new search stop one that is still running:
 * the click raises it, and other code reads it through isNotCanceled and clears it through
 * resetCanceled.
 */
package mobile.erudit.me.scrabblehelper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * The same list object backs the result adapter and is handed to every FilterAsyncTask.
     */
    private List<Word> words = new ArrayList<>();
    /**
     * The loading thread writes this and the UI thread reads it, hence volatile. It is null until
     * loading succeeds and stays null if loading fails, so a search started then hands null to
     * FilterAsyncTask.
     */
    volatile DBHelper dbHelper;
    private volatile boolean canceled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((ListView) findViewById(R.id.result)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, words));

        // словарь грузим не в UI потоке: DBHelper при создании БД качает слова
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EruditApi.DBsrc src;
                    try {
                        src = EruditApi.getDB(MainActivity.this);
                    } catch (Exception e) {
                        // для языка устройства словаря нет, берем словарь по умолчанию
                        src = EruditApi.getDBDefault();
                    }
                    // Reached with a source from either lookup; an exception from the default
                    // lookup or from DBHelper itself goes to the outer catch.
                    dbHelper = new DBHelper(MainActivity.this, src.getVersion(), src.getUrl());
                } catch (Exception e) {
                    Log.e(TAG, "словарь недоступен", e);
                    // A Toast has to be shown from the UI thread, not from this worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, R.string.connectionError, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();

        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // новый поиск останавливает текущий
                canceled = true;
                new FilterAsyncTask(MainActivity.this, dbHelper, words).execute(
                        ((EditText) findViewById(R.id.tiles)).getText().toString(),
                        ((EditText) findViewById(R.id.mask)).getText().toString());
            }
        });

        findViewById(R.id.aboutButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
            }
        });
    }

    /**
     * Clears the flag that a search click raises; isNotCanceled then returns true until the next
     * click.
     */
    public void resetCanceled() {
        canceled = false;
    }

    public boolean isNotCanceled() {
        return !canceled;
    }
}
