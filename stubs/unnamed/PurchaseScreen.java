/*
 * Stand-in for the SMS billing SDK, which is not to be had. It only shows the offer: it sends no
 * message and always answers unpaid. Whichever command the player chooses, the listener gets
 * onPayResult(false) and the screen given as back is made current again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class PurchaseScreen
extends Form
implements CommandListener {
    private MIDlet midlet;
    private Displayable back;
    private PayCallback listener;

    /**
     * id1, id2, code and extra are the SDK's order fields; the stand-in does not use them. price
     * is in yuan.
     */
    public PurchaseScreen(MIDlet midlet, Displayable back, String id1, String id2, String code, String extra,
            int price, String item, String text, String hotline) {
        super("短信计费");
        this.midlet = midlet;
        this.back = back;
        this.append(text);
        this.append("商品：" + item);
        this.append("信息费：" + price + "元");
        this.append("客服电话：" + hotline);
        this.addCommand(new Command("确定", Command.OK, 1));
        this.addCommand(new Command("返回", Command.BACK, 1));
        this.setCommandListener(this);
    }

    public void setListener(PayCallback listener) {
        this.listener = listener;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (this.listener != null) {
            this.listener.onPayResult(false);
        }
        Display.getDisplay(this.midlet).setCurrent(this.back);
    }
}
