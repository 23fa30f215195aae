// Replaces the rule interface (IRule) of the obfuscated XML rule library com.a.a.a that RssItemParser registers.
package com.a.a.a;

public interface b<T> {
    /** What a rule reacts to: an element's start/end, its attributes, or its text. */
    enum a { TAG, ATTRIBUTE, CHARACTER }

    a getType();

    /** Path from the root, one "/[namespace]local" (or "/local") segment per element. */
    String getLocationPath();

    String[] getAttributeNames();

    /** TAG: start (true) or end (false) of a matching element. */
    void a(boolean isStartTag, T userObject);

    /** ATTRIBUTE: value of the index-th requested attribute, null when absent. */
    void a(int index, String value, T userObject);

    /** CHARACTER: a text run directly inside a matching element. */
    void a(String text, T userObject);
}
