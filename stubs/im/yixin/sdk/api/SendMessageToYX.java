/*
 * Stand-in for the YiXin share SDK (the YiXin app, which takes the shared message, can't be had
 * here). A request to send a message.
 */
package im.yixin.sdk.api;

public final class SendMessageToYX {

    private SendMessageToYX() {
    }

    public static class Req {
        public String transaction;
        public YXMessage message;
        /** 0 to a friend, 1 to the friend circle. */
        public int scene;
    }
}
