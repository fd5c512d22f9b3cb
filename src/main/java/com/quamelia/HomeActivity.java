/*
 * Builds the home screen from a stored "home.plist" screen description, laid over a background
 * image fetched from the network, and keeps every page reachable through "landing" elements
 * cached. On create, the setup flag in AppPreferences decides whether stored data is rendered at
 * once or only setupInitialData runs. It then shows any push message carried in the "title" extra,
 * may ask for credentials, registers the messaging token with the backend and, on Android 13 and
 * later, asks for notification permission. Credential checks run on a worker thread and report
 * back through a main-thread Handler with codes 1, 2 and 3. Other background work uses AsyncTask
 * instances held in fields, and an AsyncTask instance can only be executed once.
 */
package com.quamelia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.databinding.ActivityHomeBinding;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.ApiService;
import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit.RetrofitError;

public class HomeActivity extends BasicActivity {

    /**
     * View binding inflated in onCreate; every view access goes through it, so nothing that reads
     * a view may run before the inflate.
     */
    ActivityHomeBinding binding;

    private static final String TAG = "HomeActivity";
    /**
     * Built in setupUI; the list's click listener reads elements back from it by position.
     */
    private ScreenAdapter adapter;
    /**
     * Names of pages cachePage has already walked, created lazily on first use; it stops a page
     * from being processed twice and ends recursion when pages link to each other.
     */
    private Set<String> pages;
    private String url;
    public String versionfetched = "N";
    /**
     * Build number used by getVersionNumber to fill in the APK download URL.
     */
    public int versionNumberfromDB;
    public String externalRegistrationId;
    /**
     * Request code sent with the notification permission request, so a result callback can tell
     * this request apart from others.
     */
    int REQUEST_CODE_NOTIFICATION_PERMISSION = 123;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must exist before setContentView and before loadClientBackground and
        // moveListViewDown, which both read views from it.
        binding = ActivityHomeBinding.inflate(getLayoutInflater());

        FirebaseAnalytics.getInstance(this);

        setContentView(binding.getRoot());

        loadClientBackground();
        moveListViewDown();

        AppPreferences appPreferences = new AppPreferences(this);
        // Home.plist is read from storage only once setup is done; on a first run there is no
        // stored screen yet, so only the background is applied while setupInitialData runs with
        // true.
        if (appPreferences.isSetupDone()) {
            setupData("home.plist");
            setupInitialData("home.plist", false);
        } else {
            setupInitialData("home.plist", true);
            setupBackground(binding.mainLayout);
        }

        // A notification that opens the activity carries its text in the "title" extra, shown here
        // in a dialog that can only be closed with OK; onNewIntent repeats this when the activity
        // is already running.
        if (getIntent() != null && getIntent().getExtras() != null)
            if (getIntent().getExtras().containsKey("title")) {
                String messageExtra = getIntent().getExtras().getString("title");
                Log.d(getClass().getName(), "Push message: " + messageExtra);
                promptAlert(messageExtra);
            }

        if ("ibew455".toLowerCase().contains("amfa")) {
            checkForMemberNumber();
        }

        if (("ibew455".equalsIgnoreCase("gojetibt618") || "ibew455".equalsIgnoreCase("dcsea") ||
                "ibew455".equalsIgnoreCase("ibewlocal531") || "ibew455".equalsIgnoreCase("testsite016")) && !isCredentialAvailable())
            promptForCredentials();

        // The login page value must be exactly "login=homepage" for the home screen to require
        // stored credentials before use.
        String appLoginPage = Screen.getLoginPage();
        if (appLoginPage != null) {
            if (appLoginPage.equals("login=homepage") && !isCredentialAvailable()) {
                promptForCredentials();
            }
        }

