package com.pridato.android.presentation.drawingScreen;

import static com.pridato.android.presentation.drawingScreen.Worksheets.idle;
import static com.pridato.android.presentation.drawingScreen.Worksheets.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.pridato.android.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Job 25 and the free build's gates. ML Kit's recogniser needs its native library, which the JVM
 * lacks (its task never completes, so the text-to-speech button never comes on); here a shadow
 * answers for it with one block of text, as the device would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DrawingScreenGatesTest.RecognisedText.class)
public class DrawingScreenGatesTest {

    @Implements(className = "com.google.mlkit.vision.common.internal.MobileVisionBase", isInAndroidSdk = false)
    public static class RecognisedText {
        @Implementation
        protected Task<Text> processBase(InputImage image) {
            Text.TextBlock block = new Text.TextBlock("Name", new Rect(20, 20, 120, 50), List.of(), "en", new Matrix(), List.of());
            return Tasks.forResult(new Text("Name", List.of(block)));
        }
    }

    /** Job 25: lock and share open the upgrade sheet; text-to-speech shows the EDU alert. */
    @Test
    public void lockShareAndTextToSpeechAreGated() throws Exception {
        DrawingScreenActivity drawing = Worksheets.open(Worksheets.createWorksheet("Sheet")).get();
        shadowOf(drawing).clickMenuItem(R.id.action_lock);
        idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, Worksheets.sheetState(drawing));
        drawing.findViewById(R.id.cancel_btn).performClick();
        idle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, Worksheets.sheetState(drawing));

        Worksheets.addBox(drawing, 100, 100, "Share me");
        drawing.findViewById(R.id.share_icon).performClick();
        idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, Worksheets.sheetState(drawing));
        assertNull(shadowOf(drawing).getNextStartedActivity());

        speakButton(drawing).performClick();
        idle();
        assertEquals(drawing.getString(R.string.edu_feature_alert_title), Worksheets.takeAlert());
    }

    /** Each EDU alert's "Learn more" names its feature; the sheet's Upgrade opens the store. */
    @Test
    public void gatesNameWhatTheyGate() throws Exception {
        DrawingScreenActivity drawing = Worksheets.open(Worksheets.createWorksheet("Sheet")).get();
        String body = " " + drawing.getString(R.string.edu_feature_alert_body);
        Worksheets.openToolbar(drawing);
        drawing.findViewById(R.id.action_change_mode).performClick();
        idle();
        drawing.findViewById(R.id.tool_highlighter).performClick();
        assertEquals(drawing.getString(R.string.highlighter) + body, learnMore());

        speakButton(drawing).performClick();
        assertEquals(drawing.getString(R.string.text_to_speech) + body, learnMore());

        drawing.findViewById(R.id.btn_add_page).performClick();
        PopupMenu add = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(add).getOnMenuItemClickListener().onMenuItemClick(add.getMenu().findItem(R.id.menu_from_drive));
        assertEquals("Multi-page Worksheets" + body, learnMore());

        shadowOf(drawing).clickMenuItem(R.id.action_lock);
        idle();
        drawing.findViewById(R.id.upgrade_to_pro_btn).performClick();
        assertEquals("market://details?id=com.pridato.android.pro", shadowOf(drawing).getNextStartedActivity().getDataString());
    }

    /**
     * The page's text was recognised, so the screen made a speech engine; the engine (none under
     * Robolectric) reports itself ready, and the screen turns the button on.
     */
    private static View speakButton(DrawingScreenActivity drawing) {
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        View speak = drawing.findViewById(R.id.text_to_speech_button);
        assertTrue(speak.isEnabled());
        return speak;
    }

    /** Presses the alert's "Learn more" and returns the second alert's message. */
    private static String learnMore() {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return Worksheets.takeAlert();
    }
}
