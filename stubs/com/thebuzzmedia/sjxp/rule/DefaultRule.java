// Replaces SJXP's DefaultRule: holds type, path and attribute names, callbacks do nothing.
package com.thebuzzmedia.sjxp.rule;

/**
 * Holds the type and path XMLParser matches, and the attribute names it fetches for ATTRIBUTE
 * rules.
 */
public class DefaultRule<T> implements IRule<T> {
    private final Type type;
    private final String locationPath;
    private final String[] attributeNames;

    public DefaultRule(Type type, String locationPath, String... attributeNames) {
        this.type = type;
        this.locationPath = locationPath;
        this.attributeNames = attributeNames;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getLocationPath() {
        return locationPath;
    }

    @Override
    public String[] getAttributeNames() {
        return attributeNames;
    }

    @Override
    public void handleTag(boolean isStartTag, T userObject) {
    }

    @Override
    public void handleParsedAttribute(int index, String value, T userObject) {
    }

    @Override
    public void handleParsedCharacters(String text, T userObject) {
    }
}
