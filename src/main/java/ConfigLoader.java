import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the billing config string once, when the object is created, from the bundled resource
 * "/w.w".
 */
public final class ConfigLoader {

    private static final String appId = "YOUR_APP_ID";
    private String storedId = null;
    private String configText = null;
    private static String gameName = "\u6e38\u620f"; 

    public ConfigLoader() {

        String text = loadConfig();
        // A missing or unreadable resource leaves both fields as "NOFILE", and purchase then sends
        // that marker where the config would go.
        if (text != null) {
            configText = text;
        } else {
            storedId = "NOFILE";
            configText = "NOFILE";
        }
    }

    /**
     * Reads three big-endian ints and formats them, e.g. 12, 3, 45 gives "G12W3PS45". Returns null
     * if the resource is absent or holds fewer than 12 bytes, since a short read throws
     * EOFException.
     */
    private String loadConfig() {
        String result = null;
        InputStream is = getClass().getResourceAsStream("/w.w");
        DataInputStream dis = new DataInputStream(is);
        if (is != null) {
            try {
                // storedId is set before the later reads, but a failed read still returns null, so
                // the constructor replaces it with "NOFILE".
                storedId = String.valueOf(dis.readInt());
                result = "G" + storedId
                        + "W" + dis.readInt()
                        + "PS" + dis.readInt();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private byte digest(String a, String b, String c) {
        return 0;
    }

    // Sends the charge request to the operator's SMS billing; 0 is paid
    public final int purchase(int fee) {
        // The message is "config,fee,code". Only the low 8 bits of fee reach encode, e.g. fee 300
        // becomes (byte) 44.
        return SmsBilling.send(configText + "," + fee + "," + encode((byte) fee));
    }

    public final byte encode(byte key) {
        return this.digest(appId, "J 236", String.valueOf(key));
    }

    static {
        String[] payMethodList = new String[]{
                "\u539f\u56e0\u53ef\u80fd\u5982\u4e0b:", //"Probably the reason:" 
                "\u5e76\u975e\u4e2d\u56fd\u79fb\u52a8\u7528\u6237", //"Not China Mobile Subscribers" 
                "\u7535\u8bdd\u5361\u5df2\u7ecf\u8fc7\u671f", //"Phone card has expired" 
                "\u4f59\u989d\u4e0d\u8db3", //"Insufficient Balance" 
                "\u4fe1\u53f7\u4e0d\u8db3", //"Insufficient Signal" 
                "\u5176\u5b83"}; //"Other"  

        StringBuffer resultTxt = new StringBuffer();
        resultTxt.append("\u5982\u679c\u6309\u652f\u4ed8\u540e,\u76f4\u63a5\u8f6c\u5230\u7528\u6237\u53d6\u6d88\u9875\u9762,\u8bf7\u6309\u4e0b\u9762\u6b65\u9aa4\u8bbe\u7f6e:^"); //"If press payment, directly to the user cancel the page, please press the following steps to set : ^" 
        //"Fully exit the game, and then play-> gameName->right soft key->permission->information->select 'every time you ask'
        resultTxt.append("\u5b8c\u5168\u9000\u51fa\u6e38\u620f,\u7136\u540e\u6e38\u620f->").append(gameName).append("->\u53f3\u8f6f\u952e\u66f4\u591a->\u6743\u9650->\u4fe1\u606f\u529f\u80fd->\u9009\u62e9\'\u6bcf\u6b21\u8be2\u95ee\'");
        resultTxt.append(",\u518d\u91cd\u65b0\u6253\u5f00\'").append(gameName).append("\'\u5c31\u53ef\u4ee5\u4ed8\u8d39,\u5e76\u8fdb\u884c\u6e38\u620f."); //" then re-open the '"gameName"' to be charged, and play."
        resultTxt.append("^\u672c\u6e38\u620f\u6536\u8d39\u6682\u65f6\u4e0d\u652f\u6301\u7d22\u7231K700C,K300C,\u8bfa\u57fa\u4e9a\u7684QD\u548c7650");  //"Charging in this game currently does not support Sony Ericsson K700C, K300C, Nokia QD and 7650" 
        resultTxt.toString();
    }
}
