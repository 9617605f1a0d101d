/*
 * Drives the home plug-in the way Lua and the user would: LuaManager.exec with the Clutter
 * service, notification button broadcasts, touches on the floating window and direct requestFinish
 * calls. PalmHallServer answers from an accounts file for the whole class. writeAccount fills that
 * file before each test, and writeConfig writes the session the plug-in reads. Answers arrive on
 * background threads, so checks poll with waitFor, and idle or idleFor moves Robolectric's main
 * looper so posted work and delayed retries run.
 */
package com.elmerex.homeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elmerex.activity.R;
import com.elmerex.homeplugin.http.HttpRequestError;
import com.elmerex.homeplugin.notification.NotificationBroadcastReceiver;
import com.elmerex.homeplugin.notification.NotificationMgr;
import com.elmerex.homeplugin.suspension.FloatingWindowService;
import com.elmerex.standin.PalmHallServer;
import com.elmerex.video.VenusActivity;
import com.elmerex.video.luatojava.ClutterLuaContent;
import com.elmerex.video.luatojava.LuaManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The home plug-in against the business-hall stand-in on this machine (palmhall.baseUrl, set in the pom). */
@RunWith(RobolectricTestRunner.class)
public class HomePluginTest {

    /**
     * Folder of the login config the plug-in reads; writeConfig creates it and removeConfig
     * deletes only the file inside.
     */
    private static final File CONFIG_DIR = new File("/data/data/com.calnolor.ahPalm10000/module/com_calnolor_businesshall");
    private static final File CONFIG = new File(CONFIG_DIR, "config.xml");
    /**
     * Registered as a home activity by startFloatingWindow; making it the top task is how a test
     * puts the launcher in front.
     */
    private static final ComponentName LAUNCHER = new ComponentName("com.example.launcher", "com.example.launcher.Home");
    /**
     * What LuaResult gives for OK with an empty message, 0 being OK's ordinal.
     */
    private static final String OK = "{\"status\":0,\"message\":\"\"}";

    private static File accounts;
    private static PalmHallServer server;

    private Application app;
    private LuaManager lua;

    @BeforeClass
    public static void startServer() throws IOException {
        accounts = File.createTempFile("accounts", ".txt");
        // Started once for all tests on port 18110 and told to read the accounts file.
        server = PalmHallServer.start(18110, accounts);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        accounts.delete();
    }

    @Before
    public void setUp() {
        // Default account: 50.50 less 20 is the 30.50 balance the tests expect, and 2048 less 1024
        // leaves 1024 MB (1.0G), half of 2048.
        writeAccount("50.50 20 1024 2048");
        app = RuntimeEnvironment.getApplication();
        // Creating the activity sets VenusActivity.appActivity for code that needs it.
        Robolectric.setupActivity(VenusActivity.class);
        lua = LuaManager.getInstance();
    }

    @After
    public void removeConfig() {
        // Without this, a later test would find this test's session.
        CONFIG.delete();
    }

    @Test
    public void clutterStoresTheChoiceAndOpensThePlugin() {
        // With no config there is no session, so the notification shows the login prompt as its
        // ticker.
        assertEquals(OK, lua.exec("Clutter", ClutterLuaContent.SHOW_NOTI, "c1", "[true]"));
        assertTrue(prefs().getBoolean(ClutterLuaContent.SHOW_NOTI, false));
        assertEquals("点击登录示例客户端查看详情", notification().tickerText);

        assertEquals(OK, lua.exec("Clutter", ClutterLuaContent.SHOW_NOTI, "c2", "[false]"));
        assertFalse(prefs().getBoolean(ClutterLuaContent.SHOW_NOTI, true));
        // An unknown action still answers OK.
        assertEquals(OK, lua.exec("Clutter", "other", "c3", "[]"));
        // "[]" has no first boolean, so the answer is status 1, JSON_EXCEPTION's ordinal.
        assertEquals("{\"status\":1,\"message\":\"\"}", lua.exec("Clutter", ClutterLuaContent.SHOW_FLOAT, "c4", "[]"));
    }