        // Token retrieval is asynchronous; a successful token goes to sendRegistrationIdToBackend,
        // which skips the call when that same token is already registered, and failures are only
        // printed.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        sendRegistrationIdToBackend(task.getResult()); // store for backend
                    } else {
                        Exception e = task.getException();
                        if (e != null) e.printStackTrace();
                    }
                });

        // POST_NOTIFICATIONS exists only from API 33; when the system says a rationale should be
        // shown, which happens after an earlier denial, no request is made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFICATION_PERMISSION);
                }
            }
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getExtras() != null)
            if (intent.getExtras().containsKey("title")) {
                String messageExtra = intent.getExtras().getString("title");
                Log.d(getClass().getName(), "Push message: " + messageExtra);
                promptAlert(messageExtra);
            }
    }

    @Override
    protected boolean hasData() {
        AppPreferences appPreferences = new AppPreferences(this);
        return appPreferences.isSetupDone();
    }

    @Override
    protected String getBackgroundFileName() {
        // Returns null; the image this screen shows is loaded by loadClientBackground.
        return null;
    }

    /**
     * Reads home.plist through FileHandler and dereferences the result directly, so it relies on
     * that file being stored; setupData calls it only for "home.plist".
     */
    private void setupUI() {

        FileHandler fileHandler = new FileHandler(this);
        Screen screen = fileHandler.getScreen("home.plist");
        adapter = new ScreenAdapter(HomeActivity.this, screen.getScreenElements());


        if ("ibew455".equalsIgnoreCase("brs2023")) {
            List<ScreenElement> screenElements = screen.getScreenElements();
            int screenIndex = 0;
            int screenToBeRemoved = 0;
            for (ScreenElement screenElement : screenElements) {
                if (screenElement.getTitle().equalsIgnoreCase("54th Regular Convention")) {

                    AppPreferences preferences = new AppPreferences(this);
                    String member_type = preferences.getMemberNumber();
                    if (member_type != null && !member_type.isEmpty()) {
                        if (!member_type.equalsIgnoreCase("2026 Convention Delegates"))
                            screenElements.remove(screenToBeRemoved);
                        else
                            screenToBeRemoved = 0;
                    } else {
                        screenElements.remove(screenIndex);
                        screenToBeRemoved = screenIndex;
                    }
                }
                screenIndex += 1;
            }
        }


        binding.listView.setAdapter(adapter);

        // The clicked position is mapped back to its ScreenElement through the adapter and handed
        // to handleEvent, which decides what the element opens.
        binding.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ScreenElement screenElement = adapter.getItem(i);
                handleEvent(screenElement);
            }
        });

        if ("ibew455".equalsIgnoreCase("stancodsa")) {
            binding.bannerWebView.loadUrl("http://apps.vendor.example/clients/stancodsa/banner2.gif");
            binding.bannerWebView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupData(String nextPage) {
        setupBackground(binding.mainLayout);
        if (nextPage.equals("home.plist"))
            setupUI();
        cachePage(nextPage);
        // Check if private app
        String appType = Screen.getAppType();
        // The version line appears only when an app type is set; private apps also compare against
        // the stored required version first.
        if (appType != null) {
            if (appType.equals("private")) {
                // checkForAppUpdate parses the stored version with Integer.parseInt, so a stored
                // value that is not a plain integer throws NumberFormatException here.
                checkForAppUpdate(new AppPreferences(this).getAppVersion());
            }
            // Show app version
            try {
                PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                // versionCode is the integer build number, not the version name; build 42 shows
                // "Version: 42".
                String version = String.valueOf(pInfo.versionCode);
                binding.txtVersion.setText("Version: " + version);
                binding.txtVersion.setTextColor(getResources().getColor(R.color.list_view_text_color));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

    }


    // Cache plist file
    private void cachePage(String nextPage) {
        if (pages == null)
            pages = new HashSet<>();

        if (pages.add(nextPage)) {
            // Check if nextPage is in file system
            FileHandler fileHandler = new FileHandler(this);
            Screen screen = fileHandler.getScreen(nextPage);
            if (screen == null) {
                setupInitialData(nextPage, false);
                return;
            }
            for (ScreenElement screenElement : screen.getScreenElements()) {
                // A "landing" element names its target page in typeExtra, which is what the
                // recursive call caches.
                if (screenElement.getType().equals("landing")) {
                    String page = screenElement.getTypeExtra();
                    cachePage(page);
                }
            }
        }
    }

    //Menu code
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the info item has its own action; every selection still reaches the base class.
        if (item.getItemId() == R.id.action_info) {
            showInfoScreen();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showInfoScreen() {
        launchWebViewWithUrl("http://apps.vendor.example/info/mobile_info.html", "Info", false);
    }

    /**
     * Acts only when a username is stored: with no stored member number it starts the one-shot
     * fetch, otherwise it shows the stored number as the action bar subtitle.
     */
    private void checkForMemberNumber() {
        AppPreferences appPreferences = new AppPreferences(this);
        if (("ibew455".equalsIgnoreCase("AMFA") ||
                "ibew455".equalsIgnoreCase("AMFA32") ||
                "ibew455".equalsIgnoreCase("AMFA14") ||
                "ibew455".equalsIgnoreCase("brs2023") ) &&
                appPreferences.getUsername() != null &&
                !appPreferences.getUsername().isEmpty()) {

            String memberNumber = appPreferences.getMemberNumber();
            if (memberNumber == null || memberNumber.isEmpty()) {
                memberNumberFetch.execute((Void) null);
            } else {
                getSupportActionBar().setSubtitle("Member#: " + appPreferences.getMemberNumber());
            }

        }
    }

    //Prompt to get user credentials
    private void promptForCredentials() {
        // The dialog is not cancelable, so back or an outside tap cannot dismiss it: the user must
        // submit with OK or leave with Cancel, which finishes the activity.
        AppPreferences appPreferences = new AppPreferences(this);

        // Display a prompt to get user username and password

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Members Only Area");
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View theView = inflater.inflate(R.layout.dialog_credentials, null);
        builder.setView(theView);

        final EditText etUsername = theView.findViewById(R.id.etUsername);
        final EditText etPassword = theView.findViewById(R.id.etPassword);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Read when OK is pressed, not when the dialog opens, so the stored value at
                // submit time is what gets sent.
                String regId = appPreferences.getRegId();

                String userName = etUsername.getText().toString();
                String password = etPassword.getText().toString();

                checkForAuthentication(userName, password, regId);

            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });

        builder.setCancelable(false);
        builder.create().show();

    }

    /**
     * Runs the login request on a plain thread because it does network I/O; the thread cannot
     * touch the UI, so its outcome goes to handler as a code.
     */
    private void checkForAuthentication(final String username, final String password, final String regId) {
        AppPreferences appPreferences = new AppPreferences(this);

        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();

                String loginUrl = Screen.getLoginUrl();
                String finalPassword = "";
                if ("ibew455".equalsIgnoreCase("ibewlocal531")) {
                    finalPassword = password;
                } else {
                    finalPassword = StringUtils.getMD5(password);
                }

                // Parameters are appended with '&', so the login URL must already carry a query
                // string; username and password are trimmed and URI-encoded, while regId is
                // appended as is.
                String urlString = loginUrl + "&action=applogin&username=" + Uri.encode(username.trim()) +
                        "&password=" + Uri.encode(finalPassword.trim()) + "&deviceID=" + regId;
                // Only the base login URL is logged, not the assembled one carrying the
                // credentials.
                Log.i(TAG, "Login URL: " + loginUrl);

                if ("ibew455".equalsIgnoreCase("ibewlocal531")) {
                    String sidUrl = "https://www.client-four.example/index_blank.cfm?zone=app/sid.cfm&action=applogin&username=" + Uri.encode(username.trim()) +
                            "&password=" + Uri.encode(password.trim());
                    SIDFetch.execute(sidUrl);

                    if (loginUrl.contains("SID=")) {
                        urlString = loginUrl + appPreferences.getSID();
                    }
                }

                // A null response is treated as a failed connection and reported with code 3.
                String response = NetUtils.executeGetRequest(urlString);
                String errorText = Screen.getIncorrectText();
                // When the screen defines no failure marker, a built-in default marker is used.
                if (errorText.length() < 1)
                    if ("ibew455".equalsIgnoreCase("dcsea") ||
                            "ibew455".equalsIgnoreCase("tcslea"))
                        errorText = "Incorrect";
                    else
                        errorText = "<b>Incorrect";
                if (response != null) {
                    // A login is rejected only when the response contains both "errortext" and the
                    // marker; every other non-null response counts as success and stores the
                    // credentials.
                    if (response.contains("errortext") && response.contains(errorText)) {
                        handler.sendEmptyMessage(2);
                    } else {
                        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                        // The plain entered password is stored, not its hash; memberNumberFetch
                        // hashes it again when it builds its own URL.
                        appPreferences.updateUsernamePassword(username, password);
                        handler.sendEmptyMessage(1);
                    }
                } else {
                    handler.sendEmptyMessage(3);
                }
            }
        };
        t.start();
    }

    private void authenticationOK() {
        AppPreferences appPreferences = new AppPreferences(this);
        appPreferences.getUsername();
        appPreferences.getPassword();
    }

    /**
     * Both failure paths show a toast and reopen the prompt, so the user loops until a login
     * succeeds or Cancel closes the activity.
     */
    private void authenticationFailed() {
        Toast.makeText(HomeActivity.this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    private void couldNotAuthenticate() {
        Toast.makeText(HomeActivity.this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so handleMessage runs there, where toasts and dialogs may be shown. Codes: 1
     * accepted, 2 rejected, 3 no response.
     */
    private android.os.Handler handler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 3) {
                couldNotAuthenticate();
            } else if (msg.what == 2) {
                authenticationFailed();
            } else if (msg.what == 1) {
                authenticationOK();
            }
        }
    };

    /**
     * Logs in with the stored username and MD5-hashed password, then takes the member number from
     * the text after the last comma, cut at the last '|' when one follows. For "ok,Smith,12345|"
     * this gives "12345"; for "ok,12345" it also gives "12345". With no comma, lastIndexOf returns
     * -1 and the text starts at index 0.
     */
    private AsyncTask<Void, Void, String> memberNumberFetch = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... voids) {

            AppPreferences apppreferences = new AppPreferences(getApplicationContext());

            String urlFormatString = "";
            if ("ibew455".equalsIgnoreCase("AMFA")) {
                urlFormatString = "https://www.client-one.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }
            if ("ibew455".equalsIgnoreCase("AMFA32")) {
                urlFormatString = "https://www.client-two.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }
            if ("ibew455".equalsIgnoreCase("AMFA14")) {
                urlFormatString = "https://www.client-three.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }
            if ("ibew455".equalsIgnoreCase("brs2023")) {
                urlFormatString = "https://www.client-five.example/app/user.cfm?action=applogin&username=%s&password=%s";
            }

            String urlString = String.format(urlFormatString, Uri.encode(apppreferences.getUsername()),
                    StringUtils.getMD5(apppreferences.getPassword()));

            String response = NetUtils.executeGetRequest(urlString);
            // A null result still reaches onPostExecute and is passed to updateMemberNumber.
            if (response == null) {
                return null;
            }
            String memberNumber = "";
            if ("ibew455".equalsIgnoreCase("AMFA")) {
                memberNumber = response.substring(response.lastIndexOf(',') + 1);
            }
            if ("ibew455".equalsIgnoreCase("AMFA32")) {
                int memberIndex = response.lastIndexOf(',');
                int termIndex = response.lastIndexOf('|');
                // The check is greater than 0, so a '|' at index 0 is treated as if there were
                // none.
                if (termIndex > 0) {
                    memberNumber = response.substring(memberIndex + 1, termIndex);
                } else {
                    memberNumber = response.substring(memberIndex + 1);
                }
            }
            if ("ibew455".equalsIgnoreCase("AMFA14")) {
                int memberIndex = response.lastIndexOf(',');
                int termIndex = response.lastIndexOf('|');
                if (termIndex > 0) {
                    memberNumber = response.substring(memberIndex + 1, termIndex);
                    memberNumber = memberNumber.replace("|", "");
                } else {
                    memberNumber = response.substring(memberIndex + 1);
                }
            }
            if ("ibew455".equalsIgnoreCase("brs2023")) {
                int memberIndex = response.lastIndexOf(',');
                int termIndex = response.lastIndexOf('|');
                if (termIndex > 0) {
                   return response.substring(memberIndex + 1, termIndex).replace("|", "");
                } else {
                    return response.substring(memberIndex + 1);
                }
            }
            return memberNumber;
        }

        @Override
        protected void onPostExecute(String memberNumber) {
            super.onPostExecute(memberNumber);
            // onPostExecute runs on the main thread, where the action bar may be updated.
            updateMemberNumber(memberNumber);
        }
    };

    private AsyncTask<Void, Void, String> setOneSignalExternalID = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... voids) {
            return externalRegistrationId;
        }

        @Override
        protected void onPostExecute(String memberNumber) {
            super.onPostExecute(memberNumber);
        }
    };

    /**
     * The number is stored first and then read back, so the subtitle shows exactly what
     * preferences now hold.
     */
    private void updateMemberNumber(String memberNumber) {

        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        appPreferences.setMemberNumber(memberNumber);
        getSupportActionBar().setSubtitle("Member#: " + appPreferences.getMemberNumber());

    }

    /**
     * Compares installed and required build numbers; if the package lookup fails, curVersion stays
     * 0 and nothing happens, and a required value of 0 or below does the same. With 40 installed
     * and 42 required, a toast is shown and the release42 APK URL is opened with ACTION_VIEW.
     */
    private void checkForAppUpdate(String appVersion) {
        int reqVersion = Integer.parseInt(appVersion);
        int curVersion = 0;
        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            curVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (curVersion > 0 && reqVersion > 0) {

            if (curVersion < reqVersion) {
                Log.i(TAG, "Need to Update App");

                // The %d is filled from reqVersion, so a required version of 42 gives a file name
                // ending in "release42.apk".
                String apkUrl = String.format("https://apps.vendor.example/clients/%s/app-%s-release%d.apk",
                        "ibew455", "ibew455", reqVersion);

                Toast.makeText(HomeActivity.this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
                startActivity(intent);

            }
        }
    }

    private void getVersionNumber(String versionfetched){
        if (versionfetched == "Y"){
            // Same download URL pattern as checkForAppUpdate, but numbered from
            // versionNumberfromDB.
            String apkUrl = String.format("https://apps.vendor.example/clients/%s/app-%s-release%d.apk",
                    "ibew455", "ibew455", versionNumberfromDB);
            Toast.makeText(HomeActivity.this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
            startActivity(intent);
        }
    }

    /**
     * Not cancelable and given no OK listener, so the button only closes the dialog.
     */
    private void promptAlert(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Message")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .create().show();
    }

    /**
     * Fetches the URL passed as the first argument and stores the whole response body as the SID.
     * Every failure returns null, so onPostExecute leaves the subtitle unchanged.
     */
    private AsyncTask<String, Void, String> SIDFetch = new AsyncTask<String, Void, String>() {
        @Override
        protected String doInBackground(String... paramStrings) {

            // A missing, empty or blank URL ends the task before any network work.
            final String urlString = (paramStrings != null && paramStrings.length > 0) ? paramStrings[0] : null;
            if (urlString == null || urlString.trim().isEmpty()) return null;

            // Quick network check
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo active = (cm != null) ? cm.getActiveNetworkInfo() : null;
                // Without an active connected network the request is not attempted.
                if (active == null || !active.isConnected()) {
                    Log.w("SIDFetch", "No network connection");
                    return null;
                }
            } catch (Exception ignored) {}

            // Create a client with reasonable timeouts
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(urlString)
                    .build();

            // The URL carries credentials, so only its host is logged
            String host = request.url().host();

            // Try-with-resources closes the response and its body on every path, including early
            // returns.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.w("SIDFetch", "HTTP " + response.code() + " for " + host);
                    return null;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    Log.w("SIDFetch", "Empty body for " + host);
                    return null;
                }

                // The body is read whole as text and stored without trimming.
                String sid = body.string();
                // Persist on success
                AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                appPreferences.setSID(sid);
                return sid;

            } catch (UnknownHostException e) {
                // UnknownHostException and SSLException are subclasses of IOException, so they
                // must be caught before the IOException clause to get their own log messages.
                Log.e("SIDFetch", "DNS failed for: " + host, e);
                return null;
            } catch (SSLException e) {
                Log.e("SIDFetch", "SSL error for: " + host, e);
                return null;
            } catch (IOException e) {
                Log.e("SIDFetch", "Network IO error for: " + host, e);
                return null;
            } catch (Exception e) {
                Log.e("SIDFetch", "Unexpected error", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String sid) {
            super.onPostExecute(sid);
            if (sid != null) {
                // Show on the action bar (only on success)
                getSupportActionBar().setSubtitle("SID: " + sid);
            }
        }
    };

    /**
     * Registration is skipped only when the device is registered and with this exact token, so a
     * changed token registers again. A failed call leaves the stored state untouched, so the next
     * launch, which fetches the token again, retries.
     */
    private void sendRegistrationIdToBackend(String registrationId) {
        Log.i(TAG, "Token: " + registrationId);

        //check if the device is registered.

        AppPreferences appPreferences = new AppPreferences(this);

        if (appPreferences.isDeviceRegistered() && appPreferences.getRegId().equals(registrationId)) {
            Log.i(TAG, "Device already registered");
            return;
        }

        Log.i(TAG, "Need to register device");

        ApiService apiService = ApiServiceAdapter.getInstanceWithoutClient();
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sends the token, package name, build number and stored device id; only success records
        // the token as registered.
        apiService.registerDevice(registrationId, getPackageName(), String.valueOf(info.getLongVersionCode()),
                appPreferences.getDeviceId(), new retrofit.Callback<retrofit.client.Response>() {
                    @Override
                    public void success(retrofit.client.Response response, retrofit.client.Response response2) {
                        appPreferences.updateDeviceRegistration(registrationId);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
    }

    /**
     * Public View handler with the signature a layout onClick attribute needs; it clears stored
     * credentials but does not prompt again.
     */
    public void onLogout(View view) {
        AppPreferences appPreferences = new AppPreferences(this);
        appPreferences.removeLoginCredential();

        Toast.makeText(this, "Logged Out.", Toast.LENGTH_LONG).show();
    }

    public void onCalendar(View view) {
        // Each of these handlers opens a fixed page in the in-app web view through
        // launchWebViewWithUrl with false as its last argument.
        launchWebViewWithUrl("https://www.client-six.example/index_app.cfm?zone=/vendor/calendar.cfm&usecalsection=main", "Calendar", false);
    }

    public void onFacebook(View view) {
        launchWebViewWithUrl("https://www.facebook.com/examplepage/", "Facebook", false);
    }

    public void onTwitter(View view) {
        launchWebViewWithUrl("https://twitter.com/examplepage/", "Twitter", false);
    }

    public void onInstgram(View view) {
        launchWebViewWithUrl("https://www.instagram.com/examplepage/", "Instagram", false);
    }

    private void loadClientBackground() {
        // The path uses the lower-cased client code; DiskCacheStrategy.DATA keeps the downloaded
        // source on disk, and dontTransform stops Glide from applying any size or crop
        // transformation.
        String imageUrl = "https://apps.vendor.example/clients/" + "ibew455".toLowerCase() +
                "/DefaultBG.png";

        // Load into the ImageView for display
        Glide.with(this)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontTransform()
                .into(binding.bgImage);
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel; at density 2.75, 250dp gives 687.5 +
     * 0.5 = 688.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    private void moveListViewDown() {
        // Set the top margin to 250dp
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) binding.listView.getLayoutParams();
        params.topMargin = dp(250);
        binding.listView.setLayoutParams(params);
    }
}
