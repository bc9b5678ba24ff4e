/*
 * The main screen: one full-screen Canvas that shows the wait text and spinner while a request is
 * pending, else the title, the menu of products that the server's public info configures or the
 * open product's form, and the soft-key bar. Requests go through HttpWorker; the next paint acts
 * on a finished one. Settings is first used on the first paint, since building it measures this
 * screen.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wit.mobileatm.core.TMB;

public final class AtmCanvas extends Canvas {

  /**
   * Key codes that keyPressed compares against; they are public and not final, so other code may
   * assign other values.
   */
  public static int selectKey = -5, clearKey = KEY_STAR, rightSoftKey = -7;
  /**
   * A third key, besides selectKey and KEY_POUND, that keyPressed treats as select.
   */
  private static final int LEFT_SOFT_KEY = -6;

  /**
   * The one request in flight, set by send and cleared by handle; while it is non-null, key and
   * pointer input is ignored and paint shows the wait screen.
   */
  private static Request request = null;
  /**
   * A strip of square frames, each as wide as the image is high, loaded once by getSpinnerImage.
   */
  private static Image spinner = null;
  /**
   * Decoded from a /res reply and drawn centred over everything until the System.currentTimeMillis
   * time in overlayUntil has passed; the first paint after that drops it.
   */
  private static Image overlay = null;
  private static long overlayUntil = 0;

  /**
   * When set, the next paint lays the screen out again and clears the flag.
   */
  public boolean repaintRequested = false;
  /**
   * Whether the last paint drew a spinner frame; resourceFrame holds that frame's 1-based number,
   * or 0 when no spinner was drawn.
   */
  private boolean showingResource = false;
  private int resourceFrame = 0;

  /**
   * Null until the first paint, and key and pointer input is ignored until then.
   */
  private Settings settings = null;
  private final Button leftSoft = new Button((short) 0, (short) 0, (short) 0, (short) 0, null, '#', false);
  private final Button rightSoft = new Button((short) 0, (short) 0, (short) 0, (short) 0, null, ' ', true);
  /**
   * When set, paint draws it instead of leftSoft, in the same bounds.
   */
  private Button hint = null;
  /**
   * Slots 0 to 2 form the left column from top to bottom and 3 to 5 the right one; a slot with no
   * product stays null.
   */
  private final Button[] menu = new Button[6];
  private ScrollingForm form = null;
  /**
   * Set by open and cleared only by showMenu, so a reply form keeps the product it came from, and
   * back then returns to the menu.
   */
  private Product product = null;
  /**
   * top is where the area under the title starts; barY is the top of the soft-key bar.
   */
  private short top, barY;

  public AtmCanvas()
  {
    // Making leftSoft focusable lets focus move onto it from the end of a form.
    setFullScreenMode(true);
    leftSoft.setFocusable(true);
    // Schedules a RepaintTask for this canvas on TMB's timer, with 100 ms as both delay and
    // period.
    TMB.getInstance().getTimer().schedule(new RepaintTask(this), 100, 100);
  }

  static boolean isShowingResource(AtmCanvas canvas)
  {
    return canvas.showingResource;
  }

  static int getResourceFrame(AtmCanvas canvas)
  {
    return canvas.resourceFrame;
  }

  static Request getRequest()
  {
    return request;
  }

  /**
   * A failed load is swallowed and leaves spinner null, so the next call tries again; with no
   * spinner, paint shows the wait text alone.
   */
  static Image getSpinnerImage()
  {
    if (spinner == null)
      {
        try {spinner = Image.createImage("/wait.png");}
        catch (Exception e) {}
      }
    return spinner;
  }

  static Image getOverlayImage()
  {
    return overlay;
  }

  static long getOverlayUntil()
  {
    return overlayUntil;
  }

  private static String message(int index)
  {
    return Settings.messages == null ? null : Settings.messages[index];
  }

  private Widget[] widgets()
  {
    // Fixed order: the six slots, then the form, then leftSoft. focused searches in this order,
    // and paint skips the last entry because it draws leftSoft or the hint itself. Entries may be
    // null.
    return new Widget[] {menu[0], menu[1], menu[2], menu[3], menu[4], menu[5], form, leftSoft};
  }

  private Widget focused()
  {
    final Widget[] all = widgets();
    for (int i = 0; i < all.length; i++)
      if (all[i] != null && all[i].focused)
        return all[i];
    return null;
  }

  public final void clearSelection()
  {
    // Only the widgets list is touched; rightSoft and the hint keep their state.
    final Widget[] all = widgets();
    for (int i = 0; i < all.length; i++)
      if (all[i] != null)
        all[i].setFocused(false);
  }

  public final void showKeyHint(String text, String key)
  {
    // The hint copies leftSoft's bounds as they are now, and layout resets them to match on each
    // later layout; key must be non-empty, since charAt(0) is read.
    hint = new Button(leftSoft.x, leftSoft.y, leftSoft.width, leftSoft.height, text, key.charAt(0), false);
  }

  public final void restoreSoftKeys()
  {
    hint = null;
  }

  /**
   * Places the title, the side buttons, the form and the soft-key bar for the current size. The
   * left soft key is as wide as layoutMessages wrapped its text for.
   */
  private void layout()
  {
    final short w = (short) getWidth(), h = (short) getHeight(), half = (short) (w / 2);
    final short bs = settings.getButtonSize(), pad = settings.getPadding();
    final String[] title = TextUtil.split(message(137), '|');
    // Number of title lines times the title font height, plus padding above and below: two lines
    // of a 20 px font with padding 4 give 48.
    top = (short) ((title == null ? 0 : title.length) * settings.getTitleFont(h).getHeight() + 2 * pad);
    barY = (short) (h - bs);

    final String none = message(91);
    // left runs from the screen edge to where the right label would start if centred in the right
    // half: with w 240 and a label 40 px wide, left is 120 + 40 = 160. With a corner radius of 12,
    // the right key then spans 172 to 240.
    final short left = (short) (half + (half - (none == null ? 0 : settings.getMainFont().stringWidth(none))) / 2);
    final short right = (short) (left + settings.getCornerRadius());
    leftSoft.setBounds((short) 0, barY, left, bs);
    leftSoft.setLabel(message(135));
    rightSoft.setBounds(right, barY, (short) (w - right), bs);
    rightSoft.setLabel(none);
    if (hint != null)
      hint.setBounds((short) 0, barY, left, bs);

    // The space between the title and the bar is cut into three rows; each button is half the
    // width, less the corner radius and the gap.
    final short step = (short) ((barY - top) / 3), bw = (short) (half - settings.getCornerRadius() - settings.getGap());
    for (int i = 0; i < menu.length; i++)
      if (menu[i] != null)
        menu[i].setBounds((short) (i < 3 ? 0 : w - bw), (short) (top + (i % 3) * step + (step - bs) / 2), bw, bs);
    if (form != null)
      form.setBounds(pad, top, (short) (w - 2 * pad), (short) (barY - top - pad));
  }

  private void showMenu()
  {
    clearSelection();
    product = null;
    form = null;
    // When non-null, items must have at least six entries, since every slot index is read.
    final Product[] items = settings.getMenuItems();
    Button prev = null;
    for (int i = 0; i < menu.length; i++)
      {
        menu[i] = null;
        if (items == null || items[i] == null)
          continue;
        menu[i] = new Button((short) 0, (short) 0, (short) 0, (short) 0, items[i].name, Settings.keyChars[i], i >= 3);
        menu[i].setFocusable(true);
        // The first button built takes focus, and each later one is chained after the previous, so
        // up and down skip empty slots.
        if (prev == null)
          menu[i].setFocused(true);
        else
          prev.attachNext(menu[i]);
        prev = menu[i];
      }
    // The buttons are built with zero bounds, so layout must run after them.
    layout();
  }

  private void showForm(String text)
  {
    clearSelection();
    // Emptying the slots takes the menu buttons out of widgets, so they neither paint nor take
    // focus.
    for (int i = 0; i < menu.length; i++)
      menu[i] = null;
    form = new ScrollingForm((short) 0, (short) 0, (short) 0, (short) 0);
    // Layout runs before setText, so the form takes its text at its real size rather than at zero
    // bounds.
    layout();
    form.setText(text, false);
    form.setListener(leftSoft);
    // Chaining leftSoft after the form lets focus move from the last field on to the confirm key.
    form.attachNext(leftSoft);
    form.setFocusable(true);
    form.setFocused(true);
  }

  private void open(int slot)
  {
    product = settings.getMenuItems()[slot];
    final String[] details = {product.detailtitle, product.detailprice, product.detailquantity,
        product.detailprice1, product.detailquantity1, product.detailprice2};
    final StringBuffer text = new StringBuffer();
    // Non-null details are joined with '|': a title "A", a null price and a quantity "B" give
    // "A|B".
    for (int i = 0; i < details.length; i++)
      if (details[i] != null)
        text.append(text.length() > 0 ? "|" : "").append(details[i]);
    showForm(text.toString());
  }

  /**
   * The left soft key's action: on a form, confirm it; on the menu, open the given button.
   */
  private void select(Widget target)
  {
    // On a form the target is ignored; on the menu it must be one of the slot buttons by identity,
    // so null or leftSoft does nothing.
    if (form != null)
      confirm();
    else
      for (int i = 0; i < menu.length; i++)
        if (target != null && menu[i] == target)
          open(i);
  }

  private void back()
  {
    // With a product set this returns to the menu; on the menu, or on a form shown with no
    // product, it quits.
    if (product != null)
      showMenu();
    else
      TMB.quit();
  }

  private void confirm()
  {
    final Vector texts = form.getItemTexts();
    // A form with no input items, such as a plain reply, goes back to the menu instead of sending.
    if (texts.size() == 0 || product == null)
      {
        showMenu();
        return;
      }
    final Request req = HttpWorker.getInstance().waitForResponse(500);
    // PRD carries the product code, and FLD0, FLD1 and so on carry the field texts in form order:
    // three fields give FLD0 to FLD2.
    req.params.put("PRD", product.product);
    for (int i = 0; i < texts.size(); i++)
      req.params.put("FLD" + i, texts.elementAt(i));
    send(req, product.kind);
  }

  private void send(Request req, String path)
  {
    req.path = path;
    // request is set before enqueue, so input is blocked and paint shows the wait screen from the
    // next frame on.
    request = req;
    req.enqueue();
  }

  /**
   * Acts on a finished request: the public info builds the menu, a resource becomes the overlay,
   * and any other reply keeps its session, ends the MIDlet or becomes the form's text.
   */
  private void handle(Request req)
  {
    // Cleared first, so the send at the end can store the next request.
    request = null;
    final Hashtable params = req.params;
    // Worked out before any branch changes product or form: only a non-empty /pub reply that
    // arrives while no product is open loads the menu; an empty one falls through and shows its
    // body.
    final boolean loaded = product == null && req.path.startsWith("/pub") && !params.isEmpty();
    if (req.path.startsWith("/res"))
      {
        try
          {
            // A reply that fails to decode is dropped, and any earlier overlay keeps its image and
            // time.
            overlay = Image.createImage(req.response, 0, req.response.length);
            overlayUntil = System.currentTimeMillis() + 2500;
          }
        catch (Exception e) {}
      }
    else if (loaded)
      {
        settings.load(params);
        settings.layoutMessages((short) getHeight());
        showMenu();
      }
    else
      {
        if (params.get("SID") != null)
          HttpWorker.getInstance().sessionId = (String) params.get("SID");
        if (params.get("EXIT") != null)
          {
            TMB.quit();
            return;
          }
        showForm(req.body.toString());
      }
    req.requeue();
    // Right after the menu loads, this fetches the logo from the configured image folder; its
    // reply comes back through the /res branch.
    if (loaded)
      send(HttpWorker.getInstance().waitForResponse(500), "/res" + settings.getImageFolder() + "logo.png");
  }

  private void drawLines(Graphics g, String text, int y, Font font)
  {
    final String[] lines = TextUtil.split(text, '|');
    g.setFont(font);
    g.setColor(0x20505);
    for (int i = 0; lines != null && i < lines.length; i++)
      g.drawString(lines[i], getWidth() / 2, y + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
  }

  protected void paint(Graphics g)
  {
    // The first paint builds Settings, lays the screen out and requests /pub.
    if (settings == null)
      {
        settings = Settings.getInstance();
        layout();
        send(HttpWorker.getInstance().waitForResponse(500), "/pub");
      }
    if (repaintRequested)
      {
        repaintRequested = false;
        layout();
      }
    // Finished requests are acted on during a paint, so every screen change they cause happens on
    // the event thread.
    if (request != null && request.finished)
      handle(request);
    // Once TMB is gone after a quit, nothing more is drawn.
    if (TMB.getInstance() == null)
      return;

    final int w = getWidth(), h = getHeight();
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, w, h);
    final Image spin = getSpinnerImage();
    showingResource = request != null && spin != null;
    if (request != null)
      {
        drawLines(g, Settings.waitMessage, h / 3, settings.getMainFont());
        if (showingResource)
          {
            final int size = spin.getHeight(), x = (w - size) / 2, y = h * 2 / 3;
            // Cycles the frame through 1 to the frame count: a strip 96 wide and 24 high has 4
            // frames and runs 1, 2, 3, 4, 1. The strip must be at least as wide as it is high, or
            // the count is zero.
            resourceFrame = resourceFrame % (spin.getWidth() / size) + 1;
            g.setClip(x, y, size, size);
            // The clip shows a single frame, and the strip is shifted left by (frame - 1) frame
            // widths.
            g.drawImage(spin, x - (resourceFrame - 1) * size, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, w, h);
          }
      }
    else
      {
        drawLines(g, message(137), settings.getPadding(), settings.getTitleFont((short) h));
        final Widget[] all = widgets();
        for (int i = 0; i < all.length - 1; i++)
          if (all[i] != null)
            all[i].paint(g);
        (hint != null ? hint : leftSoft).paint(g);
        rightSoft.paint(g);
      }
    // Resetting to 0 makes the next spinner start again at frame 1.
    if (!showingResource)
      resourceFrame = 0;

    // The overlay is drawn last, so it lies over both the wait screen and the menu.
    if (overlay != null && System.currentTimeMillis() >= overlayUntil)
      overlay = null;
    if (overlay != null)
      g.drawImage(overlay, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
  }

  protected void keyPressed(int key)
  {
    if (settings == null || request != null)
      return;
    final Widget f = focused();
    // The focused widget gets the key first; if it consumes the key, the screen's own keys are not
    // checked.
    if (f != null && f.keyPressed(key))
      {
        repaint();
        return;
      }
    // On the menu only, keys 1 to 6 pick slots 0 to 5 directly; an empty slot passes null and does
    // nothing.
    if (key == rightSoftKey)
      back();
    else if (key == selectKey || key == KEY_POUND || key == LEFT_SOFT_KEY)
      select(f);
    else if (form == null && key >= KEY_NUM1 && key < KEY_NUM1 + menu.length)
      select(menu[key - KEY_NUM1]);
    else if (f != null && getGameAction(key) == UP)
      f.focusPrevious();
    else if (f != null && getGameAction(key) == DOWN)
      f.focusNext();
    repaint();
  }

  protected void pointerPressed(int x, int y)
  {
    if (settings == null || request != null)
      return;
    // The form is checked first, and a tap that handleAction accepts moves focus to the form
    // alone; a tap on the hint lands on leftSoft, whose bounds it shares.
    if (form != null && form.contains(x, y))
      {
        form.handlePointer((short) x, (short) y);
        if (form.handleAction((short) y))
          {
            clearSelection();
            form.setFocused(true);
          }
      }
    else if (rightSoft.contains(x, y))
      back();
    else if (leftSoft.contains(x, y))
      select(focused());
    else
      for (int i = 0; i < menu.length; i++)
        if (menu[i] != null && menu[i].contains(x, y))
          select(menu[i]);
    repaint();
  }

  protected void pointerDragged(int x, int y)
  {
    // Drags and releases reach the form only when no request is pending; the screen repaints
    // either way.
    if (form != null && request == null)
      form.handlePointer((short) x, (short) y);
    repaint();
  }

  protected void pointerReleased(int x, int y)
  {
    if (form != null && request == null)
      form.handleKeyRelease((short) y);
    repaint();
  }
}
