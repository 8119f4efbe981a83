/*
 * Runs SetRingtoneService directly on a bundled track and checks every effect for each ringtone
 * type. It checks the copied file in the type's public directory, one media store insert with only
 * that type's flag set, the system default for the type, and one local broadcast. A track that
 * cannot be read must give only an error broadcast, with nothing inserted and no default set.
 * setUp routes media store inserts to the shadow resolver's record and listens for both
 * broadcasts.
 */
package com.mivorio.dev137436.app330704;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast received during the test, in order of arrival.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // The app targets SDK 28 and fills the media store the legacy way (DATA); Robolectric's
        // FakeMediaProvider follows scoped storage and refuses that, so the resolver records instead.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // the filter Radio53766 registers
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent's categories must all appear in the filter, so with DEFAULT listed here an
        // intent that carries DEFAULT still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the service as Radio53766.setAsRingtone does, with a bundled track. */
    private void setAsRingtone(String url, int type) {
        // The URL is the bundled asset's name; the copy is expected to hold that asset's bytes.
        AudioItem item = new AudioItem();
        item.title = "Chime";
        item.url = url;
        item.source = AudioItem.Source.LOCAL_ASSET;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "ringtone_test");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // handleIntent runs onHandleIntent synchronously, so the file, the insert and the
        // broadcast all exist when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    @Test
    public void bundledTrackBecomesDefaultForEachType() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The expected contents of the bundled chime.ogg asset.
        byte[] asset = "OggS chime".getBytes("US-ASCII");
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The three runs share one test, so inserts and broadcasts pile up: run k checks entry k
        // and expects a count of k + 1.
        for (int k = 0; k < 3; k++) {
            setAsRingtone("chime.ogg", types[k]);

            // The copy keeps the file name from the URL.
            File f = new File(Environment.getExternalStoragePublicDirectory(dirs[k]), "chime.ogg");
            assertArrayEquals(asset, Files.readAllBytes(f.toPath()));

            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            assertEquals(k + 1, inserts.size());
            ShadowContentResolver.InsertStatement insert = inserts.get(k);
            ContentValues values = insert.getContentValues();
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
            assertEquals(f.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Chime", values.getAsString(MediaStore.MediaColumns.TITLE));
            for (int j = 0; j < 3; j++) {
                // getAsBoolean gives null for a missing key, so every flag must be present: true
                // for this type and false for the other two.
                assertEquals(flags[j], j == k, values.getAsBoolean(flags[j]));
            }
            // the resolver answers each insert with the next row id
            assertEquals(insert.getUri() + "/" + (k + 1),
                    String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, types[k])));

            assertEquals(k + 1, broadcasts.size());
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(k).getAction());
        }
    }

    @Test
    public void unreadableTrackBroadcastsError() {
        // missing.ogg has no bundled asset, so reading it fails.
        setAsRingtone("missing.ogg", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertNotNull(broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        // No default is set for the type when the copy fails.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
