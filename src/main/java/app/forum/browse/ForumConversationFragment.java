/*
 * Shows one forum module's conversations as a paged list. onActivityCreated reads the module id,
 * builds the ListView with a spacer header and a loading footer, and starts a
 * ConversationLoadTask. Each task asks forumService for page currentPage + 1 and, in
 * onPostExecute, appends the items to the adapter and advances currentPage. It clears hasMore when
 * a page comes back short. The scroll listener starts the next task once the last row shows and
 * the previous task has finished. Refresh, and a successful new-conversation result, reset paging
 * to the start. Taps are passed to the host activity through OnConversationSelectedListener.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.el.androide.libre.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import app.base.service.ServiceResponse;
import app.base.support.AsyncLoadTask;
import app.base.support.AsyncLoadTask.TaskStatus;
import app.base.support.IconTinter;
import app.core.data.model.ConversationItem;
import app.core.data.model.ConversationPage;
import app.base.data.forum.ForumList;
import app.base.util.ColorUtils;
import app.base.util.DateUtils;
import app.base.util.DimensionUtils;
import app.base.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The host must be an AppCompatActivity with a support action bar that implements
 * OnConversationSelectedListener. The public fields hold paging and view state that the inner
 * adapter and task classes read and write directly.
 */
public class ForumConversationFragment extends Fragment {

