package com.nk.hdmusic.music_android_util.view;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

/**
 * A popup menu that opens from a tap on its anchor, once its show listener has filled it and
 * agreed to show it.
 */
public class ViewPopupMenu extends PopupMenu {

    private OnShowPopupMenuListener onShowPopupMenuListener;

    public ViewPopupMenu(Context context, View anchor) {
        super(context, anchor);
        anchor.setOnClickListener(v -> {
            if (onShowPopupMenuListener == null || onShowPopupMenuListener.onShowPopupMenu(this)) {
                show();
            }
        });
    }

    public void setOnShowPopupMenuListener(OnShowPopupMenuListener onShowPopupMenuListener) {
        this.onShowPopupMenuListener = onShowPopupMenuListener;
    }

    public interface OnShowPopupMenuListener {
        /** Fills the menu; returns whether to show it. */
        boolean onShowPopupMenu(ViewPopupMenu menu);
    }
}
