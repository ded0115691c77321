/*
 * Follows feedback from the More screen's entry to the Feedback screen and on to the test server.
 * An empty submit must only toast content_no_empty and send nothing. A filled one must reach
 * server.feedback() exactly once, toast submit_success and start MoreActivity.
 */
package com.telribex.expression.personal;

import android.content.Intent;
import android.widget.EditText;

import com.telribex.expression.Harness;
import com.telribex.expression.R;
import com.telribex.expression.more.MoreActivity;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FeedbackTest extends Harness {

    @Test
    public void feedbackIsSentFromTheMoreScreen() {
        MoreActivity more = start(MoreActivity.class);
        more.findViewById(R.id.tv_more_feedback).performClick();
        Intent intent = nextStarted(more);
        assertEquals(Feedback.class.getName(), intent.getComponent().getClassName());

        Feedback feedback = start(Feedback.class, intent);
        feedback.findViewById(R.id.tv_feedback_submit).performClick();
        assertEquals(feedback.getString(R.string.content_no_empty), toast());
        // Nothing may reach the server for empty content, so the check must happen before any
        // request is sent.
        assertTrue(server.feedback().isEmpty());

        ((EditText) feedback.findViewById(R.id.et_feedback_content)).setText("多一些节日表情");
        feedback.findViewById(R.id.tv_feedback_submit).performClick();
        waitFor(() -> toast().equals(feedback.getString(R.string.submit_success)));
        // Equality with a one-element list proves the text was sent once and unchanged.
        assertEquals(List.of("多一些节日表情"), server.feedback());
        assertEquals(MoreActivity.class.getName(), nextStarted(feedback).getComponent().getClassName());
    }
}