    /**
     * Callback the host implements; it gets the module id and the id of the tapped conversation.
     */
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    public ApplicationContext applicationContext;
    public ConversationAdapter adapter;
    public OnConversationSelectedListener listener;
    /**
     * Null means no load has been started on this instance. onActivityCreated uses that to decide
     * between starting the first load and rebinding an existing adapter.
     */
    public ConversationLoadTask loadTask;
    public TextView emptyView;
    public ListView listView;
    public long moduleId;
    /**
     * Index of the last page loaded successfully. At -1 no page is loaded yet, so the next request
     * asks for page 0.
     */
    public int currentPage = -1;
    /**
     * A page returned with fewer items than this ends paging.
     */
    public int pageSize = 20;
    /**
     * Cleared by onPostExecute on a short page. While it is true, the scroll listener may start
     * further loads.
     */
    public boolean hasMore = true;
    public ForumList forumList;
    /**
     * The "loading" row added under the list. It is removed once hasMore turns false.
     */
    public View footerView;
    public boolean loading = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        try {
            AppCompatActivity act = (AppCompatActivity) getActivity();
            ActionBar bar = act.getSupportActionBar();
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            // Bundle.getLong returns 0 when the key is absent, so a missing argument loads module
            // 0.
            this.moduleId = getArguments().getLong("ARG_MODULE_ID");


            // Kept for onOptionsItemSelected, which checks the login state before composing a new
            // conversation.
            this.forumList = applicationContext.forumService.getForumList(this.moduleId);
            this.emptyView = (TextView) view.findViewById(R.id.empty);
            this.emptyView.setVisibility(View.GONE);
            if (applicationContext.themeManager.isDarkTheme()) {
                this.emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                this.emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            this.listView = (ListView) view.findViewById(R.id.list);
            this.listView.setVisibility(View.GONE);
            // Spacer header as tall as the action bar plus 2dp, so the first row starts below the
            // bar. For example, with a 112px bar and 2dp converted to 4px, the header is 116px
            // high. Because the header takes list position 0, openConversation subtracts 1.
            View headerView = new View(getActivity());
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(applicationContext, 2.0F)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            this.listView.addHeaderView(headerView);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openConversation(position);
                }
            });

            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view,
                                     int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {

                    // totalItemCount counts the header and footer too. With a header, 20 rows and
                    // a footer, the total is 22, so firstVisibleItem 15 plus visibleItemCount 7
                    // equals 22 and the end has been reached.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                        // A new task starts only once the previous one has finished. Each task
                        // reads currentPage when it runs, so two tasks at once would request the
                        // same page.
                        if (loadTask != null && loadTask.getStatus() == TaskStatus.FINISHED) {
                            loadTask = new ConversationLoadTask();
                            loadTask.execute();
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            // On first creation hasMore is still true, so the footer is added. It is added as
            // non-selectable so taps on it are not treated as conversation clicks.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, this.listView, false);
                this.listView.addFooterView(footerView, null, false);
            }

            // On a later call for the same instance, the existing adapter is reattached and the
            // empty view is shown when it has no rows. If the task is still running, nothing
            // happens here and its onPostExecute attaches the adapter.
            if (loadTask != null) {
                if (loadTask.getStatus() == TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            this.listView.setAdapter(adapter);
                            this.listView.setVisibility(View.VISIBLE);
                            this.emptyView.setVisibility(View.GONE);
                        } else {
                            this.listView.setAdapter(adapter);
                            this.listView.setVisibility(View.GONE);
                            this.emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        this.listView.setAdapter(adapter);
                        this.listView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8: new conversation request, 1: a conversation was created
        if (requestCode == 8) {
            // Empties the adapter and resets paging, then loads again from page 0.
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    this.listView.setVisibility(View.GONE);
                    this.emptyView.setVisibility(View.GONE);
                }

                currentPage = -1;
                hasMore = true;
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Must be set here, because onActivityCreated, the options menu and the load task all read
        // applicationContext.
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);


        try {
            final MenuItem refresh = menu.findItem(R.id.menu_refresh);
            final MenuItem newConversation = menu.findItem(R.id.menu_new_conversation);

            // When getContrastLevel returns -1 for the action bar background, both icons are
            // tinted white. Any other value tints them grey600.
            if (ColorUtils.getContrastLevel(applicationContext.themeManager.getTheme().ActionBarBgColor) == -1) {
                refresh.setIcon(R.drawable.refresh);
                IconTinter.tintMenuItem(applicationContext, refresh, R.color.white);
                newConversation.setIcon(R.drawable.pencil_outline);
                IconTinter.tintMenuItem(applicationContext, newConversation, R.color.white);
            } else {
                refresh.setIcon(R.drawable.refresh);
                IconTinter.tintMenuItem(applicationContext, refresh, R.color.grey600);
                newConversation.setIcon(R.drawable.pencil_outline);
                IconTinter.tintMenuItem(applicationContext, newConversation, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params from XML are not resolved against
        // the container.
        return inflater.inflate(
                R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // A signed-out user is sent to sign in without a result callback. A signed-in user
            // opens the composer with request code 8, which onActivityResult handles.
            case R.id.menu_new_conversation:
                if (!this.forumList.isLoggedIn()) {
                    Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(applicationContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    startActivityForResult(intent, 8);
                }
                break;
            case R.id.menu_refresh:
                // Refresh is ignored while a load is still running, so it cannot start a second
                // request for the same page.
                if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        this.listView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.GONE);
                    }
                    currentPage = -1;
                    hasMore = true;
                    loadTask = new ConversationLoadTask();
                    loadTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem refresh = menu.findItem(R.id.menu_refresh);
        refresh.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reads the theme's actionBarSize attribute. The result is -1 when the dimension cannot be
     * resolved. The TypedArray must be recycled after use.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] abSzAttr = new int[]{R.attr.actionBarSize};
        final TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarSize = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarSize;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fades the progress bar out. FadeOutListener then sets it to GONE, because the fade alone
     * does not keep the bar hidden once the animation ends.
     */
    public final void fadeOutProgress() {
        try {
            if (this.getView() != null) {
                ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Position counts the spacer header, so tapping list position 3 opens adapter item 2.
     */
    public final void openConversation(int position) {
        // Notify the parent activity of selected item
        // -1 because list view has header
        ConversationItem conv = adapter.getItem(position - 1);
        // The selected item is stored in the shared navigation state before the host is told, so
        // the host can read the full item, not just its id.
        applicationContext.navigation.selectedConversation = conv;
        listener.onConversationSelected(moduleId, conv.id);

    }

    /**
     * Failures, such as a null view before creation, are logged instead of thrown.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    public class ViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView timeView;
        public TextView shortContentView;
        public SimpleDraweeView avatarView;

    }

    /**
     * getView reads the items list directly. It relies on ArrayAdapter keeping this same list, so
     * that addAll and clear on the adapter change what items holds.
     */
    public class ConversationAdapter extends ArrayAdapter<ConversationItem> {
        public List<ConversationItem> items;
        public LayoutInflater inflater;
        public int layoutResId;
        public ApplicationContext appContext;


        /**
         * textViewResourceId only matters to ArrayAdapter's default row binding. getView is
         * overridden and inflates layoutResId instead.
         */
        public ConversationAdapter(Context context, int textViewResourceId, List<ConversationItem> objects, int layoutResId) {
            super(context, textViewResourceId, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.items = objects;
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                if (convertView == null) {
                    // A new row is inflated and its holder built only when no recycled view is
                    // offered.
                    convertView = inflater.inflate(layoutResId, null, false);

                    holder = new ViewHolder();
                    holder.authorView = convertView.findViewById(R.id.conversationauthor);
                    holder.timeView = convertView.findViewById(R.id.conversationtime);
                    holder.titleView = convertView.findViewById(R.id.conversationtitle);
                    holder.shortContentView = convertView.findViewById(R.id.shortcontent);
                    holder.avatarView = convertView.findViewById(R.id.usericon);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                final ConversationItem item = items.get(position);

                String avatarUrl = null;
                String displayName = null;
                // userInfo maps a username to a map that may hold an "icon_url" string and a
                // "username" byte array. The bytes are turned into text with the platform default
                // charset.
                if (item.userInfo != null) {
                    if (item.userInfo.containsKey(item.username)) {

                        HashMap<String, Object> userMap = (HashMap<String, Object>) item.userInfo.get(item.username);
                        if (userMap.containsKey("icon_url")) {
                            avatarUrl = (String) userMap.get("icon_url");
                        }
                        if (userMap.containsKey("username")) {
                            displayName = new String((byte[]) userMap.get("username"));
                        }
                    }
                }

                // Passing the old controller lets Fresco reuse it on a recycled row. Without a
                // URL, a theme-matched default avatar replaces any image left from the row's
                // previous use.
                if (avatarUrl != null && avatarUrl.length() > 0) {
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(Uri.parse(avatarUrl))
                            .setAutoPlayAnimations(true)
                            .setOldController(holder.avatarView.getController())
                            .build();
                    holder.avatarView.setController(controller);
                } else {
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // The raw username is the fallback when userInfo gives no display name.
                String author = item.username;

                if (displayName != null) {
                    author = displayName;
                }

                holder.authorView.setText(author);

                if (item.date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Conversations from today show only the time. Older ones show the date.
                    if (DateUtils.isSameDay(item.date, new Date())) {
                        holder.timeView.setText(DateUtils.formatTime(appContext, item.date, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateUtils.formatDate(appContext, item.date, TimeZone.getDefault()));
                    }
                } else {
                    // With no date, the text is blanked so a recycled row does not keep an older
                    // conversation's time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // An empty or null title hides the title view instead of leaving a blank line.
                if (item.title != null && item.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(item.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // A row that throws while binding is still returned, partly filled.
                ErrorLogger.logException(ex);
            }

            return convertView;
        }


    }

    /**
     * Loads one page per run. Instances are single-use, so callers create a fresh task for each
     * load.
     */
    public class ConversationLoadTask extends AsyncLoadTask<Void, Void, ServiceResponse<ConversationPage>> {

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public ServiceResponse<ConversationPage> doInBackground(Void... params) {
            try {
                // currentPage only advances in onPostExecute. The first run asks for page 0 (-1 +
                // 1), and after it succeeds the next asks for page 1.
                int pageNum = currentPage + 1;

                return applicationContext.forumService.getConversationPage(moduleId, pageNum, pageSize);
            } catch (Exception ex) {
                // An exception returns null, which onPostExecute treats as a failed load.
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ServiceResponse<ConversationPage> result) {
            // A detached fragment can no longer call getString or show a Toast, so the result is
            // dropped.
            if (!isAdded())
                return;

            // Any of a null response, success false, missing data or missing items counts as a
            // failure.
            if (result == null
                    || result.success == false
                    || result.data == null
                    || result.data.items == null
                    || result.data.items.size() < 0)
            {
                // On failure the whole list is hidden, even rows from earlier pages. A Toast shows
                // the server's message or, failing that, the standard error text.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                String message;
                if (result != null && result.message != null && result.message.length() > 0) {
                    message = result.message;
                } else {
                    message = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

            } else {
                // Because the page index advances only here, a failed page is requested again by
                // the next load.
                currentPage++;

                // The first page's list becomes the adapter's backing list, and the row layout is
                // chosen by the theme.
                if (adapter == null) {
                    if (applicationContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.items, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.items, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.items);
                    // Reattaches the adapter when the ListView has none, for example after the
                    // view was rebuilt.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // For example, 13 items with pageSize 20 ends paging. A full page of exactly 20
                // keeps hasMore true, so the next load may return 0 items before paging stops.
                if (result.data.items.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                if (adapter != null && adapter.getCount() != 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                // After the first page, the list scrolls to the first row below the spacer header.
                if (currentPage == 0) {
                    listView.setSelectionAfterHeaderView();
                }
                loading = false;
                fadeOutProgress();
            }

            // Runs on both paths, so the progress bar is hidden after a failure too.
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... params) {

        }

    }


    /**
     * Hides the progress bar once the fade animation ends.
     */
    public class FadeOutListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
