/*
 * Checks that the binding classes find every view of their layouts and that FeedListeners binds
 * cursor rows into event rows or card rows. Each test inflates layouts with a Robolectric activity
 * as context, builds a two-row MatrixCursor and binds row 1 through the adapter's create and bind
 * calls. The events list collects the adapter's open and share callbacks. The card test serves a
 * PNG through LocalServer and polls the main looper until the thumbnail appears.
 */
package com.mivorio.dev931669.app1066522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.mivorio.dev931669.app1066522.databinding.CardItemBinding;
import com.mivorio.dev931669.app1066522.databinding.ContainerBinding;
import com.mivorio.dev931669.app1066522.databinding.EventItemBinding;
import com.mivorio.dev931669.app1066522.databinding.PlayerActivityBinding;
import com.mivorio.dev931669.app1066522.databinding.PlayerFragmentBinding;
import com.mivorio.dev931669.app1066522.databinding.PlayerScreenBinding;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The RSS list rows: each binding class binds its layout, and FeedListeners fills rows through them.
@RunWith(RobolectricTestRunner.class)
public class FeedRowsTest {
    /**
     * The expected date text is computed with the same DateParser calls rather than written out,
     * since it is relative to now.
     */
    private static final String PUBDATE = "2020-01-02 03:04:05";
    /**
     * Filled by the adapter's open and share callbacks, one string each giving the position and
     * the link column.
     */
    private final List<String> events = new ArrayList<>();

    private View inflate(Activity activity, int layout) {
        // Inflating against a parent without attaching gives the root its layout params but leaves
        // it unadded.
        return LayoutInflater.from(activity).inflate(layout, new FrameLayout(activity), false);
    }

    @Test
    public void eachBindingMapsEverySlotOfItsLayout() {
        // get() without setup() gives an activity that is only constructed, which is enough as a
        // context for inflation.
        Activity a = Robolectric.buildActivity(Rss100224.class).get();
        CardItemBinding card = new CardItemBinding(null, inflate(a, R.layout.card_item));
        for (Object slot : new Object[] {card.card, card.icon, card.divider, card.titleText, card.subtitleText}) {
            assertNotNull(slot);
        }
        EventItemBinding event = new EventItemBinding(null, inflate(a, R.layout.event_item));
        for (Object slot : new Object[] {event.root, event.iconImage, event.titleText, event.startTimeText, event.endTimeText, event.guideline}) {
            assertNotNull(slot);
        }
        View container = inflate(a, R.layout.container);
        ContainerBinding c = new ContainerBinding(null, container);
        // ContainerBinding's container is the root view itself, and the binding is stored as that
        // view's tag.
        assertSame(container, c.container);
        assertSame(c, container.getTag());
        View[] roots = {inflate(a, R.layout.player_activity), inflate(a, R.layout.player_fragment), inflate(a, R.layout.player_screen)};
        PlayerActivityBinding p1 = new PlayerActivityBinding(null, roots[0]);
        PlayerFragmentBinding p2 = new PlayerFragmentBinding(null, roots[1]);
        PlayerScreenBinding p3 = new PlayerScreenBinding(null, roots[2]);
        for (Object slot : new Object[] {p1.drawerLayout, p1.coordinatorLayout, p1.backgroundImage, p1.bannerScrimStart, p1.bannerScrim,
                p1.bannerDivider, p1.bannerAdStaticContainer, p1.contentAdLayout, p2.contentAdLayout, p2.backgroundImage, p3.contentAdLayout,
                p3.backgroundImage}) {
            assertNotNull(slot);
        }
        assertSame(p1, roots[0].getTag());
    }

    private FeedListeners.RowHolder row(FeedListeners adapter, MatrixCursor cursor, int position, Activity a) {
        // The cursor is swapped in before creating and binding, so binding reads the requested
        // position; view type 0 is passed.
        adapter.swapCursor(cursor);
        FeedListeners.RowHolder holder = adapter.onCreateViewHolder(new FrameLayout(a), 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    private MatrixCursor entries(String thumb) {
        // Column order matters: the callbacks read index 3, the link.
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "title", "summary", "link", "pubdate", "thumb"});
        c.addRow(new Object[] {1, "First", "One", "http://a/1", "2021-01-01 00:00:00", ""});
        // The second row is the one every test binds.
        c.addRow(new Object[] {2, "Second", "Two words", "http://a/2", PUBDATE, thumb});
        return c;
    }

    private FeedListeners adapter(Activity a, boolean showMedia) {
        // The tests pair showMedia false with EventItemBinding rows and true with CardItemBinding
        // rows; "16:9" matches the thumbnail shape checked in the card test.
        return new FeedListeners(a, (Cursor c, int p) -> events.add("open " + p + " " + c.getString(3)),
                (Cursor c, int p) -> events.add("share " + p + " " + c.getString(3)), showMedia, "16:9");
    }

    @Test
    public void listRowShowsTitleDateSummaryAndNoThumbnailWithoutMedia() {
        Activity a = Robolectric.buildActivity(Rss100224.class).get();
        EventItemBinding b = (EventItemBinding) row(adapter(a, false), entries("http://img.example.com/t.png"), 1, a).binding;
        assertEquals("Second", b.titleText.getText().toString());
        // The summary is written into endTimeText.
        assertEquals("Two words", b.endTimeText.getText().toString());
        assertEquals(DateParser.formatRelative(DateParser.parseDate(PUBDATE), new Date()), b.startTimeText.getText().toString());
        // With showMedia false the icon is GONE even though the row has a thumbnail URL.
        assertEquals(View.GONE, b.iconImage.getVisibility());
    }

    @Test
    public void cardRowShowsTitleThenDateAndSummaryAndA16by9Thumbnail() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A square 320 by 320 source, so a 16:9 drawable shows that the shape comes from the
            // adapter rather than from the image.
            ImageIO.write(new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB), "png", png);
            server.serve("/t.png", "image/png", png.toByteArray());
            Activity a = Robolectric.buildActivity(Rss100222.class).get();
            // The thumbnail's host and path reach LocalServer through its ProxySelector, which
            // serves /t.png.
            FeedListeners.RowHolder holder = row(adapter(a, true), entries("http://img.example.com/t.png"), 1, a);
            CardItemBinding b = (CardItemBinding) holder.binding;
            assertEquals("Second", b.titleText.getText().toString());
            // A card's subtitle joins the relative date and the summary with " - ".
            assertEquals(DateParser.formatRelative(DateParser.parseDate(PUBDATE), new Date()) + " - Two words",
                    b.subtitleText.getText().toString());
            assertEquals(View.VISIBLE, b.icon.getVisibility());
            Drawable image = null;
            // The thumbnail arrives asynchronously, so the test polls up to 200 times at 10 ms,
            // idling the main looper each round.
            for (int i = 0; i < 200 && image == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                image = b.icon.getDrawable();
            }
            // Cross-multiplied to avoid integer division: a width of 320 needs a height of 180,
            // and 16 × 180 = 9 × 320.
            assertEquals(16 * image.getIntrinsicHeight(), 9 * image.getIntrinsicWidth());
            // Cards have no long-press binding: the adapter's long press shares the row all the same.
            holder.itemView.performLongClick();
            // Exactly one share callback fired, with position 1 and the row's link.
            assertEquals("[share 1 http://a/2]", events.toString());
        } finally {
            // Runs even if an assertion fails, so the previous ProxySelector is restored.
            server.stop();
        }
    }
}
