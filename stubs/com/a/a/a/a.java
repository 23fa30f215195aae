// Replaces the default rule (DefaultRule) of the obfuscated XML rule library com.a.a.a: holds type, path and attribute names, callbacks do nothing.
package com.a.a.a;

public class a<T> implements b<T> {
    private final b.a type;
    private final String locationPath;
    private final String[] attributeNames;

    public a(b.a type, String locationPath, String... attributeNames) {
        this.type = type;
        this.locationPath = locationPath;
        this.attributeNames = attributeNames;
    }

    @Override
    public b.a getType() {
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
    public void a(boolean isStartTag, T userObject) {
    }

    @Override
    public void a(int index, String value, T userObject) {
    }

    @Override
    public void a(String text, T userObject) {
    }
}
