/*
 * Composes and sends a new topic. onCreate finds the three fields, and each tap on send starts a
 * SendTask with their text. The task calls send on a worker thread, then on the main thread either
 * sets the result and closes or shows a toast. Subclasses change what is sent by overriding send,
 * and other screens reuse showRefusal for failed calls.
 */
package com.appyet.activity.forum;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.el.androide.libre.R;

import app.base.service.ServiceResponse;
import app.base.support.AsyncLoadTask;
import app.base.util.ErrorLogger;

/** Writes a new topic in a forum; on success the result is 1. */
public class ForumNewTopicActivity extends AppCompatActivity {
    public ApplicationContext app;
    public long moduleId;
    public EditText recipientView;
    public EditText subjectView;
    public EditText textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_compose);
        app = (ApplicationContext) getApplicationContext();
        // Zero when the extra is missing.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        recipientView = (EditText) findViewById(R.id.recipient);
        subjectView = (EditText) findViewById(R.id.subject);
        textView = (EditText) findViewById(R.id.text);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read on the main thread at tap time and passed in, so the worker
                // never touches the views.
                new SendTask(recipientView.getText().toString(), subjectView.getText().toString(),
                        textView.getText().toString()).execute();
            }
        });
    }

    /** Sends what was written to the server. */
    public ServiceResponse.ActionResult send(String recipient, String subject, String text) throws Exception {
        // The recipient is not used here; the forum id comes from the launching intent and is null
        // when absent.
        return app.forumService.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), subject, text);
    }

    public class SendTask extends AsyncLoadTask<Void, Void, ServiceResponse.ActionResult> {
        public String recipient;
        public String subject;
        public String text;

        public SendTask(String recipient, String subject, String text) {
            this.recipient = recipient;
            this.subject = subject;
            this.text = text;
        }

        @Override
        public ServiceResponse.ActionResult doInBackground(Void... params) {
            try {
                // Any exception is logged and turned into null, which onPostExecute treats as a
                // failure with the standard message.
                return send(recipient, subject, text);
            } catch (Exception e) {
                ErrorLogger.logException(e);
                return null;
            }
        }

        @Override
        public void onPostExecute(ServiceResponse.ActionResult result) {
            // A null result and an unsuccessful one both go to showRefusal.
            if (result != null && result.success) {
                // Result code 1 tells the caller that the server accepted the send.
                setResult(1);
                finish();
            } else {
                // The outer activity serves as the toast's context.
                showRefusal(ForumNewTopicActivity.this, result);
            }
        }
    }

    /** The server's message for a refused call, or the standard one. */
    public static void showRefusal(Context context, ServiceResponse.ActionResult result) {
        // Example: a null result, or one whose errorMessage is null or empty, shows the
        // standard_error_message string instead.
        if (result != null && !TextUtils.isEmpty(result.errorMessage)) {
            Toast.makeText(context, result.errorMessage, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
        }
    }
}
