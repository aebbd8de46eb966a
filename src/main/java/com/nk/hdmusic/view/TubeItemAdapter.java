/*
 * Supplies RecyclerView rows for a list of AudioItem entries. The list is kept by reference, so
 * getItemCount reflects its current size; it must not be null. Each row is inflated from
 * item_layout into a ViewHolder that looks up its child views once. All filling of those views is
 * delegated to an optional OnBindViewHolderListener, which receives the holder and position.
 * Without that listener, rows keep whatever the layout shows by default.
 */
package com.nk.hdmusic.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nk.hdmusic.R;
import com.nk.hdmusic.music_connect.AudioItem;

import java.util.List;

public class TubeItemAdapter extends RecyclerView.Adapter<TubeItemAdapter.ViewHolder> {
    private OnBindViewHolderListener onBindViewHolderListener;
    private List<AudioItem> items;
    private Context context;

    public TubeItemAdapter(Context context, List<AudioItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, but attachToRoot is false because RecyclerView
        // attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Without a listener nothing is bound, so a recycled row keeps the content it showed last.
        if(onBindViewHolderListener != null){
            onBindViewHolderListener.onBindViewHolder(holder,position);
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

    interface OnBindViewHolderListener{
        void onBindViewHolder(ViewHolder viewHolder,int position);
    }

    /**
     * Any id missing from item_layout leaves its field null, and the listener must then avoid that
     * field.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtName, txtLoadMore;
        ImageView btnPlay, btnDownload, thumbImg;
        LinearLayout layLoadMore, layItem;

        public ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
            btnPlay = itemView.findViewById(R.id.btnPlay);
            btnDownload = itemView.findViewById(R.id.btnDownload);
            thumbImg = itemView.findViewById(R.id.thumbImg);
            txtLoadMore = itemView.findViewById(R.id.txtLoadMore);
            layLoadMore = itemView.findViewById(R.id.layLoadMore);
            layItem = itemView.findViewById(R.id.main_lay);

        }
    }
}
