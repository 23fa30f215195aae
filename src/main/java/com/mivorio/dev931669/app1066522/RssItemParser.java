/*
 * Builds streaming XML parser rules that turn feed items into inserts for the feed content
 * provider, with one item format per dialect: RSS 2.0 channel items, Atom entries and two RDF item
 * namespaces. A format gives its item element path and a map from field keys to element paths.
 * addItemHandlers turns each mapped path into a text rule that feeds FeedItem.setField, plus a tag
 * rule on the item element that resets the FeedItem at the start and, at the end, fills missing
 * fields and inserts or queues the row. Format rules and optional media rules follow, all mutating
 * the one FeedItem passed as the parser's user object.
 */
package com.mivorio.dev931669.app1066522;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.thebuzzmedia.sjxp.rule.DefaultRule;
import com.thebuzzmedia.sjxp.rule.IRule;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public final class RssItemParser {
    /**
     * Registers a character rule at path whose text, with leading whitespace removed by the regex,
     * is handed to setField; trailing whitespace is kept. setField compares keys with ==, so field
     * must be one of the string literals it tests, which matches because Java interns literals.
     * For description and content repeated matches are joined with a space; for other keys the
     * last match wins.
     */
    public static void addTextHandler(ArrayList<IRule<FeedItem>> handlers, final String field, String path) {
        handlers.add(new DefaultRule(IRule.Type.CHARACTER, path) {
            @Override
            public void handleParsedCharacters(String s, Object o) {
                ((FeedItem) o).setField(field, s.replaceAll("^\\s+", ""));
            }
        });
    }

    /**
     * Registers rules in a fixed order: one text rule per key present in the format's path map,
     * then the item tag rule, then format.addHandlers, then the media rules when mediaHandlers is
     * true. A key missing from the map, such as guid for RdfFormat, registers nothing and leaves
     * that field at the value reset gave it.
     */
    public final void addItemHandlers(ArrayList<IRule<FeedItem>> handlers, ItemFormat format, boolean mediaHandlers, boolean mediaContent) {
        Map<String, String> paths = format.getPaths();
        String path = paths.get("title");
        if (path != null) {
            addTextHandler(handlers, "title", path);
        }
        path = paths.get("guid");
        if (path != null) {
            addTextHandler(handlers, "guid", path);
        }
        path = paths.get("link");
        if (path != null) {
            addTextHandler(handlers, "link", path);
        }
        path = paths.get("description");
        if (path != null) {
            addTextHandler(handlers, "description", path);
        }
        path = paths.get("content");
        if (path != null) {
            addTextHandler(handlers, "content", path);
        }
        path = paths.get("pubdate");
        if (path != null) {
            addTextHandler(handlers, "pubdate", path);
        }
        path = paths.get("updated");
        if (path != null) {
            addTextHandler(handlers, "updated", path);
        }
        path = paths.get("encoded");
        if (path != null) {
            addTextHandler(handlers, "encoded", path);
        }

        // The ITEM key maps to the item element itself; without it no row is ever built or saved
        // for that format.
        path = paths.get("ITEM");
        if (path != null) {
            handlers.add(new DefaultRule(IRule.Type.TAG, path) {
                @Override
                public void handleTag(boolean start, Object o) {
                    FeedItem item = (FeedItem) o;
                    if (start) {
                        // reset clears the per-item fields and baseUrl and sets pubDate back to
                        // defaultDate, which the end branch uses to detect a missing date;
                        // channelId, feedBase, channelImage and defaultDate carry over from item
                        // to item.
                        item.reset();
                    } else {
                        // Items whose shouldSave is false are dropped without a row; reset sets it
                        // back to true for each new item.
                        if (item.shouldSave) {
                            ContentValues values = new ContentValues();
                            // This is still an item we are allowed to save

                            if (
                                    (item.description == null || item.description.equals("")) &&
                                            item.encoded != null && !item.encoded.equals("")
                                    ) {
                                // encoded fills description and content only where they are still
                                // empty, so an RSS 2.0 item carrying only content:encoded ends up
                                // with the same HTML in both columns.
                                item.description = item.encoded;
                            }
                            if (
                                    (item.content == null || item.content.equals("")) &&
                                            item.encoded != null && !item.encoded.equals("")
                                    ) {
                                item.content = item.encoded;
                            }

                            // pubDate still equal to defaultDate means no date element was parsed,
                            // so updated is used if present. Example: an Atom entry with only an
                            // updated element gets pubdate set to the parsed updated value and
                            // has_date true; one with neither keeps the creation timestamp and
                            // has_date false.
                            if (item.pubDate.equals(item.defaultDate)) {
                                // No pubdate - possibly fallback to updated field
                                if (item.updated == null || item.updated.equals("")) {
                                    // Nothing at all
                                    item.hasDate = false;
                                } else {
                                    // Use updated as pub date

                                    item.pubDate = item.updated;
                                    item.hasDate = true;
                                }
                            } else {
                                // Real pub date
                                item.hasDate = true;
                            }

                            // Thumbnail fallbacks run only with fallbackMedia, in this order: an
                            // explicit thumb, then the media link, then the first img in
                            // description, content and encoded, then the channel image.
                            if (item.fallbackMedia) {
                                if (item.thumb == null || item.thumb.equals("")) {
                                    item.thumb = item.mediaLink;
                                }
                            }

                            if (item.fallbackMedia && (item.thumb == null || item.thumb.equals(""))) {
                                // Nothing - just try to find an image anywhere in the content

                                item.findThumbInHtml(item.description);
                                // findThumbInHtml returns early once thumb is non-empty, so the
                                // first of the three HTML sources holding an img wins and the
                                // later ones are not parsed.
                                item.findThumbInHtml(item.content);
                                item.findThumbInHtml(item.encoded);
                            }

                            if (item.fallbackMedia) {
                                if (item.thumb == null || item.thumb.equals("")) {
                                    // Give up!
                                    item.thumb = item.channelImage;
                                }
                            }

                            // A thumb URL containing /192x/ is rewritten to /736x/ and stored as
                            // the media link, while thumb keeps the small size; e.g. thumb
                            // a/192x/b.jpg gives media_link a/736x/b.jpg, and a title Foo becomes
                            // Foo....
                            if (item.upgradeImages) {
                                if (item.thumb.contains("/192x/")) {
                                    String thumb = item.thumb.replace("/192x/", "/736x/");
                                    if (thumb != null && !thumb.equals("")) {
                                        item.mediaLink = thumb;
                                        // Append an ellipsis to the title
                                        if (item.title != null && !item.title.equals("")) {
                                            item.title = item.title + "...";
                                        }
                                    }
                                }
                            }

                            // Save stuff
                            values.put("title", item.title);
                            values.put("guid", item.guid);
                            values.put("link", item.link);
                            values.put("media_link", item.mediaLink);
                            values.put("description", item.description);
                            values.put("content", item.content);
                            values.put("channel_id", item.channelId);
                            values.put("pubdate", item.pubDate);
                            values.put("updated", item.updated);
                            values.put("thumb", item.thumb);

                            // The summary comes from description, or from content when description
                            // is empty, converted from HTML to the body's plain text and cut to
                            // its first 300 characters; e.g. <p>Hi <b>there</b></p> becomes Hi
                            // there.
                            String summary = item.description;
                            if (summary == null || summary.equals("")) {
                                summary = item.content;
                            }
                            Document doc = Jsoup.parse(summary);
                            if (doc == null) {
                                doc = Jsoup.parseBodyFragment(summary);
                            }
                            if (doc != null) {
                                summary = doc.body().text();
                            }
                            if (summary.length() > 300) {
                                summary = summary.substring(0, 300);
                            }
                            values.put("summary", summary);
                            values.put("has_date", item.hasDate);
                            // last_update is the timestamp taken when the FeedItem was created, so
                            // every item parsed through one FeedItem shares it.
                            values.put("last_update", item.defaultDate);

                            // batching is per thread: only a thread that called beginBatch queues
                            // the insert into item.operations, which applyBatch later sends in one
                            // call; on any other thread each item is inserted as soon as its end
                            // tag is seen.
                            if (item.batching.get() != null && item.batching.get().booleanValue() == true) {
                                // Batch mode - copy for later

                                item.operations.add(
                                        ContentProviderOperation
                                                .newInsert(RSSFeedContract.EntryContract.CONTENT_URI)
                                                .withValues(values)
                                                .build()
                                );
                            } else {
                                // Non-batch - save item immediately
                                item.resolver.insert(RSSFeedContract.EntryContract.CONTENT_URI, values);
                            }
                        }
                    }
                }
            });
        }

        // Format-specific rules are appended after the shared field rules and the item rule.
        format.addHandlers(handlers);

        if (mediaHandlers) {
            format.addMediaHandlers(handlers, mediaContent);
        }
    }

    /**
     * Base for feed dialects: subclasses give the item element path and the field-key-to-path map;
     * addHandlers adds nothing unless overridden, while addMediaHandlers supplies media rules
     * built on getItemPath.
     */
    abstract static class ItemFormat {
        public void addHandlers(ArrayList<IRule<FeedItem>> handlers) {

        }

        /**
         * Adds thumbnail and media rules under the item path: media thumbnails under two spellings
         * of the media namespace and inside media content, image enclosures, media content when
         * mediaContent is set, Atom links inside the item, and image text. Most of them overwrite
         * thumb through setField, so a later match replaces an earlier one.
         */
        public void addMediaHandlers(ArrayList<IRule<FeedItem>> handlers, boolean mediaContent) {
            handlers.add(new DefaultRule(IRule.Type.ATTRIBUTE, getItemPath() + "/[http://search.yahoo.com/mrss/]thumbnail", "url") {
                @Override
                public void handleParsedAttribute(int index, String s, Object o) {
                    ((FeedItem) o).setField("thumb", s);
                }
            });
            handlers.add(new DefaultRule(IRule.Type.ATTRIBUTE, getItemPath() + "/[http://search.yahoo.com/mrss]thumbnail", "url") {
                @Override
                public void handleParsedAttribute(int index, String s, Object o) {
                    ((FeedItem) o).setField("thumb", s);
                }
            });
            handlers.add(new DefaultRule(IRule.Type.ATTRIBUTE, getItemPath() + "/[http://search.yahoo.com/mrss/]content/[http://search.yahoo.com/mrss/]thumbnail", "url") {
                @Override
                public void handleParsedAttribute(int index, String s, Object o) {
                    ((FeedItem) o).setField("thumb", s);
                }
            });
            // Attributes arrive by index in the listed order type, url, length; the url step reads
            // the type kept in the rule's field from index 0, so only an enclosure whose type
            // contains image becomes the thumb.
            handlers.add(new DefaultRule(IRule.Type.ATTRIBUTE, getItemPath() + "/enclosure", "type", "url", "length") {
                private String type = "";
                private String url = "";

                @Override
                public void handleParsedAttribute(int index, String s, Object o) {
                    FeedItem item = (FeedItem) o;
                    switch (index) {
                        case 0:
                            type = s;
                            break;
                        case 1:
                            url = s;
                            if (type != null && type.indexOf("image") != -1) {
                                item.setField("thumb", url);
                            }
                            break;
                    }
                }
            });
            // With mediaContent, an image-typed media content element always sets media_link but
            // sets thumb only if no thumb was seen yet, so an earlier media thumbnail is kept.
            if (mediaContent)
                handlers.add(new DefaultRule(IRule.Type.ATTRIBUTE, getItemPath() + "/[http://search.yahoo.com/mrss/]content", "url", "type") {
                    private String url = "";
                    private String type = "";

                    @Override
                    public void handleParsedAttribute(int index, String s, Object o) {
                        FeedItem item = (FeedItem) o;
                        switch (index) {
                            case 0:
                                url = s;
                                break;
                            case 1:
                                type = s;
                                if (type != null && type.indexOf("image") != -1) {
                                    if ("".equals(item.thumb)) {
                                        item.setField("thumb", url);
                                    }
                                    item.setField("media_link", url);
                                }
                                break;
                        }
                    }
                });

            // Handles Atom link elements nested in the item: an image-typed link with rel
            // enclosure sets both media_link and thumb, and an untyped or text/html link whose rel
            // is absent, self or alternate becomes the item link.
            handlers.add(new DefaultRule(IRule.Type.ATTRIBUTE, getItemPath() + "/[http://www.w3.org/2005/Atom]link", "type", "rel", "href") {
                private String type = "";
                private String rel = "";
                private String href = "";

                @Override
                public void handleParsedAttribute(int index, String s, Object o) {
                    FeedItem item = (FeedItem) o;
                    switch (index) {
                        case 0:
                            type = s;
                            break;
                        case 1:
                            rel = s;
                            break;
                        case 2:
                            href = s;
                            if (type != null && type.indexOf("image") != -1) {
                                if (rel != null && rel.equals("enclosure")) {
                                    item.setField("media_link", href);
                                    item.setField("thumb", href);
                                }
                            }
                            if ((type == null || type.equals("text/html")) &&
                                    (rel == null || rel.equals("self") || rel.equals("alternate"))) {
                                item.setField("link", s);
                            }
                            break;
                    }
                }
            });

            // Accepts an item image either as a nested url element or as text directly inside
            // image; both set thumb.
            addTextHandler(handlers, "thumb", getItemPath() + "/image/url");
            addTextHandler(handlers, "thumb", getItemPath() + "/image");
        }

        /**
         * Path of the item element; every item path in a format is built by appending to it.
         */
        public abstract String getItemPath();

        /**
         * Returns a new map on each call from field keys, as tested by setField plus ITEM for the
         * item element, to element paths.
         */
        public abstract Map<String, String> getPaths();
    }

    /**
     * RSS 2.0 items under /rss/channel/item. With no content or updated keys, content is filled
     * only from content:encoded and dates only from pubDate.
     */
    public static final class Rss2Format extends ItemFormat {
        private boolean mediaContent = false;

        public Rss2Format(boolean mediaContent) {
            this.mediaContent = mediaContent;
        }

        @Override
        public String getItemPath() {
            return "/rss/channel/item";
        }

        @Override
        public Map<String, String> getPaths() {
            Map<String, String> paths = new HashMap<String, String>();
            paths.put("title", getItemPath() + "/title");
            paths.put("link", getItemPath() + "/link");
            paths.put("guid", getItemPath() + "/guid");

            paths.put("description", getItemPath() + "/description");
            paths.put("pubdate", getItemPath() + "/pubDate");

            paths.put("encoded", getItemPath() + "/[http://purl.org/rss/1.0/modules/content/]encoded");
            paths.put("ITEM", getItemPath());

            return paths;
        }

        @Override
        public void addHandlers(ArrayList<IRule<FeedItem>> handlers) {
            // The channel image URL becomes the last thumbnail fallback in the item end branch.
            addTextHandler(handlers, "channel_image", "/rss/channel/image/url");
            // With mediaContent, image-typed media content sets media_link only, leaving thumb to
            // the other rules.
            if (mediaContent) {
                handlers.add(new DefaultRule(IRule.Type.ATTRIBUTE, getItemPath() + "/[http://search.yahoo.com/mrss/]content", "url", "type") {
                    private String url = "";
                    private String type = "";

                    @Override
                    public void handleParsedAttribute(int index, String s, Object o) {
                        FeedItem item = (FeedItem) o;
                        switch (index) {
                            case 0:
                                url = s;
                                break;
                            case 1:
                                type = s;
                                if (type != null && type.indexOf("image") != -1) {
                                    item.setField("media_link", url);
                                }
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Atom entries; link comes from an origLink extension element and from the entry link rule
     * below, and dates from published with updated as the fallback.
     */
    public static final class AtomFormat extends ItemFormat {
        @Override
        public String getItemPath() {
            return "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry";
        }

        @Override
        public Map<String, String> getPaths() {
            Map<String, String> paths = new HashMap<String, String>();
            paths.put("title", getItemPath() + "/[http://www.w3.org/2005/Atom]title");
            paths.put("link", getItemPath() + "/[http://rssnamespace.org/feedburner/ext/1.0]origLink");
            paths.put("guid", getItemPath() + "/[http://www.w3.org/2005/Atom]id");

            paths.put("description", getItemPath() + "/[http://www.w3.org/2005/Atom]summary");
            paths.put("content", getItemPath() + "/[http://www.w3.org/2005/Atom]content");
            paths.put("pubdate", getItemPath() + "/[http://www.w3.org/2005/Atom]published");
            paths.put("updated", getItemPath() + "/[http://www.w3.org/2005/Atom]updated");
            paths.put("ITEM", getItemPath());

            return paths;
        }

        @Override
        public void addHandlers(ArrayList<IRule<FeedItem>> handlers) {
            // XHTML content and summary carry their text in div, a and p children, so each such
            // path feeds content or description, and setField joins the pieces with spaces.
            addTextHandler(handlers, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div");
            addTextHandler(handlers, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]a");
            addTextHandler(handlers, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]p");
            addTextHandler(handlers, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]p/[http://www.w3.org/1999/xhtml]a");
            addTextHandler(handlers, "description", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]summary/[http://www.w3.org/1999/xhtml]div");
            addTextHandler(handlers, "description", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]summary/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]a");
            addTextHandler(handlers, "channel_image", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]icon");
            // A base attribute on an entry extends or replaces the item's baseUrl, against which
            // relative links and media links are then resolved.
            handlers.add(new DefaultRule(IRule.Type.ATTRIBUTE, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry", "base") {
                @Override
                public void handleParsedAttribute(int index, String s, Object o) {
                    FeedItem item = (FeedItem) o;
                    if (index == 0 && s != null) {
                        item.setField("xmlbase", s);
                    }
                }
            });
            handlers.add(new DefaultRule(IRule.Type.ATTRIBUTE, "/[http://www.w3.org/2005/Atom]feed", "base") {
                @Override
                public void handleParsedAttribute(int index, String s, Object o) {
                    FeedItem item = (FeedItem) o;
                    if (index == 0 && s != null) {
                        item.setField("feed_xmlbase", s);
                    }
                }
            });
            // Atom handling of links and image enclosures
            handlers.add(
                    new DefaultRule(
                            IRule.Type.ATTRIBUTE,
                            "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]link",
                            "rel",
                            "type",
                            "href") {
                        // Attributes arrive in the listed order rel, type, href, and rel and type
                        // are held in the rule's fields until href arrives at index 2. Unlike the
                        // media-rule version, this rule is registered for every Atom feed.
                        private String href = "";
                        private String rel = "";
                        private String type = "";

                        @Override
                        public void handleParsedAttribute(int index, String s, Object o) {
                            FeedItem item = (FeedItem) o;
                            switch (index) {
                                case 0:
                                    rel = s;
                                    break;
                                case 1:
                                    type = s;
                                    break;
                                case 2:
                                    href = s;
                                    // E.g. rel alternate, type text/html, href /p/1 sets link;
                                    // setField drops the leading slash and, when baseUrl is set,
                                    // prefixes it, giving baseUrl/p/1.
                                    if ((type == null || type.equals("text/html")) &&
                                            (rel == null || rel.equals("self") || rel.equals("alternate"))) {
                                        item.setField("link", s);
                                    }
                                    if (type != null && type.indexOf("image") != -1 && rel != null && rel.equals("enclosure")) {
                                        item.setField("media_link", s);
                                        item.setField("thumb", s);
                                    }
                                    break;
                            }
                        }
                    });
        }

    }

    /**
     * RSS 1.0 items in the RDF namespace; dates come from the Dublin Core date element and there
     * is no guid key, so guid stays empty.
     */
    public static final class RdfFormat extends ItemFormat {

        @Override
        public String getItemPath() {
            return "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item";
        }

        @Override
        public Map<String, String> getPaths() {
            Map<String, String> paths = new HashMap<String, String>();
            paths.put("title", getItemPath() + "/[http://purl.org/rss/1.0/]title");
            paths.put("link", getItemPath() + "/[http://purl.org/rss/1.0/]link");

            paths.put("description", getItemPath() + "/[http://purl.org/rss/1.0/]description");
            paths.put("encoded", getItemPath() + "/[http://purl.org/rss/1.0/modules/content/]encoded");
            paths.put("ITEM", getItemPath());
            paths.put("pubdate", getItemPath() + "/[http://purl.org/dc/elements/1.1/]date");

            return paths;
        }

    }

    /**
     * Items in the simple RDF namespace; like RdfFormat it has no guid, and it has no encoded key
     * either, so description rests on the description element alone.
     */
    public static final class RdfSimpleFormat extends ItemFormat {
        @Override
        public Map<String, String> getPaths() {
            Map<String, String> paths = new HashMap<String, String>();
            paths.put("title", getItemPath() + "/[http://my.netscape.com/rdf/simple/0.9/]title");
            paths.put("link", getItemPath() + "/[http://my.netscape.com/rdf/simple/0.9/]link");

            paths.put("description", getItemPath() + "/[http://my.netscape.com/rdf/simple/0.9/]description");
            paths.put("pubdate", getItemPath() + "/[http://purl.org/dc/elements/1.1/]date");

            paths.put("ITEM", getItemPath());

            return paths;
        }

        @Override
        public String getItemPath() {
            return "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item";
        }
    }
}
