/*
 * Tests the promo detail screen, opened as the promo list opens it, by tapping rows of the list
 * that PromoActivityTest's helpers open. It checks which fields show for a train promo and for a
 * promo of another product. It also checks copying the code to the clipboard and into the
 * PromoCode preference, and the share intent with its text and readable image. The first screen
 * opened is kept in a field that the text helper reads.
 */
package com.ralmeto.keretaapi;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromoDetailActivityTest {

    /**
     * The first detail screen that open() built; text() reads from it, so open() must run before
     * text().
     */
    private PromoDetailActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
    }

    /** the promo list's promos at these positions, each opened as a tap on it opens it */
    private PromoDetailActivity[] open(int... positions) throws Exception {
        PromoActivity list = PromoActivityTest.openFromDrawer();
        PromoDetailActivity[] opened = new PromoDetailActivity[positions.length];
        // Every detail screen comes from one list instance, each built from the intent its row's
        // tap started.
        for (int i = 0; i < positions.length; i++) {
            opened[i] = Robolectric.buildActivity(PromoDetailActivity.class, PromoActivityTest.tapPromo(list, positions[i])).setup().get();
        }
        activity = opened[0];
        return opened;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void trainPromoShowsItsCodeAndTermsAndOtherProductsHideThem() throws Exception {
        // Position 0 is the train promo; position 2 is a promo for another product, whose code
        // block and terms must stay hidden.
        PromoDetailActivity other = open(0, 2)[1];
        assertEquals("DISKON MUDIK", text(R.id.textViewTitle));
        assertEquals("Potongan Rp 50.000 untuk setiap pesanan tiket kereta.", text(R.id.textViewDescription));
        assertEquals("MUDIK50", text(R.id.textViewPromoCode));
        assertTrue(text(R.id.textViewSK).startsWith("Satu kode untuk satu pesanan"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewSK).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewNonTrainProduct).getVisibility());

        assertEquals(View.GONE, other.findViewById(R.id.linearLayoutPromoCode).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.textViewSK).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.textViewNonTrainProduct).getVisibility());
    }

    @Test
    public void copiedCodeIsKeptForThePaymentPromoDialog() throws Exception {
        open(1);
        // Tapping the code block copies the code to the clipboard and also stores it under
        // PromoCode.
        activity.findViewById(R.id.linearLayoutPromoCode).performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("HEMAT25", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("HEMAT25", activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE)
                .getString("PromoCode", ""));
    }

    @Test
    public void sharingSendsThePromoTextAndImage() throws Exception {
        AppHost.forgetFileProviderFolders();
        open(0);
        shadowOf(activity).clickMenuItem(99);
        // The share intent is started after the menu tap returns, so the test waits until
        // something has been started before taking it.
        AppHost.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The started intent is a chooser; the send intent the app built is its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("DISKON MUDIK\n\nPotongan Rp 50.000 untuk setiap pesanan tiket kereta."));
        assertTrue(text, text.contains("MUDIK50"));
        // the app that gets the share reads the image through its uri
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.toString(), activity.getContentResolver().openInputStream(image).read() != -1);
    }
}
