/*
 * Builds a page from a parsed plist: each dictionary in the root's "elements" array becomes a
 * ScreenElement, in order. Parsing with homePage set also copies the root's loginPage, appType,
 * appVersion, loginUrl and incorrectText into static fields that every caller shares. Those
 * settings therefore come from the last home page parsed. Until a home page is parsed they are
 * null, except incorrectText, which is "".
 */
package com.quamelia.entity;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.List;

// A menu page: its elements; home.plist's root also gives the app's settings
public class Screen {

    private static String loginPage;
    private static String appType;
    private static String appVersion;
    private static String loginUrl;
    private static String incorrectText = "";

    private final List<ScreenElement> screenElements = new ArrayList<>();

    public Screen(NSDictionary root, boolean homePage) {
        // A root without an "elements" array throws here; FileHandler.getScreen catches that and
        // returns null.
        for (NSObject element : ((NSArray) root.get("elements")).getArray())
            screenElements.add(new ScreenElement((NSDictionary) element));
        if (homePage) {
            loginPage = getString(root, "loginPage");
            appType = getString(root, "appType");
            appVersion = getString(root, "appVersion");
            loginUrl = getString(root, "loginUrl");
            incorrectText = root.containsKey("incorrectText") ? getString(root, "incorrectText") : "";
        }
    }

    static String getString(NSDictionary dictionary, String key) {
        NSObject value = dictionary.get(key);
        // A key that is absent gives null, so a home page without appVersion sets that setting to
        // null.
        return value == null ? null : value.toString();
    }

    public List<ScreenElement> getScreenElements() {
        return screenElements;
    }

    public static String getLoginPage() {
        return loginPage;
    }

    public static String getAppType() {
        return appType;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getLoginUrl() {
        return loginUrl;
    }

    public static String getIncorrectText() {
        return incorrectText;
    }
}