    @Test
    public void refreshShowsBalanceAndDataInNotificationAndFloatingWindow() throws Exception {
        writeConfig("S1");
        // The service exists before the refresh, so the start commands the refresh sends can be
        // forwarded to it.
        ServiceController<FloatingWindowService> service = startFloatingWindow();
        // one Clutter call, so that a single refresh runs and no answer is left in flight
        prefs().edit().putBoolean(ClutterLuaContent.SHOW_FLOAT, true).commit();
        lua.exec("Clutter", ClutterLuaContent.SHOW_NOTI, "c2", "[true]");

        // Polls until the refresh reaches the notification; 30.50 comes from the default account.
        waitFor(() -> "当前结余话费30.50元".equals(notification().tickerText));
        assertEquals("本月剩余流量1.0G", notificationText(R.id.content2));

        // Start requests sent during the refresh are handed to the service, so the window shows
        // the new figures.
        forwardStartedServices(service);
        View floatView = floatView();
        assertEquals("本月剩余：1.0G", ((TextView) floatView.findViewById(R.id.leftContent).findViewById(R.id.left)).getText().toString());
        // getDeclaredField looks only at the view's own class, so the field must be declared there
        // and not in a superclass.
        java.lang.reflect.Field percent = floatView.findViewById(R.id.percentFloat).getClass().getDeclaredField("percent");
        percent.setAccessible(true);
        // 50 percent is 1024 used of 2048.
        assertEquals(50, percent.getInt(floatView.findViewById(R.id.percentFloat)));
    }

    @Test
    public void withoutSessionNothingIsAskedUntilTheRetry() throws Exception {
        lua.exec("Clutter", ClutterLuaContent.SHOW_NOTI, "c1", "[true]");
        // The pause and the idle give a request, had one been sent, time to change the ticker
        // before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("点击登录示例客户端查看详情", notification().tickerText);

        writeConfig("S1");
        // Moves the main looper's clock by 10 seconds, so a retry posted within that time runs,
        // now with session S1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> "当前结余话费30.50元".equals(notification().tickerText));
    }

    @Test
    public void aFailedAnswerShowsNothingNew() {
        lua.exec("Clutter", ClutterLuaContent.SHOW_NOTI, "c1", "[true]");
        PluginControl plugin = PluginControl.getInstance();
        // Answers go straight to requestFinish with no HTTP: first one with resultCode 1, then a
        // resultCode 0 one for another request type; the prompt ticker must survive both.
        plugin.requestFinish(0, 0, "{\"resultCode\":1,\"resultMsg\":\"session invalid\"}");
        plugin.requestFinish(0, 1, "{\"resultCode\":0,\"resultData\":{\"used\":\"1\",\"total\":\"2\",\"usedPercent\":\"50\"}}");
        assertEquals("点击登录示例客户端查看详情", notification().tickerText);
    }

