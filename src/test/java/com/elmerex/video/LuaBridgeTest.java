/*
 * Checks under Robolectric that the application and activity register themselves as singletons,
 * and that LuaManager.exec routes a Lua call by service name and action. A reply given at once is
 * a JSON string with status and message. A deferred reply makes exec return null and arrives later
 * through LuaEngine. The status codes seen here are 0 for handled, 1 for arguments that are not a
 * JSON array, and 2 for a service that cannot be found or loaded. The last step sends an event
 * from the activity into the engine's log.
 */
package com.elmerex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elmerex.video.engine.LuaEngine;
import com.elmerex.video.luatojava.LuaManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts in its host, and Lua reaches Java through LuaManager.exec. */
@RunWith(RobolectricTestRunner.class)
public class LuaBridgeTest {

    @Test
    public void startsAndAnswersLua() {
        assertSame(RuntimeEnvironment.getApplication(), VenusApplication.getInstance());
        // setupActivity runs the activity through create, start and resume, and getInstance must
        // then return that same object.
        VenusActivity activity = Robolectric.setupActivity(VenusActivity.class);
        assertSame(activity, VenusActivity.getInstance());

        LuaManager lua = LuaManager.getInstance();
        // a listed feature answers at once ...
        assertEquals("{\"status\":0,\"message\":\"\"}", lua.exec("Gesture", "unknownAction", "cb1", "[]"));
        // ... or later, through the engine
        assertNull(lua.exec("Gesture", "setListen", "cb2", "[]"));
        // a listed service whose class the app lacks, and a service the list lacks
        assertEquals(2, status(lua.exec("Zxingp", "scan", "cb3", "[]")));
        assertEquals(2, status(lua.exec("NoSuchService", "any", "cb4", "[]")));
        // arguments that are not a JSON array
        assertEquals(1, status(lua.exec("Gesture", "setListen", "cb5", "{")));

        // The engine records the id and then the text on one line, "event 24 hello", so the last
        // received line must match that format.
        activity.nativesendeventstring(24, "hello");
        List<String> received = LuaEngine.received();
        assertTrue(received.toString(), received.get(received.size() - 1).equals("event 24 hello"));
    }

    /**
     * Returns the status of a reply; a reply that is not JSON or has no status fails the test,
     * with the reply text as the message.
     */
    private static int status(String json) {
        try {
            return new org.json.JSONObject(json).getInt("status");
        } catch (org.json.JSONException e) {
            throw new AssertionError(json, e);
        }
    }
}
