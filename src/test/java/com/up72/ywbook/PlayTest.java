/*
 * Covers the play-details screen from end to end. Each test starts the stub server and
 * PlayService, opens the start WebViewActivity, and takes the JavaScript bridge object registered
 * under "app". It then opens books through that object the way the page would. State is read back
 * both from the views and from PlayService, so each check ties the screen to the service. Time
 * moves only through the main looper: wait() advances its clock, so progress ticks and the
 * try-listen limit are reached without waiting in real time.
 */
package com.up72.ywbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.up72.ywbook.manager.UserManager;
import com.up72.ywbook.service.PlayService;
import com.up72.ywbook.ui.PlayDetailsActivity;
import com.up72.ywbook.ui.WebViewActivity;
import com.up72.ywbook.utils.WebController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Jobs 9 to 14: the play-details page, its chapter list, the two players and the try-listen. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    private PlayService service;
    private ActivityController<WebViewActivity> start;
    /**
     * Null while no book page is open; closeBook and highlighted both depend on it.
     */
    private ActivityController<PlayDetailsActivity> details;
    private WebController bridge;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        service = AppHost.bindPlayService();
        start = Robolectric.buildActivity(WebViewActivity.class).setup();
        AppHost.idle();
        // The object the activity added under the name "app", which is the same one the page's
        // scripts call.
        bridge = (WebController) shadowOf((WebView) start.get().findViewById(R.id.webView)).getJavascriptInterface("app");
    }

    @After
    public void tearDown() {
        // The book page is torn down before the start page that launched it. Logging out resets
        // the UserManager singleton so that a login does not leak into the next test.
        closeBook();
        start.pause().stop().destroy();
        UserManager.getInstance().logout();
    }

    private static void wait(int ms) {
        // idleFor moves the looper clock forward by ms and runs everything that falls due on the
        // way. AppHost.idle only runs what is due already.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** the page's book link: app.playAudio(id) */
    private PlayDetailsActivity openBook(String id) throws Exception {
        bridge.playAudio(id);
        // Robolectric only records the started intent, so the book page is built here from that
        // intent.
        Intent intent = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(id, intent.getStringExtra("goodsId"));
        details = Robolectric.buildActivity(PlayDetailsActivity.class, intent).setup();
        AppHost.idle();
        return details.get();
    }

    private PlayDetailsActivity openBookAndWait(String id) throws Exception {
        PlayDetailsActivity page = openBook(id);
        TabLayout tabs = page.findViewById(R.id.tabLayout);
        // Two tabs mean the book's details have come back from the server. The extra 50 ms lets
        // the list updates posted after them run.
        AppHost.waitFor(() -> tabs.getTabCount() == 2);
        wait(50);
        return page;
    }

    private void closeBook() {
        if (details != null) {
            details.pause().stop().destroy();
            details = null;
        }
    }

    /**
     * Returns the last chapter row whose title carries the highlight color #E4AB67, or -1 if none
     * does. It relies on every row having a bound view holder, which holds for the three-chapter
     * books used here.
     */
    private int highlighted() {
        wait(50);
        RecyclerView list = details.get().findViewById(R.id.recyclerView);
        int found = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvTitle);
            if (title.getCurrentTextColor() == Color.parseColor("#E4AB67")) {
                found = i;
            }
        }
        return found;
    }

    private void click(int id) {
        details.get().findViewById(id).performClick();
        // 200 ms of looper time covers the player's response to a click, including the media
        // player's preparation delay.
        wait(200);
    }

    @Test
    public void bookPageShowsBackgroundTabsIntroAndChapters() throws Exception {
        PlayDetailsActivity page = openBookAndWait("101");
        TabLayout tabs = page.findViewById(R.id.tabLayout);
        assertEquals("音频内容", tabs.getTabAt(0).getText());
        // The count in the tab title matches the three chapters of book 101.
        assertEquals("节目列表(3)", tabs.getTabAt(1).getText());
        assertTrue(((TextView) page.findViewById(R.id.tvContent)).getText().toString().contains("山海行"));
        assertEquals(3, ((RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // The service already holds course 101, yet no row is highlighted because nothing has
        // played yet.
        assertEquals(-1, highlighted());
        assertEquals(101, service.getCourseId());
        ImageView background = page.findViewById(R.id.ivBackground);
        AppHost.waitFor(() -> background.getDrawable() != null);
    }

    @Test
    public void unknownBookToastsAndABookWithoutIntroShowsTheDefault() throws Exception {
        openBook("999");
        // The server answers the unknown id 999 with 404, and the page shows that status in a
        // toast.
        AppHost.waitFor(() -> "请求失败(404)".equals(ShadowToast.getTextOfLatestToast()));
        closeBook();

        // Emptying book 102's intro list in a copy of the server data makes the page fall back to
        // its default text. The restart also moves the app to the new server.
        AppHost.startServerReplacing("[{\"text\": \"<p>《夜读星空》带孩子认识四季的星座。</p>\"}]", "[]");
        PlayDetailsActivity page = openBookAndWait("102");
        assertEquals("暂无介绍", ((TextView) page.findViewById(R.id.tvContent)).getText().toString());
    }

    @Test
    public void tappedChapterPlaysAndTheHighlightFollowsTheTrack() throws Exception {
        // A logged-in user, so the try-listen limit does not cut playback short.
        bridge.getUserToken("{\"uid\":\"7\"}");
        RecyclerView list = openBookAndWait("101").findViewById(R.id.recyclerView);
        // In the stub data the chapters of book 101 are 1011, 1012 and 1013, so tapping row 1
        // plays 1012.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        wait(200);
        assertEquals(1012, service.getPlayingMusic().getId());
        assertTrue(service.isPlaying());
        assertEquals(1, highlighted());

        click(R.id.ivNext);
        assertEquals(1013, service.getPlayingMusic().getId());
        assertEquals(2, highlighted());
        click(R.id.ivNext);
        // Next on the last chapter wraps around to row 0.
        assertEquals("past the last chapter comes the first", 0, highlighted());
        click(R.id.ivPre);
        assertEquals(1013, service.getPlayingMusic().getId());
        assertEquals(2, highlighted());
    }

    @Test
    public void detailsPlayerPlaysPausesSeeksAndShowsTimes() throws Exception {
        bridge.getUserToken("{\"uid\":\"7\"}");
        PlayDetailsActivity page = openBookAndWait("101");
        ImageView play = page.findViewById(R.id.ivPlay);
        SeekBar seekBar = page.findViewById(R.id.seekBar);
        // A drag made before anything has loaded must not pin the seek bar; the check after play
        // shows that progress ticks still move it.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        drag.onStopTrackingTouch(seekBar);
        click(R.id.ivPlay);
        // Play with no track loaded starts the book's first chapter, and its path is built on the
        // server URL.
        assertEquals("nothing was loaded: the first chapter plays", 1011, service.getPlayingMusic().getId());
        assertEquals(AppHost.server.url() + "audio/1011.mp3", service.getPlayingMusic().getPath());
        wait(1500);
        // The bar's progress counts milliseconds, so after 1500 ms of looper time the position has
        // passed 1000.
        assertTrue("a drag before play leaves the thumb to the ticks", seekBar.getProgress() > 1000);
        assertTrue(service.isPlaying());
        assertTrue(play.isSelected());
        // 180000 ms shown as minutes and seconds gives 03:00.
        assertEquals("03:00", ((TextView) page.findViewById(R.id.tvTotalTime)).getText().toString());

        click(R.id.ivPlay);
        assertTrue(service.isPausing());
        assertFalse(play.isSelected());

        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(65000);
        // Releasing the drag seeks the paused player to the bar's progress: 65000 ms, which is
        // shown as 01:05.
        drag.onStopTrackingTouch(seekBar);
        wait(50);
        assertEquals(65000, service.getCurrentPosition());
        assertEquals("01:05", ((TextView) page.findViewById(R.id.tvCurrTime)).getText().toString());

        click(R.id.ivBack);
        assertTrue(page.isFinishing());
    }

    @Test
    public void miniBarShowsThePlayingTrackAndCloses() throws Exception {
        WebViewActivity home = start.get();
        View bar = home.findViewById(R.id.layAudio);
        assertEquals(View.GONE, bar.getVisibility());

        openBookAndWait("101");
        closeBook();
        assertEquals(View.VISIBLE, bar.getVisibility());
        home.findViewById(R.id.ivClose).performClick();
        wait(200);
        // Closing the mini bar clears the service's course to 0 and hides the bar.
        assertEquals(0, service.getCourseId());
        assertEquals(View.GONE, bar.getVisibility());

        bridge.getUserToken("{\"uid\":\"7\"}");
        openBookAndWait("102");
        click(R.id.ivPlay);
        closeBook();
        // The home page refreshes its mini bar on resume, so the title, artist and play state
        // reflect track 1021.
        start.pause().resume();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("上篇 星空", ((TextView) home.findViewById(R.id.tv_play_bar_title)).getText().toString());
        assertEquals("周远", ((TextView) home.findViewById(R.id.tv_play_bar_artist)).getText().toString());
        assertTrue(home.findViewById(R.id.iv_play_bar_play).isSelected());

        home.findViewById(R.id.iv_play_bar_play).performClick();
        assertTrue(service.isPausing());
        // Next in the mini bar moves book 102 from 1021 to 1022 even while paused.
        home.findViewById(R.id.iv_play_bar_next).performClick();
        wait(200);
        assertEquals("下篇 银河", ((TextView) home.findViewById(R.id.tv_play_bar_title)).getText().toString());

        View top = home.findViewById(R.id.ivTop);
        // ivTop toggles the mini bar's visibility on each click.
        assertEquals(View.VISIBLE, top.getVisibility());
        top.performClick();
        assertEquals(View.GONE, bar.getVisibility());
        top.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());

        home.findViewById(R.id.fl_play_bar).performClick();
        Intent reopen = shadowOf(home).getNextStartedActivity();
        assertEquals("102", reopen.getStringExtra("goodsId"));
        details = Robolectric.buildActivity(PlayDetailsActivity.class, reopen).setup();
        AppHost.waitFor(() -> ((TabLayout) details.get().findViewById(R.id.tabLayout)).getTabCount() == 2);
        assertTrue("the book that plays keeps playing", service.isPlaying());
        // Reopening the book from the bar keeps the current track 1022 playing instead of
        // restarting, and the list highlights its row.
        assertEquals(1022, service.getPlayingMusic().getId());
        assertEquals(1, highlighted());
    }

    @Test
    public void guestsHearATryListenAndLoggedInUsersTheWholeTrack() throws Exception {
        openBookAndWait("101");
        // A guest's play starts normally; within 3500 ms of looper time the try-listen limit
        // pauses it and shows the login toast.
        click(R.id.ivPlay);
        assertTrue(service.isPlaying());
        wait(3500);
        assertTrue(service.isPausing());
        assertEquals("试听结束，登录后可收听完整内容", ShadowToast.getTextOfLatestToast());
        click(R.id.ivNext);
        assertEquals("no track switching in a try-listen", 1011, service.getPlayingMusic().getId());
        closeBook();

        bridge.getUserToken("{\"uid\":\"7\"}");
        openBookAndWait("102");
        click(R.id.ivPlay);
        // With a track of book 101 still loaded, play on book 102 starts that book's first
        // chapter, 1021.
        assertEquals("another book's track is not resumed", 1021, service.getPlayingMusic().getId());
        wait(5000);
        assertTrue(service.isPlaying());
        // A logged-in user passes the point where a guest was stopped.
        assertTrue(service.getCurrentPosition() > 5000);

        closeBook();
        ShadowToast.reset();
        // up72 takes the JSON command as Base64, and NO_WRAP keeps line breaks out of it.
        bridge.up72(Base64.encodeToString("{\"type\":\"logOut\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        wait(500);
        // Logging out while book 102 plays applies the try-listen limit again to the running
        // track.
        assertTrue("a log-out brings the try-listen back", service.isPausing());
        assertEquals("试听结束，登录后可收听完整内容", ShadowToast.getTextOfLatestToast());
    }
}
