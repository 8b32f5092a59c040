/*
 * View and presenter contract for the play-details screen. The presenter loads a book's details by
 * goods id, and the view receives either the details or an error message.
 */
package com.up72.ywbook.ui.play;

import android.support.annotation.NonNull;

import com.up72.ywbook.base.BasePresenter;
import com.up72.ywbook.base.BaseView;
import com.up72.ywbook.model.BookDetailsModel;

public interface PlayDetailsContract {

    interface PlayDetailsView extends BaseView {


        /**
         * 获取书籍详情
         */
        void setPlayDetails(BookDetailsModel bookDetailsModel);

        void onPlayDetailsFailure(@NonNull String error);

    }

    interface PlayDetailsPresenter extends BasePresenter {

        void getPlayList(String goodsId);
    }
}
