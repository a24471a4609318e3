/*
 * Holds a dictionary word with its score and implements the search's matching rules. doFilter
 * stores the word, tiles and mask in the static SharedValues cache, then checks length, mask regex
 * and tile coverage in that order, returning null at the first failed check. In the tiles string
 * "0" is a blank that covers any letter. In the mask, a leading number limits how many letters may
 * come before the pattern, a trailing number how many may follow, and each inner number stands for
 * that many unknown letters. SharedValues keeps values derived from tiles and mask between calls
 * and clears them only when a different tiles or mask string object arrives.
 */
package mobile.erudit.me.scrabblehelper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Word {
    private static final String TAG = "Word";
    private String src;
    private int price;
    /**
     * leftP takes the leading number of a mask, rightP the trailing one, allP every run of digits,
     * and starsP each blank tile "0".
     */
    private static final Pattern leftP = Pattern.compile("^(\\d+)");
    private static final Pattern rightP = Pattern.compile("(\\d+)$");
    private static final Pattern allP = Pattern.compile("(\\d+)");
    private static final Pattern starsP = Pattern.compile("0");

    public Word(String src, Context c) {
        this.src = src;
        // The price is computed once here from the app resources and never changes afterwards.
        price = getPrice(this.src, c);
    }

    /**
     * возвращает цену слова
     */
    public int getPrice() {
        return this.price;
    }

    /**
     * ... слово (цена)
     */
    @Override
    public String toString() {
        return src + " ("+price+")";
    }

    /**
     * составляет цену слово по заданной из ресурсов системы. При любой ошибке возвращает 1
     * @param word слово которое надо оценить
     */
    public static int getPrice(String word, Context c){
        int i = 0;
        try {
            String[] keys = c.getResources().getStringArray(R.array.price_keys);
            int[] vals = c.getResources().getIntArray(R.array.price_values);
            // Splitting on "" gives single characters; an empty first element, if present, is
            // skipped by the length check.
            for (String ch: word.split("")){
                if(ch.length()==0)continue;
                // The price is the sum of price_values at the position of each letter in
                // price_keys; binarySearch needs price_keys sorted, and a letter not found gives a
                // negative index, so the exception makes the whole price 1.
                i+=vals[Arrays.binarySearch(keys,ch)];
            }
        }catch (Exception e){
            i=1;
        }
        return i;
    }

    /**
     * Compiled from a string resource on the first doSlovarFilter call and reused afterwards.
     */
    private static Pattern wordsPattern;

    public static String doSlovarFilter(String src, Context context) {
        if(wordsPattern==null)wordsPattern=Pattern.compile(context.getResources().getString(R.string.wordsPattern));
        String res = src.toLowerCase();
        // Every match of the resource pattern is removed from the lowercased word.
        res = wordsPattern.matcher( res ).replaceAll("");
        // заменим Ё на Е для удобства
        res= res.replace('ё','е').trim();
        return res;
    }

    //буфер для ускорения функций
    private static SharedValues sharedValues = new SharedValues();
    /**
     * проверка фильтры на соответствие. вернет null если слово не проходит
     * @param src проверяемое слово
     * @param chars тайлы
     */
    public static String doFilter(String src, String chars, String mask) {
        // update compares strings by reference, so passing the same tiles and mask objects for
        // each word of a search reuses every cached value.
        sharedValues.update(src,chars,mask);
        // The length check uses only cached numbers, so it runs before the regex match and the
        // per-letter tile check.
        if (!fitsLength()) {
           src=null;
        }else if (!fitsMask()) {
            src = null;
        }else if (!fitsTiles()) {
            src = null;
        }
        return src;
    }

    /**
     * Проверка на вхождение в задуманное множество
     */
    private static boolean fitsTiles() {
        // With no tiles, letters are not limited by the tile set and only the length and mask
        // checks decide.
        if(sharedValues.chars.length()==0) // допустимо одностороннее вхождение ( начало и конец могут только быть )
            return true;
        // буфер со всеми тайлами и маской исключая звездочки
        int stars = sharedValues.getStars();
        // Example: tiles "ab0" and mask "x" give chars "abx" and one blank, so "baxc" passes, with
        // b, a and x taken from chars and c covered by the blank.
        String chars = sharedValues.chars.replace("0","")+sharedValues.getRealMask();
        // просматриваем каждую букву по отдельности относительно
        String[] wordChars = sharedValues.word.split("");
        for (int i = 0;i<wordChars.length;i++) {
            String bukva = wordChars[i];
            if(bukva.trim().length()==0)continue;
            // сначала чем из глобального набора
            // потом пытаемся закрыть звдездой
            if(chars.length()!=0 && chars.indexOf(bukva)>=0){
                // replaceFirst removes one occurrence, so each tile or mask letter can be used
                // only once.
                chars=chars.replaceFirst(bukva,"");
            }else{
                // Once the blanks are used up, a letter with no remaining tile rejects the word.
                if(stars<=0)return false;
                stars--;
            }
        }
        return true;
    }
    private static boolean fitsMask() {
        // matches() tests the whole word against the built pattern, so extra letters outside the
        // prefix and postfix allowances fail.
        return sharedValues.getRealMaskPattern().matcher(sharedValues.word).matches();
    }

    /**
     * Repeats rep as many times as num says, for example ("3", ".") gives "...".
     */
    private static String join(String num, String rep){
        String ret = "";
        for(int i = 0;i<Integer.parseInt(num);i++){
            ret+=rep;
        }
        return ret;
    }

    /**
     * Проверка длины слова с учетом маски
     */
    public static boolean fitsLength() {
        // An empty word never fits, whatever the mask is.
        if (sharedValues.word.length() == 0)
            return false;
        //получить минимальное и максимальное ожидаемое значение зная маску
        //real* -- без участия с-маски
        int realSizeMin = sharedValues.getMin();
        int maxByTiles =  sharedValues.getMaxByTiles();
        //с учетом маски
        int maxSizeLeft = sharedValues.getLeftSymbols();
        int maxSizeRight = sharedValues.getRightSymbols();
        // Example: tiles "ab" and mask "к2т" give min 4 (two fixed letters plus 2), maxByTiles 4 +
        // 2 - 2 = 4 and maxByMask 4 + 7 + 7 = 18, so only 4-letter words pass.
        int maxByMask = realSizeMin + maxSizeLeft+maxSizeRight;

        // The tighter of the two limits is kept, because a word must fit both the tiles and the
        // mask.
        int size_max=maxByTiles>maxByMask?maxByMask:maxByTiles;
        if (sharedValues.word.length() < realSizeMin ||
                sharedValues.word.length() > size_max
                ) return false;

        return true;
    }

    private static int getValueFromArrayWithDefault(String[] arr, int pos, int def){
        // Returns def for a null array, a missing position, a blank entry or text that does not
        // parse as an int.
        if(arr!=null && arr.length>pos && arr[pos]!=null && arr[pos].trim().length()>0){
            try{
                return Integer.parseInt(arr[pos]);
            }catch (Exception e){
                //parse error
            }
        }
        return def;
    }
    /**
     * The verbose form also logs the input and pattern before collecting matches.
     */
    private static String[] getRegEx(String words, Pattern regex, boolean verbose){
        if(verbose)
            Log.w(TAG, "getRegEx: words:"+words+"; p:"+regex);
        return getRegEx(words, regex);

    }
    /**
     * Collects every match in order, for example allP on "к2т10" gives ["2", "10"].
     */
    private static String[] getRegEx(String words, Pattern regex){
        List<String> l = new ArrayList<String>();
        Matcher m = regex.matcher(words);
        while (m.find())
            l.add(m.group(0));
        return l.toArray(new String[0]);
    }

    /**
     * Cache shared by all doFilter calls; -1, and -2 for leftS and rightS, mark a value not yet
     * computed since the last change of tiles or mask.
     */
    private static class SharedValues{
        private int leftS = -2;
        private int rightS = -2;

        String word;
        String chars;
        String mask;
        String realMask;
        String[] maskInnerNumbers;
        String[] left;
        String[] right;
        private Pattern realMaskPattern;
        private int min = -1;
        private int stars = -1;
        private int maxByTiles = -1;
        private int maskStars = -1;

        public void update(String word, String chars, String mask) {
            if(word != this.word){
                this.word = word;
            }
            // A tiles change clears the blank count, the tile maximum and the compiled pattern,
            // since each of them reads chars.
            if(chars != this.chars){
                this.chars = chars;
                stars = -1;
                maxByTiles = -1;
                realMaskPattern=null;
            }
            // A mask change clears every value derived from the mask, including the pattern and
            // the tile maximum that depend on it.
            if(mask != this.mask){
                this.mask=mask;
                left=null;
                right=null;
                leftS=-2;
                rightS=-2;
                realMask = null;
                maskInnerNumbers = null;
                min=-1;
                maxByTiles=-1;
                maskStars=-1;
                realMaskPattern=null;
            }

        }

        public String[] getLeftArr(){
            if (left==null)
                left = Word.getRegEx(mask, Word.leftP);
            return left;
        }

        public String[] getRightArr(){
            if (right==null)
                right = Word.getRegEx(mask, Word.rightP);
            return right;
        }

        public int getLeftSymbols() {
            if(leftS==-2)
                leftS= Word.getValueFromArrayWithDefault(getLeftArr(),0,7);
            return leftS;
        }

        public int getRightSymbols() {
            if(rightS==-2)
                rightS=Word.getValueFromArrayWithDefault(getRightArr(),0,7);
            return rightS;
        }

        public String getRealMask() {
            String out = mask;
            if (realMask==null) {
                if (getLeftArr().length>0)
                    out = out.substring(getLeftArr()[0].length(), out.length());
                if (getRightArr().length>0 && out.length()>0)
                    out = out.substring(0, out.length() - getRightArr()[0].length());
                realMask = out;
            }
            return realMask;
        }

        public String[] getMaskInnerNumbers() {
            if (maskInnerNumbers==null){
                maskInnerNumbers = Word.getRegEx(getRealMask(), Word.allP, true);
            }
            return maskInnerNumbers;
        }


        public int getStars() {
            if(stars==-1){
                // Counts each "0" in the tiles as one blank.
                stars = Word.getRegEx(chars,Word.starsP).length;
            }
            return stars;
        }

        public int getMin() {
            if(min==-1){
                // A blank mask gives a minimum length of 0.
                if(Word.sharedValues.mask.trim().length()>0)
                    min=Word.allP.matcher(getRealMask()).replaceAll("").length()+getMaskStars();
                else
                    min=0;
            }
            return min;
        }
        public int getMaxByTiles(){
            if(maxByTiles==-1) {
                // Tiles can fill the inner gaps and add letters beyond them, so the maximum is min
                // plus the tile count minus the letters already counted for the gaps.
                maxByTiles = getMin() + chars.length() - getMaskStars();
            }
            return maxByTiles;
        }
        public int getMaskStars(){
            if (maskStars==-1) {
                int stars = 0;
                String[] innerArr = Word.sharedValues.getMaskInnerNumbers();
                for (String s : innerArr) {
                    // Each inner number counts as that many letters, for example ["2", "3"] gives
                    // 5.
                    stars += Integer.parseInt(s);
                }
                maskStars = stars;
            }
            return maskStars;
        }
        public Pattern getRealMaskPattern() {
            if(realMaskPattern==null) {
                String realMask = getRealMask();
                // With no core mask, the word can be any 1 to n characters when a blank is
                // present, and otherwise only tile letters, for example tiles "аб" give
                // "[аб]{1,2}".
                if (realMask.length() == 0) {
                    //если совпадение с тайлами есть значит устраивает любое вхождение повторенное
                    if (Word.sharedValues.chars.indexOf("0") >=0) {
                        realMask = ".{1," + Word.sharedValues.chars.length() + "}";
                    } else {
                        //иначе только комбинации из этих тайлов
                        realMask = "[" + Word.sharedValues.chars + "]{1," + Word.sharedValues.chars.length() + "}";
                    }
                } else {
                    String[] fromReplace = Word.sharedValues.getMaskInnerNumbers();
                    if (fromReplace.length>0) {
                        if (Word.sharedValues.chars.indexOf("0") >= 0) {
                            String[] toReplase = new String[fromReplace.length];
                            for (int t = 0; t < fromReplace.length; t++) {
                                toReplase[t] = Word.join(fromReplace[t], ".");
                            }
                            // Each inner number becomes that many wildcards, for example "к2т"
                            // becomes "к..т" when a blank is among the tiles, or "к[аб][аб]т" for
                            // tiles "аб" without one.
                            realMask = TextUtils.replace(realMask, fromReplace, toReplase).toString();
                        } else {
                            String[] toReplase = new String[fromReplace.length];
                            for (int t = 0; t < fromReplace.length; t++) {
                                toReplase[t] = Word.join(fromReplace[t], "[" + Word.sharedValues.chars + "]");
                            }
                            realMask = TextUtils.replace(realMask, fromReplace, toReplase).toString();
                        }
                    }
                }
                //prefix & postfix
                String prefix = "^.{0," + getLeftSymbols() + "}";
                String postfix = ".{0," + getRightSymbols() + "}$";
                //create pattern
                realMaskPattern = Pattern.compile(prefix + realMask + postfix);
            }
            return realMaskPattern;
        }
    }
}
