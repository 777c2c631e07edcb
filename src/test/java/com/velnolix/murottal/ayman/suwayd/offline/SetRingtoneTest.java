/*
 * Tests setting a track as ringtone, notification or alarm sound from a row's context menu.
 * launch() sets the write-settings access and the storage state, starts the app and records the
 * RINGTONE_SET and ERROR broadcasts. The flow passes through up to two gates, the system's
 * write-settings screen and the storage permission request, each answered by the helpers.
 * SetRingtoneService then copies the asset into the type's public folder, adds a media store entry
 * and points the system setting at it; assertSet checks that entry. The last test covers each
 * refusal, which shows a toast and sets nothing.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import static android.app.AppOpsManager.MODE_ALLOWED;
import static android.provider.MediaStore.Audio.Media.*;
import static com.velnolix.murottal.ayman.suwayd.offline.SetRingtoneService.*;
import static com.velnolix.murottal.ayman.suwayd.offline.TrackInfoTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    private AppHost host;
    private Audio503176 activity;

    /** Write-settings access, as the system's settings screen grants or denies it. */
    private void writeSettings(int mode) {
        // Sets the app-op the activity checks for write-settings access, for this app's own uid
        // and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private void launch(int writeSettingsMode) {
        writeSettings(writeSettingsMode);
        // External storage must be mounted before launch for the copy to work; the refusal test
        // unmounts it later on purpose.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = AppHost.install();
        activity = host.launch(null).get();
        // RINGTONE_SET and ERROR come from SetRingtoneService through the static import.
        IntentFilter filter = new IntentFilter(RINGTONE_SET);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private boolean choose(int row, int text) {
        // Long-presses the row and picks the menu item whose text matches the string resource;
        // false when the menu does not offer it.
        return pick(menu(activity, row), activity.getString(text));
    }

    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runServices();
    }

    /** Answers the system's storage permission request with a grant. */
    private void grantStorage() {
        // Reads the last request first, because its request code must be passed back unchanged.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants the permission before delivering the result, so a later check by the activity
        // also sees it granted.
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** The type's setting names a new media store entry: the track, in the type's folder. */
    private void assertSet(String folder, String setting, String flag) throws Exception {
        // Runs SetRingtoneService so that the copy and the setting happen before the checks.
        host.runServices();
        String entry = Settings.System.getString(app.getContentResolver(), setting);
        // The setting holds a media store content URI, which is queried for the file path, the
        // type's flag, the MIME type and the pending state.
        Cursor row = app.getContentResolver().query(Uri.parse(entry), new String[] {DATA,
                flag, MIME_TYPE, IS_PENDING}, null, null, null);
        assertTrue(entry, row.moveToFirst());
        File file = new File(row.getString(0));
        // The file must sit in the type's folder, be flagged with "1", be a WAV and no longer
        // pending ("0").
        assertEquals(Arrays.asList(folder, "1", "audio/x-wav", "0"), Arrays.asList(file.getParentFile().getName(),
                row.getString(1), row.getString(2), row.getString(3)));
        // Equal length with the packaged asset shows that the whole track was copied.
        assertEquals(activity.getAssets().openFd(FOLDER + "/001.wav").getLength(), file.length());
        // Exactly one broadcast, RINGTONE_SET, and no ERROR.
        assertEquals(Arrays.asList(RINGTONE_SET), broadcasts);
    }

    @Test
    public void ringtoneAfterTheWriteSettingsScreenAndTheStorageRequest() throws Exception {
        // MODE_ERRORED denies write-settings access, so choosing Ringtone first shows an
        // explanation dialog.
        launch(AppOpsManager.MODE_ERRORED);
        assertTrue(choose(0, R.string.audio_context_menu_ringtone));
        ok();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(MODE_ALLOWED);
        // Result code 0 is RESULT_CANCELED, so the flow going on shows that the activity checks
        // access again instead of trusting the result code.
        shadowOf(activity).receiveResult(settings, 0, null);
        grantStorage();
        assertSet(Environment.DIRECTORY_RINGTONES, Settings.System.RINGTONE, IS_RINGTONE);
    }

    @Test
    public void notificationSoundWithAccessGranted() throws Exception {
        // Storage is granted and access allowed before launch, so choosing sets the sound with no
        // dialog and no request.
        shadowOf(app).grantPermissions(STORAGE);
        launch(MODE_ALLOWED);
        assertTrue(choose(0, R.string.audio_context_menu_notification_sound));
        assertSet(Environment.DIRECTORY_NOTIFICATIONS, Settings.System.NOTIFICATION_SOUND,
                IS_NOTIFICATION);
    }

    @Test
    public void alarmSoundAfterTheStorageRationale() throws Exception {
        // With the rationale flag on, the activity shows a dialog before asking, and ok() leads to
        // the permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        launch(MODE_ALLOWED);
        assertTrue(choose(0, R.string.audio_context_menu_alarm_sound));
        ok();
        grantStorage();
        assertSet(Environment.DIRECTORY_ALARMS, Settings.System.ALARM_ALERT, IS_ALARM);
    }

    @Test
    public void refusalsToastAndSetNothing() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Row 0 is a live stream and row 1 a packaged asset; the refusal checks below pick a row
        // to match.
        savePlaylist(app, item("http://example.invalid/live", "Live", AudioItem.Type.STREAM),
                item("001.wav", "One", AudioItem.Type.ASSET));
        launch(MODE_ALLOWED);
        assertTrue(choose(0, R.string.audio_context_menu_alarm_sound));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Row 1 is the asset, so the only reason to refuse here is the unmounted storage.
        assertTrue(choose(1, R.string.audio_context_menu_notification_sound));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // Remounts storage so that the next check fails only for the missing phone radio.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The phone radio goes while the menu is open; afterwards the menu offers no ringtone.
        ListView menu = menu(activity, 1);
        // PHONE_TYPE_NONE makes the device report no phone radio.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(pick(menu, activity.getString(R.string.audio_context_menu_ringtone)));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A menu built now leaves the ringtone item out, so pick returns false.
        assertFalse(choose(1, R.string.audio_context_menu_ringtone));
        host.runServices();
        // None of the refused choices started a copy, so no broadcast arrived.
        assertTrue(broadcasts.isEmpty());

        // A track the service cannot copy.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(AUDIO_ITEM, item("gone.wav", "Gone", AudioItem.Type.ASSET))
                .putExtra(AUDIO_FOLDER, FOLDER)
                .putExtra(RINGTONE_TYPE, 4));
        // gone.wav is not in the asset folder, so the copy fails and the service sends ERROR only.
        host.runServices();
        assertEquals(Arrays.asList(ERROR), broadcasts);
    }
}
