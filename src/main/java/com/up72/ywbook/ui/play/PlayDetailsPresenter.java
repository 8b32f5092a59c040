/*
 * Fetches a book's details through BookService and reports them to its view. A response with a
 * null body is turned into a failure with a fixed message. So the view gets either setPlayDetails
 * with a non-null model or onPlayDetailsFailure with a message.
 */
package com.up72.ywbook.ui.play;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.up72.ywbook.model.BookDetailsModel;
import com.up72.ywbook.task.Callback;
import com.up72.ywbook.task.Task;

public class PlayDetailsPresenter implements PlayDetailsContract.PlayDetailsPresenter {

    private PlayDetailsContract.PlayDetailsView playDetailsView;

    public PlayDetailsPresenter(PlayDetailsContract.PlayDetailsView playDetailsView) {
        this.playDetailsView = playDetailsView;
    }

    @Override
    public void getPlayList(String goodsId) {
        // The call is enqueued, so getPlayList returns at once and the view is notified later
        // through the callback.
        Task.create(BookService.class).getBookInfo(goodsId).enqueue(new Callback<BookDetailsModel>() {
            @Override
            public void onSuccess(@Nullable BookDetailsModel model) {
                if (model != null) {
                    playDetailsView.setPlayDetails(model);
                } else {
                    playDetailsView.onPlayDetailsFailure("获取数据失败");
                }
            }

            @Override
            public void onFailure(@NonNull String error) {
                playDetailsView.onPlayDetailsFailure(error);
            }
        });
    }
}
