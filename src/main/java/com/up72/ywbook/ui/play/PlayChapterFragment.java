/*
 * Lists a book's chapters with ChapterAdapter. The fragment's arguments supply the book details
 * and the id of the playing chapter, which is highlighted once the list is filled. Later
 * CHANGE_MUSIC_PLAY events move the highlight to the new id.
 */
package com.up72.ywbook.ui.play;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.up72.ywbook.R;
import com.up72.ywbook.base.BaseFragment;
import com.up72.ywbook.event.ClickEvent;
import com.up72.ywbook.model.BookDetailsModel;

public class PlayChapterFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private ChapterAdapter chapterAdapter;
    private BookDetailsModel bookDetailsModel = new BookDetailsModel();
    private String playingId = "-1";

    @Override
    protected int getContentView() {
        return R.layout.fragment_chapter;
    }

    @Override
    protected void initView(@NonNull View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(true);
        // With no item animator, the full-list rebinds that each highlight change triggers through
        // notifyDataSetChanged play no change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(manager);
        recyclerView.setFocusableInTouchMode(false);
        recyclerView.requestFocus();
        recyclerView.setFocusable(false);
        recyclerView.setAdapter(chapterAdapter = new ChapterAdapter());

    }

    @Override
    protected void initListener(@NonNull View view) {

    }

    @Override
    protected void initData(@NonNull View view) {
        // Arguments must be set before this runs. The parcelable replaces the default empty model
        // and may be null; then the list stays empty, but the highlight is still applied.
        bookDetailsModel = getArguments().getParcelable("bookDetailsModel");
        playingId = getArguments().getString("id");
        if (bookDetailsModel != null && bookDetailsModel.getAudio() != null) {
            chapterAdapter.replaceAll(bookDetailsModel.getAudio());
        }
        chapterAdapter.setHighLight(playingId);
    }

    @Override
    public void onClickEvent(ClickEvent event) {
        // Only CHANGE_MUSIC_PLAY is handled here; its payload is the new chapter id. The event is
        // then passed on to the base class.
        switch (event.type) {
            case CHANGE_MUSIC_PLAY:
                String id = (String) event.data;
                if (id != null) {
                    if (chapterAdapter != null) {
                        chapterAdapter.setHighLight(id);
                    }
                }
                break;
        }
        super.onClickEvent(event);
    }
}
