package com.quamelia.entity;

import com.dd.plist.NSDictionary;

// One element of a page: a landing element's typeExtra names a page, another's is a URL
public class ScreenElement {

    private final String title;
    private final String type;
    private final String typeExtra;

    public ScreenElement(NSDictionary element) {
        title = Screen.getString(element, "title");
        type = Screen.getString(element, "type");
        typeExtra = Screen.getString(element, "typeExtra");
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getTypeExtra() {
        return typeExtra;
    }
}
