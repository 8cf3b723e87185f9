/*
 * Shows a consent text from a raw resource in a dialog and stores the answer as a boolean in
 * private shared preferences, which hasConsent reads back. scheduleConsentCheck waits 500 ms on
 * the handler, then either shows the dialog or, when consent is already stored, calls the
 * activity's setupMenu directly. Accepting saves true and can also build the menu. Declining saves
 * false and finishes the activity.
 */
package ralvefen.nasc.doug.ralvefen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import setget.batrep.R;

public class ConsentManager {
    MainActivity activity;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, which is
     * onCreate's main thread, so the delayed check runs on the UI thread.
     */
    Handler handler = new Handler();
    public ConsentManager(MainActivity act) {
        activity = act;
    }

    /**
     * Each country appears twice, once as its two-letter and once as its three-letter ISO 3166
     * code.
     */
    ArrayList<String> euCountries = new ArrayList<String>(Arrays.asList("AT", "AUT", "BE", "BEL", "BG", "BGR",
            "HR","HRV","CY","CYP","CZ","CZE","DK","DNK","EE","EST","FI","FIN","FR","FRA","DE","DEU","GR","GRC",
            "HU","HUN","IS","ISL","IE","IRL","IT","ITA","LV","LVA","LI","LIE","LT","LTU","LU","LUX","MT","MLT",
            "NL","NLD","NO","NOR","PL","POL","PT","PRT","RO","ROU","SK","SVK","SI","SVN","ES","ESP","SE","SWE",
            "GB","GBR"));

    /**
     * The check runs 500 ms after this call. When no consent is stored, the dialog is shown with
     * setupOnAccept true, so its accept button is what leads to setupMenu.
     */
    public void scheduleConsentCheck(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run(){
                if (!hasConsent()) {
                    showConsentDialog("NO, Leave.", "YES, Continue.", true);
                }else
                    activity.setupMenu();
            }
        }, 500);
    }

    /**
     * The caller chooses both button labels. The menu's revoke button passes setupOnAccept false,
     * so accepting there only saves consent and leaves the current screen as it is.
     */
    public void showConsentDialog(String negativeText, String positiveText, final boolean setupOnAccept){
        // Any exception from reading the resource or building the dialog is caught below and
        // dropped, and then no dialog appears.
        try {
            InputStream inputStream = activity.getResources().openRawResource(R.raw.consent);
            String message = "";

            // The buffer is sized by available() and filled by a single read. The bytes become the
            // message in the platform default charset.
            byte[] tempbytes = new byte[inputStream.available()];
            inputStream.read(tempbytes);
            message = new String(tempbytes);
            inputStream.close();


            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(activity.getString(R.string.app_name));
            // With cancelable off, back and outside touches cannot dismiss the dialog, so the user
            // must press one of the two buttons.
            builder.setCancelable(false);
            TextView tv = new TextView(activity);
            tv.setPadding(5, 0, 4, 0);
            tv.setGravity(Gravity.CENTER);
            tv.setText(message);
            final SpannableString s =
                    new SpannableString(message);
            // Linkify turns web URLs in the text into clickable spans, and LinkMovementMethod
            // makes the TextView pass taps on to them.
            Linkify.addLinks(s, Linkify.WEB_URLS);
            tv.setText(s);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            builder.setView(tv);

            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveConsent(false);
                    activity.finish();
                }
            });

            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveConsent(true);
                    if(setupOnAccept)
                        activity.setupMenu();
                }});

            builder.show();
        }catch (Exception ex){}
    }

    public void saveConsent(boolean accepted){
        SharedPreferences prefs = activity.getSharedPreferences("GDPR", activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("OKTERMO", accepted);
        // commit writes synchronously, so a hasConsent call made right afterwards already sees the
        // new value.
        ed.commit();
    }

    /**
     * Defaults to false when nothing was ever saved, so on a first launch the dialog is shown.
     */
    public boolean hasConsent(){
        SharedPreferences prefs = activity.getSharedPreferences("GDPR", activity.MODE_PRIVATE);
        return prefs.getBoolean("OKTERMO", false);
    }
}
