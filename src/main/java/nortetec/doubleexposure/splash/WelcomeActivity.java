/*
 * Acts as the entry screen shown before Splash. When online, it shows a native ad, a grid of
 * promoted apps, a privacy-policy link and a continue button that opens Splash; when offline, it
 * starts Splash straight away. The grid's list comes from a WelcomeAppLoader fetch, from the copy
 * saved in default preferences, or from the static topApps left by an earlier load. The
 * NetworkReceiver registered in startLoading calls retryLoad when connectivity returns, which
 * retries 4 seconds later, and fetchDone keeps a retry from refetching once a fetch has succeeded.
 * Storage permissions are requested in onCreate whatever the connection state.
 */
package nortetec.doubleexposure.splash;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nortetec.doubleexposure.R;

import unnamed.AppGridAdapter;
import unnamed.AppItem;
import unnamed.CommonUtils;
import unnamed.JsonFetcher;

public class WelcomeActivity extends Activity {
    /**
     * These lists are separate from Splash's static lists, but they are saved under the same
     * preference keys.
     */
    public static ArrayList<AppItem> topApps = new ArrayList<AppItem>();
    public static ArrayList<AppItem> bottomApps = new ArrayList<AppItem>();
    static String jsonDataKey = "data";
    static String appNameKey = "app_name";
    static String appLinkKey = "app_link";
    static String appIconKey = "app_icon";
    static String accountLinkKey = "account_link";
    public static String topPrefKey = "applistmain";
    public static String bottomPrefKey = "appgridback";
    GridView appGrid;
    TextView policyText;
    private RelativeLayout continueLayout;
    private AppGridAdapter gridAdapter;
    BroadcastReceiver networkReceiver;
    /**
     * Set to true by startLoading and by the receiver's first event, and cleared once a retry has
     * been scheduled.
     */
    boolean loadPending = false;
    /**
     * Set to true when a fetch returns a JSON object. The delayed retry skips its work while this
     * is true.
     */
    boolean fetchDone = false;
    int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // The offline path never sets a content view or calls startLoading, so appGrid stays
            // null and no receiver is registered.
            if (CommonUtils.isOnline(this)) {
                setContentView(R.layout.welcome_activity);
                LinearLayout adviewer = (LinearLayout) this.findViewById(R.id.adviewer);

                // This repeats the outer check, so the GONE branch runs only if connectivity
                // changes between the two calls.
                if (CommonUtils.isOnline(this)) {
                    adviewer.setVisibility(View.VISIBLE);
                    NativeExpressAdView nativeAdView = (NativeExpressAdView) findViewById(R.id.adView1);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    nativeAdView.loadAd(adRequest);
                } else {
                    adviewer.setVisibility(View.GONE);
                }
                appGrid = (GridView) findViewById(R.id.gridView1);
                continueLayout = (RelativeLayout) findViewById(R.id.txtContinue);
                continueLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(),
                                Splash.class);
                        // Continue opens Splash with CLEAR_TOP; this activity is not finished
                        // here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                policyText = (TextView) findViewById(R.id.txt_policy);
                // startLoading is called after appGrid is found, because both display paths set
                // its adapter.
                startLoading();
                policyText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Offline taps on the policy link do nothing.
                        if (CommonUtils.isOnline(WelcomeActivity.this)) {

                            Uri uri = Uri.parse(CommonUtils.privacyPolicyUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
                String policy = "Privacy Policy";
                SpannableString policyUn = new SpannableString(policy);
                // The underline covers the whole string, from 0 to its length.
                policyUn.setSpan(new UnderlineSpan(), 0, policyUn.length(), 0);
                policyText.setText(policyUn);
            } else {
                Intent intent = new Intent(getApplicationContext(),
                        Splash.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        // The permission check runs on both the online and offline paths.
        if (!hasStoragePermissions()) {
            requestPermissions();
        }
    }

    private void setupGrid() {
        // Attaches only the click listener; showApps or showCachedApps set the adapter later.
        appGrid = (GridView) findViewById(R.id.gridView1);

        appGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (CommonUtils.isOnline(WelcomeActivity.this)) {
                    try {
                        // The tapped app comes from the grid's own adapter, whichever list it shows.
                        Uri uri = Uri.parse(((AppItem) parent.getItemAtPosition(position)).getAppLink()
                                .toString());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                    }

                } else {
                    Toast.makeText(WelcomeActivity.this, "Start Internet Connection",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    @SuppressLint("NewApi")
    public void onBackPressed() {
        // When offline, back shows a confirmation dialog. Yes finishes every activity in the task
        // with finishAffinity and sends an "ACTION_CLOSE" broadcast.
        if (CommonUtils.isOnline(this)) {

            Intent intent = new Intent(WelcomeActivity.this, Exit_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Exit");
            builder.setMessage("Are You Sure You Want to Exit?").setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                finishAffinity();
                                sendBroadcast(new Intent("ACTION_CLOSE"));
                                WelcomeActivity.this.finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

    }

    private void requestPermissions() {
        // Request code 1 matches the case in onRequestPermissionsResult. Results come back in the
        // same order as this array: read first, then write.
        android.support.v4.app.ActivityCompat.requestPermissions(WelcomeActivity.this,
                new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array shows no toast. Both permissions must be granted for
                // "Permission Granted".
                if (grantResults.length > 0) {
                    boolean readStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeStorage = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (readStorage && writeStorage) {
                        Toast.makeText(WelcomeActivity.this, "Permission Granted", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(WelcomeActivity.this, "Permission Denied", Toast.LENGTH_LONG).show();
                    }
                }
        }
    }

    public boolean hasStoragePermissions() {
        int readResult = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);
        int writeResult = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        // True only when both the read and the write permission are granted.
        return readResult == PackageManager.PERMISSION_GRANTED && writeResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns null when the key has never been written; startLoading and populateList use that
     * null to decide whether a saved list exists.
     */
    public static ArrayList<AppItem> loadList(Context context, String listName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return new Gson().fromJson(prefs.getString(listName, null), new TypeToken<ArrayList<AppItem>>() {
        }.getType());
    }

    /**
     * Stores the whole list as JSON and commits synchronously, overwriting the previous value.
     */
    void saveList(Context mContext, ArrayList<AppItem> mList, String listName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(mList);
        editor.putString(listName, json);
        editor.commit();
    }

    public class NetworkReceiver extends BroadcastReceiver {

        /**
         * Per-instance flag, so each registered receiver treats its own first broadcast specially.
         */
        boolean firstEvent = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Network Available ", "Flag No 11");
            if (firstEvent) {
                firstEvent = false;
                loadPending = true;
                Log.d("Network Available ", "Flag No 22");
            }

            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo connection = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Needs both a Wi-Fi or mobile network that is available and an active network that is
            // connected or connecting before a retry is scheduled. A device without one of the two
            // radios has no info for it.
            if ((connection != null && connection.isAvailable()) || (mobile != null && mobile.isAvailable())) {
                Log.d("Network Available ", "Flag No 1");
                if (isNetworkAvailable(context)) {
                    Log.d("Network Available ", "Flag No 2");
                    // retryLoad only posts a delayed check. The two flags are cleared right away,
                    // before that check runs, so it sees fetchDone false unless a fetch finishes
                    // in the meantime.
                    retryLoad(context);
                    loadPending = false;
                    fetchDone = false;
                }
            }
        }
    }

    /**
     * True for an active network that is connected or connecting, and false when there is no
     * active network.
     */
    public boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * There are three paths. If topApps is empty and the device is online, a fetch starts. If it
     * is empty and offline, the saved list is shown when one exists. If it already holds items,
     * for example from an earlier load in the same process, they are shown without fetching.
     */
    public void startLoading() {
        loadPending = true;
        setupGrid();
        if (topApps.size() == 0) {
            if (isNetworkAvailable(this)) {
                new WelcomeAppLoader(CommonUtils.appListUrl, this).execute();
            } else {
                // Leaves fetchDone false so that a later connectivity retry fetches.
                fetchDone = false;
                if (loadList(this, topPrefKey) != null) {
                    System.out.println("DD-" + loadList(this, topPrefKey));

                    showCachedApps(this);
                }
            }
        } else showApps(this);

        networkReceiver = new NetworkReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on every call to startLoading, so each call adds another receiver. The last
        // one is unregistered in onDestroy.
        registerReceiver(networkReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // networkReceiver is null only when startLoading never ran, that is, on the offline path
        // of onCreate.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        super.onDestroy();
    }

    void showCachedApps(Context mContext) {
            // Builds the adapter from a freshly parsed copy of the saved list. This adapter is not
            // kept in gridAdapter.
            AppGridAdapter adapter = new AppGridAdapter(mContext,
                    loadList(this, topPrefKey));
            appGrid.setAdapter(adapter);
    }

    void showApps(Context mContext) {
        
            // Binds the grid to the static topApps list and keeps the adapter in gridAdapter.
            gridAdapter = new AppGridAdapter(mContext,
                    topApps);
            appGrid.setAdapter(gridAdapter);
    }

    public void retryLoad(final Context mContext) {
        System.out.println("SA-okok");
        // The Handler is tied to the calling thread's looper. The receiver calls this on the main
        // thread, so the delayed Runnable runs there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                // Success and connectivity are checked again when the delay ends, 4000 ms later.
                if (!fetchDone && (isNetworkAvailable(mContext))) {
                    try {
                        // An empty list starts a new fetch. Otherwise the grid is simply rebound
                        // to the existing items.
                        if (topApps.size() == 0) {
                            new WelcomeAppLoader(CommonUtils.appListUrl, mContext).execute();
                        } else {
                            showApps(mContext);
                        }
                    } catch (final Exception e) {
                    }

                }

            }
        }, 4000);

    }

    class WelcomeAppLoader extends AsyncTask<String, String, JSONObject> {

        String url;
        Context context;
        JSONArray jsonArray = new JSONArray();

        WelcomeAppLoader(String url, Context context) {
            this.url = url;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on the UI thread before the fetch, so a concurrent showApps shows an empty
            // grid until the fetch finishes.
            topApps.clear();
            bottomApps.clear();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            return new JsonFetcher().fetchJson(url);
        }

        protected void onPostExecute(JSONObject js) {
            populateList(js);
        }

        protected void populateList(JSONObject js) {
            if (js != null) {
                fetchDone = true;
                // Emptied again here, so a second loader that ran meanwhile leaves no duplicates.
                topApps.clear();
                bottomApps.clear();
                try {
                    jsonArray = js.getJSONArray(jsonDataKey);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        AppItem app = new AppItem();
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String appName = obj.getString(appNameKey);
                        String appLink = obj.getString(appLinkKey);
                        String accountLink = obj.getString(accountLinkKey);
                        String appIcon = obj.getString(appIconKey);
                        app.setAppName(appName);
                        app.setAppLink(appLink);
                        app.setAccountLink(accountLink);
                        app.setAppIcon(appIcon);
                        // Example: with 10 entries, indices 0 to 5 go to topApps (6 items) and 6
                        // to 9 go to bottomApps (4). Splash splits at 9 under the same keys, so
                        // the saved top list holds 6 or 9 items depending on which screen loaded
                        // last.
                        if (i < 6) {
                            topApps.add(app);
                            // Saved after every add, so a parse error part way leaves the entries
                            // read so far stored.
                            saveList(context, topApps, topPrefKey);
                        } else if (i > 5) {
                            bottomApps.add(app);
                            saveList(context, bottomApps, bottomPrefKey);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A failed fetch shows the saved list when there is one, since onPreExecute emptied
            // topApps; otherwise the grid is rebound to topApps.
            if (js == null && loadList(context, topPrefKey) != null) {
                showCachedApps(context);
            } else {
                showApps(context);
            }
        }
    }


}
