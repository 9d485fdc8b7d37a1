/*
 * Shows one level of a forum module's forum tree as a list and lets the user move deeper into it.
 * A LoadTopicsTask fills the module's shared ForumList in the background when it is empty. Its
 * post-execute step then picks the items whose parentId equals forumId, puts them in a
 * TopicAdapter and switches between the list and the empty text. A tap goes through openItem,
 * which either opens a URL or calls openForum; openForum pushes a topic list or another
 * ForumBrowseFragment into the parent fragment's child frame. Refresh, from the menu or a pull
 * gesture, clears the service caches and nulls forums so the next task reloads them. Scrolling
 * hides or shows the toolbar, and a submitted query starts a search activity.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.el.androide.libre.R;

import app.base.constant.types.ForumDisplayMode;
import app.base.data.forum.ForumItem;
import app.base.data.forum.ForumList;
import app.base.util.ColorUtils;
import app.base.util.DimensionUtils;
import app.base.util.ErrorLogger;
import app.base.support.AsyncLoadTask;
import app.base.support.AsyncLoadTask.TaskStatus;
import app.base.support.IconTinter;
import app.core.helper.StringFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Expects an arguments bundle with ModuleId and an optional ForumId, and a parent fragment whose
 * child fragment manager owns forum_browse_root_frame, because openForum replaces that frame.
 */