    @Test
    public void aFailedFeeTypeAnswerIsAskedAgainOnlyAtTheRetry() throws Exception {
        writeConfig("S1");
        prefs().edit().putBoolean(ClutterLuaContent.SHOW_NOTI, true).commit();
        // NotificationMgr is initialised directly, since no Clutter call is made here.
        NotificationMgr.init(app);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured, flushing on each print, to see whether the plug-in printed its
        // authorityTypeUrl line, which shows it asked again.
        System.setOut(new PrintStream(printed, true));
        try {
            // An error for type 2 must not be asked again at once, only after 10 seconds of looper
            // time.
            PluginControl.getInstance().requestFinish(HttpRequestError.ERROR, 2, null);
            assertFalse(printed.toString().contains("authorityTypeUrl:"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(printed.toString().contains("authorityTypeUrl:"));
        } finally {
            // Restored in finally, so a failed assertion does not leave later output captured.
            System.setOut(out);
        }
        // The retry's answer then builds the notification with the default balance.
        waitFor(() -> shadowOf(notificationManager()).getNotification(NotificationMgr.ID) != null);
        assertEquals("当前结余话费30.50元", notification().tickerText);
    }

    @Test
    public void aNotificationShowsWhereTheAppHasNoLauncher() {
        // Without its launcher intent filter the app has no activity to open, yet the notification
        // must still show, with no content intent.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(app, VenusActivity.class));
        lua.exec("Clutter", ClutterLuaContent.SHOW_NOTI, "c1", "[true]");
        assertEquals("点击登录示例客户端查看详情", notification().tickerText);
        assertNull(notification().contentIntent);
    }

    @Test
    public void notificationButtonsRefreshAndClose() throws Exception {
        writeConfig("S1");
        lua.exec("Clutter", ClutterLuaContent.SHOW_NOTI, "c1", "[true]");
        waitFor(() -> "当前结余话费30.50元".equals(notification().tickerText));

        // New account: 10 less 25 is 15.00 owed, and 2048 less 1536 leaves 512 MB.
        writeAccount("10 25 1536 2048");
        // The same broadcast the notification's refresh button sends.
        app.sendBroadcast(button(NotificationBroadcastReceiver.BUTTON_REFRESH_ID));
        waitFor(() -> "本月已欠话费15.00元".equals(notification().tickerText));
        assertEquals("本月剩余流量512.0M", notificationText(R.id.content2));

        app.sendBroadcast(button(NotificationBroadcastReceiver.BUTTON_CLOSE_ID));
        // Delivers the close broadcast, which runs on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notificationManager()).getNotification(NotificationMgr.ID));
        // Closing from the notification is stored the same way as a Lua showNoti false.
        assertFalse(prefs().getBoolean(ClutterLuaContent.SHOW_NOTI, true));
    }

    @Test
    public void floatingWindowFollowsHomeAndAnswersTaps() {
        prefs().edit().putBoolean(ClutterLuaContent.SHOW_FLOAT, true).commit();
        startFloatingWindow();
        View floatView = floatView();
        View percent = floatView.findViewById(R.id.percentFloat);
        View left = floatView.findViewById(R.id.leftContent);
        View right = floatView.findViewById(R.id.rightContent);

        // a tap on the right of the screen opens the left panel; a second tap closes it
        touch(percent, MotionEvent.ACTION_DOWN, 300, 100);
        touch(percent, MotionEvent.ACTION_UP, 300, 100);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
        touch(percent, MotionEvent.ACTION_DOWN, 300, 100);
        touch(percent, MotionEvent.ACTION_UP, 300, 100);
        assertEquals(View.GONE, left.getVisibility());
        touch(percent, MotionEvent.ACTION_DOWN, 20, 100);
        touch(percent, MotionEvent.ACTION_UP, 20, 100);
        assertEquals(View.VISIBLE, right.getVisibility());

        // a drag moves it, and opens nothing
        int x = ((WindowManager.LayoutParams) floatView.getLayoutParams()).x;
        // A drag of 50 px to the right, from 100 to 150, must move the window's x by exactly 50.
        touch(percent, MotionEvent.ACTION_DOWN, 100, 100);
        touch(percent, MotionEvent.ACTION_MOVE, 150, 160);
        touch(percent, MotionEvent.ACTION_UP, 150, 160);
        assertEquals(x + 50, ((WindowManager.LayoutParams) floatView.getLayoutParams()).x);
        // The drag must not toggle the panel that the earlier tap opened.
        assertEquals(View.VISIBLE, right.getVisibility());

        // the detail button opens the app
        right.findViewById(R.id.goDetail).performClick();
        // Reads the intent the click started; Robolectric records it instead of launching it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VenusActivity.class.getName(), started.getComponent().getClassName());

        // away from home it is removed
        setTopTask(new ComponentName(app, VenusActivity.class));
        // 800 ms of looper time is enough for the window to react to the new top task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(floatViews().isEmpty());
        setTopTask(LAUNCHER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(1, floatViews().size());

        // the close button removes it for good
        floatView.findViewById(R.id.close).performClick();
        // Removed at once, with no looper idle, and showFloat stored as false.
        assertTrue(floatViews().isEmpty());
        assertFalse(prefs().getBoolean(ClutterLuaContent.SHOW_FLOAT, true));
    }

    @Test
    public void homeReceiverLogsTheReason() {
        // The reason extra is what the receiver logs next to the action.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // Receivers are called on the main looper, so it is idled before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("HomeBroadcastReceiver").stream()
                .anyMatch(log -> log.msg.equals("action:" + Intent.ACTION_CLOSE_SYSTEM_DIALOGS + ",reason:homekey")));
    }

    private ServiceController<FloatingWindowService> startFloatingWindow() {
        // Makes LAUNCHER a home activity in the shadow package manager, so a home lookup finds it.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity must exist before an intent filter can be attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(LAUNCHER, home);
        setTopTask(LAUNCHER);
        // create only; each start command comes from forwardStartedServices.
        ServiceController<FloatingWindowService> service = Robolectric.buildService(FloatingWindowService.class).create();
        forwardStartedServices(service);
        return service;
    }

    /** The host starts services only through Robolectric: hand each intent that the app started to the service. */
    private void forwardStartedServices(ServiceController<FloatingWindowService> service) {
        // Drains every intent the app has started so far, delivering each with flags 0 and start
        // id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            service.withIntent(intent).startCommand(0, 1);
        }
        // Runs what the start commands posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setTopTask(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The shadow ActivityManager then reports this single task, with top as its top activity.
        task.topActivity = top;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The floating windows on the screen, beside the activity's own. */
    private List<View> floatViews() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Keeps only views holding a percentFloat child, which leaves out the activity's own
        // window.
        return wm.getViews().stream().filter(v -> v.findViewById(R.id.percentFloat) != null).collect(Collectors.toList());
    }

    private View floatView() {
        List<View> views = floatViews();
        // Fails unless exactly one floating window is shown.
        assertEquals(1, views.size());
        return views.get(0);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; metaState is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is not kept after dispatch, so it goes back to the pool.
        event.recycle();
    }

    private static Intent button(int id) {
        // The broadcast a notification button sends, with the button id as an extra.
        return new Intent(NotificationBroadcastReceiver.ACTION_NOTIFICATION)
                .putExtra(NotificationBroadcastReceiver.INTENT_BUTTONID_TAG, id);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification() {
        Notification notification = shadowOf(notificationManager()).getNotification(NotificationMgr.ID);
        // Fails with a message here rather than with a NullPointerException further on.
        assertNotNull("no notification", notification);
        return notification;
    }

    private String notificationText(int id) {
        // Inflates the notification's RemoteViews so the text set on them can be read.
        View views = notification().contentView.apply(app, new FrameLayout(app));
        return ((TextView) views.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("ClutterLuaContent", Context.MODE_PRIVATE);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall time: answers come from real threads, so looper time alone would not
        // wait for them.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out");
            }
            // Sleeps so the request threads can progress, then idles the main looper so results
            // they posted are handled.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void writeAccount(String money) {
        try {
            // One line replaces the whole file; its session field S1 is the one writeConfig
            // writes.
            Files.write(accounts.toPath(), ("13812345678 S1 0 " + money + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Lets setUp call it without declaring IOException, and still fails the test.
            throw new AssertionError(e);
        }
    }

    private static void writeConfig(String session) throws IOException {
        CONFIG_DIR.mkdirs();
        // Only the session changes between tests; the other items are fixed.
        String[][] items = { { "sessionID", session }, { "loginType", "1" }, { "latnId", "551" },
                { "loginMobile", "13812345678" }, { "custId", "C1" }, { "userType", "A" }, { "pwdType", "0" },
                { "passwordLevel", "1" } };
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<config>\n");
        for (String[] item : items) {
            // Values are written without escaping, so they must not contain quotes, < or &.
            xml.append("<Item name=\"").append(item[0]).append("\" value=\"").append(item[1]).append("\"/>\n");
        }
        // Overwrites any earlier config.
        Files.write(CONFIG.toPath(), xml.append("</config>\n").toString().getBytes(StandardCharsets.UTF_8));
    }
}
