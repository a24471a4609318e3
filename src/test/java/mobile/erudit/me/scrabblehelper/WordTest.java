/*
 * Unit tests of Word's static helpers using the Robolectric application context: letter prices,
 * normalising raw dictionary entries, and the tiles-and-mask filter, where doFilter returns the
 * word when it fits and null when it does not.
 */
package mobile.erudit.me.scrabblehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WordTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void priceIsSumOfLetterValues() {
        assertEquals(7, Word.getPrice("корт", c));
        assertEquals(28, Word.getPrice("съешь", c));
        // These are all 32 letters apart from ё, so 137 is the sum of every priced letter.
        assertEquals(137, Word.getPrice("абвгдежзийклмнопрстуфхцчшщъыьэюя", c));
        // буквы без цены: слово стоит 1
        assertEquals(1, Word.getPrice("ёлка", c));
        assertEquals("корт (7)", new Word("корт", c).toString());
    }

    @Test
    public void dictionaryWordKeepsOnlyRussianLetters() {
        assertEquals("елка", Word.doSlovarFilter("Ёлка-2", c));
        assertEquals("поллитра", Word.doSlovarFilter(" Пол-Литра ", c));
    }

    @Test
    public void filterRules() {
        // только фишки, каждая один раз
        assertEquals("рот", Word.doFilter("рот", "тор", ""));
        // торт needs two т, but the tiles hold only one, and a tile is used once.
        assertNull(Word.doFilter("торт", "тор", ""));
        // 0 - пустая фишка, любая буква
        assertEquals("кот", Word.doFilter("кот", "о0", "к"));
        // After к from the mask, кнут still needs н, у and т, but о0 offers only one blank.
        assertNull(Word.doFilter("кнут", "о0", "к"));
        // число внутри маски - ровно столько свободных клеток
        assertEquals("корт", Word.doFilter("корт", "оар", "к2т"));
        // к2т requires exactly two letters between к and т; кот has one.
        assertNull(Word.doFilter("кот", "оар", "к2т"));
        // число в начале или в конце - не больше стольких букв до или после
        assertEquals("кот", Word.doFilter("кот", "кр", "1от"));
        // A leading 1 allows at most one letter before от, and крот has two.
        assertNull(Word.doFilter("крот", "кр", "1от"));
        assertEquals("кота", Word.doFilter("кота", "ал", "кот1"));
        assertNull(Word.doFilter("котла", "ал", "кот1"));
    }
}
