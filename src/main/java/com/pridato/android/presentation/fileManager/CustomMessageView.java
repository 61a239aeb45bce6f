/*
 * A view that inflates its own layout and shows one line of text in a container that fades in and,
 * on request, fades out. showMessage sets the text, starts a one-second fade-in and remembers the
 * text. hideMessage swaps in "Done!" and, two seconds later, fades the container out unless other
 * text has replaced it meanwhile. When the fade-out ends, its listener sets the container to GONE,
 * and the next showMessage makes it visible again.
 */
package com.pridato.android.presentation.fileManager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pridato.android.R;

import java.util.Objects;

public class CustomMessageView extends FrameLayout {
    private TextView messageTextView;
    /**
     * Last text passed to showMessage, or null before the first call; hideMessage and its delayed
     * step compare it with "Done!".
     */
    private String currentText;
    private FrameLayout messageContainer;

    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    public CustomMessageView(Context context) {
        super(context);
        init();
    }

    public CustomMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.custom_message_layout, this);
        messageContainer = findViewById(R.id.message_container_view);
        messageTextView = findViewById(R.id.message_text_view);

        // Both fades last 1000 ms and keep their end alpha, so a faded-out container stays
        // transparent until the next fade-in.
        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(1000);
        fadeInAnimation.setFillAfter(true);

        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(1000);
        fadeOutAnimation.setFillAfter(true);

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The container leaves the layout only after the fade has run, so the fade can be
                // seen; showMessage makes it VISIBLE again.
                messageContainer.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void showMessage(String text) {
        messageTextView.setText(text);
        messageContainer.startAnimation(fadeInAnimation);
        messageContainer.setVisibility(VISIBLE);
        currentText = text;
    }

    /**
     * Does nothing while "Done!" is the current text, so repeated calls do not restart the
     * two-second timer.
     */
    public void hideMessage() {
        //check if message is already hidden
        if(!Objects.equals(currentText, "Done!")) {
            //"Done!" message is shown for

            showMessage("Done!");

            //2 seconds then starts fade out animation
            postDelayed( new Runnable() {
                @Override
                public void run() {
                    // A message shown since then stays.
                    if (Objects.equals(currentText, "Done!")) {
                        messageContainer.startAnimation(fadeOutAnimation);
                    }
                }
            }, 2000);
        }
    }

    public String getCurrentText() {
        return currentText;
    }
}
