/*
 * Signs the user in to a module's forum. onCreate selects the module and gets its forum list, and
 * the button starts a SignInTask with the typed name and password, which calls login on a worker
 * thread. On success the pair is stored under the forum list's module id and the screen closes;
 * otherwise the shared refusal toast is shown.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.el.androide.libre.R;

import app.base.data.forum.ForumList;
import app.base.service.ServiceResponse;
import app.base.support.AsyncLoadTask;
import app.base.util.ErrorLogger;

/** Signs in to a module's forum and keeps the name and password on the device. */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext app;
    public ForumList forumList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        app = (ApplicationContext) getApplicationContext();
        long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        app.moduleManager.selectModule(moduleId);
        forumList = app.forumService.getForumList(moduleId);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read on the main thread at tap time, before the task starts.
                new SignInTask(((EditText) findViewById(R.id.user_name)).getText().toString(),
                        ((EditText) findViewById(R.id.password)).getText().toString()).execute();
            }
        });
    }

    public class SignInTask extends AsyncLoadTask<Void, Void, ServiceResponse.ActionResult> {
        public String username;
        public String password;

        public SignInTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public ServiceResponse.ActionResult doInBackground(Void... params) {
            try {
                // Exceptions are logged and become null, which shows the standard error.
                return app.forumService.login(username, password);
            } catch (Exception e) {
                ErrorLogger.logException(e);
                return null;
            }
        }

        @Override
        public void onPostExecute(ServiceResponse.ActionResult result) {
            if (result != null && result.success) {
                // Stored only after a successful login, under keys made from the module id.
                app.credentials.save(forumList, username, password);
                finish();
            } else {
                // Reuses the compose screen's toast: the server's message if one was given, else
                // the standard one.
                ForumNewTopicActivity.showRefusal(ForumSignInActivity.this, result);
            }
        }
    }
}
