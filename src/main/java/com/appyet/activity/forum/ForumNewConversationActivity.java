/*
 * Reuses the compose screen for a private conversation: it shows the recipient field and sends
 * through the conversation call instead of the new topic call.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import app.base.service.ServiceResponse;

/** Starts a private conversation with a user; on success the result is 1. */
public class ForumNewConversationActivity extends ForumNewTopicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent's onCreate finds the view, so it is made visible only after super.
        recipientView.setVisibility(View.VISIBLE);
    }

    @Override
    public ServiceResponse.ActionResult send(String recipient, String subject, String text) throws Exception {
        return app.forumService.newConversation(moduleId, recipient, subject, text);
    }
}
