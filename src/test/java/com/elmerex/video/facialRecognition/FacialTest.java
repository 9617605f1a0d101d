/*
 * Drives the Facial service's ID-card and face capture actions through LuaManager and checks what
 * the engine receives for each callback id. Setup writes a 40 by 30 PNG and names it in the
 * faceid.frame system property, which the face SDK code reads as its camera frame. Clearing that
 * property makes every capture fail. Replies are asynchronous: exec returns null, and answers()
 * idles the main looper, then collects the messages of the matching asyncRet lines in order. A
 * capture first sends the frame in Base64 and, for an ID card, then a notice that the picture was
 * saved.
 */
package com.elmerex.video.facialRecognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import com.elmerex.video.VenusActivity;
import com.elmerex.video.engine.LuaEngine;
import com.elmerex.video.luatojava.LuaManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** ID-card and face capture through the face SDK stand-in, whose camera frame is a file. */
@RunWith(RobolectricTestRunner.class)
public class FacialTest {

    private File frame;
    private File picture;
    private LuaManager lua;

    @Before
    public void setUp() throws Exception {
        // frame is what the SDK hands back as its capture; picture is the path the app is told to
        // save to.
        frame = File.createTempFile("frame", ".png");
        picture = File.createTempFile("card", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Any valid PNG would do, because the checks compare the frame file's exact bytes with the
        // decoded answer, so the answer must carry the file unchanged.
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(frame)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // tearDown clears the property so that later tests do not inherit a frame.
        System.setProperty("faceid.frame", frame.getPath());
        Robolectric.setupActivity(VenusActivity.class);
        lua = LuaManager.getInstance();
    }

    @After
    public void tearDown() {
        System.clearProperty("faceid.frame");
        frame.delete();
        picture.delete();
    }

    @Test
    public void idCardCaptureGivesTheImageThenSavesIt() throws Exception {
        // The three arguments end with the save path. The first answer is the frame, and the
        // second is "ImageCapturedSuccess;" followed by that path. The saved file must then decode
        // at the frame's 40 by 30 size.
        assertNull(lua.exec("Facial", "captureIdCardBack", "card1", args("10.0.0.1", "auth", picture.getPath())));
        List<String> answers = answers("card1");
        assertArrayEquals(Files.readAllBytes(frame.toPath()), Base64.decode(answers.get(0), Base64.NO_WRAP));
        assertEquals("ImageCapturedSuccess;" + picture.getPath(), answers.get(1));
        Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
        assertEquals(40, saved.getWidth());
        assertEquals(30, saved.getHeight());
    }

    @Test
    public void faceCaptureGivesTheFaceImage() throws Exception {
        // Face capture takes five arguments, the last being the save path; only the first answer,
        // the frame, is checked.
        lua.exec("Facial", "captureAction", "face1", args("10.0.0.1", "auth", "340101199001011234", "张三", picture.getPath()));
        assertArrayEquals(Files.readAllBytes(frame.toPath()), Base64.decode(answers("face1").get(0), Base64.NO_WRAP));
    }

    @Test
    public void aFailingSdkToastsAndAnswersFacialFail() throws Exception {
        // An empty fourth argument makes the SDK fail. The answer is "facial_fail", still with
        // status 0 because answers() asserts that, and the SDK's message appears as a toast.
        lua.exec("Facial", "captureAction", "face2", args("10.0.0.1", "auth", "340101199001011234", "", picture.getPath()));
        assertEquals("facial_fail", answers("face2").get(0));
        assertEquals("身份信息不完整", ShadowToast.getTextOfLatestToast());

        // With the property cleared there is no frame, so the face capture and the ID-card capture
        // both answer facial_fail.
        System.clearProperty("faceid.frame");
        lua.exec("Facial", "captureAction", "face3", args("10.0.0.1", "auth", "340101199001011234", "张三", picture.getPath()));
        assertEquals("facial_fail", answers("face3").get(0));
        lua.exec("Facial", "captureIdCardFront", "card3", args("10.0.0.1", "auth", picture.getPath()));
        assertEquals("facial_fail", answers("card3").get(0));
        // An empty argument array is rejected synchronously with status 1, and exec returns it
        // instead of null.
        assertEquals("{\"status\":1,\"message\":\"\"}", lua.exec("Facial", "captureIdCardFront", "card2", "[]"));
    }

    private static String args(String... values) {
        return new org.json.JSONArray(java.util.Arrays.asList(values)).toString();
    }

    /** The messages that the engine received for callbackId, in order. */
    private static List<String> answers(String callbackId) throws Exception {
        // Async answers are posted to the main looper, so it must be idled before
        // LuaEngine.received is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> answers = new ArrayList<String>();
        for (String line : LuaEngine.received()) {
            if (line.startsWith("asyncRet " + callbackId + " ")) {
                // The JSON starts at the first brace, after "asyncRet <id> ". Every answer here
                // must carry status 0, so a failure shows only in the message.
                JSONObject result = new JSONObject(line.substring(line.indexOf('{')));
                assertEquals(0, result.getInt("status"));
                answers.add(result.getString("message"));
            }
        }
        return answers;
    }
}
