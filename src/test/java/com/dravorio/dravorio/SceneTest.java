/*
 * Drives two users through scene talks against a started test backend: A picks a scene for B, B's
 * answer screen rings from delivered pushes, and each test follows an accept, refusal, timeout,
 * purchase prompt or exchange inside the scene. One host plays both phones: signing in as A or B
 * switches sides, and pushes reach a user only when deliverPushes is called for them, so each step
 * runs sign in, deliver, then assert. Background sends are awaited by polling the store's
 * sceneTalks and messages with waitFor. setUp and tearDown reset shared statics so no test sees
 * another's microphone source or scene helper.
 */
package com.dravorio.dravorio;

import static com.dravorio.dravorio.MsgSupport.deliverPushes;
import static com.dravorio.dravorio.MsgSupport.signIn;
import static com.dravorio.dravorio.SceneSupport.buy;
import static com.dravorio.dravorio.SceneSupport.cell;
import static com.dravorio.dravorio.TestBackend.alertMessage;
import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.UserInfo;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.util.ScenceResHelper;
import com.dravorio.dravorio.view.ChooseScenceActivity;
import com.dravorio.dravorio.view.ExhibitionActivity;
import com.dravorio.dravorio.view.MessageChatActivity;
import com.dravorio.dravorio.view.SceneChartActivity;
import com.dravorio.dravorio.view.SceneChartAnswerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Scene talks between two users: choosing a scene, calling, answering, talking in the scene. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {

    /**
     * Sign-in names of the two users; setUp turns them into the backend ids kept in a and b.
     */
    private static final String A = "13800000041", B = "13800000042";

    private Backend backend;
    private long a, b;

    @Before
    public void setUp() throws Exception {
        // Mounted storage, a granted recording permission and 60000 ms media let the scene screens
        // record and play voice on the host.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Microphone reads sleep as long as the audio lasts, so recorded length follows wall-clock
        // time.
        SceneSupport.realTimeMicrophone();
        // Drops the ScenceResHelper singleton left from an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(ScenceResHelper.class, "instance", null);
        backend = TestBackend.start();
        a = MsgSupport.user(backend, A);
        b = MsgSupport.user(backend, B);
        // A owns product type 2 id 1 in every test; whether B owns it is set per test, which
        // decides between calling and the purchase prompt.
        buy(backend, a, "2", "1");
    }

    @After
    public void tearDown() {
        // Removes the paced microphone so later test classes get the default source again.
        ShadowAudioRecord.clearSource();
        backend.stop();
    }

    /**
     * Returns 0 while no adapter is set yet, so waitFor can poll a list before it is bound.
     */
    private static int count(Activity activity, int list) {
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(list)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /**
     * Peeks first so the wait does not consume the intent, then getNextStartedActivity takes it
     * off the queue.
     */
    private static Intent next(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * B travels as the friend extra; the chooser is ready once its lists show two public anchors
     * and one private one.
     */
    private ChooseScenceActivity chooseForB() {
        UserInfo friend = new UserInfo();
        friend.setUserId(b);
        ChooseScenceActivity choose = Robolectric.buildActivity(ChooseScenceActivity.class,
                new Intent().putExtra("user", friend)).setup().get();
        waitFor(() -> count(choose, R.id.listPublicAnchor) == 2 && count(choose, R.id.listPrivateAnchor) == 1);
        return choose;
    }

    /**
     * A calls B in the scene they both own; B's phone rings with the answer screen shown, in a
     * process that never fetched the scene catalogue (the helper's memory cleared).
     */
    private SceneChartAnswerActivity call(ChooseScenceActivity choose) throws Exception {
        // Submitting on A's side creates the talk record in the store.
        choose.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> !backend.store.sceneTalks.isEmpty());
        // The scene package keyed "1:1" must be unpacked on A's side before the talk is sent.
        assertTrue("package unpacked", ScenceResHelper.getInstance().checkDownloadState("1:1"));
        signIn(B);
        // Clearing the singleton again after the switch makes B's answer screen load the catalogue
        // itself.
        ReflectionHelpers.setStaticField(ScenceResHelper.class, "instance", null);
        deliverPushes(backend, b);
        // The ring is started from the application, not from an activity, so it is read off the
        // application's queue.
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SceneChartAnswerActivity.class.getName(), ring.getComponent().getClassName());
        SceneChartAnswerActivity answer = Robolectric.buildActivity(SceneChartAnswerActivity.class, ring).setup().get();
        // mainContent turns visible only once the answer screen has what it needs to show the
        // call.
        waitFor(() -> answer.findViewById(R.id.mainContent).getVisibility() == View.VISIBLE);
        return answer;
    }

    /**
     * Every test creates at most one talk, so the first value is the one under test.
     */
    private Map<String, Object> talk() {
        return backend.store.sceneTalks.values().iterator().next();
    }

    @Test
    public void acceptedCallOpensTheSceneOnBothSides() throws Exception {
        buy(backend, b, "2", "1");
        signIn(A);
        ChooseScenceActivity choose = chooseForB();
        SceneChartAnswerActivity answer = call(choose);
        assertEquals("用户0041邀请你进入海边场景聊天，是否接受？",
                ((TextView) answer.findViewById(R.id.txtCallContent)).getText().toString());
        // Accepting sets the talk's answerContent to "12" and opens B's scene screen with A as the
        // peer.
        answer.findViewById(R.id.btnRecept).performClick();
        Intent chartB = next(answer);
        assertEquals(SceneChartActivity.class.getName(), chartB.getComponent().getClassName());
        assertEquals(a, chartB.getLongExtra("userId", 0));
        waitFor(() -> "12".equals(talk().get("answerContent")));

        signIn(A);
        // deliverPushes returns how many pushes reached A; both must arrive before A's scene
        // screen opens.
        assertEquals(2, deliverPushes(backend, a));
        Intent chartA = next(choose);
        assertEquals(SceneChartActivity.class.getName(), chartA.getComponent().getClassName());
        assertEquals(b, chartA.getLongExtra("userId", 0));
        // A's screen carries the id the backend gave the talk and scene 1.
        assertEquals(talk().get("id"), chartA.getLongExtra("sceneTalkId", 0));
        assertEquals(1, chartA.getIntExtra("sceneId", 0));
        // The application-wide flag shows a scene talk is running.
        assertTrue(DravorioApplication.getInstance().getExtra("sceneTalkOn", false));
    }

    @Test
    public void noCallIsStartedWhenThePackageArrivesAfterTheScreenIsLeft() throws Exception {
        buy(backend, b, "2", "1");
        signIn(A);
        ChooseScenceActivity choose = chooseForB();
        // Leaving right after submitting lets the package finish downloading with the chooser
        // gone.
        choose.findViewById(R.id.btnSubmit).performClick();
        choose.onBackPressed();
        // Waits until the package is unpacked and scene 1 is no longer downloading, so any late
        // call step has run before the check.
        waitFor(() -> ScenceResHelper.getInstance().checkDownloadState("1:1") && !ScenceResHelper.getInstance().isSceneDownloading(1));
        // No connecting dialog was ever made, showing no call was started after leaving.
        assertNull(ReflectionHelpers.getField(choose, "connectingDialog"));
    }

    @Test
    public void refusedCallTellsTheCaller() throws Exception {
        buy(backend, b, "2", "1");
        signIn(A);
        ChooseScenceActivity choose = chooseForB();
        // Refusing sets answerContent to "13"; A learns of it only after the pushes are delivered.
        call(choose).findViewById(R.id.btnReject).performClick();
        waitFor(() -> "13".equals(talk().get("answerContent")));
        signIn(A);
        deliverPushes(backend, a);
        assertEquals("对方已拒绝", ShadowToast.getTextOfLatestToast());
        // The refusal ends in a toast alone; A's chooser starts no screen.
        assertNull(shadowOf(choose).getNextStartedActivity());
    }

    @Test
    public void unansweredCallTimesOut() throws Exception {
        buy(backend, b, "2", "1");
        signIn(A);
        ChooseScenceActivity choose = chooseForB();
        SceneChartAnswerActivity answer = call(choose);
        // 45 seconds of main-looper time pass with no answer, enough for the ring to give up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertTrue(answer.isFinishing());
        // A timeout is recorded as answerContent "14".
        waitFor(() -> "14".equals(talk().get("answerContent")));
        signIn(A);
        deliverPushes(backend, a);
        assertEquals("对方未响应", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(choose).getNextStartedActivity());
    }

    @Test
    public void screensWithoutTheirCallOrSceneCloseAndTheLockScreenComesBack() throws Exception {
        // An intent without a call closes the answer screen as soon as it is set up.
        ActivityController<SceneChartAnswerActivity> answer =
                Robolectric.buildActivity(SceneChartAnswerActivity.class, new Intent()).setup();
        assertTrue(answer.get().isFinishing());
        // After the screen is torn down the keyguard lock is enabled again.
        answer.pause().stop().destroy();
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(keyguard.newKeyguardLock("t"))).isEnabled());
        // Both an empty intent and one naming scene 99 make the scene screen finish.
        for (Intent unknown : new Intent[]{new Intent(), new Intent().putExtra("sceneId", 99).putExtra("userId", b)})
            assertTrue(Robolectric.buildActivity(SceneChartActivity.class, unknown).setup().get().isFinishing());

        // no network: the invite status (11) cannot be sent, so the call screen does not ring on
        ScenceResHelper.getInstance().refreshScenes(true);
        // The catalogue is loaded first, so the last screen finishes only because the network is
        // gone, not because scene 1 is unknown.
        waitFor(() -> ScenceResHelper.getInstance().getScenes() != null);
        // A null active network reads as offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Scene, caller and talk id are all valid here; only the failed send of status 11 closes
        // the screen.
        assertTrue(Robolectric.buildActivity(SceneChartAnswerActivity.class, new Intent().putExtra("sceneId", 1)
                .putExtra("fromUserId", a).putExtra("sceneTalkId", 1L)).setup().get().isFinishing());
    }

    @Test
    public void sceneNotBoughtOpensThePurchaseForMeOrTheFriend() throws Exception {
        // B has bought nothing in this test, and A owns only product 1.
        signIn(A);
        ChooseScenceActivity choose = chooseForB();
        // Cell 1 of the public list is a scene A lacks, so tapping it opens the purchase of
        // product "2" for A.
        cell(choose.findViewById(R.id.listPublicAnchor), 1).performClick();
        Intent buyMine = next(choose);
        assertEquals(ExhibitionActivity.class.getName(), buyMine.getComponent().getClassName());
        assertEquals("2", buyMine.getStringExtra("productId"));
        assertEquals(a, buyMine.getLongExtra("buyUser", 0));

        // Submitting with a scene B lacks shows the friend prompt instead of a call.
        choose.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> "该好友尚未购买此场景哟~".equals(alertMessage()));
        // Confirming opens the purchase of product "1" paid by A for B.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent buyFriends = next(choose);
        assertEquals("1", buyFriends.getStringExtra("productId"));
        assertEquals(a, buyFriends.getLongExtra("payUser", 0));
        assertEquals(b, buyFriends.getLongExtra("buyUser", 0));
        // No talk reached the backend, since no call was placed.
        assertTrue(backend.store.sceneTalks.isEmpty());
    }

    /** A talk between A and B is on; each side has its scene screen open (scene 1), A's active. */
    private SceneChartActivity[] bothInTheScene() throws Exception {
        // With setUp's order, both users own products 1 and 2, so both scenes count as the peer's.
        buy(backend, a, "2", "2");
        buy(backend, b, "2", "1");
        buy(backend, b, "2", "2");
        // Stores an accepted, running talk (answerContent "12", over false) directly, skipping the
        // call screens.
        long talk = (Long) backend.store.add(backend.store.sceneTalks, "callUserId", a, "calledUserId", b,
                "sceneId", 1L, "answerContent", "12", "over", false, "createTime", 0L).get("id");
        // Loads the catalogue before the scene screens need it.
        ScenceResHelper.getInstance().refreshScenes(true);
        waitFor(() -> ScenceResHelper.getInstance().getScenes() != null);
        SceneChartActivity[] charts = new SceneChartActivity[2];
        // Runs i from 1 down to 0 so B's screen is built first and A is signed in last, leaving
        // A's phone active.
        for (int i = 1; i >= 0; i--) {
            UserInfo peer = new UserInfo();
            peer.setUserId(i == 0 ? b : a);
            signIn(i == 0 ? A : B);
            Intent intent = new Intent().putExtra("sceneId", 1).putExtra("userId", peer.getUserId())
                    .putExtra("sceneTalkId", talk).putExtra("user", peer);
            charts[i] = Robolectric.buildActivity(SceneChartActivity.class, intent).setup().get();
            SceneChartActivity chart = charts[i];
            // A screen is ready once its action image has a drawable.
            waitFor(() -> ((ImageView) chart.findViewById(R.id.actionView)).getDrawable() != null);
        }
        return charts;
    }

    /** The peer's pushes reach B's phone; A's phone is used again after. */
    private void toB() throws Exception {
        signIn(B);
        deliverPushes(backend, b);
        signIn(A);
    }

    /**
     * Returns the drawable so tests can compare it by identity with the screen's idleGif field.
     */
    private static Object shown(SceneChartActivity chart, int view) {
        return ((ImageView) chart.findViewById(view)).getDrawable();
    }

    private static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    @Test
    public void textVoiceActionsAndFallsReachThePeer() throws Exception {
        SceneChartActivity[] charts = bothInTheScene();
        SceneChartActivity chartA = charts[0], chartB = charts[1];
        ((EditText) chartA.findViewById(R.id.editTextInput)).setText("你好");
        chartA.findViewById(R.id.textSend).performClick();
        // The sender sees its own text in the right bubble; the peer sees it in the left one.
        assertEquals("你好", text(chartA, R.id.chartMsgRight));
        // One message in the store shows the text was sent before B gets pushes.
        waitFor(() -> backend.store.messages.size() == 1);
        toB();
        assertEquals("你好", text(chartB, R.id.chartMsgLeft));

        // B's idle drawable is read before any action so its return can be checked.
        Object idleB = ReflectionHelpers.getField(chartB, "idleGif");
        chartA.findViewById(R.id.btnAction12).performClick();
        // The action replaces A's idle animation at once.
        assertTrue(shown(chartA, R.id.actionView) != ReflectionHelpers.getField(chartA, "idleGif"));
        shadowOf(Looper.getMainLooper()).idle();
        chartA.findViewById(R.id.btnFall2).performClick();
        assertEquals(View.VISIBLE, chartA.findViewById(R.id.fallView).getVisibility());
        // Text, action and fall make three stored messages.
        waitFor(() -> backend.store.messages.size() == 3);
        toB();
        assertTrue(shown(chartB, R.id.actionView) != idleB);
        assertEquals(View.VISIBLE, chartB.findViewById(R.id.fallView).getVisibility());
        // One second on B's looper ends both the action and the fall: the idle drawable returns
        // and fallView hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(idleB, shown(chartB, R.id.actionView));
        assertEquals(View.GONE, chartB.findViewById(R.id.fallView).getVisibility());

        List<MediaPlayer> players = new ArrayList<>();
        // Keeps every player made from here on; the first is expected to play B's received voice.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        chartA.findViewById(R.id.btnInputVoice).performClick();
        View hold = chartA.findViewById(R.id.btnRecordVoice);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Real time passes while the key is held, since the paced microphone only gives audio as
        // fast as the clock runs.
        Thread.sleep(200);
        // Advances the main looper past what the recorder needs before release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The voice message is the fourth stored, after text, action and fall.
        waitFor(() -> "语音".equals(text(chartA, R.id.chartMsgRight)) && backend.store.messages.size() == 4);
        toB();
        assertEquals("语音", text(chartB, R.id.chartMsgLeft));
        // 61 seconds exceeds the 60000 ms duration set in setUp, so the played voice reaches END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("the peer's voice, played out", ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void switchedSceneFollowsOnBothSidesAndHangingUpEndsTheTalk() throws Exception {
        SceneChartActivity[] charts = bothInTheScene();
        SceneChartActivity chartA = charts[0], chartB = charts[1];
        // The switch item lives in the popup window opened by the more button.
        chartA.findViewById(R.id.more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.txtSwitchScene).performClick();
        // the switch dialog, not a progress dialog shown on the way
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() != null
                && ((List<?>) ReflectionHelpers.getField(chartA, "peerSceneIds")).size() == 2);
        RecyclerView scenes = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.listScene);
        // Picking cell 1 moves A to the second scene at once, whose title shows right away.
        cell(scenes, 1).performClick();
        assertEquals("森林", text(chartA, R.id.tv_activity_name));
        // Waits for the "2:1" package and the single switch message before delivering to B.
        waitFor(() -> ScenceResHelper.getInstance().checkDownloadState("2:1") && backend.store.messages.size() == 1);
        toB();
        assertEquals("森林", text(chartB, R.id.tv_activity_name));

        // Leaving a running talk asks for confirmation first.
        chartA.onBackPressed();
        assertEquals("正在情调聊天，确定要退出吗？", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work so the positive button's exit takes effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chartA.isFinishing());
        // Hanging up marks the talk over in the store.
        waitFor(() -> Boolean.TRUE.equals(talk().get("over")));
        toB();
        assertEquals("对方已终止情调聊天,为您转到普通聊天", ShadowToast.getTextOfLatestToast());
        // B is sent to the normal chat screen and its scene screen finishes.
        assertEquals(MessageChatActivity.class.getName(), next(chartB).getComponent().getClassName());
        assertTrue(chartB.isFinishing());
        // The application flag is cleared once the talk ends.
        assertFalse(DravorioApplication.getInstance().getExtra("sceneTalkOn", true));
    }
}
