/*
 * Adapts a list of downloaded-file entries to rows of a RecyclerView, inflating one item layout
 * per holder and leaving all binding to a listener set from outside. The list is kept by
 * reference, so getItemCount reflects any change the owner makes to it. After such a change, the
 * owner must notify or replace the adapter.
 */
package com.nk.hdmusic.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nk.hdmusic.R;

import java.util.List;

public class MusicDownloadAdapter  extends RecyclerView.Adapter<MusicDownloadAdapter.ViewHolder> {

    private Context context;
    private List<ModelClass> items;
    private OnBindViewHolderListener onBindViewHolderListener;

    public MusicDownloadAdapter(Context context, List<ModelClass> items) {
        this.context = context;
        this.items = items;
    }


    @NonNull
    @Override
    public MusicDownloadAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new MusicDownloadAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.download_list_item_layout,viewGroup,false));
    }

    @Override
    public void onBindViewHolder(@NonNull MusicDownloadAdapter.ViewHolder viewHolder, final int position) {
        // Without a listener, rows stay as inflated, with no text or click handlers.
        if (onBindViewHolderListener != null) {
            onBindViewHolderListener.onBindViewHolder(viewHolder, position);
        }

    }

    public OnBindViewHolderListener getOnBindViewHolderListener() {
        return onBindViewHolderListener;
    }

    public void setOnBindViewHolderListener(OnBindViewHolderListener onBindViewHolderListener) {
        this.onBindViewHolderListener = onBindViewHolderListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtName;
        public LinearLayout btnPlay;
        public LinearLayout btnShare;
        public LinearLayout btnDelete;

        public ViewHolder(View itemView) {
            super(itemView);

            // The four views are looked up once per holder so that binding can reuse them.
            txtName = itemView.findViewById(R.id.txtName);
            btnPlay = itemView.findViewById(R.id.btnPlay);
            btnShare = itemView.findViewById(R.id.btnShare);
            btnDelete = itemView.findViewById(R.id.btnDelete);

        }
    }


    public static interface OnBindViewHolderListener {
        public void onBindViewHolder(ViewHolder viewHolder, int position);
    }
}
