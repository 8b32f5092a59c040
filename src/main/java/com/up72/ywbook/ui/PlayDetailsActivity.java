/*
 * Shows the details of one audio book. It reads the goods id from the launching intent and asks
 * the presenter for the play list. When the details arrive, it loads them into the inherited
 * player controller and builds a two-tab pager. The controller is placed in details mode inside
 * layVideo when the play service is handed over. The first tab shows the first item's intro text
 * and the second lists the chapters. A chapter click event sets the course and background, then
 * plays that track by id.
 */
package com.up72.ywbook.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.up72.ywbook.R;
import com.up72.ywbook.base.BaseActivity;
import com.up72.ywbook.event.ClickEvent;
import com.up72.ywbook.model.BookDetailsModel;
import com.up72.ywbook.model.BookInfoModel;
import com.up72.ywbook.model.BookModel;
import com.up72.ywbook.model.MusicModel;
import com.up72.ywbook.service.PlayService;
import com.up72.ywbook.ui.play.PlayChapterFragment;
import com.up72.ywbook.ui.play.PlayDetailsContract;
import com.up72.ywbook.ui.play.PlayDetailsFragment;
import com.up72.ywbook.ui.play.PlayDetailsPresenter;
import com.up72.ywbook.utils.TabLayoutUtils;

public class PlayDetailsActivity extends BaseActivity implements PlayDetailsContract.PlayDetailsView, View.OnClickListener {
    /**
     * Filled from the intent extra in initData. It must parse as a long wherever it becomes the
     * course id.
     */
    private String goodsId = "";

    private PlayDetailsContract.PlayDetailsPresenter playDetailsPresenter;
    private FrameLayout layVideo;
    private ImageView ivBack;
    private ViewPager vpContent;
    private TabLayout tabLayout;
    private ViewPageAdapter adapter;
    private BookDetailsModel bookDetailsModel = new BookDetailsModel();
    private Fragment fragmentHb;
    /**
     * Chapter count shown in the second tab's title.
     */
    private int chapterSize;
    /**
     * Fallback intro text, kept when the first audio item has no info text.
     */
    private String htmlStr = "暂无介绍";


    @Override
    protected int getContentView() {
        return R.layout.activity_play_details;
    }

    @Override
    @SuppressLint("JavascriptInterface")
    protected void initView() {

        layVideo = findViewById(R.id.layVideo);
        ivBack = findViewById(R.id.ivBack);
        vpContent = findViewById(R.id.vpContent);
        tabLayout = findViewById(R.id.tabLayout);

    }

    @Override
    protected void onClickTitleLeft(View v) {
        super.onClickTitleLeft(v);
    }

    @Override
    protected void initListener() {
        ivBack.setOnClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void initMusic(PlayService mPlayService) {
        super.initMusic(mPlayService);
        // Builds the controller in details mode inside layVideo when this hook receives the
        // service.
        initMusicController(AudioPlayerController.AUDIO_DETAILS_TYPE, layVideo);
    }

    @Override
    protected void initData() {
        playDetailsPresenter = new PlayDetailsPresenter(this);
        goodsId = getIntent().getStringExtra("goodsId");
        // The result comes back through setPlayDetails or onPlayDetailsFailure.
        playDetailsPresenter.getPlayList(goodsId);
    }

    @Override
    public void setPlayDetails(final BookDetailsModel bookDetailsModel) {
        this.bookDetailsModel = bookDetailsModel;
        // A missing or empty audio list sets up neither the player nor the tabs.
        if (bookDetailsModel.getAudio() != null && bookDetailsModel.getAudio().size() > 0) {
            audioPlayerController.setCourseId(Long.parseLong(goodsId));
            audioPlayerController.setBackground(bookDetailsModel.getAudio().get(0).getCov());
            audioPlayerController.initMusicList(bookDetailsModel);
            // Each link of the chain is checked, so a missing first item, info list or first info
            // keeps the fallback text.
            if (bookDetailsModel.getAudio().get(0) != null && bookDetailsModel.getAudio().get(0).getBookInfoModels() != null
                    && !bookDetailsModel.getAudio().get(0).getBookInfoModels().isEmpty() && bookDetailsModel.getAudio().get(0).getBookInfoModels().get(0) != null) {
                htmlStr = bookDetailsModel.getAudio().get(0).getBookInfoModels().get(0).getText();
            }
            // Must be set before the adapter below is created, because the adapter builds its
            // titles once, when it is constructed.
            chapterSize = bookDetailsModel.getAudio().size();
            vpContent.setAdapter(adapter = new ViewPageAdapter(getSupportFragmentManager()));
            tabLayout.setupWithViewPager(vpContent);

            // The height is in pixels. TabLayoutUtils runs in a posted Runnable, after the tab
            // views have been laid out.
            tabLayout.setSelectedTabIndicatorHeight(8);
            tabLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    TabLayoutUtils.setIndicator(tabLayout, 45, 45);
                }
            });
        }
    }

    @Override
    public void onPlayDetailsFailure(@NonNull String failure) {
        showToast(failure);
    }

    @Override
    public void onClickEvent(ClickEvent event) {
        switch (event.type) {
            case CLICK_CHAPTER_PLAY:
                if (event.data instanceof BookModel) {
                    BookModel bookModel = (BookModel) event.data;
                    audioPlayerController.setCourseId(Long.parseLong(goodsId));
                    audioPlayerController.setBackground(bookModel.getCov());
                    // Plays the chosen track by id, which must parse as a long. The event is still
                    // passed to the base class afterwards.
                    audioPlayerController.play(Long.parseLong(bookModel.getId()));
                }

                break;
            default:
                break;
        }
        super.onClickEvent(event);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                finish();
                break;
        }
    }

    public class ViewPageAdapter extends FragmentPagerAdapter {
        /**
         * Built once per adapter, so the count in the second title is whatever chapterSize held
         * when the adapter was created.
         */
        String titles[] = new String[]{"音频内容", "节目列表(" + chapterSize + ")"};


        public ViewPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a new fragment; fragmentHb keeps only the last one created.
            if (position == 0) {
                fragmentHb = new PlayDetailsFragment();
                Bundle b1 = new Bundle();
                b1.putInt("type", 0);
                b1.putString("html", htmlStr);
                fragmentHb.setArguments(b1);
            } else if (position == 1) {
                fragmentHb = new PlayChapterFragment();
                Bundle b1 = new Bundle();
                b1.putInt("type", 1);

                // The chapter tab is told which track is playing, or -1 when the service has none.
                MusicModel musicModel = getPlayService().getPlayingMusic();
                if (musicModel != null) {
                    b1.putString("id", musicModel.getId() + "");
                } else {
                    b1.putString("id", "-1");
                }

                b1.putParcelable("bookDetailsModel", bookDetailsModel);
                fragmentHb.setArguments(b1);
            }
            return fragmentHb;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged
            // and request new items.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((Fragment) object).getView();
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
