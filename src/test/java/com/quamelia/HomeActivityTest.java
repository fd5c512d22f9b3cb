/*
 * Drives HomeActivity under Robolectric against a local HTTP server that serves the pages in the
 * stubs folder. The tests check what the screen lists, what gets saved to the app's files and
 * preferences, and which activities, dialogs and toasts follow taps, menus, logins and push
 * intents. A fresh server starts before each test, and the quamelia.server property points
 * NetUtils at it. Downloads run on real threads, so tests poll with waitFor, which also runs the
 * main looper so that posted UI work lands.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import vendor.VendorServer;

// Each test starts HomeActivity against the vendor-server stand-in
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * FileHandler and AppPreferences built on this application reach the same files and
     * preferences as the activities under test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private VendorServer server;

    @Before
    public void startServer() throws Exception {
        server = new VendorServer(Path.of("stubs"));
        // NetUtils reads this property on every call, so all later requests go to this server.
        System.setProperty("quamelia.server", server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls every 10 ms for up to 10 s and fails with "timed out" after that. Each round idles the
     * main looper so that runOnUiThread callbacks from download threads run. A condition that is
     * already true returns without idling.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String element(String title, String type, String typeExtra) {
        return "<dict><key>title</key><string>" + title + "</string><key>type</key><string>" + type
                + "</string><key>typeExtra</key><string>" + typeExtra + "</string></dict>";
    }

    /**
     * Values are inserted as raw XML, so they must hold no markup characters. page("",
     * element("Saved News", "landing", "news.plist")) gives a page with one landing row.
     */
    private static String page(String rootEntries, String elements) {
        return "<plist version=\"1.0\"><dict>" + rootEntries + "<key>elements</key><array>" + elements + "</array></dict></plist>";
    }

    // A later start: home.plist saved and setup done
    private void saveHome(String data) {
        new FileHandler(context).saveScreen("home.plist", data);
        new AppPreferences(context).setSetupDone();
    }

    private static HomeActivity start() {
        // setup() runs create, start and resume, so anything onCreate lists synchronously is there
        // when this returns.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static String rowText(ListView listView, int row) {
        // Asks the adapter for a fresh row with no convertView, so the title can be read without
        // the ListView laying itself out.
        return ((TextView) listView.getAdapter().getView(row, null, listView)).getText().toString();
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (IOException e) {
            // A missing file gives null, so saved() can assert absence, and
            // served(x).equals(saved(x)) stays false until the file appears.
            return null;
        }
    }

    private static String served(String name) {
        return read(new File("stubs/clients/ibew455", name));
    }

    private static String saved(String name) {
        return read(new File(RuntimeEnvironment.getApplication().getFilesDir(), name));
    }

    private static Intent tapRow(BasicActivity activity, int row) {
        // HomeActivity's list is found by id; LandingActivity's is its only content child.
        ListView listView = activity instanceof HomeActivity ? activity.findViewById(R.id.listView) : landingList(activity);
        listView.performItemClick(null, row, 0);
        // Robolectric pops the started intent from its queue, so each call sees the next one, or
        // null when none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ListView landingList(BasicActivity activity) {
        // LandingActivity sets its ListView as the content view, so it is the first child of
        // android.R.id.content.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ListView landingList(Intent intent) {
        return landingList(Robolectric.buildActivity(LandingActivity.class, intent).setup().get());
    }

    @Test
    public void firstStartDownloadsSavesAndListsHome() throws Exception {
        ListView listView = start().findViewById(R.id.listView);
        waitFor(() -> listView.getAdapter() != null);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Union News", rowText(listView, 0));
        assertEquals("Website", rowText(listView, 1));
        assertEquals(served("home.plist"), saved("home.plist"));
        assertTrue(new AppPreferences(context).isSetupDone());
    }

    @Test
    public void laterStartListsSavedHomeThenRefreshesItAndCachesLandingPages() throws Exception {
        saveHome(page("", element("Saved News", "landing", "news.plist")));
        ListView listView = start().findViewById(R.id.listView);
        // Checked without waiting: the saved home is listed synchronously at start, before the
        // refresh replaces it.
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("Saved News", rowText(listView, 0));
        // The refresh also downloads the landing page that the served home names.
        waitFor(() -> served("home.plist").equals(saved("home.plist")) && served("news.plist").equals(saved("news.plist")));
    }

    @Test
    public void pageTheServerDoesNotHaveIsNotSavedAndItsLandingScreenIsEmpty() throws Exception {
        saveHome(page("", element("Gone", "landing", "missing.plist")));
        HomeActivity activity = start();
        waitFor(() -> served("home.plist").equals(saved("home.plist")));
        // There is no file to wait for, so a short sleep gives the missing.plist download time to
        // finish before checking that it saved nothing.
        Thread.sleep(300);
        assertNull(saved("missing.plist"));
        // With no saved page, hasData is false and LandingActivity never sets an adapter.
        assertNull(landingList(tapRow(activity, 0)).getAdapter());
    }

    @Test
    public void tappingOpensLandingPageListOrWebView() throws Exception {
        HomeActivity activity = start();
        // The landing screen reads news.plist from storage, so it must be saved first.
        waitFor(() -> served("news.plist").equals(saved("news.plist")));

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, tapRow(activity, 0)).setup().get();
        assertEquals("Meeting Minutes", rowText(landingList(landing), 0));
        assertWebView(tapRow(landing, 0), "https://www.ibew455.example/minutes.html", "Meeting Minutes");
        assertWebView(tapRow(activity, 1), "https://www.ibew455.example/", "Website");
    }

    private static void assertWebView(Intent intent, String url, String title) {
        WebViewActivity webViewActivity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // ShadowWebView records the last URL passed to loadUrl.
        WebView webView = (WebView) ((ViewGroup) webViewActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals(title, webViewActivity.getTitle());
    }

    @Test
    public void infoMenuShowsInfoPage() {
        HomeActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_info);
        assertWebView(shadowOf(activity).getNextStartedActivity(), "http://apps.vendor.example/info/mobile_info.html", "Info");
    }

    @Test
    public void buttonsShowTheirPages() {
        HomeActivity activity = start();
        ViewGroup buttons = activity.findViewById(R.id.buttons);
        String[][] pages = {
                {"https://www.client-six.example/index_app.cfm?zone=/vendor/calendar.cfm&usecalsection=main", "Calendar"},
                {"https://www.facebook.com/examplepage/", "Facebook"},
                {"https://twitter.com/examplepage/", "Twitter"},
                {"https://www.instagram.com/examplepage/", "Instagram"}};
        for (int i = 0; i < pages.length; i++) {
            // Child 0 is the logout button, used in logoutRemovesCredentials, so the pages start
            // at child 1.
            buttons.getChildAt(i + 1).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(pages[i][0], intent.getStringExtra("url"));
            assertEquals(pages[i][1], intent.getStringExtra("title"));
        }
    }

    @Test
    public void backgroundLoadsWithGlideAndListSits250dpDown() {
        HomeActivity activity = start();
        // A non-null tag under Glide's target id is taken as proof that Glide started a load into
        // the image view.
        assertNotNull(activity.binding.bgImage.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
        float density = activity.getResources().getDisplayMetrics().density;
        // Converts dp to px with rounding: at density 2, 250 * 2 + 0.5 = 500.5, which gives 500.
        assertEquals((int) (250 * density + 0.5f), ((ViewGroup.MarginLayoutParams) activity.binding.listView.getLayoutParams()).topMargin);
    }

    @Test
    public void notificationPermissionIsAskedFor() {
        HomeActivity activity = start();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    private static AlertDialog login(String username, String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Members Only Area", shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.etUsername)).setText(username);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returned so that callers can wait for a different dialog to replace it.
        return dialog;
    }

    @Test
    public void membersLoginIsCheckedByTheServerAndSaved() throws Exception {
        Path folder = Files.createTempDirectory("vendor");
        // stopServer only stops the server in the field, so the default one is stopped here before
        // the field is replaced.
        server.stop();
        server = new VendorServer(folder);
        System.setProperty("quamelia.server", server.getUrl());
        // loginUrl embeds this server's address, so the page can only be built after the server
        // starts.
        String home = page("<key>loginPage</key><string>login=homepage</string><key>loginUrl</key><string>"
                + server.getUrl() + "/app/user.cfm?zone=app</string>", "");
        Files.createDirectories(folder.resolve("clients/ibew455"));
        Files.writeString(folder.resolve("clients/ibew455/home.plist"), home);
        // The server matches username:password against these lines, so the app must send the
        // password's MD5, not the password itself.
        Files.writeString(folder.resolve("users.txt"), "member:" + StringUtils.getMD5("secret"));
        // The saved home equals the served one, so the background refresh leaves the login
        // settings unchanged.
        saveHome(home);
        AppPreferences appPreferences = new AppPreferences(context);

        start();
        AlertDialog wrong = login("member", "wrong");
        // A rejected login is expected to open a fresh dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != wrong);
        assertEquals("Wrong Credentials. Please try again.", ShadowToast.getTextOfLatestToast());
        AlertDialog right = login("member", "secret");
        waitFor(() -> appPreferences.getUsername() != null);
        assertEquals("secret", appPreferences.getPassword());
        start();
        // No new login dialog appears on a start with saved credentials, so the latest dialog is
        // still the accepted one.
        assertEquals(right, ShadowAlertDialog.getLatestAlertDialog());

        appPreferences.removeLoginCredential();
        HomeActivity activity = start();
        // Stopped after start so that the login request cannot reach the server.
        server.stop();
        AlertDialog unanswered = login("member", "secret");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != unanswered);
        assertEquals("Could not authenticate. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(appPreferences.getUsername());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the login dialog is expected to finish the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutRemovesCredentials() {
        new AppPreferences(context).updateUsernamePassword("member", "secret");
        HomeActivity activity = start();
        ((ViewGroup) activity.findViewById(R.id.buttons)).getChildAt(0).performClick();
        assertNull(new AppPreferences(context).getUsername());
        assertEquals("Logged Out.", ShadowToast.getTextOfLatestToast());
    }

    private static void assertMessage(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(dialog).getTitle());
        assertEquals(message, shadowOf(dialog).getMessage());
    }

    @Test
    public void pushMessageShowsAlertOnStartAndNewIntent() {
        saveHome(page("", ""));
        // The "title" extra of the launching intent is expected to appear in a "Message" dialog,
        // and so is the one of a later intent.
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("title", "Meeting at 7")).setup();
        assertMessage("Meeting at 7");
        controller.newIntent(new Intent().putExtra("title", "Meeting moved to 8"));
        assertMessage("Meeting moved to 8");
    }

    @Test
    public void deviceRegistersItsTokenOnce() throws Exception {
        AppPreferences appPreferences = new AppPreferences(context);
        start();
        // Registration runs in the background, so the test waits for the stored flag before
        // reading what the server recorded.
        waitFor(appPreferences::isDeviceRegistered);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Map<String, String> registration = server.registrations.get(0);
        assertEquals(token, registration.get("token"));
        assertEquals("com.quamelia", registration.get("packageName"));
        assertEquals("1", registration.get("versionCode"));
        assertEquals(appPreferences.getDeviceId(), registration.get("deviceId"));
        assertEquals(token, appPreferences.getRegId());

        start();
        // The second start must see the stored flag, log this message and send no second
        // registration.
        assertTrue(ShadowLog.getLogsForTag("HomeActivity").stream().anyMatch(log -> log.msg.equals("Device already registered")));
        assertEquals(1, server.registrations.size());
    }

    @Test
    public void versionShowsAndPrivateAppOpensUpdateOnlyWhenBehind() throws Exception {
        AppPreferences appPreferences = new AppPreferences(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        saveHome(page("<key>appType</key><string>private</string>", ""));
        appPreferences.setAppVersion("2");
        HomeActivity activity = start();
        // A saved version "2" against the installed "1", with appType private, is expected to open
        // the release download for version 2 and show a warning toast.
        assertEquals("Version: 1", activity.binding.txtVersion.getText().toString());
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://apps.vendor.example/clients/ibew455/app-ibew455-release2.apk", update.getDataString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your version of this app is not current"));

        // Waits until the background refresh has rewritten the stored version, so that it cannot
        // overwrite the "1" set next.
        waitFor(() -> appPreferences.getAppVersion().equals("0"));
        saveHome(page("<key>appType</key><string>private</string>", ""));
        appPreferences.setAppVersion("1");
        // With equal versions, nothing is started.
        assertNull(shadowOf(start()).getNextStartedActivity());
    }
}
