package unnamed;

import com.dobetter.client.GameMidlet;
import javax.microedition.lcdui.Form;

/** The SMS purchase screen. */
public class RequestDialog extends Form {
    public RequestDialog(GameMidlet midlet, GameCanvas canvas, String title, String text, String cost, String label,
            int duration, String extra1, String extra2, String extra3) {
        super(title);
    }
    public void setListener(GameCanvas listener) {}
}
