package com.dravorio.dravorio;

import static com.dravorio.dravorio.MsgSupport.friends;
import static com.dravorio.dravorio.MsgSupport.signIn;
import static com.dravorio.dravorio.MsgSupport.user;
import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.util.MusicLoader;
import com.dravorio.dravorio.view.AnnoyFriendSelectActivity;
import com.dravorio.dravorio.view.AudioPlayActivity;
import com.dravorio.dravorio.view.LocalAnnoyMusicActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.Map;

/** Alarm clips: choosing friends and music, the alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class AnnoyTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void friendPickerKeepsAtMostFiveAndSearchesByName() throws Exception {
        long me = user(backend, "13800000000");
        for (int i = 1; i <= 6; i++)
            friends(backend, me, user(backend, "1380000000" + i));
        signIn("13800000000");
        AnnoyFriendSelectActivity picker = Robolectric.buildActivity(AnnoyFriendSelectActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.lv_contacts);
        waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < 6; i++)
            list.performItemClick(null, i, i);
        assertEquals("最多只能选择5位好友哦~", ShadowToast.getTextOfLatestToast());
        ((EditText) picker.findViewById(R.id.input_search_text)).setText("0006");
        assertEquals(1, list.getAdapter().getCount());
        picker.findViewById(R.id.btn_confirm).performClick();
        assertEquals(1008, shadowOf(picker).getResultCode());
        assertEquals(5, ((List<?>) shadowOf(picker).getResultIntent().getSerializableExtra("selefcted_user")).size());
    }

    /** The media store with one track. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(columns);
            rows.addRow(new Object[] {"晨曲", "歌手", "/music/morning.mp3", 215000});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void localMusicListsTheTracksAndReturnsTheTappedOne() {
        Robolectric.setupContentProvider(Media.class, "media");
        LocalAnnoyMusicActivity music = Robolectric.buildActivity(LocalAnnoyMusicActivity.class).setup().get();
        ListView list = music.findViewById(R.id.lv_local_music);
        TextView duration = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_time_long);
        assertEquals("215", duration.getText().toString());
        list.performItemClick(null, 0, 0);
        assertEquals(1018, shadowOf(music).getResultCode());
        MusicLoader.MusicInfo info = shadowOf(music).getResultIntent().getParcelableExtra("selected_music");
        assertEquals("/music/morning.mp3", info.getPath());
        assertEquals(215000, info.getDuration());
    }

    @Test
    public void voiceAlarmPlaysAndItsButtonTellsTheSender() throws Exception {
        long sender = user(backend, "13800000000");
        long me = user(backend, "13800000001");
        Map<String, Object> clock = backend.store.add(backend.store.clocks, "clockUserId", sender,
                "clockedUserId", me, "noticed", false);
        signIn("13800000001");
        String voice = "http://127.0.0.1/voice.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioPlayActivity player = Robolectric.buildActivity(AudioPlayActivity.class, new Intent()
                .putExtra("audio_path", voice).putExtra("isAnnoy", true)
                .putExtra("clockId", String.valueOf(clock.get("id")))).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("3''", ((TextView) player.findViewById(R.id.tv_audio_time)).getText().toString());
        Button confirm = player.findViewById(R.id.btn_confirm);
        confirm.performClick();
        waitFor(() -> "已通知对方".equals(confirm.getText().toString()));
        assertTrue((Boolean) clock.get("noticed"));
    }
}
