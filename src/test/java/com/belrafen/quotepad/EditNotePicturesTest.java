/*
 * Drives the note editor under Robolectric through its picture features: attaching a local file
 * through the chooser, falling back to a thumbnail, the purchase gate and download of online
 * pictures, keeping an online picture across rotation, removing a picture, poster options and
 * rendering, and the full-size viewer. Each test starts from freshDevice with BillingStandIn
 * grants cleared, opens the editor through EditorSteps, taps views and dialogs found by their
 * fragment tags, then reads the saved Note back from the database. Online-picture tests grant the
 * purchase and run ActivityPremium.verifyPurchases before they open the editor.
 */
package com.belrafen.quotepad;

import static com.belrafen.quotepad.EditorSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.belrafen.quotepad.model.ColorPalette;
import com.belrafen.quotepad.model.Note;
import com.belrafen.quotepad.utils.FileUtils;
import com.belrafen.quotepad.utils.FullscreenImageActivity;
import com.belrafen.quotepad.utils.ImageUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.InetSocketAddress;

import billing.BillingStandIn;

/** Pictures and posters in the note editor, and the full-size view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditNotePicturesTest {

    /**
     * Local HTTP server started only by attachesAnOnlinePicture; it stays null in the other tests,
     * so tearDown stops it only when set.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        freshDevice();
        // Clearing grants here and again in tearDown keeps a purchase granted by one test from
        // reaching the next.
        BillingStandIn.clearForTest();
    }

    @After
    public void tearDown() {
        BillingStandIn.clearForTest();
        // stop(0) closes the listener without waiting for open exchanges to finish.
        if (server != null) server.stop(0);
    }

    /** A saved note with a picture file among the app's copies. */
    private static Note noteWithPicture(String text) throws Exception {
        // The picture goes into the app's media-copies directory, so the note points at a copy
        // like the ones the editor makes itself; the blue fill lets tests check preview pixels.
        File picture = HomeSteps.pictureFile(FileUtils.getMediaCopiesDir(context()), "sea.png", Color.BLUE);
        Note note = savedNote(text, "Work", null);
        // The note is first saved without a picture and then updated with the path and type 0, the
        // type the editor gives an attached file when the note is saved.
        note.setUri(picture.getPath());
        note.setType(0);
        db().updateNote(context(), note);
        // Read back from the database so the caller gets what was stored, including the id.
        return db().getNote(note.getNoteId());
    }

    private static Bitmap shown(ImageView view) {
        // Throws when the view holds no bitmap drawable, so a preview that failed to load fails
        // the test here.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void attachesAPictureFileAndShowsIt() throws Exception {
        setting(37, true); // keep thumbnails
        // The source lies in the files directory, outside the media copies, so a saved path that
        // differs from it shows the editor made its own copy.
        File picture = HomeSteps.pictureFile(context().getFilesDir(), "beach.png", Color.RED);
        ActivityEditNote editor = openNew();
        type(editor, R.id.quote_text, "With a picture");

        tap(editor, R.id.quote_camera_button);
        // The camera button first opens an info dialog; the test ticks its read confirmation, then
        // confirms, after which the editor starts a chooser for a result.
        DialogFragment warning = dialog(editor, "DialogInfo");
        tapIn(warning, R.id.read_confirmation_button);
        tapIn(warning, R.id.dialog_button_positive);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // The URI comes from the app's FileProvider authority, and the reply grants read
        // permission, as a real picker's answer would.
        Uri uri = FileProvider.getUriForFile(context(), "com.belrafen.quotepad.provider", picture);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // Lets the posted loading of the picked image finish before the preview is read.
        settle();

        Bitmap preview = shown(editor.findViewById(R.id.poster_image));
        // Only the centre pixel is checked, so any scaling of the uniform red preview still
        // passes.
        assertEquals(Color.RED, preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
        assertTrue(editor.findViewById(R.id.make_poster).isShown());
        tap(editor, R.id.button_ok);

        Note note = lastSaved();
        assertEquals(0, note.getType());
        File copy = new File(note.getUri());
        assertTrue(copy.exists());
        assertNotEquals(picture.getPath(), copy.getPath());
        // With setting 37 on, the thumbnail is named th_ plus the base name with a jpg extension:
        // beach.png gives th_beach.jpg.
        assertTrue(new File(ImageUtils.getThumbsDir(context()), "th_beach.jpg").exists());
    }

    @Test
    public void previewFallsBackToTheThumbnailOfAMissingPicture() throws Exception {
        Note note = noteWithPicture("Lost picture");
        // The thumbnail is made before the original is deleted, so the editor can only show the
        // thumbnail.
        ImageUtils.createThumbnail(context(), note.getUri());
        assertTrue(new File(note.getUri()).delete());

        ActivityEditNote editor = openNote(note.getNoteId());

        Bitmap preview = shown(editor.findViewById(R.id.poster_image));
        // The original picture is 300 by 200, as the full-size test shows, so a square preview
        // proves the thumbnail was used.
        assertEquals(preview.getWidth(), preview.getHeight());
        int pixel = preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2);
        // Channel bounds rather than exact equality allow for the lossy jpg thumbnail.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
    }

    @Test
    public void onlinePictureNeedsItsPurchase() {
        ActivityEditNote editor = openNew();

        // With no grant, tapping the locked background asks for confirmation, and its positive
        // button must start ActivityPremium.
        tap(editor, R.id.onlinepic_locked_bg);
        tapIn(dialog(editor, "DialogConfirm"), R.id.dialog_button_positive);

        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(ActivityPremium.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void attachesAnOnlinePicture() throws Exception {
        byte[] image = HomeSteps.png(120, 80, Color.GREEN);
        // Port 0 lets the system pick a free port; the URL is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pics/leaf.png", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pics/leaf.png";
        // The grant plus verifyPurchases on a freshly set-up ActivityPremium registers the online
        // pictures purchase, after which the locked background must be hidden.
        BillingStandIn.grantForTest("p_qp_online_pictures", "token-online");
        ActivityPremium premium = Robolectric.buildActivity(ActivityPremium.class).setup().get();
        ActivityPremium.verifyPurchases(premium);

        ActivityEditNote editor = openNew();
        assertFalse(editor.findViewById(R.id.onlinepic_locked_bg).isShown());
        type(editor, R.id.quote_text, "Leaf");
        tap(editor, R.id.quote_onlinepic_button);
        DialogFragment online = dialog(editor, "DialogOnlineMedia");
        ((EditText) online.getDialog().findViewById(R.id.dialog_url_edit)).setText(url);
        tapIn(online, R.id.dialog_button_positive);
        View makePoster = editor.findViewById(R.id.make_poster);
        // The download finishes off the main thread, so the loop sleeps and drains the main looper
        // up to 100 times 50 ms, about five seconds, until the poster button appears.
        for (int i = 0; i < 100 && !makePoster.isShown(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Bitmap preview = shown(editor.findViewById(R.id.poster_image));
        assertEquals(Color.GREEN, preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
        tap(editor, R.id.button_ok);
        // An online picture is stored as the URL itself with type 3, unlike the copied path and
        // type 0 of a file.
        assertEquals(url, lastSaved().getUri());
        assertEquals(3, lastSaved().getType());
    }

    @Test
    public void newNotesOnlinePictureAndItsDialogOutlastARotation() {
        BillingStandIn.grantForTest("p_qp_online_pictures", "token-online");
        ActivityPremium.verifyPurchases(Robolectric.buildActivity(ActivityPremium.class).setup().get());
        // The controller is kept so recreate() can put the same editor through a configuration
        // change.
        ActivityController<ActivityEditNote> editor = Robolectric.buildActivity(ActivityEditNote.class, new Intent(context(), ActivityEditNote.class)).setup();
        type(editor.get(), R.id.quote_text, "Leaf");
        tap(editor.get(), R.id.quote_onlinepic_button);
        // Recreating while the dialog is open checks that the fragment manager restores it under
        // the same tag.
        editor.recreate();
        settle();
        DialogFragment online = dialog(editor.get(), "DialogOnlineMedia");
        assertFalse(online.getDialog().findViewById(R.id.dialog_url_edit1).isShown());
        ((EditText) online.getDialog().findViewById(R.id.dialog_url_edit)).setText("http://127.0.0.1:9/leaf.png");
        tapIn(online, R.id.dialog_button_positive);
        editor.recreate();
        settle();
        tap(editor.get(), R.id.button_ok);
        assertEquals("http://127.0.0.1:9/leaf.png", lastSaved().getUri());
    }

    @Test
    public void onlinePictureNamesKeepPercentAndPlusSigns() {
        BillingStandIn.grantForTest("p_qp_online_pictures", "token-online");
        ActivityPremium.verifyPurchases(Robolectric.buildActivity(ActivityPremium.class).setup().get());
        // A form decoder would turn 1+1.png into 1 space 1.png, and 50%off.png holds a percent
        // sign with no valid escape after it; both names must be saved unchanged.
        for (String name : new String[]{"50%off.png", "1+1.png"}) {
            ActivityEditNote editor = openNew();
            type(editor, R.id.quote_text, name);
            tap(editor, R.id.quote_onlinepic_button);
            DialogFragment online = dialog(editor, "DialogOnlineMedia");
            ((EditText) online.getDialog().findViewById(R.id.dialog_url_edit)).setText("http://127.0.0.1:9/" + name);
            tapIn(online, R.id.dialog_button_positive);
            tap(editor, R.id.button_ok);
            assertEquals(name, lastSaved().getMemo());
        }
    }

    @Test
    public void removesThePicture() throws Exception {
        Note note = noteWithPicture("Sea");
        ActivityEditNote editor = openNote(note.getNoteId());
        // The photo container is shown for a note with a picture; deleting hides it and brings
        // back the camera button.
        assertTrue(editor.findViewById(R.id.quote_photo_container).isShown());

        tap(editor, R.id.note_pic_delete);
        assertFalse(editor.findViewById(R.id.quote_photo_container).isShown());
        assertTrue(editor.findViewById(R.id.quote_camera_button).isShown());
        tap(editor, R.id.button_ok);

        // Saving after the delete leaves the stored note with no uri.
        assertFalse(db().getNote(note.getNoteId()).hasUri());
    }

    @Test
    public void makesAPosterWithItsSizeColourAndFont() throws Exception {
        Note note = noteWithPicture("Poster text");
        ActivityEditNote editor = openNote(note.getNoteId());

        tap(editor, R.id.make_poster);
        assertTrue(editor.findViewById(R.id.quote_poster_options_container).isShown());
        tap(editor, R.id.poster_text_size);
        DialogFragment sizes = dialog(editor, "DialogOptions");
        ((ViewGroup) sizes.getDialog().findViewById(R.id.radio_group)).getChildAt(0).performClick();
        settle();
        tap(editor, R.id.poster_text_color);
        DialogFragment colours = dialog(editor, "DialogColorPicker");
        GridView grid = colours.getDialog().findViewById(R.id.dialog_edit_cat_color_picker);
        // Position and id 5 select palette entry 5; getView builds the cell the adapter would
        // show, as the click listener receives it.
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        tapIn(colours, R.id.dialog_button_positive);
        tap(editor, R.id.poster_text_font_family);
        ((ViewGroup) dialog(editor, "DialogTextFont").getDialog().findViewById(R.id.dialog_font_group)).getChildAt(2).performClick();
        settle();

        TextView posterText = editor.findViewById(R.id.poster_quote_text);
        assertTrue(posterText.isShown());
        assertEquals(ColorPalette.getPaletteColor(5), posterText.getCurrentTextColor());
        assertEquals(editor.getResources().getStringArray(R.array.option_text_fontfamily)[2],
                ((TextView) editor.findViewById(R.id.poster_text_font_family)).getText().toString());
        tap(editor, R.id.button_ok);

        Note poster = db().getNote(note.getNoteId());
        // The poster settings come back in reused Note fields: the poster flag in highlighted,
        // size index 0 in colorSlot, colour index 5 in width and font index 2 in position.
        assertTrue(poster.isHighlighted());
        assertEquals(0, poster.getColorSlot());
        assertEquals(5, poster.getWidth());
        assertEquals(2, poster.getPosition());
    }

    @Test
    public void posterRenderUsesThePickedTextColour() {
        // Builds in memory the poster the editor would save with colour index 5 and size index 0.
        Note poster = new Note();
        poster.setTitle("MMMM");
        poster.setHighlighted(true);
        poster.setWidth(5); // the colour picked in the editor's picker
        poster.setColorSlot(0);
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The wide MMMM glyphs on a black image are expected to leave some pixel painted exactly
        // in the picked colour, not only blended edges.
        image.eraseColor(Color.BLACK);

        Bitmap rendered = ImageUtils.renderPosterBitmap(context(), poster, image);

        int picked = ColorPalette.getPaletteColor(5);
        boolean found = false;
        // The scan stops at the first exact match.
        for (int x = 0; x < rendered.getWidth() && !found; x++) {
            for (int y = 0; y < rendered.getHeight() && !found; y++) found = rendered.getPixel(x, y) == picked;
        }
        assertTrue(found);
    }

    @Test
    public void editedPosterKeepsItsTextAndAuthorStyles() throws Exception {
        BillingStandIn.grantForTest("p_qp_text_styles", "token-styles");
        ActivityPremium.verifyPurchases(Robolectric.buildActivity(ActivityPremium.class).setup().get());
        Note note = noteWithPicture("Styled");
        note.setHighlighted(true);
        // The spec strings are kept opaque; with text styles granted, opening and saving without
        // touching them must leave both unchanged.
        note.setCellSpec("1|2|5|0|1;1|5");
        note.setPosterSpec("2|-1|7|1|1;2|6");
        db().updateNote(context(), note);

        ActivityEditNote editor = openNote(note.getNoteId());
        tap(editor, R.id.button_ok);

        Note saved = db().getNote(note.getNoteId());
        assertEquals("1|2|5|0|1;1|5", saved.getCellSpec());
        assertEquals("2|-1|7|1|1;2|6", saved.getPosterSpec());
    }

    @Test
    public void opensThePictureFullSize() throws Exception {
        Note note = noteWithPicture("Big");
        ActivityEditNote editor = openNote(note.getNoteId());

        // Tapping the photo starts the viewer for a result; that intent is then used to build the
        // viewer itself.
        tap(editor, R.id.quote_photo_container);
        Intent full = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(FullscreenImageActivity.class.getName(), full.getComponent().getClassName());
        FullscreenImageActivity viewer = Robolectric.buildActivity(FullscreenImageActivity.class, full).setup().get();

        Bitmap image = shown(viewer.findViewById(R.id.fullscreen_img));
        // The viewer shows the picture file at its own 300 by 200 size, not the square thumbnail.
        assertEquals(300, image.getWidth());
        assertEquals(200, image.getHeight());
        // A tap on the image closes the viewer.
        viewer.findViewById(R.id.fullscreen_img).performClick();
        assertTrue(viewer.isFinishing());
    }
}
