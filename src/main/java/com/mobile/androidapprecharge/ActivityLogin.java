/*
 * Signs a user in. The Login button sends the typed user ID and password to the server's login
 * page through FetchTask, and XmlParser reads the XML answer. On a "Success" status the
 * credentials and the profile fields listed in SAVED_TAGS are saved, and MainActivity replaces
 * this screen. Any other status shows the server's own message as a toast.
 */
package com.mobile.androidapprecharge;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.vmarecharge.app.R;

import java.net.URLEncoder;

import org.w3c.dom.Element;

// Sign-in: the server's login answer is saved in prefs "MyPrefs" under the keys the home screen reads.
public class ActivityLogin extends AppCompatActivity
{
    /**
     * Pairs of preference key and XML tag under data. For example, the text of the name element is
     * stored as "Name", and a tag missing from the answer is stored as "".
     */
    private static final String[][] SAVED_TAGS = {{"Name", "name"}, {"Email", "email"}, {"Balance", "balance"},
            {"Usertype", "usertype"}, {"color", "color"}, {"news", "news"}, {"AcceptPayment", "AcceptPayment"}};
    EditText userIdText, passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must run before login sends its request, or cookies set by the login answer would not be
        // kept for later requests.
        AppSetup.init();
        userIdText = findViewById(R.id.etUserId);
        passwordText = findViewById(R.id.etPassword);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                login(userIdText.getText().toString(), passwordText.getText().toString());
            }
        });
    }
    private void login(final String username, final String password)
    {
        try
        {
            // Encoding keeps credentials with spaces or symbols from breaking the query: "a b&c"
            // becomes "a+b%26c".
            String FEED_URL = AppUtils.getBaseUrl(this) + "login.aspx?UserName=" + URLEncoder.encode(username, "UTF-8") + "&Password=" + URLEncoder.encode(password, "UTF-8");
            new FetchTask(this, FEED_URL, new ResponseCallback()
            {
                @Override
                public void onResponse(String responseData)
                {
                    try
                    {
                        XmlParser parser = new XmlParser();
                        // With no data element, item(0) is null and the next lookup throws, so
                        // this case ends in onFailure, as unparsable XML does.
                        Element data = (Element) parser.parse(responseData).getElementsByTagName("data").item(0);
                        if ("Success".equals(parser.getChildValue(data, "status")))
                        {
                            SharedPreferences.Editor editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
                            editor.putString("Username", username);
                            editor.putString("Password", password);
                            for (String[] tag : SAVED_TAGS)
                                editor.putString(tag[0], parser.getChildValue(data, tag[1]));
                            // commit writes synchronously, so the values are stored before
                            // MainActivity starts and reads them.
                            editor.commit();
                            startActivity(new Intent(ActivityLogin.this, MainActivity.class));
                            // Finishing removes the login screen, so Back from the home screen
                            // does not return to it.
                            finish();
                        }
                        else
                            Toast.makeText(ActivityLogin.this, parser.getChildValue(data, "message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception ex)
                    {
                        // A parse or lookup failure is reported with the same toast as a failed
                        // fetch.
                        onFailure();
                    }
                }
                @Override
                public void onFailure()
                {
                    Toast.makeText(ActivityLogin.this, "Failed to fetch data!", Toast.LENGTH_SHORT).show();
                }
            }).execute();
        }
        catch (Exception ex)
        {
            // Reached when encoding fails; network errors come back through onFailure instead.
            ex.printStackTrace();
        }
    }
}
