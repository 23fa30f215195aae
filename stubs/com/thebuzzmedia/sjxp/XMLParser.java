// Replaces SJXP's rule-driven XMLParser: walks a document with namespaces and calls the rules whose path matches.
package com.thebuzzmedia.sjxp;

import android.util.Xml;

import com.thebuzzmedia.sjxp.rule.IRule;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XMLParser<T> {
    private final List<? extends IRule<T>> rules;
    private volatile boolean stopped;

    /**
     * Takes the rules as a List, where SJXP's constructor takes them as varargs.
     */
    public XMLParser(List<? extends IRule<T>> rules) {
        this.rules = rules;
    }

    /** Ends a running parse after the current event (no further rules are called). */
    public void stop() {
        stopped = true;
    }

    /** Parses the document (encoding from its declaration) and calls the matching rules with userObject. */
    public void parse(InputStream in, T userObject) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        StringBuilder location = new StringBuilder();
        ArrayDeque<Integer> parentLengths = new ArrayDeque<Integer>();
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !stopped; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                parentLengths.push(location.length());
                location.append('/');
                if (!parser.getNamespace().isEmpty()) {
                    location.append('[').append(parser.getNamespace()).append(']');
                }
                location.append(parser.getName());
                String path = location.toString();
                for (IRule<T> rule : rules) {
                    if (rule.getType() == IRule.Type.TAG && path.equals(rule.getLocationPath())) {
                        rule.handleTag(true, userObject);
                    }
                }
                // Attributes after the start tag rules, in the order the rule asks for them
                for (IRule<T> rule : rules) {
                    if (rule.getType() == IRule.Type.ATTRIBUTE && path.equals(rule.getLocationPath())) {
                        String[] names = rule.getAttributeNames();
                        for (int i = 0; i < names.length; i++) {
                            rule.handleParsedAttribute(i, attributeValue(parser, names[i]), userObject);
                        }
                    }
                }
            } else if (event == XmlPullParser.TEXT) {
                // next() reports text, entities and CDATA of one run as a single TEXT
                String path = location.toString();
                for (IRule<T> rule : rules) {
                    if (rule.getType() == IRule.Type.CHARACTER && path.equals(rule.getLocationPath())) {
                        rule.handleParsedCharacters(parser.getText(), userObject);
                    }
                }
            } else if (event == XmlPullParser.END_TAG) {
                String path = location.toString();
                for (IRule<T> rule : rules) {
                    if (rule.getType() == IRule.Type.TAG && path.equals(rule.getLocationPath())) {
                        rule.handleTag(false, userObject);
                    }
                }
                location.setLength(parentLengths.pop());
            }
        }
    }

    /** Value of the attribute with this local name in any namespace (xml:base is "base"), or null. */
    private static String attributeValue(XmlPullParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (name.equals(parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }
}
