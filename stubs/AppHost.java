import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's in-game promotion of other games (an advertising service, not rebuilt):
 * one plain page, no products and no network. Select asks to open the URL that the MIDlet's
 * "AppHost-URL" property names; the game then ends and GloftBFWH.destroyApp opens it.
 */
public final class AppHost {
  public static boolean featureEnabled = true;
  public static boolean extrasEnabled = true;
  public static boolean inGame;
  public static String statusText;
  public static String exitRequest;
  static MIDlet midlet;
  static String title;

  public static void init(MIDlet m) {
    midlet = m;
  }

  public static void start(String text, int language) {
    title = text;
  }

  /** Key codes as the game passes them: 25 select, 26 back; true leaves the page. */
  public static boolean handleKey(int code) {
    if (code == 25 && midlet != null) exitRequest = midlet.getAppProperty("AppHost-URL");
    return code == 25 || code == 26;
  }

  public static void paint(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, 240, 320);
    g.setColor(0xFFFFFF);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    g.drawString(title == null ? "More games" : title, 120, 140, Graphics.HCENTER | Graphics.TOP);
    g.drawString("Select: open   Back: return", 120, 170, Graphics.HCENTER | Graphics.TOP);
  }

  public static void drawProgress(Graphics g, int x, int y, int current, int max) {
    g.setColor(0xFFFFFF);
    g.drawRect(x - 50, y, 100, 6);
    g.fillRect(x - 50, y, max <= 0 ? 0 : 100 * Math.min(current, max) / max, 6);
  }
}
