/*
 * Shows a yes/no confirmation for cancelling one download over a transparent activity, and
 * finishes the activity when the dialog closes. onCreate reads the file name and download id from
 * the launching intent into fields, then shows the inner dialog. The dialog displays that name
 * and, on yes, sends a cancel request carrying the id to DownloadService. Every way the dialog
 * closes runs its dismiss listener, so the activity does not outlive its dialog.
 */
package com.nk.hdmusic.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nk.hdmusic.R;
import com.nk.hdmusic.music_android_util.classes.ActivityCompat;
import com.nk.hdmusic.music_android_util.classes.DialogCompat;
import com.nk.hdmusic.music_download_hls.jidownloads.DownloadService;

public class CancelDownloadActivity extends ActivityCompat {

    /**
     * Intent extra keys that callers use to pass the file name to show and the int id of the
     * download to cancel.
     */
    public static final String CD_FILENAME = "cd_filename";
    public static final String CD_DOWNLOAD_ID = "cd_download_key";

    private CancelDownloadDialog dialog;
    private String filename;
    private int downloadId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place when the window is built; with
        // the empty layout, the dialog is the only thing visible.
        setTheme(R.style.ThemeTransparent_1);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.empty_layout);

        Intent currIntent = getIntent();
        filename = currIntent.getStringExtra(CD_FILENAME);
        // If the id extra is missing, it falls back to 0, and 0 is then what gets sent on yes.
        downloadId = currIntent.getIntExtra(CD_DOWNLOAD_ID, 0);

        dialog = new CancelDownloadDialog(this);
        dialog.show();
    }

    private class CancelDownloadDialog extends DialogCompat {

        private TextView txtFilename;
        private Button btnYes;
        private Button btnNo;

        public CancelDownloadDialog(Activity activity) {
            super(activity);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.download_cancel_dialog);
            setCanceledOnTouchOutside(true);

            txtFilename = findViewById(R.id.txtFilename);
            btnYes = findViewById(R.id.btnYes);
            btnNo = findViewById(R.id.btnNo);

            txtFilename.setText(filename);

            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The service is told what to do through string extras, and the id comes from
                    // the outer activity's field read in onCreate.
                    Intent cancelDownloadIntent = new Intent(getApplicationContext(), DownloadService.class);
                    cancelDownloadIntent.putExtra("ds_action", "action_cancel_download");
                    cancelDownloadIntent.putExtra("ds_download_id", downloadId);
                    startService(cancelDownloadIntent);
                    dismiss();
                }
            });

            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
        }
    }
}
