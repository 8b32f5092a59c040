/*
 * Shows a book's chapters in a RecyclerView and marks one of them as the one playing. A map from
 * chapter id to a flag holds the highlight. Both setHighLight and a row tap reset every listed id
 * to false, set one id to true and rebind all rows; setData then reads each row's flag to pick its
 * color and icon. A tap also posts a CLICK_CHAPTER_PLAY event on the default EventBus carrying the
 * tapped chapter.
 */
package com.up72.ywbook.ui.play;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.up72.ywbook.R;
import com.up72.ywbook.event.ClickEvent;
import com.up72.ywbook.model.BookModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.BaseViewHolder> {
    private List<BookModel> dataList = new ArrayList<>();

    /**
     * Highlight flags by chapter id. An id with no entry reads as null and is drawn as not
     * highlighted.
     */
    private Map<String, Boolean> map = new HashMap<>();

    public void replaceAll(@Nullable List<BookModel> list) {
        dataList.clear();
        if (list != null && list.size() > 0) {
            dataList.addAll(list);
            // replaceAll registers every new id as not highlighted, while addAll adds rows without
            // entries.
            for (int i = 0; i < dataList.size(); i++) {
                map.put(dataList.get(i).getId(), false);
            }
        }
        notifyDataSetChanged();
    }

    public void addAll(@Nullable List<BookModel> list) {
        if (list != null && list.size() > 0) {
            dataList.addAll(list);
            notifyDataSetChanged();
        }
    }

    public void setHighLight(String id) {
        for (int i = 0; i < dataList.size(); i++) {
            map.put(dataList.get(i).getId(), false);
        }
        // The given id is set true even if it is not in the list, in which case no row is
        // highlighted. Example: with ids "a", "b" and "c", setHighLight("b") draws only b in the
        // highlight color.
        map.put(id, true);
        Log.d("id----", id);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChapterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chapter_list, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.setData(dataList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    class BaseViewHolder extends RecyclerView.ViewHolder {
        BaseViewHolder(View itemView) {
            super(itemView);
        }

        public void setData(Object data, int position) {
        }
    }

    private class ChapterViewHolder extends BaseViewHolder {
        private ImageView ivPlay;
        private TextView tvTitle;
        private BookModel bookModel;

        ChapterViewHolder(View itemView) {
            super(itemView);
            ivPlay = itemView.findViewById(R.id.ivPlay);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    for (int i = 0; i < dataList.size(); i++) {
                        map.put(dataList.get(i).getId(), false);
                    }
                    // A tap updates the highlight locally at once, then reports the chapter on the
                    // EventBus so a subscriber can play it.
                    map.put(bookModel.getId(), true);
                    notifyDataSetChanged();

                    EventBus.getDefault().post(new ClickEvent(ClickEvent.Type.CLICK_CHAPTER_PLAY, null, bookModel));
                }
            });
        }

        @Override
        public void setData(Object data, int position) {
            if (data instanceof BookModel) {
                bookModel = (BookModel) data;
                tvTitle.setText(bookModel.getTit());
                // Boolean.TRUE.equals treats a missing entry (null) as false without unboxing.
                if (Boolean.TRUE.equals(map.get(bookModel.getId()))) {
                    // 高亮显示
                    tvTitle.setTextColor(Color.parseColor("#E4AB67"));
                    ivPlay.setImageResource(R.drawable.ic_play_list_ing);
                } else {
                    tvTitle.setTextColor(Color.parseColor("#333333"));
                    ivPlay.setImageResource(R.drawable.ic_play_list_normal);
                }
            }
        }
    }
}
