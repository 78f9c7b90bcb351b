/*
 * Hosts the app's main screen: a side menu picks one of five root tabs, each a fragment that
 * replaces the content frame, while detail and search screens are added on top through the
 * fragment back stack. backStackDepth mirrors how many of those stacked screens are open. showTab,
 * closeStackedScreen and onBackPressed all read and change it, so every push and pop has to adjust
 * it as well. Popup menu actions, playlist editing and deletion, theme-change broadcasts and an
 * exit dialog that asks for a rating are handled here, on top of what the parent activity
 * provides.
 */
package com.quavilor.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.quavilor.music.database.PlaylistDao;
import com.quavilor.music.dialog.Dialogs;
import com.quavilor.music.dialog.EditPlaylistDialog;
import com.quavilor.music.dialog.ItemSelectListener;
import com.quavilor.music.dialog.RatingExitDialog;
import com.quavilor.music.fragment.MyMusicFragment;
import com.quavilor.music.fragment.PlaylistFragment;
import com.quavilor.music.fragment.SongListFragment;
import com.quavilor.music.fragments.DetailFragment;
import com.quavilor.music.fragments.SearchFragment;
import com.quavilor.music.listener.ActionListener;
import com.quavilor.music.listener.ProgressListener;
import com.quavilor.music.listener.ResultListener;
import com.quavilor.music.model.DownloadTask;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.PlaybackController;
import com.quavilor.music.util.Toaster;
import com.quavilor.music.util.Utils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.special.ResideMenu.ResideMenu;

import itool.ads.listener.InitListener;
import itool.ads.manager.AdManager;
import itool.ads.manager.AdPreloader;

