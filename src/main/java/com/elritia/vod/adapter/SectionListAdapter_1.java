/*
 * Renders fragment.downloadList as rows, each a vertical LinearLayout holding a section header
 * above an item view. getView shows the header only where isSectionStart finds a letter change,
 * and binds the name, the delete toggle and the progress controls to the row's AudioData; their
 * click listeners flip flags on that data and redraw. As the list's scroll listener, onScroll
 * passes the first visible position to configureHeaderView, while getPinnedHeaderState and
 * configurePinnedHeader describe the pinned header for a given position.
 */
package com.elritia.vod.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elritia.fm.meiting.R;
import com.elritia.vod.HomeActivity;
import com.elritia.vod.entity.AudioData;
import com.elritia.vod.fragment.DownLoadFragment_1;
import com.elritia.vod.view.NumberProgressBar;
import com.elritia.vod.view.PinnedHeaderListView;

/**
 * The download list of DownLoadFragment_1 in sections by letter. The fragment keeps the list
 * sorted by label, so each letter's items are together; the first item of a letter carries the
 * section header (list_section, whose root is a TextView) and the header of the top section stays
 * pinned.
 */
public class SectionListAdapter_1 extends BaseAdapter implements AbsListView.OnScrollListener,
        PinnedHeaderListView.PinnedHeaderAdapter {
    /**
     * The data is read live from fragment.downloadList and isEdit; nothing is copied, so after
     * changing the list call notifyDataSetChanged.
     */
    private DownLoadFragment_1 fragment;
    private LayoutInflater inflater;

    public SectionListAdapter_1(DownLoadFragment_1 fragment, LayoutInflater inflater) {
        this.fragment = fragment;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return fragment.downloadList.size();
    }

    @Override
    public Object getItem(int position) {
        return fragment.downloadList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private String letterAt(int position) {
        return fragment.downloadList.get(position).getLetter();
    }

    /**
     * For letters A, A, B, positions 0 and 2 start sections and position 1 does not.
     */
    private boolean isSectionStart(int position) {
        return position == 0 || !equal(letterAt(position), letterAt(position - 1));
    }

    /**
     * Null-safe; two null letters count as the same section.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            // The row is built in code; both children are inflated with attachToRoot false and
            // then added, so the row stacks them vertically.
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            holder = new ViewHolder();
            holder.header = (TextView) inflater.inflate(R.layout.list_section, row, false);
            View item = inflater.inflate(R.layout.download_list_item, row, false);
            row.addView(holder.header);
            row.addView(item);
            holder.name = (TextView) item.findViewById(R.id.section_name);
            holder.count = (TextView) item.findViewById(R.id.tv_count);
            holder.startBtn = (ImageButton) item.findViewById(R.id.download_start);
            holder.delBtn = (ImageButton) item.findViewById(R.id.download_del);
            holder.bar = (NumberProgressBar) item.findViewById(R.id.numberbar);
            // The holder rides on the row's tag; this adapter has a single view type, so every
            // recycled convertView has this same structure.
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final AudioData data = fragment.downloadList.get(position);
        // Visibility is set in both branches because a recycled row keeps the header state of the
        // row it last showed.
        if (isSectionStart(position)) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(data.getLetter());
        } else {
            holder.header.setVisibility(View.GONE);
        }
        holder.name.setText(data.getNickName());
        // The delete toggle appears only while the fragment is in edit mode.
        holder.delBtn.setVisibility(fragment.isEdit ? View.VISIBLE : View.GONE);
        holder.delBtn.setBackgroundResource(data.isDelState() ? R.drawable.btn_selected
                : R.drawable.ic_download_unselect);
        // Listeners are rebuilt on every bind so they capture this position's data, not that of
        // the row the view was recycled from.
        holder.delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.setDelState(!data.isDelState());
                // getActivity() is null while the fragment is detached; the select-all state is
                // then left alone.
                HomeActivity activity = (HomeActivity) fragment.getActivity();
                if (activity != null) {
                    activity.setDelAllState();
                }
                notifyDataSetChanged();
            }
        });
        // A percent of 100 or more counts as done. At 100 the count shows and the start button and
        // bar hide; at 42 the bar shows 42.
        boolean done = data.getPercent() >= 100;
        holder.count.setVisibility(done ? View.VISIBLE : View.GONE);
        holder.startBtn.setVisibility(done ? View.GONE : View.VISIBLE);
        // download_list_item may hold no numberbar (the live rows use a plain ProgressBar).
        if (holder.bar != null) {
            holder.bar.setVisibility(done ? View.GONE : View.VISIBLE);
            holder.bar.setProgress(data.getPercent());
        }
        holder.startBtn.setBackgroundResource(data.isDownloading() ? R.drawable.ic_download_pause
                : R.drawable.ic_start_download);
        holder.startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the row's downloading flag and redraws; this adapter starts and stops
                // no transfer itself.
                data.setDownloading(!data.isDownloading());
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // Out-of-range positions, including any position in an empty list, hide the pinned header.
        if (position < 0 || position >= getCount()) {
            return PINNED_HEADER_GONE;
        }
        // With letters A, A, B, position 1 returns PUSHED_UP, because B's header is about to
        // replace A's, and position 0 returns VISIBLE.
        if (position + 1 < getCount() && isSectionStart(position + 1)) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        ((TextView) header).setText(letterAt(position));
        // Maps alpha from 0–255 to 0–1; for example, 128 gives about 0.5.
        header.setAlpha(alpha / 255f);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Other list types are ignored, since only PinnedHeaderListView has a header to configure.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    static class ViewHolder {
        TextView header;
        TextView name;
        TextView count;
        ImageButton startBtn;
        ImageButton delBtn;
        NumberProgressBar bar;
    }
}
