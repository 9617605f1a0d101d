/*
 * Checks that the Share service's shareByYiXin action turns its six JSON arguments into a
 * SendMessageToYX request. The arguments are the type, title, description, image path, url and a
 * scene flag. Each call answers status 0 at once, and the test then reads
 * YXAPIFactory.lastRequest, which holds the request last sent. Type 1 builds text data, 2 builds
 * image data and 3 builds web page data. For image and web page shares, a readable image adds
 * thumbData as an 80 by 80 bitmap, and an unreadable one leaves thumbData null. Arguments that do
 * not fit give status 1.
 */
package com.elmerex.video.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elmerex.video.VenusActivity;
import com.elmerex.video.luatojava.LuaManager;

import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXAPIFactory;
import im.yixin.sdk.api.YXImageMessageData;
import im.yixin.sdk.api.YXTextMessageData;
import im.yixin.sdk.api.YXWebPageMessageData;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Sharing through the YiXin stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private static final String OK = "{\"status\":0,\"message\":\"\"}";

    @Test
    public void textImageAndWebPageReachYiXin() throws Exception {
        Robolectric.setupActivity(VenusActivity.class);
        LuaManager lua = LuaManager.getInstance();
        File image = File.createTempFile("share", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 200 by 120 source shows that the thumbnail is resized to a fixed 80 by 80,
            // whatever the source's aspect ratio.
            Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Type 1 with a flag of 0: the title goes on the message, the text into YXTextMessageData,
        // and the scene is 0.
        assertEquals(OK, lua.exec("Share", "shareByYiXin", "s1", share(1, "标题", "正文", "", "", 0)));
        SendMessageToYX.Req req = YXAPIFactory.lastRequest;
        assertEquals("标题", req.message.title);
        assertEquals("正文", ((YXTextMessageData) req.message.messageData).text);
        assertEquals(0, req.scene);

        // A flag of 1 becomes scene 1; the image data keeps the path exactly as given.
        assertEquals(OK, lua.exec("Share", "shareByYiXin", "s2", share(2, "", "", image.getPath(), "", 1)));
        req = YXAPIFactory.lastRequest;
        assertEquals(image.getPath(), ((YXImageMessageData) req.message.messageData).imagePath);
        assertEquals(1, req.scene);
        assertThumbnail(req);

        // Type 3 puts the title and description on the message and the url on
        // YXWebPageMessageData, with a thumbnail from the image.
        assertEquals(OK, lua.exec("Share", "shareByYiXin", "s3", share(3, "页面", "简介", image.getPath(), "http://example.com/a", 0)));
        req = YXAPIFactory.lastRequest;
        assertEquals("http://example.com/a", ((YXWebPageMessageData) req.message.messageData).webPageUrl);
        assertEquals("页面", req.message.title);
        assertEquals("简介", req.message.description);
        assertThumbnail(req);
        image.delete();
    }

    @Test
    public void anImageThatCannotBeReadIsSharedWithoutAThumbnail() {
        Robolectric.setupActivity(VenusActivity.class);
        LuaManager lua = LuaManager.getInstance();
        // as on a device, a file that holds no image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The parent directory does not exist, so the file cannot be read. The share still
        // succeeds and still carries the path.
        String missing = new File("no-such-dir", "share.png").getPath();
        assertEquals(OK, lua.exec("Share", "shareByYiXin", "s6", share(2, "", "", missing, "", 0)));
        assertEquals(missing, ((YXImageMessageData) YXAPIFactory.lastRequest.message.messageData).imagePath);
        assertNull(YXAPIFactory.lastRequest.message.thumbData);

        assertEquals(OK, lua.exec("Share", "shareByYiXin", "s7", share(3, "页面", "简介", missing, "http://example.com/b", 0)));
        assertEquals("http://example.com/b", ((YXWebPageMessageData) YXAPIFactory.lastRequest.message.messageData).webPageUrl);
        assertNull(YXAPIFactory.lastRequest.message.thumbData);
    }

    @Test
    public void badArgumentsAndOtherActions() {
        Robolectric.setupActivity(VenusActivity.class);
        LuaManager lua = LuaManager.getInstance();
        // A single non-numeric element fails the argument parse, and status 1 comes back at once.
        assertEquals("{\"status\":1,\"message\":\"\"}", lua.exec("Share", "shareByYiXin", "s4", "[\"x\"]"));
        // An unknown action answers status 0 without sending a request.
        assertEquals(OK, lua.exec("Share", "other", "s5", "[]"));
    }

    private static void assertThumbnail(SendMessageToYX.Req req) {
        // Decoding thumbData back is the only way to check its size, and this requires thumbData
        // to be non-null.
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(80, thumb.getWidth());
        assertEquals(80, thumb.getHeight());
    }

    private static String share(int type, String title, String desc, String imagePath, String url, int friendCircle) {
        // The elements go in the order the service reads them: type, title, description, image
        // path, url, scene flag.
        return new JSONArray().put(type).put(title).put(desc).put(imagePath).put(url).put(friendCircle).toString();
    }
}
