package unnamed;

import com.dobetter.billing.SmsBilling;
import com.dobetter.client.GameMidlet;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The SMS purchase screen opened by GameCanvas.openRequest: the offer's name, description and
 * price, with OK and cancel. OK sends the purchase SMS (number and text from the application
 * properties SendNo and smsCMD) through the billing service and hands the answer to the listener's
 * handleResult; cancel changes nothing. Either way the display goes back to the canvas.
 *
 * While the screen is up the canvas waits in state 124, which its hideNotify leaves alone, so the
 * game is not paused (126) behind the screen; the state it had is put back before returning.
 */
public class RequestDialog extends Form implements CommandListener {
    GameMidlet midlet;
    GameCanvas canvas;
    GameCanvas listener;
    Command okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
    Command cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
    /** The canvas state when the screen opened. */
    byte returnState;

    /**
     * The canvas passes the billing codes (service, fee, sub, ext), the price, the offer's name,
     * its description and the heading for the name.
     */
    public RequestDialog(GameMidlet midlet, GameCanvas canvas, String serviceCode, String feeCode, String subCode,
            String extCode, int price, String name, String description, String heading) {
        super(name);
        this.midlet = midlet;
        this.canvas = canvas;
        append(new StringItem(heading, name));
        append(new StringItem(null, description));
        append(new StringItem("\u8d44\u8d39\uff1a", price + "\u5143"));
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        // Remembers the running state before switching to 124, so both commands can put it back.
        returnState = GameCanvas.state;
        GameCanvas.state = 124;
    }

    public void setListener(GameCanvas listener) {
        this.listener = listener;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // Only the PAID answer counts as a purchase. Any other answer reaches handleResult as
            // false.
            int answer = SmsBilling.send(GameMidlet.readParam("SendNo"), GameMidlet.readParam("smsCMD"));
            // The state is put back before the canvas is shown again, so the canvas never returns
            // in 124.
            GameCanvas.state = returnState;
            midlet.show(canvas);
            // setListener must have been called before OK is chosen.
            listener.handleResult(answer == SmsBilling.PAID);
        } else if (c == cancelCommand) {
            GameCanvas.state = returnState;
            // Cancel never calls the listener.
            midlet.show(canvas);
        }
    }
}
