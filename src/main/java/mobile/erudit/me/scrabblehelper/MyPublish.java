/*
 * Carries one snapshot list of matched words from the background search to onProgressUpdate.
 */
package mobile.erudit.me.scrabblehelper;

import java.util.List;

public class MyPublish {
    List<Word> list;

    public MyPublish(List<Word> words) {
        this.list = words;
    }

    public List<Word> getList() {
        return list;
    }
}
