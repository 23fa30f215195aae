package com.mivorio.dev931669.app1066522;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class FeedItem {
    long channelId;
    String title;
    String guid;
    String link;
    String mediaLink;
    String description;
    String thumb;
    String content;
    String pubDate;
    String defaultDate;
    String encoded;
    String updated;
    boolean shouldSave;
    boolean hasDate;
    boolean fallbackMedia = false;

    boolean upgradeImages = false;

    String channelImage;

    private String baseUrl;
    private String feedBase;

    ContentResolver resolver;
    ArrayList<ContentProviderOperation> operations;

    final ThreadLocal<Boolean> batching = new ThreadLocal<Boolean>();

    FeedItem(ContentResolver resolver, long channelId, boolean fallbackMedia, boolean upgradeImages) {
        this.fallbackMedia = fallbackMedia;
        this.resolver = resolver;
        this.channelId = channelId;
        this.upgradeImages = upgradeImages;

        defaultDate = "";
        defaultDate = DateParser.getCurrentTimestamp();

        reset();

        feedBase = "";
        channelImage = "";
    }

    public void beginBatch() {
        operations = new ArrayList<ContentProviderOperation>();
        batching.set(Boolean.TRUE);
    }

    private static String trimFileName(String url) {
        int slash = url.lastIndexOf("/");
        int dot = url.indexOf(".", slash);
        if (slash > url.indexOf("://") + 2) {
            if (dot != -1) {
                // Drop the last path segment when it looks like a file name
                url = url.substring(0, slash);
            }
        }
        if (url.endsWith("/")) {
            // Trim trailing slash
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public void setField(String fieldName, String value) {
        if (fieldName == "title") {
            title = value;
        } else if (fieldName == "guid") {
            guid = value;
        } else if (fieldName == "link") {
            if (value.startsWith("/")) {
                // Remove leading slash
                value = value.substring(1);
            }
            if (value != null) {
                if (!baseUrl.equals("") && value.indexOf("://") == -1) {
                    link = baseUrl + "/" + value;
                } else {
                    link = value;
                }
            }

            link = link.replaceAll("\u0000", "");
            link = link.trim();
        } else if (fieldName == "media_link") {
            if (value.startsWith("/")) {
                // Remove leading slash
                value = value.substring(1);
            }
            if (value != null) {
                if (!baseUrl.equals("") && value.indexOf("://") == -1) {
                    mediaLink = baseUrl + "/" + value;
                } else {
                    mediaLink = value;
                }
            }
            mediaLink = mediaLink.replaceAll("\u0000", "");
        } else if (fieldName == "description") {
            if (!description.equals("")) {
                description += " ";
            }
            description += value;
        } else if (fieldName == "content") {
            if (!content.equals("")) {
                content += " ";
            }
            content += value;
        } else if (fieldName == "pubdate") {
            hasDate = true;
            pubDate = DateParser.parse(value);
        } else if (fieldName == "updated") {
            hasDate = true;
            updated = DateParser.parse(value);
        } else if (fieldName == "thumb") {
            thumb = value;
        } else if (fieldName == "encoded") {
            encoded = value;
        } else if (fieldName == "xmlbase") {
            // New xml:base value discovered - this we will use to resolve relative paths
            if (value.startsWith("/")) {
                value = value.substring(1);
            }
            if (value.endsWith("/")) {
                // Remove any simple trailing slash
                value = value.substring(0, value.length() - 1);
            }
            if (value.indexOf("://") != -1) {
                baseUrl = value;
            } else if (baseUrl.equals("")) {
                if (!feedBase.equals("")) {
                    baseUrl = feedBase + "/" + value;
                } else {
                    baseUrl = value;
                }
            } else {
                baseUrl = baseUrl + "/" + value;
            }

        } else if (fieldName == "feed_xmlbase") {
            feedBase = trimFileName(value);
        } else if (fieldName == "channel_image") {
            channelImage = value;
        }
    }

    final boolean findThumbInHtml(String html) {
        if (thumb != null && !thumb.equals("")) {
            return false;
        }
        // No thumb yet -> take the first image in the HTML
        Document doc = Jsoup.parse(html);

        if (doc == null) {
            doc = Jsoup.parseBodyFragment(html);
        }
        if (doc != null) {
            Element img = doc.select("img").first();
            if (img != null) {
                thumb = img.attr("src");
            }
        }

        return thumb != null && !thumb.equals("");
    }

    public void applyBatch() {
        try {
            resolver.applyBatch("com.mivorio.dev931669.app1066522.provider.RSSFeed", operations);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } catch (OperationApplicationException e) {
            throw new IllegalStateException(e);
        }
        operations.clear();
        operations = null;
        batching.set(Boolean.FALSE);
    }

    public void reset() {
        title = "";
        guid = "";
        link = "";
        mediaLink = "";
        thumb = "";
        description = "";
        content = "";
        pubDate = defaultDate;
        updated = "";
        encoded = "";
        baseUrl = "";
        shouldSave = true;
        hasDate = false;
    }
}