public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    public ApplicationContext app;

    public MainActivity mainActivity;

    /**
     * The fragment's list view.
     */
    public ObservableListView listView;
    /**
     * Rows for the current level, built by LoadTopicsTask; the same list object is cleared and
     * refilled on each successful load.
     */
    public List<ForumItem> topicList;
    public TopicAdapter adapter;
    public TextView emptyView;
    public long moduleId;
    public Module module;
    public ForumList forumList;

    /**
     * Adapter index of the last tapped row, which is the list position minus one for the header
     * view.
     */
    public int selectedIndex;
    /**
     * Null until the first load starts; onActivityCreated checks it to reuse a finished load's
     * adapter instead of loading again when the view is rebuilt.
     */
    public LoadTopicsTask loadTask;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Main-thread handler used to stop the pull-to-refresh spinner after a delay.
     */
    public final Handler handler = new Handler();

    public MenuItem searchItem = null;
    public SearchView searchView;
    /**
     * Spacer added as the list's first row, so every list position is one higher than its adapter
     * index.
     */
    public View headerView;

    /**
     * Id of the forum whose children are listed; "-1" marks the module's top level, and
     * LoadTopicsTask may replace it with a detected root parent id.
     */
    public String forumId = "-1";

    /**
     * Forum item for forumId, or null at the top level; when it is not a category it is shown as
     * the first row, and its name becomes the title.
     */
    public ForumItem selectedTopic = null;

    /**
     * Callbacks interface that the activity using this fragment
     * must implement.
     */
    public interface ForumSelectListener {
    }

    /**
     * Constructor
     */
    public ForumBrowseFragment() {
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, giving -1 when it has no value; the
     * result sizes the list header and the pull-to-refresh offset.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] actionBarSizeTypedArrayIndices = new int[]{R.attr.actionBarSize};
        final TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeTypedArrayIndices);
        final int actionBarHeight = a.getDimensionPixelSize(0, -1);
        // Styled attribute arrays must be recycled once read.
        a.recycle();

        return actionBarHeight;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Lifting a finger after scrolling up hides the toolbar and navigation bar, and after
        // scrolling down shows them again; each branch checks the current toolbar state first so a
        // hide or show is not repeated.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                app.uiController.hideNavigationBar();
            }
        } else if (scrollState == ScrollState.DOWN && !mainActivity.isToolbarShown()) {
            mainActivity.showToolbar(null);
            app.uiController.showNavigationBar();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast only checks that the host activity implements ForumSelectListener, so a host
        // that does not fails at attach with an explicit message.
        try {
            ForumSelectListener ocl = (ForumSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ForumSelectListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The host must be a MainActivity, since the toolbar callbacks and openItem depend on it
        // and on the ApplicationContext.
        mainActivity = (MainActivity) getActivity();
        app = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters of the root come from the inflated
        // layout alone.
        return inflater.inflate(R.layout.forum_browse, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle data = getArguments();
            // With no arguments bundle this throws; the catch below logs it and the view is left
            // unpopulated.
            moduleId = data.getLong("ModuleId");
            module = app.moduleManager.getModule(moduleId);

            forumList = app.forumService.getForumList(moduleId);

            // Without ForumId the fragment shows the module's top level with no selected forum.
            if (data.containsKey("ForumId")) {
                forumId = data.getString("ForumId");

                selectedTopic = app.forumService.getForumItem(moduleId, forumId);

            } else {
                forumId = "-1";
                selectedTopic = null;
            }

            final View v = getView();
            listView = (ObservableListView) v.findViewById(R.id.list);

            // Header spacer below the action bar
            headerView = new View(getActivity());

            // The header reserves the action bar height plus 54 dp at the top of the list and
            // takes list position 0, which the click listener subtracts.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    getActionBarHeight() + DimensionUtils.dpToPx(app, 54)
            );

            headerView.setLayoutParams(layoutParams);
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);


            listView.addHeaderView(headerView);
            // Hidden until a load decides whether the list or the empty text should appear.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = (TextView) v.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);

            if (app.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    // Skip header
                    selectedIndex = position - 1;
                    // Example: tapping list position 3, with the header at 0, opens adapter item
                    // 2.
                    openItem(selectedIndex);
                }
            });

            // For a rebuilt view with a finished task, the existing adapter is reattached and the
            // list or the empty text is shown by its count. A task that is still running sets
            // these itself in onPostExecute. With no task yet, the first load starts.
            if (loadTask != null) {
                if (loadTask.getStatus() == TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

            setUserVisibleHint(true);
        } catch (Exception e) {
            ErrorLogger.logException(e);

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // Both the list and the empty text are registered, so the pull gesture works whichever one
        // is visible.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The offset is the action bar height plus 50 dp; the spinner starts at that plus the
        // start margin and ends at it plus the end margin.
        int actionBarSize = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, progressBarStartMargin + actionBarSize, actionBarSize + progressBarEndMargin);

        if (app.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem item = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // If search should be in app bar
            if (app.navigationSettings.getSearchPlacement() == 1) {
                searchItem.setVisible(true);
            }

            // Search is offered only when the forum list allows searching or the user is logged
            // in; only then is the action view fetched and wired by setupSearchView.
            if (!(forumList.canSearch() || forumList.isLoggedIn())) {
                searchItem.setVisible(false);
            } else {
                searchItem.setVisible(true);
                searchView = (SearchView) searchItem.getActionView();
                setupSearchView();
            }

            // A contrast level of -1 for the action bar background tints the refresh and search
            // icons white; any other level tints them grey600.
            if (ColorUtils.getContrastLevel(app.themeManager.getTheme().ActionBarBgColor) == -1) {
                item.setIcon(R.drawable.refresh);
                IconTinter.tintMenuItem(app, item, R.color.white);

                // search
                searchItem.setIcon(R.drawable.magnify);
                IconTinter.tintMenuItem(app, searchItem, R.color.white);
            } else {
                item.setIcon(R.drawable.refresh);
                IconTinter.tintMenuItem(app, item, R.color.grey600);

                searchItem.setIcon(R.drawable.magnify);
                IconTinter.tintMenuItem(app, searchItem, R.color.grey600);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.menu_refresh) {
            // A menu refresh is ignored while a task is running. Clearing the service caches and
            // nulling forums makes the empty check in doInBackground pass, so the data is fetched
            // again.
            if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
                app.forumService.clearForumList(moduleId);
                app.forumService.clearForumItems(moduleId);
                forumList.forums = null;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);

            updateTitle();

            // In case there is a search field in toolbar
            TextView toolbarSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);
            // The toolbar search field, when the layout has one, expands the menu search action;
            // it is shown only for search placement 2.
            toolbarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchItem.expandActionView();
                }
            });
            if (app.navigationSettings.getSearchPlacement() == 2) {
                toolbarSearch.setVisibility(View.VISIBLE);
            } else {
                toolbarSearch.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    // Pull-to-refresh callback
    @Override
    public void onRefresh() {
        // The spinner is stopped after one second no matter how long the load takes; the progress
        // bar tracks the real load.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        try {
            // A pull does nothing before the first task exists or while one is running; otherwise
            // it clears the caches and reloads like the menu refresh.
            if (loadTask != null && loadTask.getStatus() == TaskStatus.FINISHED) {
                app.forumService.clearForumList(moduleId);
                app.forumService.clearForumItems(moduleId);
                forumList.forums = null;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Decides whether a tapped forum shows its topics or its subforums. A non-category forum
     * counts as a parent when any loaded forum names it as parentId; categories skip this scan.
     */
    public void openForum(Long moduleId, String selectedForumId, String currentForumId) {
        ForumList fl = app.forumService.getForumList(moduleId);
        ForumItem forumItem = app.forumService.getForumItem(moduleId, selectedForumId);

        if (forumItem == null) {
            return;
        }

        boolean isParent = false;
        if (!forumItem.isCategory) {
            for (ForumItem item : fl.forums) {
                if (item.parentId.equals(selectedForumId)) {
                    isParent = true;
                    break;
                }
            }
        }

        // Ids that are the same reference, including both null, or equal by value count as the
        // current forum.
        boolean isCurrent = currentForumId == selectedForumId
                || (selectedForumId != null && selectedForumId.equals(currentForumId));
        // Topics open for a leaf forum or for the current forum itself. Example: inside forum 7
        // the first row is forum 7 (added by LoadTopicsTask), so tapping it makes isCurrent true
        // and opens its topics instead of the same browse list again.
        if (!forumItem.isCategory && !isParent || isCurrent) {
            // Open topic list
            final Fragment newFragment = new ForumTopicFragment();
            final Bundle args = new Bundle();
            args.putString("ARG_FORUM_ID", selectedForumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
            newFragment.setArguments(args);

            // Both branches replace the parent fragment's frame and add the change to the back
            // stack, so Back returns to this level.
            final FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumTopicFragment");
            transaction.addToBackStack("ForumTopicFragment");
            // fragment open transition
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } else {
            // Open child browse list
            final Fragment newFragment = new ForumBrowseFragment();
            // The child browse list gets the ForumId and ModuleId keys that onActivityCreated
            // reads, which differ from the ARG_ keys the topic fragment receives.
            final Bundle args = new Bundle();
            args.putString("ForumId", selectedForumId);
            args.putLong("ModuleId", moduleId);
            newFragment.setArguments(args);

            final FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
            transaction.addToBackStack("ForumBrowseFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    /**
     * Items with a non-empty, valid URL open as links through the application; all others navigate
     * the forum tree, with this fragment's forumId passed as the current id.
     */
    public final void openItem(final int position) {
        ForumItem forumItem = adapter.getItem(position);
        try {
            if (forumItem.url != null && forumItem.url.length() > 0 && URLUtil.isValidUrl(forumItem.url)) {
                app.openUrl(forumItem.url);
            } else {
                openForum(moduleId, forumItem.id, forumId);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Works on the module's shared ForumList. The pre-execute step hides the empty text and shows
     * progress, the background step fills the list if needed, and the post-execute step builds the
     * rows and then fades the progress out.
     */
    public class LoadTopicsTask extends AsyncLoadTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            // Reset emptyview
            emptyView.setVisibility(View.GONE);

            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {

                // Fetching happens only when forums is null or empty, which is why both refresh
                // paths null it first.
                if (forumList.forums == null || forumList.forums.size() == 0) {
                    app.forumService.loadForums(moduleId);

                    // With no session cache, the stored credentials for this forum list sign in if
                    // no one is signed in yet, and the forums are then synced.
                    if (forumList.sessionCache == null) {
                        if (!app.forumService.isSignedIn()) {
                            String username = app.credentials.getUsername(forumList);
                            String password = app.credentials.getPassword(forumList);
                            app.forumService.login(username, password);
                        }
                        app.forumService.syncForums(moduleId);
                    }
                    app.forumService.notifyChanged(moduleId);
                }

            } catch (Exception e) {
                ErrorLogger.logException(e);
                // Any failure is logged and reported as false, which onPostExecute shows as the
                // empty text plus an error toast.
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Boolean result) {
            if (result == null || !result.booleanValue()) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            } else {

                try {
                    // The list is reused and cleared, so a reload never appends to the old rows.
                    if (topicList == null) {
                        topicList = new ArrayList<ForumItem>();
                    } else {
                        topicList.clear();
                    }

                    if (selectedTopic != null && !selectedTopic.isCategory) {
                        topicList.add(selectedTopic);
                    }

                    // Add to subforum list
                    for (ForumItem item : forumList.forums) {
                        // The rows are the forums whose parentId equals forumId.
                        if (item.parentId.equals(forumId)) {
                            topicList.add(item);
                        }
                    }

                    // If topic list is empty and no forumId is chosen, choose to display root topic list
                    if (forumId.equals("-1")) {
                        // At the top level, when no forum has parentId "-1", the root is taken as
                        // the parentId of the first forum whose parent is not a loaded forum, and
                        // forumId is set to it. Example: forums A(id 1, parent 0) and B(id 2,
                        // parent 1): A's parent 0 matches no id, so forumId becomes "0" and A is
                        // listed.
                        if (forumList.forums.size() > 0 && topicList.size() == 0) {
                            root:
                            for (ForumItem item : forumList.forums) {
                                boolean isChild = false;
                                for (ForumItem parentItem : forumList.forums) {
                                    if (item.parentId.equals(parentItem.id)) {
                                        isChild = true;
                                        break;
                                    }
                                }

                                if (!isChild) {
                                    forumId = item.parentId;
                                    break root;
                                }
                            }

                            // Add to subforum list
                            for (ForumItem item : forumList.forums) {
                                if (item.parentId.equals(forumId)) {
                                    topicList.add(item);
                                }
                            }
                        }
                    }

                    // A fresh adapter over topicList is built on every successful load, so the
                    // list always shows the rows just computed.
                    adapter = new TopicAdapter(app, R.layout.forum_browse, topicList,
                            R.layout.forum_browse_item);
                    listView.setAdapter(adapter);

                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
            // Runs after both success and failure, so the progress bar does not stay up after a
            // load.
            fadeOutProgress();
        }
    }

    public class TopicAdapter extends ArrayAdapter<ForumItem> {
        public List<ForumItem> topics;
        public ApplicationContext app;
        public LayoutInflater inflater;
        public int layoutResId;

        /**
         * The objects list goes to ArrayAdapter and is also kept in topics, so getCount and
         * getView read the same rows.
         */
        public TopicAdapter(Context context, int textViewResourceId,
                            List<ForumItem> objects, int layoutResId) {
            super(context, textViewResourceId, objects);
            this.app = (ApplicationContext) context.getApplicationContext();
            topics = objects;
            this.layoutResId = layoutResId;

            inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Display a list
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                TopicViewHolder holder = null;

                // inflate a new row view when none is recycled
                if (convertView == null) {
                    // New rows store their holder in the view tag; recycled rows take it back from
                    // there and skip the findViewById lookups.
                    convertView = inflater.inflate(layoutResId, null, false);

                    holder = new TopicViewHolder();
                    holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                    holder.titleView = (TextView) convertView.findViewById(R.id.title);

                    convertView.setTag(holder);
                } else {
                    holder = (TopicViewHolder) convertView.getTag();
                }

                ForumItem item = topics.get(position);

                holder.titleView.setText(item.name);

                if (app.themeManager.isDarkTheme()) {
                    // A row gets the footer colour only when read tracking is on, the user is
                    // logged in and the item is unread; otherwise it gets the title colour. The
                    // icon is filtered with the same colour as the text.
                    if (!(forumList.isReadTrackingEnabled() && forumList.isLoggedIn()) || item.read) {
                        holder.titleView.setTextColor(app.getResources().getColor(R.color.theme_dark_title));
                        holder.iconView.setColorFilter(app.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        holder.titleView.setTextColor(app.getResources().getColor(R.color.theme_dark_footer));
                        holder.iconView.setColorFilter(app.getResources().getColor(R.color.theme_dark_footer));
                    }
                } else {
                    if (!(forumList.isReadTrackingEnabled() && forumList.isLoggedIn()) || item.read) {
                        holder.titleView.setTextColor(app.getResources().getColor(R.color.theme_light_title));
                        holder.iconView.setColorFilter(app.getResources().getColor(R.color.theme_light_title));
                    } else {
                        holder.titleView.setTextColor(app.getResources().getColor(R.color.theme_light_footer));
                        holder.iconView.setColorFilter(app.getResources().getColor(R.color.theme_light_footer));
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }

            // the view must be returned to the list
            return convertView;
        }
    }

    public class TopicViewHolder {
        public ImageView iconView;
        public TextView titleView;
    }

    /**
     * Hides the progress bar only when the fade animation ends, so the bar stays visible while it
     * fades.
     */
    public class HideProgressListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    public final void fadeOutProgress() {
        try {
            // Skipped when the view no longer exists, such as a load that finishes after the view
            // was destroyed.
            if (getView() != null) {
                ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
                Animation hideProgress = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                hideProgress.setAnimationListener(new HideProgressListener(pb));
                pb.startAnimation(hideProgress);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void showProgress() {
        try {
            ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
            pb.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public void updateTitle() {
        try {
            SpannableString s = null;
            // The title is the module name at the top level and the selected forum's name
            // otherwise, coloured with the theme's action bar text colour forced to full opacity.
            if (selectedTopic == null) {
                s = new SpannableString(StringFormatter.format(app, module.getName()));
            } else {
                s = new SpannableString(StringFormatter.format(app, selectedTopic.name));
            }

            s.setSpan(new ForegroundColorSpan(ColorUtils.makeOpaque(Color.parseColor(app.themeManager.getTheme().ActionBarTextColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);

        } catch (Exception ex) {
            // Exceptions without a message are dropped without logging.
            if (ex.getMessage() != null) {
                ErrorLogger.logException(ex);
            }
        }
    }

    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // Links the search view to the host activity's searchable configuration when the
            // search service is available.
            SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);

            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onClose() {
        // Returning false keeps the search view's default close behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves text changes to the search view; nothing is filtered while
        // typing.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting passes the module id and query to ForumSearchActivity, then collapses the
        // expanded search action; returning true marks the submit as handled.
        final Intent intent = new Intent(app, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        startActivity(intent);

        if (searchItem != null) {
            if (searchItem.isActionViewExpanded()) {
                searchItem.collapseActionView();
            }
        }

        return true;
    }
}
