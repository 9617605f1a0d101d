/*
 * Stand-in for the YiXin share SDK (the YiXin app, which takes the shared message, can't be had
 * here). A message's data: imagePath.
 */
package im.yixin.sdk.api;

public class YXImageMessageData implements YXMessage.YXMessageData {
    public String imagePath;

    @Override
    public String toString() {
        return "imagePath=" + imagePath;
    }
}
