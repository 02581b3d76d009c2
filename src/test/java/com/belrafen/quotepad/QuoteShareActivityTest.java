/*
 * Checks sharing and saving a note's card from the home screen. launch saves one note through
 * HomeSteps, as a poster over a blue picture with the share purchase granted when asked, then
 * starts the app and verifies purchases. pick opens DialogShareFormat from a card button and taps
 * a row. Each test then reads the started intent, the stream or file it names, the broadcasts and
 * the latest toast. setUp registers another app that accepts any SEND, and BillingStandIn is
 * cleared before and after each test so a grant never carries over. Native graphics mode makes the
 * card render into real bitmaps.
 */
package com.belrafen.quotepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.quotepad.model.Note;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import billing.BillingStandIn;

/** Jobs 24, 25 and 30: share a note's card as text, as a picture or as a full poster, and save it as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuoteShareActivityTest {

    /**
     * Expected leading bytes of every written picture; only the first four bytes read back are
     * compared against it.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};
    private ActivitySingleNote activity;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        HomeSteps.inlineTasks();
        // another app on the device takes shared texts and pictures
        ComponentName other = new ComponentName("org.example.messages", "org.example.messages.Send");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, filter);
        BillingStandIn.clearForTest();
    }

    @After
    public void tearDown() {
        BillingStandIn.clearForTest();
    }

    /** The app's start with one note; as a poster, over a picture and with the share purchase. */
    private void launch(boolean poster) throws Exception {
        File picture = null;
        if (poster) {
            picture = HomeSteps.pictureFile(RuntimeEnvironment.getApplication().getFilesDir(), "sea.png", Color.BLUE);
            // Granted before the app starts, so the verifyPurchases call at the end of launch sees
            // the purchase.
            BillingStandIn.grantForTest("p_qp_share", "token-share");
        }
        HomeSteps.saveNote("Less is more", "Mies", "Quotes", "|red|", false, picture == null ? null : picture.getPath());
        activity = HomeSteps.launch();
        ActivityPremium.verifyPurchases(activity);
    }

    private View card() {
        // The first child of random_note is the one card shown for the single saved note.
        return ((RecyclerView) activity.findViewById(R.id.random_note)).getChildAt(0);
    }

    /** Opens the format dialog from the card's button and picks a row. */
    private void pick(int button, int row) {
        card().findViewById(button).performClick();
        // tapIn settles after the click, so the started intent is already queued when the test
        // reads it.
        HomeSteps.tapIn(HomeSteps.dialog(activity, "DialogShareFormat"), row);
    }

    @Test
    public void shareAsTextSendsTheNoteText() throws Exception {
        launch(false);
        pick(R.id.cell_quote_button_share, R.id.as_text);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text must hold the title and the author, each followed by a newline, and the tag as
        // #red.
        assertTrue(text, text.contains("Less is more\nMies\n"));
        assertTrue(text, text.contains("#red"));
    }

    @Test
    public void shareAsImageSendsThePngOfTheCardWithoutScanningIt() throws Exception {
        launch(false);
        pick(R.id.cell_quote_button_share, R.id.screenshot);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            // Opening the EXTRA_STREAM URI through the content resolver checks that it can be
            // read, not just that it is present.
            assertArrayEquals(PNG, Arrays.copyOf(in.readAllBytes(), 4));
        }
        // the temp shot stays out of the gallery (slip: folder and file name were swapped)
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse(sent.toString(), Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction()));
        }
        // the card is whole again
        assertEquals(View.VISIBLE, card().findViewById(R.id.cell_quote_actions).getVisibility());
    }

    @Test
    public void saveAsPngWritesThePickedDocument() throws Exception {
        launch(false);
        pick(R.id.cell_quote_button_save, R.id.screenshot);

        // Saving goes through ACTION_CREATE_DOCUMENT for a result. The suggested title replaces
        // the spaces with underscores and adds .png.
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("Less_is_more.png", create.getStringExtra(Intent.EXTRA_TITLE));
        answerWithDocument(create, "picked.png");
    }

    /** Answers the save's document request with a file, then reads the PNG in it and the "saved" message. */
    private void answerWithDocument(Intent create, String name) throws Exception {
        File picked = new File(activity.getCacheDir(), name);
        // Delivers RESULT_OK with a file URI, as if the user had picked a document. settle lets
        // the write and the toast finish.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        HomeSteps.settle();

        assertArrayEquals(PNG, Arrays.copyOf(Files.readAllBytes(picked.toPath()), 4));
        // The toast is msg_save_ok formatted with the picked file's path.
        assertEquals(activity.getString(R.string.msg_save_ok, picked.getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullPosterShareSendsThePosterPng() throws Exception {
        launch(true);
        pick(R.id.cell_quote_button_share, R.id.full_poster);

        // The poster share starts a chooser for a result, and the SEND intent with the image
        // stream sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(PNG, Arrays.copyOf(in.readAllBytes(), 4));
        }
    }

    @Test
    public void fullPosterSaveWritesThePickedDocument() throws Exception {
        launch(true);
        pick(R.id.cell_quote_button_save, R.id.full_poster);

        answerWithDocument(shadowOf(activity).getNextStartedActivityForResult().intent, "poster.png");
    }

    @Test
    public void fullPosterShareOfAnUnreachablePictureReleasesTheScreen() throws Exception {
        BillingStandIn.grantForTest("p_qp_share", "token-share");
        Note note = HomeSteps.saveNote("Less is more", "Mies", "Quotes", "|red|", false, "http://127.0.0.1:9/sea.png");
        note.setType(3); // an online picture, with no network to fetch it
        // The note is saved with the picture path and then updated with type 3, so the poster has
        // to fetch its picture.
        QuoteDatabase.getInstance(RuntimeEnvironment.getApplication()).updateNote(RuntimeEnvironment.getApplication(), note);
        activity = HomeSteps.launch();
        ActivityPremium.verifyPurchases(activity);
        pick(R.id.cell_quote_button_share, R.id.full_poster);
        // The fetch runs off the main thread, so real time has to pass. The loop polls up to 100
        // times, sleeping 50 ms and settling each time, and stops as soon as a toast appears.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            HomeSteps.settle();
        }

        assertEquals("error 42: http://127.0.0.1:9/sea.png", ShadowToast.getTextOfLatestToast());
        // After the failure no progress dialog remains and the orientation is back to FULL_USER,
        // so the screen is not left locked.
        assertNull(activity.progressDialog);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
    }

    /** Before Android 10 the poster goes to the saved notes folder, which Delete data empties. */
    @Test
    public void fullPosterSaveBeforeAndroid10IsScannedAndDeleteDataRemovesIt() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed by reflection for the launch and save only. The finally block
        // restores it even if either step throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            launch(true);
            pick(R.id.cell_quote_button_save, R.id.full_poster);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent scan = null;
        // Keeps the last MEDIA_SCANNER_SCAN_FILE broadcast; its data URI names the saved poster.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())) scan = sent;
        }
        File saved = new File(scan.getData().getPath());
        assertArrayEquals(PNG, Arrays.copyOf(Files.readAllBytes(saved.toPath()), 4));
        // The toast shows the FileProvider URI path under the package name plus ".provider", not
        // the file path.
        assertEquals(activity.getString(R.string.msg_save_ok, FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".provider", saved).getPath()), ShadowToast.getTextOfLatestToast());

        // Manage space, every box but "Saved note images" unchecked
        ActivityManageSpace screen = Robolectric.buildActivity(ActivityManageSpace.class).setup().get();
        ViewGroup options = screen.findViewById(R.id.manage_space_container);
        // Each row's checkbox is found by a tag equal to its index, and each click toggles it.
        for (int i = 0; i < options.getChildCount(); i++) if (i != 2) options.getChildAt(i).findViewWithTag(i).performClick();
        screen.findViewById(R.id.dialog_button_positive).performClick();
        // Nothing is deleted until DialogConfirm's positive button is tapped.
        HomeSteps.tapIn(HomeSteps.dialog(screen, "DialogConfirm"), R.id.dialog_button_positive);
        assertFalse(saved.exists());
    }
}
