package com.mivorio.dev931669.app1066522;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

// One list entry as the row bindings (CardItemBinding, EventItemBinding) show it.
public class ItemViewModel {

    public interface LongClickHandler {
        boolean onLongClick(ItemListener listener);
    }

    public static final class Images {

        // An image for a row's ImageView: a URL cropped to a width:height ratio.
        public static final class Request {
            final String url;
            final float aspect;
            // Set by the bindings (1: card image; the colours behind card images and icons);
            // photos are shown as they are.
            public int mode;
            public int backgroundColor;
            public int fallbackColor;

            Request(String url, float aspect) {
                this.url = url;
                this.aspect = aspect;
            }

            // Photos are shown untinted.
            public Request tint(ColorStateList tint) {
                return this;
            }

            // Downloads and decodes the image, cropped around its centre to the ratio; null if it can't be had.
            Bitmap fetch() {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // Data that does not decode as an image gives null, as a failed download does.
                    if (bitmap == null) {
                        return null;
                    }
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    // Keeps the whole side that fits the ratio. For example, 1200x800 at 16:9
                    // gives cropW 1200 and cropH 675, offset 62 from the top. Each side is at
                    // least 1 pixel.
                    int cropW = Math.max(1, Math.min(w, Math.round(h * aspect)));
                    int cropH = Math.max(1, Math.min(h, Math.round(w / aspect)));
                    return Bitmap.createBitmap(bitmap, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
                } catch (IOException e) {
                    return null;
                }
            }
        }
    }

    /**
     * Results are posted here because the ImageView may only be touched on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public final int position;
    private final CharSequence caption;
    private final CharSequence title;
    private final CharSequence description;
    private final Date date;
    private final String image;
    private final float aspect;
    // Row colour and image palette: the app sets neither (0 / null).
    public int backgroundColor;
    public SparseArray<PaletteColor> palette;
    /**
     * A null listener leaves the long press unconsumed.
     */
    public final LongClickHandler longClickHandler = new LongClickHandler() {
        @Override
        public boolean onLongClick(ItemListener listener) {
            return listener != null && listener.onItemLongClick(ItemViewModel.this);
        }
    };

    // image: URL of the entry's picture, null for none; aspect: its width / height.
    public ItemViewModel(int position, CharSequence caption, CharSequence title, CharSequence description,
            Date date, String image, float aspect) {
        this.position = position;
        this.caption = caption;
        this.title = title;
        this.description = description;
        this.date = date;
        this.image = image;
        this.aspect = aspect;
    }

    public CharSequence getCaption() {
        return caption;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getDescription() {
        return description;
    }

    public Date getDate() {
        return date;
    }

    public String getImage() {
        return image;
    }

    public Images.Request cardImageRequest(String image) {
        // No image URL means no request, which makes loadImage hide the view.
        return image == null ? null : new Images.Request(image, aspect);
    }

    // Icons load like card images.
    public Images.Request iconRequest(String image) {
        return cardImageRequest(image);
    }

    public void onClick(View view, ItemListener listener) {
        if (listener != null) {
            listener.onItemClick(this);
        }
    }

    // Shows the request's image in view, loaded off the main thread; no request (or no image) hides the view.
    public static void loadImage(final ImageView view, final Images.Request request) {
        Object shown = view.getTag();
        // The tag holds the request being shown or loaded. A request with the same URL is skipped
        // only once its drawable is set, so a load still running starts again.
        if (request != null && shown instanceof Images.Request && ((Images.Request) shown).url.equals(request.url)
                && view.getDrawable() != null) {
            return; // already showing it
        }
        view.setTag(request);
        // The previous entry's image is cleared at once, so a recycled row does not show it while
        // loading.
        view.setImageDrawable(null);
        view.setVisibility(request == null ? View.GONE : View.VISIBLE);
        if (request == null) {
            return;
        }
        // Fetches run on the shared pool, in parallel with one another.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = request.fetch();
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // This compares identity, not URL, because rebinding the row replaces the
                        // tag even when the URL is the same.
                        if (view.getTag() != request) {
                            return; // the row shows another entry now
                        }
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        } else {
                            // A failed fetch hides the view instead of leaving it blank.
                            view.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }
}
