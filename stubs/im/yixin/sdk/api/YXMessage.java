/*
 * Stand-in for the YiXin share SDK (the YiXin app, which takes the shared message, can't be had
 * here). A message: its title, text, thumbnail and data.
 */
package im.yixin.sdk.api;

public class YXMessage {

    /** What a message carries: text, an image or a web page. */
    public interface YXMessageData {
    }

    public YXMessageData messageData;
    public String title;
    public String description;
    public byte[] thumbData;

    public YXMessage() {
    }

    public YXMessage(YXMessageData messageData) {
        this.messageData = messageData;
    }
}
