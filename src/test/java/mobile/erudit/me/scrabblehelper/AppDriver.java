/*
 * Drives the app under Robolectric the way a user would and is shared by AppTest and RunApp.
 * Background threads run for real while the main looper is paused, so every wait goes through
 * waitFor. waitFor alternates short real sleeps with advancing the main looper until a condition
 * holds. start waits for the dictionary helper to exist, and search clicks and then waits for the
 * progress bar to leave the VISIBLE state.
 */
package mobile.erudit.me.scrabblehelper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Ведёт приложение как пользователь: запуск, поиск, «О программе». Общий для тестов и RunApp. */
class AppDriver {

    /** крутит главный поток (и его часы), пока фоновая работа не даст результат */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Two-minute deadline; after it the test fails with an AssertionError instead of hanging.
        long end = System.currentTimeMillis() + 120000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("не дождались");
            Thread.sleep(10);
            // The real sleep gives worker threads time to run. idleFor then runs the main-thread
            // tasks they posted and moves the looper clock 50 ms, so delayed tasks come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Drains what is left, so the caller sees the UI after the last posted update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** запускает MainActivity, как её запускает Android, и ждёт словарь */
    static MainActivity start() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Times out if loading fails, because dbHelper then stays null; such tests build the
        // activity directly.
        waitFor(() -> a.dbHelper != null);
        return a;
    }

    static void click(MainActivity a, String tiles, String mask) {
        ((EditText) a.findViewById(R.id.tiles)).setText(tiles);
        ((EditText) a.findViewById(R.id.mask)).setText(mask);
        a.findViewById(R.id.searchButton).performClick();
    }

    static List<String> search(MainActivity a, String tiles, String mask) throws Exception {
        click(a, tiles, mask);
        // Relies on the progress bar being visible while a search runs.
        waitFor(() -> a.findViewById(R.id.progBar).getVisibility() != View.VISIBLE);
        return shown(a);
    }

    static List<String> shown(MainActivity a) {
        ListView lv = a.findViewById(R.id.result);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            lines.add(lv.getAdapter().getItem(i).toString());
        }
        return lines;
    }

    static AboutActivity about(MainActivity a) {
        a.findViewById(R.id.aboutButton).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    }
}
