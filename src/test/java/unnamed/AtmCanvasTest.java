/*
 * Runs the real MIDlet in MicroEmulator's headless device against a stub server process on port
 * 8080. It drives the screen through the emulator's display access, with key presses and pointer
 * taps, then reads private fields and methods of the screen by reflection. Class-wide static state
 * carries from one test to the next: the screen and display, the recorded platform requests and
 * the base URL override. The test names therefore sort into a start-up group a, a transaction
 * group b, and z. @Before waits until no request is in flight and rebuilds the menu on the event
 * thread. Tests that change Settings.baseUrl or the size class undo the change in finally blocks,
 * so later tests see the loaded values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

import wit.mobileatm.core.TMB;

/**
 * Drives TMB in MicroEmulator's headless device against the stand-in server (stubs/), started
 * here as the README starts it. One MIDlet runs for the whole class; the quit test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AtmCanvasTest {

    /**
     * RIGHT_SOFT equals AtmCanvas.rightSoftKey; UP and DOWN are raw codes that the screen turns
     * into game actions through getGameAction.
     */
    private static final int DOWN = -2, UP = -1, RIGHT_SOFT = -7;
    private static Process server;
    /**
     * Every URI the MIDlet passes to platformRequest; b6 expects exactly one entry, so no test
     * before it may add one.
     */
    private static final List<String> platformRequests = new ArrayList<>();
    private static AtmCanvas screen;
    private static javax.microedition.lcdui.Display display;

    @BeforeClass
    public static void start() throws Exception {
        // Runs the stub server's single source file with the JDK's own java launcher and writes
        // its output to target/stub-server.log.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/BankServer.java", "8080").redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server.log")).start();
        // Tries to connect every 100 ms and fails after 300 tries, about 30 seconds.
        for (int i = 0; !reachable(); i++) {
            assertTrue("stand-in server did not start", i < 300);
            Thread.sleep(100);
        }
        Headless.main(new String[] {"--appclassloader", "system", "wit.mobileatm.core.TMB", "--propertiesjad", "TMB.jad"});
        screen = TMB.getInstance().getMainScreen();
        display = TMB.getInstance().getDisplay();
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        // The proxy is installed after start-up. It records each platformRequest and still
        // forwards it, and it answers TMB-BaseURL with baseUrlProperty when that is set; every
        // other call goes to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(real.getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        platformRequests.add((String) args[0]);
                    }
                    if (method.getName().equals("getAppProperty") && "TMB-BaseURL".equals(args[0]) && baseUrlProperty != null) {
                        return baseUrlProperty;
                    }
                    return method.invoke(real, args);
                }));
        // Covers both the /pub load and the logo request that handle sends after it, since each
        // holds AtmCanvas's request until a paint acts on it.
        awaitIdle();
    }

    /**
     * When null, the real JAD value is returned.
     */
    private static String baseUrlProperty;

    /**
     * True as soon as a plain socket connect to port 8080 succeeds.
     */
    private static boolean reachable() {
        try (Socket s = new Socket("localhost", 8080)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    @Before
    public void backToMenu() throws Exception {
        awaitIdle();
        if (get(screen, "settings") != null) {
            onUi(() -> call(screen, "showMenu"));
        }
    }

    // ---- helpers ----

    static Object get(Object target, String name) {
        // Walks up from target's class, or from target itself when it is a Class, in which case a
        // static field is read; a name found nowhere ends in a NullPointerException once the walk
        // passes Object.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        // Unlike get, this looks only in the exact class and not in its superclasses.
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    static void call(Object target, String name) {
        try {
            // Finds only no-argument methods declared on the runtime class itself; any failure
            // comes back as a RuntimeException.
            Method m = target.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs r on the emulator's event thread, after every event queued before it. */
    static void onUi(Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                r.run();
            } finally {
                // The latch is released even when r throws; the exception then stays on the event
                // thread rather than reaching the test.
                done.countDown();
            }
        });
        // Fails the test if the event thread has not run r within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Presses the keys as the device does, and waits until the screen has handled them and repainted. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            // The empty run after each key queues behind that key's event, so the next key sees
            // its result.
            onUi(() -> { });
        }
        onUi(() -> { });
    }

    static void type(String digits) throws InterruptedException {
        for (char c : digits.toCharArray()) {
            // A digit character is its own key code, since MIDP's KEY_NUM0 to KEY_NUM9 equal the
            // codes of '0' to '9'.
            press(c);
        }
    }

    /** Waits until the screen has started and no request is in flight or waiting for its paint. */
    static void awaitIdle() throws InterruptedException {
        final boolean[] idle = {false};
        for (int i = 0; !idle[0]; i++) {
            // Gives up after 300 polls of 50 ms, about 15 seconds.
            assertTrue("request did not finish", i < 300);
            Thread.sleep(50);
            // The check runs on the event thread, so it reads request and settings between paints
            // rather than during one.
            onUi(() -> idle[0] = screen.isShown() && AtmCanvas.getRequest() == null && get(screen, "settings") != null);
        }
    }

    static ScrollingForm form() throws Exception {
        return (ScrollingForm) get(screen, "form");
    }

    static String formText() throws Exception {
        return (String) get(form(), "formText");
    }

    static Widget focused() throws Exception {
        Method m = AtmCanvas.class.getDeclaredMethod("focused");
        m.setAccessible(true);
        return (Widget) m.invoke(screen);
    }

    /** Sends one request straight through the running worker and waits for its reply. */
    static Request exchange(String path, String... params) throws InterruptedException {
        // The request is never stored in AtmCanvas, so the screen does not act on it; callers read
        // the reply and requeue it themselves.
        Request req = HttpWorker.getInstance().waitForResponse(500);
        req.path = path;
        for (int i = 0; i < params.length; i += 2) {
            req.params.put(params[i], params[i + 1]);
        }
        synchronized (req) {
            req.enqueue();
            // Waits in 100 ms slices and rechecks finished, so the loop ends whether or not the
            // worker notifies the request.
            while (!req.finished) {
                req.wait(100);
            }
        }
        return req;
    }

    // ---- issue: build, host and start ----

    @Test
    public void a1_startShowsTheMenuThatTheServerConfigures() throws Exception {
        // Slot 3 is left out because loading skips that product, as a2 shows.
        Button[] menu = (Button[]) get(screen, "menu");
        assertEquals("Carregar|telemóvel", get(menu[0], "label"));
        assertEquals("Consultar|saldo", get(menu[1], "label"));
        assertEquals("Ligar para|o apoio", get(menu[2], "label"));
        assertEquals("Pagar|serviços", get(menu[4], "label"));
        assertTrue((Boolean) get(menu[4], "rightSide"));
        assertFalse((Boolean) get(menu[0], "rightSide"));
        assertEquals("Confirmar", get(get(screen, "leftSoft"), "label"));
        assertEquals("Sair", get(get(screen, "rightSoft"), "label"));
        // The focus comes from the showMenu that @Before runs.
        assertTrue(menu[0].focused);
        // overlayUntil is set only when a /res reply decodes, so a positive value shows that the
        // logo request after /pub succeeded.
        assertTrue("the logo arrived and was shown", AtmCanvas.getOverlayUntil() > 0);
    }

    @Test
    public void a2_loadSkipsAnIncompleteProductAndDefaultsTheAmounts() throws Exception {
        Product[] items = Settings.getInstance().getMenuItems();
        assertNull("700 has no product code", items[3]);
        // A skipped product leaves both its item and its button slot null.
        assertNull(((Button[]) get(screen, "menu"))[3]);
        assertEquals(250, items[0].amountticketfree);
        assertEquals(10000, items[0].maxamount);
        assertEquals(500, items[1].amountticketfree);
        assertEquals(30000, items[1].maxamount);
        assertEquals("PAGSERV", items[4].product);
        assertEquals("Pagamento de serviços", items[4].detailtitle);
        assertNull(items[5]);
        assertEquals("Aguarde, por favor...", Settings.waitMessage);
    }

    @Test
    public void a3_upAndDownMoveTheFocusAlongTheButtons() throws Exception {
        Button[] menu = (Button[]) get(screen, "menu");
        // Two downs from the first button reach slot 2; the next one skips the empty slot 3
        // because the chain holds only built buttons.
        press(DOWN, DOWN);
        assertSame(menu[2], focused());
        press(DOWN);
        assertSame("the skipped slot is not in the chain", menu[4], focused());
        press(DOWN);
        assertSame("the last button keeps the focus", menu[4], focused());
        press(UP);
        assertSame(menu[2], focused());
    }

    @Test
    public void a4_baseUrlForms() throws Exception {
        String saved = Settings.baseUrl;
        // Each pair is a TMB-BaseURL value and the baseUrl expected after loadBaseUrl: the scheme,
        // surrounding spaces and extra slashes go and one leading slash stays, while a value with
        // no host leaves the earlier baseUrl as it was.
        String[][] cases = {
            {"http://host:1/a/", "/host:1/a"},
            {"https://host/a", "/host/a"},
            {" host/a// ", "/host/a"},
            {"///host/a", "/host/a"},
            {"/", "/kept"},
            {"http://", "/kept"},
        };
        try {
            for (String[] c : cases) {
                baseUrlProperty = c[0];
                // Reset before each case, so a kept value shows as "/kept".
                Settings.baseUrl = "/kept";
                Settings.loadBaseUrl();
                assertEquals(c[0], c[1], Settings.baseUrl);
            }
        } finally {
            baseUrlProperty = null;
            Settings.baseUrl = saved;
        }
    }

    @Test
    public void a5_textFormatterAbbreviatesTheWidestWordsUntilTheTextFits() throws Exception {
        javax.microedition.lcdui.Font font = Settings.getInstance().getMainFont();
        // Text that fits in 1000 px comes back unchanged.
        assertEquals("Saldo Conta", TextFormatter.formatText("Saldo Conta", (short) 1000, font));
        // table ("Sald." to "Sld."), the consonant rule, and no space after a dot while too wide
        assertEquals("Sld.Cnt.|Con.", TextFormatter.formatText("Saldo Conta|Consultar", (short) 1, font));
        // The width is one pixel more than "Consult. saldo" needs, so abbreviating the first word
        // alone is enough.
        String fitted = TextFormatter.formatText("Consultar saldo", (short) (font.stringWidth("Consult. saldo") + 1), font);
        assertEquals("Consult. saldo", fitted);
        assertEquals("a trailing space adds no word", "Xyz", TextFormatter.formatText("Xyz ", (short) 1, font));
    }

    @Test(timeout = 10000)
    public void a5_textUtilGivesEachLineAtLeastOneCharacter() throws Exception {
        javax.microedition.lcdui.Font font = Settings.getInstance().getMainFont();
        // Even at width 1 each line takes one character; the 10 second timeout turns a loop that
        // never advances into a failure instead of a hang.
        assertEquals(Arrays.asList("W", "i", "d", "e"), TextUtil.wrapText("Wide", 1, font));
    }

    /** Runs the task once on the event thread in the state given, and tells whether it repainted. */
    static boolean repaints(RepaintTask task, boolean showing, int frame, Request pending) throws Exception {
        set(task, "lastRepaint", 0L);
        // lastRepaint is zeroed before the run, so any positive value afterwards shows that the
        // task repainted.
        final long[] painted = {0};
        onUi(() -> {
            try {
                set(screen, "showingResource", showing);
                set(screen, "resourceFrame", frame);
                set(AtmCanvas.class, "request", pending);
                // The state is forced and the task run inside one event-thread call, so no paint
                // can change it in between; request goes back to null right after.
                task.run();
                set(AtmCanvas.class, "request", null);
                painted[0] = (Long) get(task, "lastRepaint");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return painted[0] > 0;
    }

    @Test
    public void a6_repaintTaskPaintsForTheSpinnerAPlainWaitAndAnExpiredOverlay() throws Exception {
        RepaintTask task = new RepaintTask(screen);
        Request pending = new Request(HttpWorker.getInstance(), "/x");
        set(AtmCanvas.class, "overlay", null);
        assertTrue("spinner frame", repaints(task, true, 2, null));
        assertFalse("nothing to show", repaints(task, false, 0, null));
        // A pending request with no spinner showing does not make the task repaint.
        assertFalse("pending: the spinner's frames paint", repaints(task, false, 0, pending));
        pending.finished = true;
        assertFalse("finished, with nothing else to show", repaints(task, false, 0, pending));

        set(AtmCanvas.class, "overlay", AtmCanvas.getSpinnerImage());
        set(AtmCanvas.class, "overlayUntil", System.currentTimeMillis() + 60000);
        // An overlay that is still due needs no repaint.
        assertFalse("overlay still due", repaints(task, false, 0, null));
        set(AtmCanvas.class, "overlayUntil", 1L);
        // Setting overlayUntil to 1 makes the overlay long expired, so the task repaints.
        assertTrue("overlay expired", repaints(task, false, 0, null));
        set(task, "lastRepaint", 2L);
        // With lastRepaint already at 2, a second run leaves it there: the expired overlay does
        // not repaint again.
        onUi(task);
        assertEquals("an expired overlay repaints once", 2L, get(task, "lastRepaint"));
        // awaitIdle lets a real paint run, and that paint drops the overlay.
        awaitIdle();
        assertNull("the paint dropped the expired overlay", AtmCanvas.getOverlayImage());
    }

    @Test
    public void a7_resumeLaysTheScreenOutAgain() throws Exception {
        Button first = ((Button[]) get(screen, "menu"))[0];
        short y = first.y, height = first.height;
        // Shrinks the first button and resumes the MIDlet on the event thread; the old bounds come
        // back only if the resume leads to a new layout.
        first.setBounds((short) 0, (short) 0, (short) 1, (short) 1);
        onUi(() -> TMB.getInstance().startApp());
        awaitIdle();
        // A false flag shows that a paint has already used it.
        assertFalse(screen.repaintRequested);
        assertEquals(y, first.y);
        assertEquals(height, first.height);
    }

    @Test
    public void a8_cornerRadiusFollowsTheSizeClass() throws Exception {
        Settings settings = Settings.getInstance();
        Object saved = get(settings, "sizeClass");
        // Each pair is a size class and its expected corner radius: 4 for XS and S, 12 for M and
        // PLUS, 20 for L.
        byte[][] cases = {{Settings.SIZECLASS_XS, 4}, {Settings.SIZECLASS_S, 4}, {Settings.SIZECLASS_M, 12},
            {Settings.SIZECLASS_PLUS, 12}, {Settings.SIZECLASS_L, 20}};
        try {
            for (byte[] c : cases) {
                set(settings, "sizeClass", c[0]);
                assertEquals(c[1], settings.getCornerRadius());
            }
        } finally {
            set(settings, "sizeClass", saved);
        }
    }

    // ---- issue: product forms and transactions ----

    @Test
    public void b1_wholeTransactionKeepsTheSession() throws Exception {
        press(Canvas.KEY_NUM1);
        assertTrue(formText().startsWith("Carregamento de telemóvel|{Número"));
        assertTrue(form().focused);
        // Fourteen digits fill the nine-digit first field and the five-digit second one, leaving
        // the third field empty.
        type("912345678" + "01000");
        assertEquals(Arrays.asList("912345678", "01000", ""), form().getItemTexts());
        type("1234");
        // Four more digits fill the last field, and focus passes to the confirm key chained after
        // the form.
        assertSame("a full last field hands on to the confirm button", get(screen, "leftSoft"), focused());
        press(Canvas.KEY_POUND);
        awaitIdle();
        String reply = formText();
        assertTrue(reply, reply.startsWith("Carregar telemóvel: pedido aceite.|Valores: 912345678, 01000, 1234|Pedido "));
        String sid = HttpWorker.getInstance().sessionId;
        assertNotNull(sid);
        // Pulls the request counter out of the reply, so the second transaction can be checked to
        // count on from it.
        int count = Integer.parseInt(reply.replaceAll(".*Pedido (\\d+) .*", "$1"));

        // The reply has no input items, so confirm goes back to the menu.
        press(Canvas.KEY_POUND);
        assertNull("a reply without fields goes back to the menu", get(screen, "form"));
        press(Canvas.KEY_NUM2);
        type("4321");
        // -6 is the left soft key, which keyPressed treats as select.
        press(-6);
        awaitIdle();
        assertTrue(formText(), formText().endsWith("Pedido " + (count + 1) + " desta sessão."));
        // The same session id after a second exchange shows that the session carried over.
        assertEquals(sid, HttpWorker.getInstance().sessionId);
    }

    @Test
    public void b2_anEmptyFieldGetsTheServersError() throws Exception {
        // Opens slot 1 and confirms at once, with its field still empty.
        press(Canvas.KEY_NUM2, Canvas.KEY_POUND);
        awaitIdle();
        assertEquals("Consultar saldo|Falta preencher o campo 1.", formText());
    }

    @Test
    public void b3_maskedFieldDrawsStarsAndDeletesOneDigit() throws Exception {
        press(Canvas.KEY_NUM2);
        type("12");
        Image[] glyphs = (Image[]) get(ScrollingForm.class, "glyphs");
        // Only the star glyph, at index 11, was drawn and not the digit's, so the masked field
        // shows stars.
        assertNotNull("'*' drawn", glyphs[11]);
        assertNull("digits not drawn", glyphs[1]);
        assertEquals("Apagar", get(get(screen, "hint"), "label"));
        // clearKey deletes one of the two digits.
        press(AtmCanvas.clearKey);
        assertEquals(Arrays.asList("1"), form().getItemTexts());
        // The form consumes both right soft presses, the first deleting the last digit, so the
        // screen stays on the form.
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(Arrays.asList(""), form().getItemTexts());
        assertNotNull("the form used the right soft key", get(screen, "form"));
        // DOWN moves focus to the confirm key and the hint goes away; the right soft key then
        // reaches back and returns to the menu.
        press(DOWN);
        assertNull("focus left the form: the normal keys are back", get(screen, "hint"));
        press(RIGHT_SOFT);
        assertNull("back to the menu", get(screen, "form"));
    }

    @Test
    public void b4_singleBoxOverwritesAndDisplayOnlyItemsAreSkipped() throws Exception {
        press(Canvas.KEY_NUM3);
        type("1");
        assertSame("the display-only item is skipped", get(screen, "leftSoft"), focused());
        press(UP);
        assertSame(form(), focused());
        // Typing into a single box replaces its digit rather than appending to it.
        type("2");
        assertEquals(Arrays.asList("2", ""), form().getItemTexts());
    }

    @Test
    public void b5_workerMasksParsesAndReportsErrors() throws Exception {
        // The worker parses the reply into resultCode, body and params; a SID shows that a session
        // was opened.
        Request ok = exchange("/trx", "PRD", "SALDO", "FLD0", "1111");
        assertEquals("0", ok.resultCode);
        assertTrue(ok.body.toString().startsWith("Consultar saldo: pedido aceite.|Valores: 1111|"));
        assertNotNull(ok.params.get("SID"));
        ok.requeue();

        // A missing path gives resultCode 400, with the HTTP status line as the body.
        Request missing = exchange("/pub/none");
        assertEquals("400", missing.resultCode);
        assertEquals("HTTP 404: Not Found", missing.body.toString());
        missing.requeue();

        String saved = Settings.baseUrl;
        // Nothing listens on port 1, so the connect fails: resultCode 600, the exception text in
        // the body, and no params.
        Settings.baseUrl = "/localhost:1/matm-fe";
        try {
            Request down = exchange("/trx", "PRD", "SALDO");
            assertEquals("600", down.resultCode);
            assertTrue(down.body.toString(), down.body.toString().contains("Connect"));
            assertTrue(down.params.isEmpty());
            down.requeue();

            final String text = new String(new char[1500]).replace('\0', 'x');
            // A one-off HttpServer on a free loopback port; a length of 0 in sendResponseHeaders
            // makes it stream the body without a Content-Length.
            HttpServer streaming = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            streaming.createContext("/", ex -> {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(("MSG=" + text + "&RES=0").getBytes("ISO-8859-1"));
                ex.close();
            });
            streaming.start();
            // Points baseUrl at it in the normalised form that a4 checks.
            Settings.baseUrl = "/localhost:" + streaming.getAddress().getPort();
            Request streamed = exchange("/pub");
            streaming.stop(0);
            assertEquals("a reply without a length is read whole", "0", streamed.resultCode);
            assertEquals(text, streamed.body.toString());
            streamed.requeue();
        } finally {
            // Restored so that later tests reach the stub server again.
            Settings.baseUrl = saved;
        }
    }

    @Test
    public void b6_telProductPostsThenAsksTheDeviceToCall() throws Exception {
        // Key 3 opens slot 2, whose product kind is a tel: URI.
        press(Canvas.KEY_NUM3);
        type("1");
        press(Canvas.KEY_POUND);
        awaitIdle();
        assertTrue(formText(), formText().startsWith("Ligar para o apoio: pedido aceite.|Valores: 1|"));
        // After the post, the worker asked the device to call the number, and the proxy recorded
        // that request once.
        assertEquals(Arrays.asList("tel:800000000"), platformRequests);
        // The emulator did not place the call, so the MIDlet keeps running.
        assertNotNull("the device did not call, so the app stays", TMB.getInstance());
    }

    @Test
    public void b8_formHoldsItsFieldsAndScrollsTheSelectedOneIntoView() throws Exception {
        // Key 5 opens slot 4.
        press(Canvas.KEY_NUM5);
        final ScrollingForm f = form();
        short[] margins = (short[]) get(f, "margins");
        TextItem last = (TextItem) ((java.util.Vector<?>) get(f, "items")).lastElement();
        int content = (Short) get(f, "contentHeight");
        // Content shorter than the form is centred vertically, so its top lies half the spare
        // height below the form's top.
        int contentTop = f.y + Math.max(0, (f.height - content) / 2);
        assertTrue("the last field lies inside the content", last.top + last.height <= contentTop + content - margins[2]);

        onUi(() -> {
            // Twelve display lines, two single-digit boxes A and B, then nine more lines make the
            // form taller than the screen.
            f.setText("1|2|3|4|5|6|7|8|9|10|11|12|{A _}|{B _}|1|2|3|4|5|6|7|8|9", false);
            screen.repaint();
        });
        // One digit fills A and moves the selection to B, which must then scroll into view between
        // the top and bottom margins.
        type("1");
        TextItem b = (TextItem) ((java.util.Vector<?>) get(f, "items")).elementAt(1);
        assertTrue("B is in view", b.top >= f.y + margins[0] && b.top + b.height <= f.y + f.height - margins[2]);
    }

    /**
     * Press then release, followed by two empty rounds so the pointer events and the repaints they
     * queue are handled.
     */
    static void tap(int x, int y) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
        press();
        press();
    }

    @Test
    public void b7_tapsOpenAProductSelectAFieldAndConfirm() throws Exception {
        Button[] menu = (Button[]) get(screen, "menu");
        // Slot 0's position is saved before leaving the menu, since showForm empties every slot.
        int x = menu[0].x + 2, y = menu[0].y + 2;
        tap(menu[1].x + 2, menu[1].y + 2);
        assertTrue(formText().startsWith("Consulta de saldo"));
        // DOWN moves focus off the form, so the form does not consume RIGHT_SOFT and the screen
        // goes back to the menu.
        press(DOWN, RIGHT_SOFT);
        tap(x, y);
        TextItem amount = (TextItem) ((java.util.Vector<?>) get(form(), "items")).elementAt(1);
        // A tap inside the second item selects it, so the next digit goes to that field.
        tap(form().x + 4, amount.top + 1);
        type("7");
        assertEquals(Arrays.asList("", "7", ""), form().getItemTexts());
        Button confirm = (Button) get(screen, "leftSoft");
        // Tapping the confirm key sends the form with field 1 empty, and the server answers with
        // its error.
        tap(confirm.x + 2, confirm.y + 2);
        awaitIdle();
        assertEquals("Carregar telemóvel|Falta preencher o campo 1.", formText());
    }

    @Test
    public void z_rightSoftKeyOnTheMenuQuits() throws Exception {
        HttpWorker worker = HttpWorker.getInstance();
        TMB tmb = TMB.getInstance();
        // No product is open on the menu, so the right soft key makes back quit.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT_SOFT);
        // Polls every 50 ms, up to 100 times.
        for (int i = 0; TMB.getInstance() != null; i++) {
            assertTrue("did not quit", i < 100);
            Thread.sleep(50);
        }
        // Quitting clears the worker singleton and TMB's timer, and lets the worker thread end;
        // the join waits up to 10 seconds.
        assertNull(HttpWorker.instance);
        assertNull("the timer was cancelled", get(tmb, "timer"));
        worker.join(10000);
        assertFalse("the worker stopped", worker.isAlive());
    }
}
