/*
 * Fetches from a remote service a small JSON description of which dictionary to download, giving
 * its version number and file location, which callers read through DBsrc. getJSONObject reads the
 * whole response into one string and parses it. getDB picks a language-specific endpoint from the
 * device locale and sends a hash of the first Google account name, while getDBDefault asks a fixed
 * default endpoint.
 */
package mobile.erudit.me.scrabblehelper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class EruditApi {
    /**
     * Keeps the parsed JSON; both getters throw JSONException when "version" or "url" is missing
     * or has the wrong type.
     */
    public static class DBsrc{

        JSONObject jsonObject;

        public DBsrc(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        public int getVersion() throws Exception{
            return this.jsonObject.getInt("version");
        }
        public String getUrl() throws Exception{
            return this.jsonObject.getString("url");
        }
    }

    public static JSONObject getJSONObject(String address) throws Exception{
        URL url = new URL(address);
        InputStream content = (InputStream) url.getContent();
        InputStreamReader inputStreamReader = new InputStreamReader(content);
        BufferedReader br_normal = new BufferedReader(inputStreamReader);

        // Lines are joined with no separator, which keeps valid JSON parseable because line breaks
        // between tokens are only whitespace.
        StringBuilder words_long = new StringBuilder("");
        try {
            String bigline = br_normal.readLine();
            while(bigline!=null){
                words_long.append(bigline);
                bigline = br_normal.readLine();
            }
        } finally {
            br_normal.close();
            inputStreamReader.close();
            content.close();
        }
        // Throws JSONException when the response text is not a single JSON object.
        return new JSONObject(words_long.toString());
    }

    public static DBsrc getDB(Context c) throws Exception{
        AccountManager manager = (AccountManager) c.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] list = manager.getAccounts();
        // "NONE" is used when no account of type com.google exists, and its hash is then sent in
        // place of an account name's hash.
        String account = "NONE";
        for (Account a: list){
            if(a.type.equals("com.google")){
                account=a.name;
                break;
            }
        }
        Log.w("Accaunts:", "getDB: "+Arrays.toString(list));
        // Only the hashCode of the account name goes into the query, and the path segment is the
        // language code of the default Locale, such as "ru" or "en".
        return new DBsrc(getJSONObject("http://api.example/api/"+Locale.getDefault().getLanguage()+"/index.php?token=YOUR_API_TOKEN&account="+account.hashCode()));
    }
    public static DBsrc getDBDefault() throws Exception{
        return new DBsrc(getJSONObject("http://api.example/api/def/index.php?token=YOUR_API_TOKEN"));
    }
}
