/*
 * Shows a paged list of forum topics, and in Subscribed mode the subscribed forums as well, in an
 * observable list with a floating new-topic button, a search action and swipe-to-refresh.
 * onActivityCreated reads the arguments, adds the header and footer rows, sets the listeners and
 * starts a LoadTopicsTask. The task fetches one page in the background according to displayMode,
 * turns TopicItems and ForumItems into BrowseItems and appends them to TopicListAdapter.
 * pageIndex, hasMore and loading are shared by the task, the scroll listener and the refresh
 * paths, and each refresh resets pageIndex to -1 and hasMore to true before starting a new task.
 * Row taps go to the host activity through TopicSelectedListener, or replace a frame in the parent
 * fragment's child manager with a nested topic list or browse fragment.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.el.androide.libre.R;
import app.base.constant.types.AnalyticsScreen;
import app.base.constant.types.ForumDisplayMode;
import app.base.data.forum.BrowseItem;
import app.base.data.forum.BrowseItem.ItemType;
import app.base.data.forum.ForumItem;
import app.base.data.forum.ForumList;
import app.base.data.forum.TopicItem;
import app.base.util.ColorUtils;
import app.base.util.DateUtils;
import app.base.util.DimensionUtils;
import app.base.util.ErrorLogger;
import app.base.service.ServiceResponse;
import app.base.support.AsyncLoadTask;
import app.base.support.ColorHelper;
import app.base.support.IconTinter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the search-view, swipe-refresh and scroll callbacks itself, so the same instance is
 * registered as the listener in setupSearchView, onViewCreated and onActivityCreated.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks {
    /**
     * Set only in onCreate, and only when the host is MainActivity. Otherwise it stays null and
     * the toolbar hiding on scroll is skipped.
     */
    public MainActivity mainActivity;
    public ApplicationContext appContext;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Used by onRefresh to stop the refresh spinner after a fixed delay.
     */
    public final Handler handler = new Handler();
    public long moduleId;
    public String forumId;
    public String userName;
    public String userId;
    /**
     * True while more pages may exist. It is cleared when a page returns fewer than pageSize
     * topics and in the StartedBy and RepliedBy modes. Every refresh sets it again.
     */
    public boolean hasMore = true;
    /**
     * Set in onPreExecute and cleared in onPostExecute of LoadTopicsTask, so the scroll listener
     * does not start a second page load while one is running.
     */
    public boolean loading = false;
    /**
     * Index of the last page loaded. The value -1 means nothing is loaded yet, so the next request
     * asks for page pageIndex + 1 = 0.
     */
    public int pageIndex = -1;
    /**
     * Number of topics requested per page. A page with fewer topics than this ends paging.
     */
    public int pageSize = 20;
    public ForumList forum;
    public TopicSelectedListener listener;
    /**
     * The most recent page load, or null until the first one. The scroll, refresh and menu paths
     * start a new load only once this task's status is FINISHED.
     */
    public LoadTopicsTask loadTask;

    public TopicListAdapter adapter;
    public ForumDisplayMode displayMode;
    public ObservableListView listView;
    public View headerView;
    /**
     * Number of header views added before the adapter rows, either 0 or 1. List positions are
     * reduced by this value to get adapter indices.
     */
    public int headerCount;
    public String searchQuery;
    /**
     * Whether this mode uses the floating button. onCreateOptionsMenu sets it from displayMode,
     * and it is true only for Browse.
     */
    public boolean showFab = false;
    public FloatingActionButton fab;
    public View footerView;
    public TextView emptyView;
    /**
     * An upward scroll gesture hides the button and, when the host is MainActivity, the toolbar
     * and navigation bar. A downward gesture shows them again. Each branch checks the current
     * state first, so repeated gestures in the same direction change nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (showFab && !fab.isHidden()) {
                fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (showFab && fab.isHidden()) {
                fab.show(true);
            }
        }
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.uiController.hideNavigationBar();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.uiController.showNavigationBar();
                }
            }
        }
    }

    /**
     * Implemented by the host activity. onAttach casts the activity to this type, and openTopic
     * calls it with the chosen topic.
     */
    public interface TopicSelectedListener {
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    public MenuItem searchMenuItem = null;
    public SearchView searchView;

    public ForumTopicFragment() {
    }

    /**
     * Configures the search action view taken in onCreateOptionsMenu and registers this fragment
     * for submit and close events. When the search service is available, the view is linked to the
     * host activity's searchable configuration. Any failure is only logged.
     */
    public final void setupSearchView() {

        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // Looked up by the host activity's component name, so the configuration comes from
                // whatever that activity declares.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Opens the separate search screen with the module id and the query instead of filtering this
     * list, then collapses the expanded search view. Returning true tells SearchView that the
     * submit was handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Returning false leaves text changes to SearchView's default handling, so the list is not
     * filtered while the user types.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Returning false lets SearchView carry out its usual close behaviour.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Runs after onCreateView and onViewCreated, so getView() is available here. It reads the
     * arguments, wires up the list and the button, and then takes one of two paths. If a task
     * already exists from earlier in this instance's life, it re-attaches that task's adapter.
     * Otherwise it starts the first load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle bundle = this.getArguments();
            // A missing arguments bundle throws here, and the catch at the end then skips the rest
            // of the setup.
            moduleId = bundle.getLong("ARG_MODULE_ID");
            userName = bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");
            searchQuery = bundle.getString("ARG_SEARCH_QUERY");
            // The module is selected before its forum list is fetched and used by the whole
            // fragment.
            appContext.moduleManager.selectModule(moduleId);
            forum = appContext.forumService.getForumList(moduleId);
            displayMode = (ForumDisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");

            // When this key is absent, forumId keeps its current value, which is null on a new
            // instance.
            if (bundle.containsKey("ARG_FORUM_ID")) {
                forumId = bundle.getString("ARG_FORUM_ID");
            }

            View v = getView();
            emptyView = (TextView) v.findViewById(R.id.empty);
            listView = (ObservableListView) v.findViewById(R.id.list);

            headerCount = 0;

            // Adds a blank header whose height is the action-bar height plus extra space, so the
            // first row starts below the bar. Only MainActivity and the search screen get this
            // header.
            if ((getActivity() instanceof ForumSearchActivity) || (getActivity() instanceof MainActivity)) {
                headerCount = 1;

                // The extra space is counted in dp: 50 + 4 = 54 in MainActivity and 4 in the
                // search screen. dpToPx converts it to pixels before it is added to the bar
                // height.
                int height = 0;

                if (getActivity() instanceof MainActivity) {
                    height += 50;
                }
                height += 4;

                headerView = new View(getActivity());
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight()
                        + DimensionUtils.dpToPx(appContext, height));
                headerView.setLayoutParams(params);
                headerView.setMinimumHeight(getActionBarHeight());
                // Because it is clickable, the header consumes its own touches instead of passing
                // them to the list as item clicks.
                headerView.setClickable(true);

                listView.addHeaderView(headerView);
            }

            // Scroll gestures from the list are reported to onUpOrCancelMotionEvent, which shows
            // or hides the bars.
            listView.setScrollViewCallbacks(this);

            fab = (FloatingActionButton) v.findViewById(R.id.float_action_button);
            try {
                // The theme's colour string is parsed with Color.parseColor. A bad value only
                // skips the tint and does not abort the setup. The pressed colour is the same base
                // colour passed through ColorHelper.withAlpha with 0.2.
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorHelper.withAlpha(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2D));
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // Uses showFab as it stands now. onCreateOptionsMenu sets the button's visibility
            // again once it has read displayMode.
            if (showFab) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            // Without a logged-in session, the button opens sign-in. Otherwise it opens the
            // new-topic screen for forumId with request code 4, which onActivityResult checks
            // before reloading the list.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!forum.isLoggedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        startActivity(intent);
                    } else {
                        Intent oIntent = new Intent(appContext, ForumNewTopicActivity.class);
                        oIntent.putExtra("ARG_MODULE_ID", moduleId);
                        oIntent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(oIntent, 4);
                    }
                }
            }); //to handle clicks

            // Both views start hidden. The load task, or the re-attach branch below, decides which
            // one appears.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Long presses on rows open the menu built in onCreateContextMenu.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // getItemAtPosition already accounts for headers, so the type check uses pos directly.
            // The open methods take adapter indices, so headerCount is subtracted first. For
            // example, with one header, tapping list position 3 opens adapter item 2.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    BrowseItem item = (BrowseItem) parent.getItemAtPosition(pos);
                    if (item.type == ItemType.Forum) {
                        openForum(pos - headerCount);
                    } else {
                        openTopic(pos - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                // Starts the next page only when all of these hold: the last row (the loading
                // footer, if present) is visible, more pages may exist, no load is running, and
                // the previous task has finished. Example: 10 visible rows starting at index 12
                // with 22 rows in total gives 12 + 10 = 22, so a load starts.
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading
                            && loadTask != null && loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                        loadTask = new LoadTopicsTask();
                        loadTask.execute();
                    }
                }
            });
            // The loading footer row is added only while paging can continue. onPostExecute
            // removes it once hasMore turns false. It is added as non-selectable.
            if (hasMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A finished earlier task has its adapter re-attached, and its item count decides
            // whether the list or the empty view is shown. If the earlier task is still running,
            // its onPostExecute sets up the views. Only when there is no task at all does a load
            // start here.
            if (loadTask != null) {
                if (loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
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
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * A result code of 1 for request 4 from the new-topic screen clears the list and reloads from
     * page 0. Other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4) {
            if (resultCode == 1) {

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                // Reset so that the next task requests page 0 and paging is allowed again.
                pageIndex = -1;
                hasMore = true;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    /**
     * The host must implement TopicSelectedListener. Any other activity fails at once with a
     * ClassCastException that names it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (TopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TopicSelectedListener");
        }
    }

    /**
     * Context menu selections are offered to every fragment. A fragment that is not visible to the
     * user returns false here so that another fragment can handle the item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (this.getUserVisibleHint() == false) {
            return false;
        }

        // info.position is the list position including the header. toggleSubscribe and shareTopic
        // subtract headerCount themselves.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                toggleSubscribe(info.position);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                shareTopic(info.position);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Captures the host as MainActivity when it is one, and captures the application context that
     * the other methods use. Both must be set before onActivityCreated and the menu callbacks run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, the options-menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        // The application context is cast to the app's own context class, which holds the
        // services, settings and theme manager used throughout.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Builds the long-press menu for the pressed row, subtracting the header offset before reading
     * the adapter item. The subscribe item needs a logged-in session and is hidden otherwise.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            BrowseItem item = adapter.getItem(info.position - headerCount);
            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }
            // The menu is inflated through the activity's inflater into the menu the framework
            // supplies.
            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem toggleSubscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            if (!forum.isLoggedIn()) {
                toggleSubscribeMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Search is shown only when the user is logged in or the forum allows searching, and only
     * inside MainActivity, where the action view is configured. The new-thread item and the
     * floating button follow displayMode, and every icon is tinted to suit the action bar colour.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Placement 1 shows the search item, but the login and search check directly below
            // decides its final visibility.
            if (appContext.navigationSettings.getSearchPlacement() == 1) {
                searchMenuItem.setVisible(true);
            }

            if (forum.isLoggedIn() || forum.canSearch()) {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    // The action view is configured only here, so searchView stays unset in any
                    // other host.
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem threadItem = menu.findItem(R.id.menu_new_thread);

            // New topics are posted into forumId, so only Browse mode shows the new-thread item
            // and the floating button.
            if (displayMode == ForumDisplayMode.Browse) {
                threadItem.setVisible(true);
                showFab = true;
            } else {
                threadItem.setVisible(false);
                showFab = false;
            }

            if (showFab) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // A contrast level of -1 from ColorUtils selects white tints for the icons. Any other
            // level selects grey600.
            if (ColorUtils.getContrastLevel(appContext.themeManager.getTheme().ActionBarBgColor) == -1) {
                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tintMenuItem(appContext, refreshItem, R.color.white);
                threadItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tintMenuItem(appContext, threadItem, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tintMenuItem(appContext, searchMenuItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tintMenuItem(appContext, refreshItem, R.color.grey600);
                threadItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tintMenuItem(appContext, threadItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tintMenuItem(appContext, searchMenuItem, R.color.grey600);
            }
            // The subscribe toggle acts on a single row, so it is always hidden in the options
            // menu.
            MenuItem toggleSubscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            toggleSubscribeMenuItem.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Inflates without a parent, so the layout root's own layout parameters are not resolved
     * against the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * New thread makes the same sign-in or new-topic choice as the floating button. Refresh is
     * ignored while a load is running. Otherwise it clears the list, drops the cached
     * subscriptions in Subscribed mode and reloads page 0. Both cases then return the superclass
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent oIntent;
        switch (item.getItemId()) {
            case R.id.menu_new_thread:
                if (!forum.isLoggedIn()) {
                    oIntent = new Intent(appContext, ForumSignInActivity.class);
                    oIntent.putExtra("ARG_MODULE_ID", moduleId);
                    startActivity(oIntent);
                    break;
                } else {
                    oIntent = new Intent(appContext, ForumNewTopicActivity.class);
                    oIntent.putExtra("ARG_MODULE_ID", moduleId);
                    oIntent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(oIntent, 4);
                    break;
                }
            case R.id.menu_refresh:
                // A running load is never interrupted or duplicated. The refresh is dropped
                // instead.
                if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
                    // clear subscribed forum list if needed
                    if (displayMode == ForumDisplayMode.Subscribed) {
                        appContext.forumService.clearSubscribed(moduleId);
                    }

                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();

                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // The same reset as onRefresh and onActivityResult: the next task asks for
                    // page 0 and the footer logic starts over.
                    pageIndex = -1;
                    hasMore = true;
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Re-enables the refresh item every time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Records the screen view and wires the activity's app-bar search text, if that view exists,
     * so that a tap expands the search action. The text is shown only for placement 2.
     */
    @Override
    public void onResume() {
        super.onResume();

        appContext.analytics.trackScreen(AnalyticsScreen.FeedArticleView);

        TextView searchTv = (TextView) getActivity().findViewById(R.id.app_bar_search);

        if (searchTv != null) {
            searchTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.navigationSettings.getSearchPlacement() == 2) {
                searchTv.setVisibility(View.VISIBLE);
            } else {
                searchTv.setVisibility(View.GONE);
            }
        }
        // Makes this fragment's menu items visible again whenever it resumes.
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
     * Loads a single page. onPreExecute marks loading and shows the spinner when the list is
     * empty. doInBackground fills the list fields from the forum service according to displayMode.
     * onPostExecute converts those fields to BrowseItems and appends them. A new instance is
     * created for every load, so the fields only ever hold one page's result.
     */
    public class LoadTopicsTask extends AsyncLoadTask<Void, Void, Boolean> {
        public List<TopicItem> stickyTopics;
        public List<TopicItem> announcements;
        public List<TopicItem> topics;
        public List<ForumItem> forums;
        public String errorMessage;
        /**
         * Stays true unless a StartedBy or RepliedBy response reports failure. The other modes
         * never change it.
         */
        public boolean success = true;

        @Override
        public void onPreExecute() {
            loading = true;
            // The spinner is shown only when nothing is on screen yet. Later pages rely on the
            // footer row instead.
            if (adapter == null || adapter.getCount() == 0) {
                showProgress();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // Returns false if any service call throws and true otherwise, even when no mode
            // branch matched and topics stayed null.
            Boolean result = false;
            try {
                // Requests the page after the last one loaded, for example 0 after a refresh or 3
                // when pages 0 to 2 are shown. pageIndex itself advances only in onPostExecute,
                // after a page has arrived.
                int pageNumber = ForumTopicFragment.this.pageIndex + 1;
                // The forum structure is loaded only when it is not cached. When there is no
                // session cache, the stored credentials are used to log in (if not already signed
                // in) before the forums are synced.
                if (forum.forumCache == null) {
                    appContext.forumService.loadForums(moduleId);
                }

                if (forum.sessionCache == null) {
                    if (!appContext.forumService.isSignedIn()) {
                        String username = appContext.credentials.getUsername(forum);
                        String password = appContext.credentials.getPassword(forum);
                        appContext.forumService.login(username, password);
                    }
                    appContext.forumService.syncForums(moduleId);
                }

                // Page 0 in Browse mode also fetches the sticky ("TOP") and announcement ("ANN")
                // lists, which onPostExecute places before the normal topics.
                if (displayMode == ForumDisplayMode.Browse) {
                    if (pageNumber == 0) {
                        stickyTopics = appContext.forumService.getTopicList(moduleId, forumId, pageNumber, pageSize, "TOP");
                        announcements = appContext.forumService.getTopicList(moduleId, forumId, pageNumber, pageSize, "ANN");
                    }
                    topics = appContext.forumService.getTopicList(moduleId, forumId, pageNumber, pageSize, "");
                } else if (displayMode == ForumDisplayMode.Subscribed) {
                    // The subscribed forums are fetched only with page 0, so the forum rows appear
                    // once at the top of the list.
                    topics = appContext.forumService.getSubscribedTopics(moduleId, pageNumber, pageSize);

                    if (pageNumber == 0) {
                        appContext.forumService.prepareSubscribed(moduleId);
                        forums = appContext.forumService.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == ForumDisplayMode.Participated) {
                    topics = appContext.forumService.getParticipatedTopics(moduleId, pageNumber, pageSize, userName, userId);
                } else if (displayMode == ForumDisplayMode.Unread) {
                    topics = appContext.forumService.getUnreadTopics(moduleId, pageNumber, pageSize);
                } else if (displayMode == ForumDisplayMode.Timeline) {
                    topics = appContext.forumService.getTimelineTopics(moduleId, pageNumber, pageSize);
                } else if (displayMode == ForumDisplayMode.StartedBy) {
                    // These two modes load in a single call without paging, so hasMore is cleared
                    // and the scroll listener never asks for more. A null response leaves topics
                    // null and success true.
                    ServiceResponse.ListResult<TopicItem> response = appContext.forumService.getStartedByUser(moduleId, userName, userId);
                    if (response != null) {
                        topics = response.items;
                        success = response.success;
                        errorMessage = response.errorMessage;
                    }
                    hasMore = false;
                } else if (displayMode == ForumDisplayMode.RepliedBy) {
                    ServiceResponse.ListResult<TopicItem> response = appContext.forumService.getRepliedByUser(moduleId, userName, userId);
                    if (response != null) {
                        topics = response.items;
                        success = response.success;
                        errorMessage = response.errorMessage;
                    }
                    hasMore = false;
                } else if (displayMode == ForumDisplayMode.Search) {
                    topics = appContext.forumService.searchTopics(moduleId, pageNumber, pageSize, searchQuery);
                }
                result = true;
            } catch (final Exception ex) {
                ErrorLogger.logException(ex);
                result = false;
            }
            return result;
        }

        @Override
        public void onPostExecute(Boolean result) {
            loading = false;
            try {
                // The fragment may have been detached while the request ran. In that case no views
                // or resources are touched.
                if (!isAdded()) {
                    return;
                }

                // A failure reported by the service shows its message, if there is one. Rows that
                // are already loaded stay visible, and the empty view is used only when there are
                // none.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    fadeOutProgress();
                    return;
                }

                // When both topics and forums are null, nothing was returned. The empty view is
                // shown and pageIndex is not advanced.
                if (result != null && result) {
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        fadeOutProgress();
                    } else {

                        // update page number
                        ForumTopicFragment.this.pageIndex++;

                        // merge and add sticky and announcements topics
                        if (ForumTopicFragment.this.pageIndex == 0) {
                            // Each sticky topic and then each announcement is inserted at index 0.
                            // They therefore end up in reverse of their fetched order, with the
                            // announcements above the stickies. Example: stickies [A, B] and
                            // announcements [C] give C, B, A, followed by the normal topics.
                            // Deleted items are skipped.
                            if (stickyTopics != null && stickyTopics.size() > 0) {
                                for (TopicItem top : stickyTopics) {
                                    if (top.deleted) {
                                        continue;
                                    }

                                    // The flag is set on the TopicItem so that it is copied into
                                    // the BrowseItem and shows the sticky icon in the row.
                                    top.sticky = true;
                                    topics.add(0, top);
                                }
                            }
                            if (announcements != null && announcements.size() > 0) {
                                for (TopicItem top : announcements) {
                                    if (top.deleted) {
                                        continue;
                                    }

                                    top.announcement = true;
                                    topics.add(0, top);
                                }
                            }
                        }

                        // Forum rows come first and topic rows after them, and both are appended
                        // to the adapter in that order.
                        List<BrowseItem> list = new ArrayList<BrowseItem>();

                        //set forum categories
                        if (forums != null && forums.size() > 0) {
                            for (ForumItem fi : forums) {
                                BrowseItem item = new BrowseItem();

                                item.type = ItemType.Forum;
                                item.forumId = fi.id;
                                item.name = fi.name;
                                item.read = fi.read;
                                list.add(item);
                            }
                        }

                        // add topics
                        for (TopicItem topic : topics) {
                            // Copies the topic's fields into a Topic-type BrowseItem. The adapter,
                            // openTopic, shareTopic and SubscribeTask all work on these copies.
                            BrowseItem item = new BrowseItem();

                            item.type = ItemType.Topic;
                            item.forumId = topic.forumId;
                            item.topicId = topic.topicId;
                            item.title = topic.title;
                            item.sticky = topic.sticky;
                            item.announcement = topic.announcement;
                            item.closed = topic.closed;
                            item.deleted = topic.deleted;
                            item.replyCount = topic.replyCount;
                            item.read = topic.read;
                            item.viewCount = topic.viewCount;
                            item.author = topic.author;
                            item.authorNickname = topic.authorNickname;
                            item.authorDisplayName = topic.authorDisplayName;
                            item.likeCount = topic.likeCount;
                            item.topicTime = topic.topicTime;
                            item.lastPostTime = topic.lastPostTime;
                            item.shortContent = topic.shortContent;
                            item.avatarUrl = topic.avatarUrl;
                            item.subscribed = topic.subscribed;
                            item.forumName = topic.forumName;
                            item.forumIconUrl = topic.forumIconUrl;
                            item.forumTitle = topic.forumTitle;
                            item.lastPosterId = topic.lastPosterId;
                            item.lastPosterName = topic.lastPosterName;
                            item.lastPosterAvatar = topic.lastPosterAvatar;
                            item.hidden = topic.hidden;

                            list.add(item);
                        }
                        // The adapter is created once, with the card layout that matches the
                        // theme, and later pages are added with addAll. It is set on the list
                        // again if the list has none.
                        if (adapter == null) {
                            if (appContext.themeManager.isDarkTheme()) {
                                adapter = new TopicListAdapter(appContext, R.layout.forum_topic, list, R.layout.forum_topic_item_card_dark);
                            } else {
                                adapter = new TopicListAdapter(appContext, R.layout.forum_topic, list, R.layout.forum_topic_item_card_light);
                            }
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(list);
                            if (listView.getAdapter() == null) {
                                listView.setAdapter(adapter);
                            }
                        }
                        // A short page ends paging: 13 topics with a pageSize of 20 clears
                        // hasMore, while a full page of 20 keeps it. On page 0 the count includes
                        // the inserted sticky and announcement topics.
                        if (topics.size() < pageSize) {
                            hasMore = false;
                        }
                        // Removing the footer stops the bottom row from showing a loading
                        // indicator after the last page.
                        if (!hasMore) {
                            listView.removeFooterView(footerView);
                        }
                        // The list or the empty view is chosen by the total row count across all
                        // loaded pages, not by this page alone.
                        if (adapter != null && adapter.getCount() != 0) {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        // After the first page, the list is positioned at the first row below the
                        // header.
                        if (ForumTopicFragment.this.pageIndex == 0) {
                            listView.setSelectionAfterHeaderView();
                        }
                        fadeOutProgress();
                    }
                } else {
                    // An exception in doInBackground ends up here, showing a generic error toast
                    // and the empty view.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    fadeOutProgress();
                }
            } catch (final Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Makes the layout's progress bar visible. Any error, such as a missing view, is only logged.
     */
    public final void showProgress() {
        try {
            final ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Hides the progress bar when its fade-out animation ends, so the bar stays hidden after the
     * fade.
     */
    public class FadeOutListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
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

    /**
     * Fades the progress bar out and hides it at the end through FadeOutListener. Nothing happens
     * once the fragment's view is gone.
     */
    public final void fadeOutProgress() {
        try {
            if (this.getView() != null) {
                final ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
                final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animation.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(animation);
            }
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Maps a list position to its on-screen child view, or returns null when that row is scrolled
     * out of view. Example: with rows 5 to 12 visible, position 7 is child 7 − 5 = 2.
     */
    public final View getChildViewAt(int position) {
        try {
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            }
            return listView.getChildAt(position - listView.getFirstVisiblePosition());
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return null;
    }

    /**
     * Cached in each row's tag, so getView can reach the child views without looking them up
     * again. Forum rows fill only forumIcon and forumName.
     */
    public class ItemHolder {
        public TextView topicTitle;
        public TextView topicAuthor;
        public TextView topicTime;
        public ImageView stickyIcon;
        public ImageView announceIcon;
        public ImageView closeIcon;
        public ImageView subscribeIcon;
        public TextView replyCount;
        public ImageView replyIcon;
        public TextView viewCount;
        public ImageView viewIcon;
        public TextView likeCount;
        public ImageView likeIcon;
        public SimpleDraweeView userAvatar;
        public TextView shortContent;
        public ImageView breakerOne;
        public ImageView breakerTwo;
        public ImageView breakerThree;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;
        public TextView forumName;
        public ImageView forumIcon;
    }

    /**
     * Adapter over BrowseItems with two kinds of row, forum and topic, chosen by item type. Topic
     * rows use the card layout passed in as layoutResId. Forum rows use a layout that getView
     * picks for the theme.
     */
    public class TopicListAdapter extends ArrayAdapter<BrowseItem> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int layoutResId;

        public TopicListAdapter(Context context, int textViewResourceId, List<BrowseItem> items, int layoutResId) {
            super(context, textViewResourceId, items);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // Reads through the fragment's adapter field, which holds this same instance once it
            // is attached. The list needs each returned type to be below getViewTypeCount(), which
            // is 2, so stored item types must have ordinal 0 or 1.
            BrowseItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            // Recycled views are matched by type, so a reused view always carries a holder filled
            // for its own kind of row.
            if (getItemViewType(position) == ItemType.Forum.ordinal()) {
                try {
                    ItemHolder holder;
                    if (v == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            v = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            v = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new ItemHolder();
                        holder.forumIcon = (ImageView) v.findViewById(R.id.icon);
                        holder.forumName = (TextView) v.findViewById(R.id.title);
                        v.setTag(holder);
                    } else {
                        holder = (ItemHolder) v.getTag();
                    }

                    // Row text is refreshed on every call, because a recycled view still shows its
                    // previous item.
                    final BrowseItem item = adapter.getItem(position);
                    holder.forumName.setText(item.name);

                    if (appContext.themeManager.isDarkTheme()) {
                        // Unread forums get the footer colour and read ones the title colour, but
                        // only when read tracking is on and the user is logged in. Otherwise every
                        // row uses the title colour.
                        if (forum.isReadTrackingEnabled() && forum.isLoggedIn() && !item.read) {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.isReadTrackingEnabled() && forum.isLoggedIn() && !item.read) {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                } catch (final Exception ex) {
                    ErrorLogger.logException(ex);
                }
            } else {
                try {
                    ItemHolder holder;
                    if (v == null) {
                        v = inflater.inflate(layoutResId, null, false);
                        holder = new ItemHolder();
                        holder.topicTitle = (TextView) v.findViewById(R.id.topictitle);
                        holder.replyCount = (TextView) v.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) v.findViewById(R.id.reply_icon);
                        holder.breakerOne = (ImageView) v.findViewById(R.id.breaker);
                        holder.likeCount = (TextView) v.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) v.findViewById(R.id.like_icon);
                        holder.breakerThree = (ImageView) v.findViewById(R.id.breaker3);
                        holder.viewCount = (TextView) v.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) v.findViewById(R.id.view_icon);
                        holder.breakerTwo = (ImageView) v.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) v.findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = (TextView) v.findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView) v.findViewById(R.id.shortcontent);
                        holder.topicTime = (TextView) v.findViewById(R.id.topictime);
                        holder.userAvatar = (SimpleDraweeView) v.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) v.findViewById(R.id.topic_sticky);
                        holder.announceIcon = (ImageView) v.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) v.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) v.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = (TextView) v.findViewById(R.id.forumtitle);
                        v.setTag(holder);
                    } else {
                        holder = (ItemHolder) v.getTag();
                    }

                    // Topic titles use the same unread rule as forum rows: the footer colour only
                    // when read tracking is on, the user is logged in and the item is unread.
                    final BrowseItem item = adapter.getItem(position);
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forum.isReadTrackingEnabled() && forum.isLoggedIn() && !item.read) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.isReadTrackingEnabled() && forum.isLoggedIn() && !item.read) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike-through flag is both set and cleared, because recycled rows keep
                    // the paint flags of their previous item.
                    if (item.deleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    holder.topicTitle.setText(item.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author name falls back from author to nickname to display name. If all
                    // three are null, the field is left blank.
                    String author = item.author;
                    if (author == null) {
                        author = item.authorNickname;
                    }

                    if (author == null) {
                        author = item.authorDisplayName;
                    }

                    if (author == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(author);
                    }

                    // Each counter and its icon are hidden when the count is zero or less. The
                    // like counter also hides its separator.
                    if (item.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);

                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(item.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breakerThree.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breakerThree.setVisibility(View.GONE);
                    }

                    // The topic time falls back to the last post time. A time on today's date
                    // shows as a clock time and any other as a date, both in the device's default
                    // time zone. With no time, the field stays visible but empty.
                    Date time = item.topicTime;
                    if (time == null) {
                        time = item.lastPostTime;
                    }

                    if (time != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateUtils.isSameDay(time, new Date())) {
                            holder.topicTime.setText(DateUtils.formatTime(appContext, time, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateUtils.formatDate(appContext, time, TimeZone.getDefault()));
                        }
                    } else {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    // A null or empty preview hides the preview line instead of leaving a blank
                    // gap.
                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A missing avatar URL sets the theme's default image, so a recycled row does
                    // not keep the previous avatar.
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        holder.userAvatar.setImageURI(Uri.parse(item.avatarUrl));
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userAvatar.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userAvatar.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    // Each status icon is set for every row in both directions, so recycled rows
                    // never keep an icon from another topic.
                    if (item.closed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.sticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.announcement) {
                        holder.announceIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announceIcon.setVisibility(View.GONE);
                    }

                    // The separators depend on which of the reply count, view count and time are
                    // visible. All three shows both separators; reply plus view shows only the
                    // first; any other pair shows only the second; fewer than two shows none. The
                    // time is always visible here, so replies 5 and views 0 gives a count of 2 and
                    // shows only breakerTwo.
                    holder.breakerOne.setVisibility(View.GONE);
                    holder.breakerTwo.setVisibility(View.GONE);

                    int visibleViewCount = 0;

                    if (holder.replyCount.getVisibility() == View.VISIBLE) {
                        visibleViewCount++;
                    }
                    if (holder.viewCount.getVisibility() == View.VISIBLE) {
                        visibleViewCount++;
                    }
                    if (holder.topicTime.getVisibility() == View.VISIBLE) {
                        visibleViewCount++;
                    }
                    if (visibleViewCount == 3) {
                        holder.breakerOne.setVisibility(View.VISIBLE);
                        holder.breakerTwo.setVisibility(View.VISIBLE);
                    } else if (visibleViewCount == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE
                                && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breakerOne.setVisibility(View.VISIBLE);
                            holder.breakerTwo.setVisibility(View.GONE);
                        } else {
                            holder.breakerOne.setVisibility(View.GONE);
                            holder.breakerTwo.setVisibility(View.VISIBLE);
                        }
                    }

                    // The subscribe icon follows the item flag, which SubscribeTask and
                    // toggleSubscribe change.
                    if (item.subscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (final Exception ex) {
                    ErrorLogger.logException(ex);
                }

            }
            return v;
        }
    }

    /**
     * position is already an adapter index, and only topic items are opened. The item is stored in
     * the shared navigation state before the host is notified.
     */
    public final void openTopic(int position) {
        try {
            BrowseItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }

            if (item.type == ItemType.Topic) {
                appContext.navigation.selectedItem = item;
                listener.onTopicSelected(moduleId, item.forumId, item.topicId);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Opens the tapped forum row through showForumContent, passing "-1" as the current forum id.
     * position is an adapter index.
     */
    public final void openForum(int position) {
        try {

            BrowseItem item = adapter.getItem(position);

            showForumContent(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * A forum that is neither a category nor has child forums opens as a new Browse-mode topic
     * list. Any other forum opens as a ForumBrowseFragment. Both replace a frame in the parent
     * fragment's child manager and are added to the back stack, so this fragment must be nested
     * inside a parent fragment. An unknown forum id does nothing.
     */
    public void showForumContent(Long moduleId, String forumId, String currentForum) {
        try {

            ForumList flist = appContext.forumService.getForumList(moduleId);

            ForumItem fi = appContext.forumService.getForumItem(moduleId, forumId);
            if (fi == null) {
                return;
            }

            boolean hasChild = false;

            // Categories skip the child scan. The scan stops at the first forum whose parentId
            // equals forumId.
            if (!fi.isCategory) {
                for (ForumItem f : flist.forums) {
                    if (f.parentId.equals(forumId)) {
                        hasChild = true;
                        break;
                    }
                }
            }

            if (!fi.isCategory && !hasChild || currentForum == forumId)

            {
                ForumTopicFragment frag = new ForumTopicFragment();

                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);

                frag.setArguments(args);

                // The topic-list fragment replaces forum_topic_root_frame and is tagged so that
                // back navigation returns to this list.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, frag, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            } else {
                ForumBrowseFragment frag = new ForumBrowseFragment();

                Bundle args = new Bundle();

                // The browse fragment takes its own argument keys, not the ARG_ keys used for
                // topic lists.
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);

                frag.setArguments(args);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, frag, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }
    }


    /**
     * Changes one topic's subscription on the server. The flag on the BrowseItem is flipped before
     * the request and flipped back in onPostExecute if the request fails, after which the list is
     * redrawn.
     */
    public class SubscribeTask extends AsyncLoadTask<Void, Void, ServiceResponse.ActionResult> {
        public int position;
        public BrowseItem item;

        public SubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgress();
            try {
                // position is an adapter index, already without the header. An item that is
                // missing or is not a topic requests cancellation of the task.
                item = adapter.getItem(position);
                if (item == null || item.type != ItemType.Topic) {
                    cancel(false);
                }
            } catch (final Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public ServiceResponse.ActionResult doInBackground(Void... params) {
            try {
                // The flag is changed before the service call returns. toggleSubscribe has already
                // updated the row icon.
                if (item.subscribed) {
                    item.subscribed = false;
                    return appContext.forumService.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.subscribed = true;
                    return appContext.forumService.subscribeTopic(moduleId, item.topicId);
                }
            } catch (final Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ServiceResponse.ActionResult result) {
            fadeOutProgress();
            // A null result, which comes from an exception, or a failed result restores the flag.
            // It then shows the service's message, or a generic error when there is none.
            if (result == null || !result.success) {
                item.subscribed = !item.subscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.errorMessage)) {
                    Toast.makeText(getActivity(), result.errorMessage, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * position is the list position including the header. Only topic items are shared, as plain
     * text with the title as the subject and the title followed by the built share text as the
     * body. Errors as well as exceptions are logged.
     */
    public final void shareTopic(int position) {
        try {
            BrowseItem item = adapter.getItem(position - headerCount);
            if (item == null) {
                return;
            }
            if (item.type != ItemType.Topic) {
                return;
            }

            // The share text is built from the forum and the topic and forum ids. The announcement
            // flag is passed along as well.
            String text = ServiceResponse.buildShareText(forum, item.topicId, item.title, item.forumId, item.announcement);

            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + text);
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Updates the row's subscribe icon at once for the new state, then runs SubscribeTask on the
     * adapter index. getChildViewAt takes the list position, which still includes the header.
     */
    public final void toggleSubscribe(int position) {
        try {
            BrowseItem item = adapter.getItem(position - headerCount);
            if (item.subscribed) {
                ImageView subscribeIcon = (ImageView) getChildViewAt(position).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.GONE);
            } else {
                ImageView subscribeIcon = (ImageView) getChildViewAt(position).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.VISIBLE);
            }
            new SubscribeTask(position - headerCount).execute();
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        } catch (final Error e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels through the activity, or returns -1
     * if the theme does not define it.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Sets up swipe-to-refresh. The spinner is offset below the action bar plus 50 dp, only the
     * list and the empty view can trigger the gesture, and the background follows the theme.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // Example: a 56 px bar plus 50 dp converted to 100 px gives 156, so the spinner moves from
        // 156 plus the start margin to 156 plus the end margin.
        int actionBarHeight = getActionBarHeight() + DimensionUtils.dpToPx(this.getContext(), 50);
        swipeRefresh.setProgressViewOffset(false, actionBarHeight + progressBarStartMargin, actionBarHeight + progressBarEndMargin);

        // Pull-to-refresh is recognised on either child, so a refresh also works while the empty
        // view is showing.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * The spinner is stopped after one second whether or not a load starts, and the list's own
     * progress indicators show the actual load. A refresh during a running load does nothing else.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED) {
            // Subscribed mode clears the cached subscriptions before reloading. Loading page 0
            // then calls prepareSubscribed again.
            if (displayMode == ForumDisplayMode.Subscribed) {
                appContext.forumService.clearSubscribed(moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();

                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            pageIndex = -1;
            hasMore = true;

            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }
}
