/*
 * Saves downloaded pages as private files under the app's files directory and reads them back as
 * Screen objects; parsing home.plist also refreshes Screen's shared settings.
 */
package com.quamelia.storage;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.quamelia.entity.Screen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Pages saved in the app's files
public class FileHandler {

    private final Context context;

    public FileHandler(Context context) {
        this.context = context;
    }

    // The saved page, or null when it is not saved
    public Screen getScreen(String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists())
            return null;
        try {
            // A parse error, or a root that is not a dictionary, is logged and gives null, the
            // same as a missing file.
            return new Screen((NSDictionary) PropertyListParser.parse(file), name.equals("home.plist"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void saveScreen(String name, String data) {
        // MODE_PRIVATE replaces any earlier contents; a write failure is only logged, so callers
        // cannot tell it happened.
        try (FileOutputStream outputStream = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            outputStream.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
