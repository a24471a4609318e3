/*
 * Not a real check but a manual entry point. It serves the lists straight from stubs/data and
 * starts the app. It then runs one search with the tiles and mask system properties, which are
 * empty when unset, and prints each result line followed by the About screen text.
 */
package mobile.erudit.me.scrabblehelper;

import android.widget.TextView;

import dictionaryserver.DictionaryServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Запуск приложения как у пользователя с русским языком устройства:
 * mvn test -Dtest=RunApp -Dtiles=оар -Dmask=к2т
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class RunApp {
    @Test
    public void run() throws Exception {
        DictionaryServer server = new DictionaryServer(Paths.get("stubs/data"));
        server.start();
        MainActivity a = AppDriver.start();
        for (String line : AppDriver.search(a, System.getProperty("tiles", ""), System.getProperty("mask", ""))) {
            System.out.println(line);
        }
        System.out.println(((TextView) AppDriver.about(a).findViewById(R.id.textView)).getText());
        server.stop();
    }
}