import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends PlayerActivity{
private MainActivity activity;
    /**
     * -1 means no tab shown yet, so the first showTab call always builds a fragment, including tab
     * 0.
     */
    public int currentTab=-1;
    /**
     * Number of screens pushed with addToBackStack by openSongList and openSearch and not yet
     * popped. Root tabs are never counted, so 0 means only a tab is showing.
     */
    public int backStackDepth = 0;
    /**
     * Last fragment created for each root tab. Refresh and change callbacks reach them only when
     * currentTab says that tab is the one showing.
     */
    private MyMusicFragment homeFragment;
    private PlaylistFragment libraryFragment;
    /**
     * Shared by tabs 2, 3 and 4, which differ only in the TYPE argument, so it always holds the
     * most recently built of the three.
     */
    private SongListFragment listFragment;
    private SearchFragment searchFragment;
    DetailFragment detailFragment;
    private PlaylistDao playlistDatabase;
    /**
     * Set by openSongList and read later by the edit and delete playlist popup actions, so those
     * act on the last detail screen opened.
     */
    public long selectedPlaylistId;
   /**
    * Reused for every transaction; each screen change begins a fresh one before using it.
    */
   private FragmentTransaction fragmentTransaction;
   /**
    * Built in initViews and shown by onBackPressed when the exit-and-rate prompt is due.
    */
   private  RatingExitDialog exitDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the chosen theme is in force when the layout is inflated.
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;

        // Writes first-run defaults so later reads get a stored value instead of the -1 or
        // non-positive marker checked here.
        if (PlaybackController.getMusicType(this) == -1) {
            PlaybackController.setMusicType(this, 0);
        }

        // 30 is one of the choices SettingActivity's spinner offers, so that screen can show the
        // stored value.
        if (PlaybackController.getQuantityRecently(this) <= 0) {
            PlaybackController.setQuantityRecently(this, 30);
        }

        if (PlaybackController.getRepeatMode(this) == -1) {
            PlaybackController.setRepeatMode(context, 0);
        }

        playlistDatabase = PlaylistDao.getInstance(this);

        // Gives the shared play queue an empty list on first start so later code can add to it
        // without a null check.
        if (PlayQueue.songs == null) {
            PlayQueue.songs = new ArrayList<>();
        }

        initViews();

        // Shows the home tab on start; the side menu must exist first because showTab uses
        // resideMenu.
        showTab(0);

        // Listens for the broadcast SettingActivity sends after a theme change. It is unregistered
        // in onDestroy.
        registerReceiver(themeReceiver, new IntentFilter("com.quavilor.music.UPDATE_THEME"));


        // After a playlist is renamed, the result string becomes the open detail screen's title,
        // if there is one.
        playlistEditDialog = new EditPlaylistDialog(this);
        playlistEditDialog.setListener(new ResultListener() {
            @Override
            public void onResult(String result) {
                if (detailFragment != null) {
                    detailFragment.setTitle(result);
                }
            }
        });


        // Runs last, once the views exist, because the callbacks use adHelper.
        initAdManager();
    }
    private void initAdManager() {
        // Both callbacks run the same start-up steps, so ads are prepared and loaded whether or
        // not initialisation succeeds.
        AdManager.init(this, new InitListener() {
            @Override
            public void onSuccess() {
                AdManager.start(MainActivity.this);
                AdPreloader.prepare(MainActivity.this);
                AdPreloader.load(MainActivity.this);
                MainActivity.this.adHelper.load();
            }

            @Override
            public void onFailure() {
                AdManager.start(MainActivity.this);
                AdPreloader.prepare(MainActivity.this);
                AdPreloader.load(MainActivity.this);
                MainActivity.this.adHelper.load();
            }
        });
    }
    @Override
    protected void initViews() {
        super.initViews();
        setUpMenu();
        // Handles the three buttons of the exit prompt. Cancel shows an ad and keeps the app open,
        // exit finishes the activity, and rate opens the store page.
        exitDialog = new RatingExitDialog(this, new ItemSelectListener() {
            @Override
            public void onSelected(int viewId) {
                switch (viewId){
                    case R.id.cancel:
                        adHelper.show();
                        break;
                    case R.id.exit:
                        finish();
                        break;
                    case R.id.rateMe:
                        Utils.openInPlayStore(MainActivity.this,getPackageName());
                        // Once rated, onBackPressed waits 12 hours instead of 1 between exit
                        // prompts.
                        PlaybackController.setRated(MainActivity.this, true);
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //unregister the theme change receiver
        unregisterReceiver(themeReceiver);
    }

    /**
     * Builds the side menu; it must run before showTab, which calls into resideMenu.
     */
    private void setUpMenu() {
        // Attaches the side menu to this activity. The 0.8 scale applies to the content while the
        // menu is open.
        resideMenu = new ResideMenu(this);
        resideMenu.setBackground(R.drawable.bg_left_menu);
        resideMenu.attachToActivity(this);
        resideMenu.setMenuListener(resideMenuListener);
        resideMenu.setScaleValue(0.8f);
        resideMenu.setDisable(false);
        // The index from the side menu decides whether an action runs or a tab is shown. The menu
        // is closed first in every case.
        resideMenu.setOnMenuItemClick(new ProgressListener() {
            @Override
            public void onProgress(int index) {
                resideMenu.closeMenu();
                // Menu values 5, 7 and 6 are actions rather than tabs; every other value is passed
                // to showTab as a tab index.
                if(index==5 || index==7 || index==6 ){
                    if(index==5){
                        // Removing before posting means quick repeated taps still open settings
                        // only once, 200 ms after the menu starts closing.
                        menuHandler.removeCallbacks(openSettingsRunnable);
                        menuHandler.postDelayed(openSettingsRunnable,200);
                    }
                    else if(index==7){
                        shareHandler.removeCallbacks(shareRunnable);
                        shareHandler.postDelayed(shareRunnable,200);
                    }else if(index==6){
                        // The policy screen opens at once, without the 200 ms delay used for
                        // settings and share.
                        Intent intent = new Intent(context, PolicyActivity.class);
                        startActivity(intent);
                    }
                }else {
                showTab(index);
                }
            }
        });
        // Highlights the home entry, matching the showTab(0) that onCreate runs next.
        resideMenu.setlectItem(0);

    }
    /**
     * Both callbacks are empty, so opening or closing the menu triggers nothing here.
     */
    private ResideMenu.OnMenuListener resideMenuListener = new ResideMenu.OnMenuListener() {

        @Override
        public void openMenu() {
        }

        @Override
        public void closeMenu() {
        }
    };
    /**
     * Switches the root tab. Indexes 0 to 4 each build a new fragment; any other index only
     * changes currentTab. Asking for the tab already showing does nothing, so tapping it again
     * keeps the current fragment and its state.
     */
    private void showTab(int i) {
        resideMenu.d();
        if (currentTab!=i) {
            currentTab = i;
            if(currentTab==0){
                 //to remove the previous fragments from the backs stack
                if (backStackDepth != 0) {
                    do {
                        fragmentManager.popBackStack();
                        backStackDepth--;
                    } while (backStackDepth != 0);
                }

                 fragmentTransaction = fragmentManager.beginTransaction();
                homeFragment = new MyMusicFragment();
                // Replace, not add, and not put on the back stack: the root tab swaps out the
                // previous one and is never counted in backStackDepth.
                fragmentTransaction.replace(R.id.content_frame, homeFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                // Each real tab switch also shows an ad.
                adHelper.show();
            }else if(currentTab==1){
                //to remove the previous fragments from the backs stack
                if (backStackDepth != 0) {
                    do {
                        fragmentManager.popBackStack();
                        backStackDepth--;
                    } while (backStackDepth != 0);
                }

                 fragmentTransaction = fragmentManager.beginTransaction();
                libraryFragment = new PlaylistFragment();
                fragmentTransaction.replace(R.id.content_frame, libraryFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                adHelper.show();
            }else if(currentTab==2){
                //to remove the previous fragments from the backs stack
                if (backStackDepth != 0) {
                    do {
                        fragmentManager.popBackStack();
                        backStackDepth--;
                    } while (backStackDepth != 0);
                }
                 fragmentTransaction = fragmentManager.beginTransaction();
                listFragment = new SongListFragment();
                Bundle args = new Bundle();
                // The TYPE argument selects the list. Tab 2 passes 0, tab 3 passes 2 and tab 4
                // passes 1, so the tab index and TYPE differ for tabs 3 and 4.
                args.putInt("TYPE", 0);
                listFragment.setArguments(args);
                fragmentTransaction.replace(R.id.content_frame, listFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                adHelper.show();
            }else if(currentTab==3){
                //to remove the previous fragments from the backs stack
                if (backStackDepth != 0) {
                    do {
                        fragmentManager.popBackStack();
                        backStackDepth--;
                    } while (backStackDepth != 0);
                }
                 fragmentTransaction = fragmentManager.beginTransaction();
                listFragment = new SongListFragment();
                Bundle args = new Bundle();
                args.putInt("TYPE", 2);
                listFragment.setArguments(args);
                fragmentTransaction.replace(R.id.content_frame, listFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                adHelper.show();
            }else if(currentTab==4){
                //to remove the previous fragments from the backs stack
                if (backStackDepth != 0) {
                    do {
                        fragmentManager.popBackStack();
                        backStackDepth--;
                    } while (backStackDepth != 0);
                }
                 fragmentTransaction = fragmentManager.beginTransaction();
                listFragment = new SongListFragment();
                Bundle args = new Bundle();
                args.putInt("TYPE", 1);
                listFragment.setArguments(args);
                fragmentTransaction.replace(R.id.content_frame, listFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
                adHelper.show();
            }
        }
    }

    /**
     * Opens a detail screen for a list such as a playlist. The detail fragment is added over the
     * current tab rather than replacing it, so the tab stays underneath and comes back on pop. Any
     * search keyboard is hidden first.
     */
    public void openSongList(int type, String title, long id, String thumb) {
        if (searchFragment != null) {
            if (searchFragment.searchView != null) {
                Utils.hideKeyboard(this, searchFragment.searchView);
            }
        }
        // Stored even when the type is not a playlist. The popup's edit and delete actions read
        // whatever id was passed last.
        selectedPlaylistId = id;

        Bundle args = new Bundle();
        args.putInt("TYPE", type);
        args.putString("TITLE", title);
        args.putLong("ID", id);
        args.putString("THUMB", thumb);

        detailFragment = new DetailFragment();
        detailFragment.setArguments(args);
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content_frame, detailFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        // Must match the addToBackStack above; closeStackedScreen and showTab pop according to
        // this count.
        backStackDepth++;
    }
    /**
     * Same push pattern as openSongList. The fragment is kept so later screens can hide its
     * keyboard.
     */
    public void openSearch() {
        adHelper.show();
        searchFragment = new SearchFragment();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content_frame, searchFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        backStackDepth++;
    }

    /**
     * Recreating the activity reruns onCreate, and with it applyTheme, so the whole screen picks
     * up the new theme.
     */
    BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //refresh everything
            recreate();
        }
    };
    @Override
    public void refreshAdapters() {
        super.refreshAdapters();
        refreshFragments();
    }

    /**
     * Refreshes only the fragment for the tab in view: the song list for tabs 2 to 4, the home
     * fragment for tab 0. Tab 1 has nothing refreshed here.
     */
    public void refreshFragments() {
        if ( currentTab == 2 ||  currentTab ==4||  currentTab ==3) {
            if (listFragment != null) {
                listFragment.refreshAdapter();
            }
        } else if (currentTab==0){
            if (homeFragment != null) {
                homeFragment.refresh();
            }
        }

        // The detail fragment is refreshed whenever one was ever created, whatever the current
        // tab.
        if (detailFragment != null) {
            detailFragment.refreshList();
        }
    }

    /**
     * Chooses the menu: 0 inflates the main menu, 1 the main detail menu and 2 the playlist detail
     * menu. Any other value inflates nothing and shows an empty popup.
     */
    public void showPopupMenu(View view, int menu) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        if (menu == 1) {
            inflater.inflate(R.menu.menu_action_main_detail, popup.getMenu());
        } else if (menu == 0) {
            inflater.inflate(R.menu.menu_action_main, popup.getMenu());
        } else if (menu == 2) {
            inflater.inflate(R.menu.menu_action_playlist_detail, popup.getMenu());
        }

        popup.setOnMenuItemClickListener(new PopupItemClickListener());

        popup.show();
    }
    /**
     * Handles items from every popup menu variant. It returns true for each item it handles and
     * false otherwise.
     */
    class PopupItemClickListener implements PopupMenu.OnMenuItemClickListener {

        public PopupItemClickListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_sleep_time:
                    sleepDialog.refreshTime();
                    sleepDialog.show();
                    return true;

                case R.id.action_setting:
                    openSettings();
                    return true;

                case R.id.action_feedback:
                    openFeedback();
                    return true;

                case R.id.action_add_all_to_queue:
                    // Needs a detail screen with at least one song. For example, 3 songs are
                    // queued and the toast reads "3 songs have added to queue"; with exactly 1 the
                    // singular message is used.
                    if (detailFragment != null && detailFragment.items != null && detailFragment.items.size() > 0) {
                        addSongs(detailFragment.items);
                        if (detailFragment.items.size() == 1) {
                            Toaster.getInstance(context).show(detailFragment.items.size() + " song has added to queue");
                        } else {
                            Toaster.getInstance(context).show(detailFragment.items.size() + " songs have added to queue");
                        }
                    } else {
                        Toaster.getInstance(context).show("No song to add");
                    }
                    return true;

                case R.id.action_add_all_to_playlist:
                    if (detailFragment != null && detailFragment.items != null && detailFragment.items.size() > 0) {
                        showPlaylistDialogForSongs(detailFragment.items);
                    } else {
                        Toaster.getInstance(context).show("No song to add");
                    }
                    return true;

                case R.id.action_add_songs:
                    if (detailFragment != null) {
                        detailFragment.showAddSongsDialog();
                    }
                    return true;

                case R.id.action_edit_playlist: {
                    // Looks up the playlist from selectedPlaylistId. When no row is found, nothing
                    // is shown, but the click still counts as handled.
                    DownloadTask playlist = playlistDatabase.findPlaylistById(selectedPlaylistId);
                    if (playlist != null) {
                        playlistEditDialog.setPlaylist(playlist);
                        playlistEditDialog.show();
                    }
                    return true;
                }

                case R.id.action_add_delete_playlist:
                    // Only asks for confirmation; deletion happens in the dialog's agree callback.
                    confirmDeletePlaylist(selectedPlaylistId);
                    return true;

                default:
                    break;
            }
            // Reached for ids not listed above, letting the popup treat the click as unhandled.
            return false;
        }
    }

    /**
     * Agree deletes the playlist with the given id; cancel does nothing.
     */
    public void confirmDeletePlaylist(final long id) {
        Dialogs.showConfirmDialog(this, "Are you sure want to delete playlist?", "Delete playlist", "Agree", "Cancel", new ActionListener() {
            @Override
            public void onAction() {
                deletePlaylist(id);
            }
        }, new ActionListener() {
            @Override
            public void onAction() {
            }
        }, true);
    }
    /**
     * Also pops one back stack entry through closeStackedScreen, so it is meant to be called while
     * the playlist's detail screen is open.
     */
    public void deletePlaylist(long id) {
        playlistDatabase.deletePlaylist(id);
        playlistDatabase.deletePlaylist(id);

        closeStackedScreen();
        // Reloads the playlists tab's list so the removed playlist no longer appears.
        if(libraryFragment!=null){
            libraryFragment.loadPlaylists();
        }
    }

    /**
     * True for 2000 ms after the first back press on the home tab. A second press within that
     * window exits.
     */
    boolean backPressedOnce = false;
    /**
     * Delays opening settings so the side menu can finish closing first.
     */
    Handler menuHandler= new Handler();
    Runnable openSettingsRunnable= new Runnable() {
        @Override
        public void run() {
            openSettings();
        }
    };
    /**
     * Same delayed pattern as menuHandler, used for the share action.
     */
    Handler shareHandler= new Handler();
    Runnable shareRunnable= new Runnable() {
        @Override
        public void run() {
            // The shared text is the application_url string with the package name appended.
            Utils.shareText(MainActivity.this,MainActivity.this.getString(R.string.share),MainActivity.this.getString(R.string.application_url)+ MainActivity.this.getPackageName() );
        }
    };
    /**
     * Back is handled in priority order: close the side menu, then collapse an expanded or
     * anchored player panel, then pop a stacked screen. With nothing stacked, it goes to the home
     * tab or runs the exit flow.
     */
    @Override
    public void onBackPressed() {
        if (resideMenu.isOpened()){
            resideMenu.closeMenu();
        }else if (slidingLayout != null && (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (backStackDepth == 0) {
            // Outside the home tab, back returns home and highlights the home menu item instead of
            // exiting.
            if(currentTab!=0){
                showTab(0);
                resideMenu.setlectItem(0);
            }else {
                long lastBackTime = PlaybackController.getLastBackTime(this);
                long now = new Date().getTime();

                // Minimum gap between exit prompts, in hours. 1 hour is 3,600,000 ms, and 12 hours
                // after rating is 43,200,000 ms.
                int backInterval = 1;
                if (PlaybackController.isRated(this)) {
                    backInterval = 12;
                }

                // A stored time of 0 counts as no earlier prompt. For example, if the user has
                // rated and the last prompt was 5 hours ago, 18,000,000 ms is not over 43,200,000,
                // so the double-press path runs.
                if (lastBackTime == 0 || (now - lastBackTime) > (backInterval * 60 * 60 * 1000)) {
                    PlaybackController.setLastBackTime(this, now);

                    //show the dialog for rating and exit the app
                    exitDialog.show();
                } else {
                    // Inside the interval, the first press only shows a toast and the second press
                    // within 2 seconds finishes through super.
                    if (backPressedOnce) {
                        super.onBackPressed();
                    } else {
                        backPressedOnce = true;
                        Toaster.getInstance(this).show(getString(R.string.msg_press_back_press_again));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                backPressedOnce = false;
                            }
                        }, 2000);
                    }
                }
            }

        } else {
            // At least one screen is stacked, so back closes the top one.
            closeStackedScreen();
        }
    }

    /**
     * Runs on the main thread; scheduleExpandPanel posts the expand 200 ms later.
     */
    Handler panelHandler = new Handler();
    Runnable expandPanelRunnable = new Runnable() {
        @Override
        public void run() {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    };
    public void scheduleExpandPanel() {
        panelHandler.postDelayed(expandPanelRunnable, 200);
    }
    /**
     * Pops one stacked screen and keeps backStackDepth in step. It expects at least one counted
     * screen.
     */
    public void closeStackedScreen() {
        if (searchFragment != null) {
            if (searchFragment.searchView != null) {
                Utils.hideKeyboard(this, searchFragment.searchView);
            }
        }
        fragmentManager.popBackStack();
        backStackDepth--;
        // When the last stacked screen closes, the root tab reloads: playlists for tab 1 and media
        // for tab 0. Changes made on the stacked screens then appear.
        if (backStackDepth == 0) {
            if (currentTab == 1) {
                if (libraryFragment != null) {
                    libraryFragment.loadPlaylists();
                }
            } else if (currentTab == 0) {
                if (homeFragment != null) {
                    homeFragment.loadMedia();
                }
            }
        }
    }
    /**
     * Every touch goes to resideMenu first, and its return value is used as is.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return resideMenu.dispatchTouchEvent(ev);
    }
    @Override
    protected void onPanelStateChanged(SlidingUpPanelLayout.PanelState panelState) {
        super.onPanelStateChanged(panelState);
        // The side menu is disabled while the player panel is fully expanded and enabled in every
        // other panel state.
        if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            resideMenu.setDisable(true);
        } else {
            resideMenu.setDisable(false);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onFavouriteChanged() {
        super.onFavouriteChanged();
        // Only tabs 2 and 4 reload on a favourite change; tab 3 is not included.
        if( currentTab == 2 ||  currentTab ==4 ) {
            if (listFragment != null) {
                listFragment.loadSongs();
            }
        }
    }
    @Override
    protected void onSongListChanged() {
        super.onSongListChanged();
        // Reloads the detail fragment's songs only while tab 1 is current.
        if( currentTab ==1) {
            if(detailFragment != null){
                detailFragment.loadSongs();
            }
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // Reloads playlists only when the playlists tab is showing.
        if( currentTab == 1) {
            if (libraryFragment != null) {
                libraryFragment.loadPlaylists();
            }
        }
    }

    /**
     * Built in onCreate; the edit playlist popup action fills it with the chosen playlist before
     * showing it.
     */
    EditPlaylistDialog playlistEditDialog;
    public ResideMenu resideMenu;
}
