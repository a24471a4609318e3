/*
 * End-to-end tests of the app against a local DictionaryServer, run under Robolectric with a
 * Russian device locale unless a test overrides it. Before each test the lists in stubs/data are
 * copied into a fresh temporary folder that the server serves. A test can edit, delete or add
 * lists there without affecting other tests, and the server is stopped after each test. Tests
 * drive the app through AppDriver and then check the dictionary database, the DBPREF preferences
 * and the screen.
 */
package mobile.erudit.me.scrabblehelper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dictionaryserver.DictionaryServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class AppTest {
    /**
     * Words expected in the database after the Russian list loads, in stored order; the size of
     * this list is also the expected db.size.
     */
    private static final List<String> RU_1 = Arrays.asList("корт", "крот", "куст", "кнут", "елка", "поллитра", "кот", "карта", "рот");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Path data;
    private DictionaryServer server;

    @Before
    public void startServer() throws Exception {
        data = temp.getRoot().toPath();
        // listFiles returns null when the folder is absent, so the tests must run from the
        // directory that holds stubs/data.
        for (File f : new File("stubs/data").listFiles()) {
            Files.copy(f.toPath(), data.resolve(f.getName()));
        }
        // start also points the JVM HTTP proxy at this server, so the app's own URLs reach it.
        server = new DictionaryServer(data);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DBPREF", Context.MODE_PRIVATE);
    }

    private static List<String> stored(MainActivity a) {
        List<String> words = new ArrayList<>();
        // Ordering by _id makes each comparison check the stored order as well as the content.
        try (Cursor c = a.dbHelper.getDB().rawQuery("select word from words order by _id", null)) {
            while (c.moveToNext()) words.add(c.getString(0));
        }
        return words;
    }

    private static String connectionError() {
        return RuntimeEnvironment.getApplication().getString(R.string.connectionError);
    }

    @Test
    public void firstStartShowsMainScreenAndLoadsDeviceLanguageList() throws Exception {
        MainActivity a = AppDriver.start();
        assertTrue(a.getSupportActionBar().isShowing());
        assertTrue(a.findViewById(R.id.tiles) instanceof EditText);
        assertTrue(a.findViewById(R.id.mask) instanceof EditText);
        assertTrue(a.findViewById(R.id.result) instanceof ListView);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progBar).getVisibility());
        assertEquals(RU_1, stored(a));
        assertEquals(1, prefs().getInt("db.version", 0));
        assertEquals(RU_1.size(), prefs().getInt("db.size", 0));
    }

    @Test
    @Config(qualifiers = "en")
    public void languageWithoutListFallsBackToDefault() throws Exception {
        MainActivity a = AppDriver.start();
        assertEquals(Arrays.asList("дом", "дым", "еж", "северозапад", "крот"), stored(a));
        assertTrue(server.requests.contains("/api/en/index.php"));
        assertEquals(5, prefs().getInt("db.size", 0));
    }

    @Test
    public void sameVersionDownloadsNothingHigherVersionReplacesWords() throws Exception {
        // The first start fills the database. Clearing the request log then shows that a second
        // start at the same version asks only for the index and downloads no list.
        AppDriver.start().finish();
        server.requests.clear();
        assertEquals(RU_1, stored(AppDriver.start()));
        assertEquals(Arrays.asList("/api/ru/index.php"), server.requests);

        // Adding ru-2.txt makes version 2 current. The next start replaces the stored words rather
        // than adding to them, and stores them lowercased with ё as е.
        Files.write(data.resolve("ru-2.txt"), "сыр,Мёд\n".getBytes(UTF_8));
        assertEquals(Arrays.asList("сыр", "мед"), stored(AppDriver.start()));
        assertEquals(2, prefs().getInt("db.version", 0));
        assertEquals(2, prefs().getInt("db.size", 0));
    }

    @Test
    public void unreachableListShowsErrorFinishesAndNextStartRetries() throws Exception {
        Path list = data.resolve("ru-1.txt");
        Path later = data.resolve("later.txt");
        Files.move(list, later);
        // The index still reports version 1, but the list now points at a file that does not
        // exist, so reading it fails and the server answers 500.
        Files.createSymbolicLink(list, later.getFileName().resolveSibling("missing.txt"));
        MainActivity a = AppDriver.start();
        // At start the error shows as a snackbar, and the activity then finishes by itself.
        assertEquals(connectionError(), ((TextView) a.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        AppDriver.waitFor(a::isFinishing);
        // загрузка, оборвавшаяся после создания таблицы, оставляет её с частью слов
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath(DBHelper.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Recreates the table with one stray word. The next start must still end with exactly
            // RU_1 and not keep that row.
            db.execSQL(DBHelper.DATABASE_CREATE_SCRIPT);
            db.execSQL("insert into words (word) values (?)", new Object[]{"сыр"});
        }

        // The symlink now resolves, so the list can be read again.
        Files.move(later, data.resolve("missing.txt"));
        a = AppDriver.start();
        assertFalse(a.isFinishing());
        assertEquals(RU_1, stored(a));
    }

    @Test
    public void searchListsFittingWordsDearestFirst() throws Exception {
        MainActivity a = AppDriver.start();
        // The 0 tile stands for any letter. Results are sorted by price, highest first, and each
        // shows its price in parentheses.
        assertEquals(Arrays.asList("куст (9)", "кнут (8)"), AppDriver.search(a, "ус0", "к2т"));
        // маска из одних цифр - только длина слова
        assertEquals(Arrays.asList("рот (5)"), AppDriver.search(a, "тор", "3"));
    }

    @Test
    public void withoutDictionaryStartAndSearchShowConnectionError() throws Exception {
        // With both the Russian and the default lists gone, loading fails and dbHelper stays null,
        // so AppDriver.start cannot be used here.
        Files.delete(data.resolve("ru-1.txt"));
        Files.delete(data.resolve("def-1.txt"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.waitFor(() -> connectionError().equals(ShadowToast.getTextOfLatestToast()));
        // Resetting the toast record proves that the search itself raised the next toast, not the
        // failed start.
        ShadowToast.reset();
        assertTrue(AppDriver.search(a, "оар", "к2т").isEmpty());
        assertEquals(connectionError(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newSearchStopsRunningOne() throws Exception {
        // две порции по 20000 слов под пустые фишки, корт в третьей
        String letters = "абвгдежзийклмноп";
        StringBuilder list = new StringBuilder();
        // Each i becomes four letters, one for each of its 4-bit digits; for example, i = 4660
        // (0x1234) gives бвгд. This yields 40000 distinct four-letter words, and корт is appended
        // last.
        for (int i = 0; i < 40000; i++) {
            list.append(letters.charAt(i >> 12 & 15)).append(letters.charAt(i >> 8 & 15))
                    .append(letters.charAt(i >> 4 & 15)).append(letters.charAt(i & 15)).append(',');
        }
        Files.write(data.resolve("ru-1.txt"), list.append("корт\n").toString().getBytes(UTF_8));
        final MainActivity a = AppDriver.start();
        AppDriver.click(a, "0000", "");
        // первый поиск начался (сбросил флаг отмены) и идёт по первой порции
        AppDriver.waitFor(a::isNotCanceled);
        // Gives the first search time to get into the long list before the second click raises the
        // cancel flag.
        Thread.sleep(200);
        AppDriver.click(a, "оар", "к2т");
        // первый поиск кончается тем, что успел найти до отмены
        View pb = a.findViewById(R.id.progBar);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-thread tasks one at a time until the bar hides, so the list is checked as the
        // cancelled first search left it, before the second search's result arrives.
        while (pb.getVisibility() == View.VISIBLE) {
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
        }
        // корт comes after all 40000 generated words, so the cancelled search never reached it.
        assertFalse(AppDriver.shown(a).contains("корт (7)"));
        AppDriver.waitFor(() -> AppDriver.shown(a).equals(Arrays.asList("корт (7)")));
    }

    @Test
    public void aboutShowsVersionsAndSupportOpensBrowser() throws Exception {
        AboutActivity about = AppDriver.about(AppDriver.start());
        // The word count of 9 is the size of RU_1.
        assertEquals("Версия программы: 0.1.2\nВерсия словаря: 1\nСлов в словаре: 9",
                ((TextView) about.findViewById(R.id.textView)).getText().toString());
        about.findViewById(R.id.podderjkaButton).performClick();
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://donate.example/support"), browser.getData());
    }
}
