/*
 * Shows the about screen: it fills placeholders in the layout text with a fixed program version
 * and with the dictionary version and word count that DBHelper.onCreate saves under "DBPREF".
 * Tapping the support button opens the support page in whatever app handles it.
 */
package mobile.erudit.me.scrabblehelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView tv = findViewById(R.id.textView);
        // Both values fall back to 0 until a dictionary load has completed and committed them, so
        // a fresh install shows 0 for version and size.
        int ver = getApplicationContext().getSharedPreferences("DBPREF",Context.MODE_PRIVATE).getInt("db.version",0);
        int size = getApplicationContext().getSharedPreferences("DBPREF",Context.MODE_PRIVATE).getInt("db.size",0);
        Log.e("TAG", "onCreate: "+getApplication().getApplicationInfo());
        // Placeholders are swapped by plain text replacement on the layout's string, so a
        // placeholder missing from that string is simply left as it is.
        tv.setText(tv.getText().toString().replace("|po.version|","0.1.2").replace("|base.version|",ver+"").replace("|base.size|",""+size));


        Button b = findViewById(R.id.podderjkaButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uriUrl = Uri.parse("http://donate.example/support");
                // ACTION_VIEW with the parsed link lets the system choose the app that opens it.
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w("ABOUT", "onDestroy: DESTROYED ABOUT APP");
    }

}
