package com.dravorio.dravorio;

import static com.dravorio.dravorio.MsgSupport.deliverPushes;
import static com.dravorio.dravorio.MsgSupport.signIn;
import static com.dravorio.dravorio.SceneSupport.buy;
import static com.dravorio.dravorio.SceneSupport.cell;
import static com.dravorio.dravorio.TestBackend.alertMessage;
import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.model2.UserInfo;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.util.ScenceResHelper;
import com.dravorio.dravorio.view.ChooseScenceActivity;
import com.dravorio.dravorio.view.ExhibitionActivity;
import com.dravorio.dravorio.view.SceneChartActivity;
import com.dravorio.dravorio.view.SceneChartAnswerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** Scene talks between two users: choosing a scene, calling, answering, talking in the scene. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {

    private static final String A = "13800000041", B = "13800000042";

    private Backend backend;
    private long a, b;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ReflectionHelpers.setStaticField(ScenceResHelper.class, "instance", null);
        backend = TestBackend.start();
        a = MsgSupport.user(backend, A);
        b = MsgSupport.user(backend, B);
        buy(backend, a, "2", "1");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static int count(Activity activity, int list) {
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(list)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private static Intent next(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private ChooseScenceActivity chooseForB() {
        UserInfo friend = new UserInfo();
        friend.setUserId(b);
        ChooseScenceActivity choose = Robolectric.buildActivity(ChooseScenceActivity.class,
                new Intent().putExtra("user", friend)).setup().get();
        waitFor(() -> count(choose, R.id.listPublicAnchor) == 2 && count(choose, R.id.listPrivateAnchor) == 1);
        return choose;
    }

    /** A calls B in the scene they both own; B's phone rings with the answer screen shown. */
    private SceneChartAnswerActivity call(ChooseScenceActivity choose) throws Exception {
        choose.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> !backend.store.sceneTalks.isEmpty());
        assertTrue("package unpacked", ScenceResHelper.getInstance().checkDownloadState("1:1"));
        signIn(B);
        deliverPushes(backend, b);
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SceneChartAnswerActivity.class.getName(), ring.getComponent().getClassName());
        SceneChartAnswerActivity answer = Robolectric.buildActivity(SceneChartAnswerActivity.class, ring).setup().get();
        waitFor(() -> answer.findViewById(R.id.mainContent).getVisibility() == View.VISIBLE);
        return answer;
    }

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
        answer.findViewById(R.id.btnRecept).performClick();
        Intent chartB = next(answer);
        assertEquals(SceneChartActivity.class.getName(), chartB.getComponent().getClassName());
        assertEquals(a, chartB.getLongExtra("userId", 0));
        waitFor(() -> "12".equals(talk().get("answerContent")));

        signIn(A);
        assertEquals(2, deliverPushes(backend, a));
        Intent chartA = next(choose);
        assertEquals(SceneChartActivity.class.getName(), chartA.getComponent().getClassName());
        assertEquals(b, chartA.getLongExtra("userId", 0));
        assertEquals(talk().get("id"), chartA.getLongExtra("sceneTalkId", 0));
        assertEquals(1, chartA.getIntExtra("sceneId", 0));
        assertTrue(DravorioApplication.getInstance().getExtra("sceneTalkOn", false));
    }

    @Test
    public void refusedCallTellsTheCaller() throws Exception {
        buy(backend, b, "2", "1");
        signIn(A);
        ChooseScenceActivity choose = chooseForB();
        call(choose).findViewById(R.id.btnReject).performClick();
        waitFor(() -> "13".equals(talk().get("answerContent")));
        signIn(A);
        deliverPushes(backend, a);
        assertEquals("对方已拒绝", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(choose).getNextStartedActivity());
    }

    @Test
    public void unansweredCallTimesOut() throws Exception {
        buy(backend, b, "2", "1");
        signIn(A);
        ChooseScenceActivity choose = chooseForB();
        SceneChartAnswerActivity answer = call(choose);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertTrue(answer.isFinishing());
        waitFor(() -> "14".equals(talk().get("answerContent")));
        signIn(A);
        deliverPushes(backend, a);
        assertEquals("对方未响应", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(choose).getNextStartedActivity());
    }

    @Test
    public void sceneNotBoughtOpensThePurchaseForMeOrTheFriend() throws Exception {
        signIn(A);
        ChooseScenceActivity choose = chooseForB();
        cell(choose.findViewById(R.id.listPublicAnchor), 1).performClick();
        Intent buyMine = next(choose);
        assertEquals(ExhibitionActivity.class.getName(), buyMine.getComponent().getClassName());
        assertEquals("2", buyMine.getStringExtra("productId"));
        assertEquals(a, buyMine.getLongExtra("buyUser", 0));

        choose.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> "该好友尚未购买此场景哟~".equals(alertMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent buyFriends = next(choose);
        assertEquals("1", buyFriends.getStringExtra("productId"));
        assertEquals(a, buyFriends.getLongExtra("payUser", 0));
        assertEquals(b, buyFriends.getLongExtra("buyUser", 0));
        assertTrue(backend.store.sceneTalks.isEmpty());
    }
}
