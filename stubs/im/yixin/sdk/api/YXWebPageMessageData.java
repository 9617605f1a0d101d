/*
 * Stand-in for the YiXin share SDK (the YiXin app, which takes the shared message, can't be had
 * here). A message's data: webPageUrl.
 */
package im.yixin.sdk.api;

public class YXWebPageMessageData implements YXMessage.YXMessageData {
    public String webPageUrl;

    @Override
    public String toString() {
        return "webPageUrl=" + webPageUrl;
    }
}
