/*
 * Tests run under Robolectric with native graphics, so drawing yields real pixels, and with a
 * plain Application in place of the manifest's. One test opens the details activity on a reply
 * parsed from FOUND and reads its list. One checks what VerificationResultReply derives from its
 * JSON and that it rebuilds from its own source. One draws the status circle holder's drawable
 * before and after animating to ALL_OK, then looks up named targets in an animated vector
 * drawable.
 */
package io.prover.swypeid.gallery.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.MyAnimatedVectorDrawableCompat;

import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;
import io.prover.swypeid.R;

import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The result's details screen, the reply's rules and the status circle's drawable. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class VerificationViewsTest {
    /**
     * A reply with every part present: reference block 100 at 1500006000, submit block 102 at
     * 1500006120, and the swype code found between offsets 65.5 and 70.25.
     */
    private static final String FOUND = "{\"status\":\"FoundInBlockchain\",\"fileHash\":\"q83vEjRWeJA=\",\"hasMontage\":false,"
            + "\"referenceBlockInfo\":{\"blockHeight\":100,\"blockTimestamp\":1500006000},"
            + "\"submitTransactionInfo\":{\"blockInfo\":{\"blockHeight\":102,\"blockTimestamp\":1500006120},\"transactionHash\":\"ab12\"},"
            + "\"swypeSearch\":{\"swypeCode\":\"1-5-9\",\"found\":true,\"swypeCodeBeginOffset\":65.5,\"swypeCodeEndOffset\":70.25}}";

    @Test
    public void detailsListTheResultsLines() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, VerificationDetailsActivity.class)
                .setData(Uri.parse("content://io.prover.swypeid.provider/video/clip.mp4"))
                .putExtra("result", new VerificationResultReply(new JSONObject(FOUND), false));
        VerificationDetailsActivity activity = Robolectric.buildActivity(VerificationDetailsActivity.class, intent).setup().get();
        // Running queued main-looper work lets the list lay out its rows before getChildAt reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();

        // The subtitle is the last segment of the data Uri.
        assertEquals("clip.mp4", activity.getActionBar().getSubtitle());
        RecyclerView list = activity.findViewById(R.id.detailsList);
        // hash; swype code request time and block; swype code and its place; submit time and transaction
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("File hash:", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("q83vEjRWeJA=", ((TextView) list.getChildAt(0).findViewById(R.id.message)).getText().toString());
        // Row 2 holds the reference block height, which is 100 in FOUND.
        assertEquals("100", ((TextView) list.getChildAt(2).findViewById(R.id.message)).getText().toString());
        // The offsets print as minutes and seconds with two decimals: 65.5 becomes 1:5.50 and
        // 70.25 becomes 1:10.25.
        assertEquals("1:5.50/1:10.25", ((TextView) list.getChildAt(4).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void replyRules() throws Exception {
        VerificationResultReply found = new VerificationResultReply(new JSONObject(FOUND), false);
        assertTrue(found.isAllFine());
        // The recording window runs from the reference block's timestamp to the submit block's,
        // 120 seconds later here.
        assertEquals(1500006000L, found.getVideoRecordedAfter().getEpochSecond());
        assertEquals(1500006120L, found.getVideoRecordedBefore().getEpochSecond());
        assertFalse(found.shouldShowPdf());

        // Rebuilt from getSource() with the cached flag set, the reply keeps its source text
        // unchanged.
        VerificationResultReply stored = new VerificationResultReply(new JSONObject(found.getSource()), true);
        assertTrue(stored.isCached());
        assertEquals(found.getSource(), stored.getSource());

        JSONObject missed = new JSONObject(FOUND);
        // Either a code that was not found or a montage is enough to clear isAllFine.
        missed.getJSONObject("swypeSearch").put("found", false);
        assertFalse(new VerificationResultReply(missed, false).isAllFine());
        JSONObject montage = new JSONObject(FOUND).put("hasMontage", true);
        assertFalse(new VerificationResultReply(montage, false).isAllFine());

        // A NothingFound reply has no block info, so both ends of the window are null and no swype
        // code is needed.
        VerificationResultReply nothing = new VerificationResultReply(new JSONObject("{\"status\":\"NothingFound\",\"fileHash\":\"AA==\"}"), false);
        assertFalse(nothing.isAllFine());
        assertFalse(nothing.isSwypeCodeNeeded());
        assertNull(nothing.getVideoRecordedAfter());
        assertNull(nothing.getVideoRecordedBefore());
        try {
            // An unknown status makes the constructor throw JSONException; reaching fail() would
            // mean the status was accepted.
            new VerificationResultReply(new JSONObject("{\"status\":\"Lost\",\"fileHash\":\"AA==\"}"), false);
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void statusCircleIsRedrawnInTheStatusColour() {
        StatusImageBackgroundDrawableHolder holder = new StatusImageBackgroundDrawableHolder(RuntimeEnvironment.getApplication());
        // The centre pixel shows the circle's colour before any status is set.
        assertEquals(0xFFE6E6E6, centre(holder));
        holder.animateToStatus(StatusImageBackgroundDrawableHolder.Status.ALL_OK);
        // The test lets 600 ms of main-looper time pass so the colour animation reaches its end
        // before the pixel is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0xFF7ED321, centre(holder));

        MyAnimatedVectorDrawableCompat bomb = MyAnimatedVectorDrawableCompat.create(RuntimeEnvironment.getApplication(), R.drawable.ic_bomb_animated);
        // Path and group lookups are separate: "sparks" names a group, so a path lookup for it
        // gives null, and an unknown name gives null from either lookup.
        assertNotNull(bomb.getTargetPathByName("spark3"));
        assertNotNull(bomb.getTargetGroupByName("sparks"));
        assertNull(bomb.getTargetPathByName("sparks"));
        assertNull(bomb.getTargetGroupByName("nothing"));
    }

    /**
     * Draws the drawable into a 96 by 96 bitmap and returns the pixel at (48, 48), its centre; the
     * bounds must be set or nothing is drawn.
     */
    private static int centre(StatusImageBackgroundDrawableHolder holder) {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        holder.drawable.setBounds(0, 0, 96, 96);
        holder.drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(48, 48);
    }
}
