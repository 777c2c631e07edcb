package com.velnolix.murottal.ayman.suwayd.offline;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast instead of the track info dialog.
 */
final class TrackInfoErrorToast
             implements Runnable {

    final Audio503176 owner;
    TrackInfoErrorToast(Audio503176 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio503176.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
