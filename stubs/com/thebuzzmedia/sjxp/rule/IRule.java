// Replaces SJXP's rule interface IRule that RssItemParser registers.
package com.thebuzzmedia.sjxp.rule;

public interface IRule<T> {
    /** What a rule reacts to: an element's start/end, its attributes, or its text. */
    enum Type { TAG, ATTRIBUTE, CHARACTER }

    Type getType();

    /** Path from the root, one "/[namespace]local" (or "/local") segment per element. */
    String getLocationPath();

    String[] getAttributeNames();

    /** TAG: start (true) or end (false) of a matching element. */
    void handleTag(boolean isStartTag, T userObject);

    /** ATTRIBUTE: value of the index-th requested attribute, null when absent. */
    void handleParsedAttribute(int index, String value, T userObject);

    /** CHARACTER: a text run directly inside a matching element. */
    void handleParsedCharacters(String text, T userObject);
}
