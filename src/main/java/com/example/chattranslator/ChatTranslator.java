/*
 * Client-side translation of chat messages between English and Portuguese. While the chat screen
 * is open, the hovered message is highlighted and gets a translate button, a click opens a
 * two-option menu, and picking an option translates that message. Chat rows and their whole
 * messages are read by reflection from the chat component, keyed by row index and by the tick the
 * message was added. A translation comes first from the small built-in maps, then from a local
 * fake in test mode, and otherwise from a server request whose reply arrives through
 * onTranslationReceived or onFilterBlocked. Each result is posted to the player's own chat with a
 * direction tag, and on a dedicated server the constructor starts a console reader instead.
 */
package com.example.chattranslator;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("chattranslator")
public class ChatTranslator {

    static final Logger LOGGER = LoggerFactory.getLogger(ChatTranslator.class);
    /**
     * When true and no offline match exists, doTranslate builds the result locally from the text
     * plus the target code, and nothing is sent to the server.
     */
    static boolean testMode = false;

    /**
     * Animation frames shown before the loading label; drawButton advances through them in order
     * and wraps with a modulo on the array length.
     */
    private static final String[] SPINNER = {
        "\u280b","\u2819","\u2839","\u2838","\u283c","\u2834","\u2826","\u2827","\u2807","\u280f"
    };
    /**
     * spinFrame is the current index into SPINNER, and spinLast is the time in milliseconds of the
     * last advance, used to pace frames to at least 80 ms apart.
     */
    private static int  spinFrame = 0;
    private static long spinLast  = 0;

    /**
     * Running total of the lengths of the cleaned texts sent to the server in this session, shown
     * by /ct chars.
     */
    static long charCount = 0;

    /**
     * Whole-word dictionaries looked up with lowercased input, so every key is stored lowercase;
     * doTranslate uses EN_TO_PT when the source is "en" and PT_TO_EN otherwise.
     */
    private static final Map<String,String> EN_TO_PT = new HashMap<>();
    private static final Map<String,String> PT_TO_EN = new HashMap<>();
    /**
     * Chat-slang maps consulted after the dictionary: GIRIAS_PT_EN when the source is "pt" and
     * GIRIAS_EN_PT otherwise.
     */
    private static final Map<String,String> GIRIAS_PT_EN = new HashMap<>();
    private static final Map<String,String> GIRIAS_EN_PT = new HashMap<>();

    static {
        EN_TO_PT.put("hi","oi");        EN_TO_PT.put("hello","ol\u00e1");
        EN_TO_PT.put("bye","tchau");    EN_TO_PT.put("yes","sim");
        EN_TO_PT.put("no","n\u00e3o");  EN_TO_PT.put("help","ajuda");
        EN_TO_PT.put("thanks","obrigado"); EN_TO_PT.put("good","bom");
        EN_TO_PT.put("bad","ruim");     EN_TO_PT.put("hit","acertou");
        EN_TO_PT.put("die","morreu");   EN_TO_PT.put("run","corre");
        EN_TO_PT.put("go","vai");       EN_TO_PT.put("stop","para");
        EN_TO_PT.put("wait","espera");  EN_TO_PT.put("come","vem");
        EN_TO_PT.put("look","olha");    EN_TO_PT.put("nice","legal");
        EN_TO_PT.put("wow","uau");      EN_TO_PT.put("ok","ok");

        PT_TO_EN.put("oi","hi");        PT_TO_EN.put("ol\u00e1","hello");
        PT_TO_EN.put("tchau","bye");    PT_TO_EN.put("sim","yes");
        PT_TO_EN.put("n\u00e3o","no");  PT_TO_EN.put("ajuda","help");
        PT_TO_EN.put("obrigado","thanks"); PT_TO_EN.put("bom","good");
        PT_TO_EN.put("ruim","bad");     PT_TO_EN.put("acertou","hit");
        PT_TO_EN.put("morreu","die");   PT_TO_EN.put("corre","run");
        PT_TO_EN.put("vai","go");       PT_TO_EN.put("para","stop");
        PT_TO_EN.put("espera","wait");  PT_TO_EN.put("vem","come");
        PT_TO_EN.put("olha","look");    PT_TO_EN.put("legal","nice");
        PT_TO_EN.put("uau","wow");

        GIRIAS_PT_EN.put("vdd","true");        GIRIAS_PT_EN.put("ps\u00e9","exactly");
        GIRIAS_PT_EN.put("fml","omg");          GIRIAS_PT_EN.put("pq","why");
        GIRIAS_PT_EN.put("ctz","for sure");    GIRIAS_PT_EN.put("flw","bye");
        GIRIAS_PT_EN.put("aq","here");          GIRIAS_PT_EN.put("ngm","nobody");
        GIRIAS_PT_EN.put("dnv","again");        GIRIAS_PT_EN.put("pprt","perfect");
        GIRIAS_PT_EN.put("glr","guys");         GIRIAS_PT_EN.put("amg","friend");
        GIRIAS_PT_EN.put("cmg","with me");      GIRIAS_PT_EN.put("vlw","thanks");
        GIRIAS_PT_EN.put("obg","thanks");       GIRIAS_PT_EN.put("rlx","relax");
        GIRIAS_PT_EN.put("dps","later");        GIRIAS_PT_EN.put("tb","also");
        GIRIAS_PT_EN.put("vc","you");           GIRIAS_PT_EN.put("ngc","never");
        GIRIAS_PT_EN.put("plmds","damn");       GIRIAS_PT_EN.put("mds","damn");
        GIRIAS_PT_EN.put("tlgd","got it");      GIRIAS_PT_EN.put("sdds","miss you");
        GIRIAS_PT_EN.put("tmj","together");     GIRIAS_PT_EN.put("fds","weekend");
        GIRIAS_PT_EN.put("fdp","jerk");         GIRIAS_PT_EN.put("vtnc","wtf");
        GIRIAS_PT_EN.put("kct","damn");         GIRIAS_PT_EN.put("bct","stupid");
        GIRIAS_PT_EN.put("ata","ok then");      GIRIAS_PT_EN.put("btf","I trust");
        GIRIAS_PT_EN.put("ss","yes");           GIRIAS_PT_EN.put("nn","no");
        GIRIAS_PT_EN.put("oloko","wow");        GIRIAS_PT_EN.put("q","what");
        GIRIAS_PT_EN.put("n","no");             GIRIAS_PT_EN.put("kk","lol");
        GIRIAS_PT_EN.put("kkk","lol");          GIRIAS_PT_EN.put("rs","lol");
        GIRIAS_PT_EN.put("msm","really");       GIRIAS_PT_EN.put("hj","today");
        GIRIAS_PT_EN.put("td","all");           GIRIAS_PT_EN.put("blz","ok");
        GIRIAS_PT_EN.put("slk","wow");          GIRIAS_PT_EN.put("cara","dude");
        GIRIAS_PT_EN.put("mano","bro");         GIRIAS_PT_EN.put("po","hey");
        GIRIAS_PT_EN.put("mt","very");          GIRIAS_PT_EN.put("mto","very much");

        GIRIAS_EN_PT.put("lol","kkk");          GIRIAS_EN_PT.put("omg","meu deus");
        GIRIAS_EN_PT.put("thx","vlw");          GIRIAS_EN_PT.put("ty","obg");
        GIRIAS_EN_PT.put("pls","pfv");          GIRIAS_EN_PT.put("plz","pfv");
        GIRIAS_EN_PT.put("idk","sei l\u00e1");    GIRIAS_EN_PT.put("btw","ali\u00e1s");
        GIRIAS_EN_PT.put("brb","j\u00e1 volto");  GIRIAS_EN_PT.put("np","de nada");
        GIRIAS_EN_PT.put("gg","bom jogo");      GIRIAS_EN_PT.put("u","vc");
        GIRIAS_EN_PT.put("bro","mano");         GIRIAS_EN_PT.put("dude","cara");
        GIRIAS_EN_PT.put("cya","flw");          GIRIAS_EN_PT.put("rn","agora");
    }

    /**
     * Keyed by row index in the wrapped-row list, not by message; true from the moment a request
     * is sent until its reply, its timeout or a filter block clears it, and it also blocks a
     * second request for the same row.
     */
    static final Map<Integer,Boolean> loading       = new HashMap<>();
    /**
     * Source language of the last delivered translation, keyed by the message's added tick.
     */
    static final Map<Integer,String>  translatedSrc = new HashMap<>();
    /**
     * First cleaned text translated for a given tick; originalTextOf prefers it, and doTranslate
     * compares against it to spot a row whose text no longer matches.
     */
    static final Map<Integer,String>  originals     = new HashMap<>();
    static final Set<Integer>         ourTicks      = new HashSet<>();
    /**
     * Latest request number per row, so the timeout of an older request leaves a newer request's
     * loading flag alone.
     */
    static final Map<Integer,Integer> lastRequest   = new HashMap<>();
    /**
     * Increased before each server request, so every request gets a distinct number that is larger
     * than all earlier ones.
     */
    private static int requestCount = 0;

    /**
     * Row under the mouse, recomputed each frame by onScreenRender; -1 means none.
     */
    private static int     hoveredLine  = -1;
    /**
     * dropdownLine is the row the menu was opened for and stays fixed while the menu is open, even
     * when the mouse moves to another row.
     */
    private static boolean dropdownOpen = false;
    private static int     dropdownLine = -1;
    /**
     * Left edge and first-option top of the open menu; drawDropdown rewrites fixedDropY every
     * frame so onMouseClick tests the positions that were drawn.
     */
    private static int     fixedDropX   = 0;
    private static int     fixedDropY   = 0;

    /**
     * Width and height in GUI pixels of each menu option box.
     */
    private static final int DROP_W = 175;
    private static final int DROP_H = 13;

    /**
     * Reflective handles to chat internals filled by initReflection; any of them except fTrimmed
     * may stay null, and every reader checks for null before use.
     */
    private static Field  fTrimmed;
    private static Method mLineContent;
    private static Method mLineTime;
    private static Method mLineEnd;
    private static Method mMsgContent;
    private static Method mMsgTime;
    private static Field  fAllMessages;
    /**
     * Set only when trimmedMessages and both message classes resolved; while false, the chat
     * helpers return -1, "" or 0.
     */
    private static boolean rfOk = false;

    /**
     * Tries each name in order and returns the first declared field found, made accessible;
     * returns null when none exist, leaving the caller to handle it.
     */
    private static Field getFieldSafe(Class<?> cls, String... names) {
        for (String name : names) {
            try { Field f = cls.getDeclaredField(name); f.setAccessible(true); return f; } catch (Exception ignored) {}
        }
        return null;
    }
    /**
     * Looks up only declared methods with no parameters, trying the names in order and returning
     * the first that resolves, or null.
     */
    private static Method getMethodSafe(Class<?> cls, String... names) {
        for (String name : names) {
            try { Method m = cls.getDeclaredMethod(name); m.setAccessible(true); return m; } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Resolves the reflective handles once; later calls return at once after a success, but a
     * failed attempt leaves rfOk false so a later call will try again.
     */
    static void initReflection() {
        if (rfOk) return;
        try {
            // This lookup has no fallback name; if it throws, the whole block is abandoned and the
            // error is logged.
            fTrimmed = ChatComponent.class.getDeclaredField("trimmedMessages");
            fTrimmed.setAccessible(true);
            // The nested row class is loaded by its binary name, with "$" separating the nested
            // class from GuiMessage.
            Class<?> lineClass = Class.forName("net.minecraft.client.GuiMessage$Line");
            mLineContent = getMethodSafe(lineClass, "content",   "m_240936_");
            mLineTime    = getMethodSafe(lineClass, "addedTime", "m_240935_");
            // Only one name is tried here; if it is absent, readLine cannot count message ends and
            // takes the first message with a matching tick.
            mLineEnd     = getMethodSafe(lineClass, "endOfEntry");
            fAllMessages = getFieldSafe (ChatComponent.class, "allMessages", "f_93471_");
            Class<?> msgClass = Class.forName("net.minecraft.client.GuiMessage");
            mMsgContent = getMethodSafe(msgClass, "content",   "m_240925_");
            mMsgTime    = getMethodSafe(msgClass, "addedTime", "m_240924_");
            rfOk = true;
        } catch (Exception e) { LOGGER.error("[CT] Reflexão falhou: {}", e.getMessage()); }
    }

    /**
     * The server class is registered on the mod bus on both sides; the client side adds the
     * game-bus handlers and reflection, and the other side reads console input.
     */
    public ChatTranslator(IEventBus modBus) {
        modBus.register(ChatTranslatorServer.class);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            NeoForge.EVENT_BUS.register(Events.class);
            initReflection();
        } else {
            // Reads stdin line by line as UTF-8 and hands each line to the server's console
            // handler until end of stream; any read error silently ends the loop.
            Thread consoleReader = new Thread(() -> {
                try (var r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    String line; while ((line = r.readLine()) != null) ChatTranslatorServer.handleConsoleCommand(line);
                } catch (Exception ignored) {}
            }, "CT-Console");
            // Marked as a daemon so the blocking read never keeps the JVM running at shutdown.
            consoleReader.setDaemon(true); consoleReader.start();
        }
    }

    // ── Chat helpers ─────────────────────────────────────────────────────────

    private static double[] mouseGui(Minecraft mc) {
        // GLFW reports the cursor in window pixels, so the values are divided by the GUI scale to
        // match chat coordinates; for example x 600 at scale 3 gives 200.
        double[] x = new double[1], y = new double[1];
        GLFW.glfwGetCursorPos(mc.getWindow().getWindow(), x, y);
        double s = mc.getWindow().getGuiScale();
        return new double[]{ x[0] / s, y[0] / s };
    }

    private static String stripFormatting(String s) {
        // Removes section-sign colour and style codes (digits, a-f, k-o, r, either case); null
        // becomes "".
        return s == null ? "" : s.replaceAll("§[0-9a-fk-orA-FK-OR]", "");
    }

    private static String cleanMessage(String raw) {
        String s = stripFormatting(raw).trim();
        // Drops a leading "<sender>" prefix and the spaces after it, so "<Player1> hi" becomes
        // "hi".
        s = s.replaceAll("^<[^>]+>\\s*", "");
        // Drops one or more leading direction tags such as "[EN→PT] ", so a delivered translation
        // can be translated again without its tag.
        s = s.replaceAll("^(\\[(?:EN|PT)\\u2192(?:PT|EN)\\]\\s*)+", "");
        return s.trim();
    }

    /**
     * Returns the added tick of a wrapped row, or -1 when reflection is unavailable, the index is
     * out of range or the call fails.
     */
    private static int tickOf(int idx) {
        if (!rfOk || mLineTime == null) return -1;
        try {
            List<?> list = (List<?>) fTrimmed.get(Minecraft.getInstance().gui.getChat());
            if (idx < 0 || idx >= list.size()) return -1;
            // The reflected accessor returns an int, which invoke boxes and this cast unboxes.
            return (int) mLineTime.invoke(list.get(idx));
        } catch (Exception ignored) { return -1; }
    }

    /**
     * Returns "" for any failure or out-of-range index. Of the allMessages entries whose addedTime
     * equals the line's tick, the one the line belongs to is used: the rows with that tick ending a
     * message at or below the line count it out. If its text is blank, the search stops and falls
     * back to the wrapped line's own characters.
     */
    private static String readLine(int idx) {
        if (!rfOk) return "";
        try {
            Minecraft mc = Minecraft.getInstance();
            List<?> list = (List<?>) fTrimmed.get(mc.gui.getChat());
            if (idx < 0 || idx >= list.size()) return "";
            Object line = list.get(idx);

            // Prefer the full, unwrapped message that shares this line's tick
            if (mLineTime != null && fAllMessages != null && mMsgTime != null && mMsgContent != null) {
                int tick = (int) mLineTime.invoke(line);
                // skip starts at -1 and rises by one for each row from 0 to idx that has the same
                // tick and ends a message; for example two such rows make it 1.
                int skip = -1;
                for (int j = 0; j <= idx && mLineEnd != null; j++) {
                    if ((int) mLineTime.invoke(list.get(j)) == tick && (boolean) mLineEnd.invoke(list.get(j))) skip++;
                }
                @SuppressWarnings("unchecked")
                List<Object> all = (List<Object>) fAllMessages.get(mc.gui.getChat());
                if (all != null) {
                    for (Object msg : all) {
                        // The post-decrement passes over skip matching messages first: with skip 1
                        // the first same-tick message is passed over and the second is used, and
                        // with skip -1 or 0 the first is used.
                        if ((int) mMsgTime.invoke(msg) == tick && skip-- <= 0) {
                            Object comp = mMsgContent.invoke(msg);
                            if (comp != null) {
                                try {
                                    String t = (String) comp.getClass().getMethod("getString").invoke(comp);
                                    if (!t.isBlank()) return t;
                                } catch (Exception ignored) {}
                            }
                            // Stop at the line's own message even when its text was blank, so
                            // another message with the same tick is never used.
                            break;
                        }
                    }
                }
            }

            if (mLineContent != null) {
                Object fcs = mLineContent.invoke(line);
                if (fcs instanceof FormattedCharSequence f) {
                    StringBuilder sb = new StringBuilder();
                    // Collects only the code points of the styled sequence, so colours and styles
                    // are dropped; returning true keeps the visit going to the end.
                    f.accept((i, s, cp) -> { sb.appendCodePoint(cp); return true; });
                    return sb.toString().trim();
                }
            }
            return "";
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Gives the first text recorded for this row's message when one exists, and otherwise the
     * cleaned text read from the chat now.
     */
    private static String originalTextOf(int idx) {
        int tick = tickOf(idx);
        if (tick >= 0 && originals.containsKey(tick)) return originals.get(tick);
        return cleanMessage(readLine(idx));
    }

    /**
     * Number of wrapped rows the chat holds; 0 when reflection failed, the list is null or the
     * read throws.
     */
    private static int lineCount() {
        if (!rfOk) return 0;
        try { List<?> list = (List<?>) fTrimmed.get(Minecraft.getInstance().gui.getChat()); return list == null ? 0 : list.size(); }
        catch (Exception ignored) { return 0; }
    }

    /**
     * Reads the chat's scroll offset in rows, trying each field name in order on every call;
     * returns 0 when none can be read.
     */
    private static int getScrollPos(Minecraft mc) {
        for (String name : new String[]{"scrollbarPos","f_93474_","chatScrollbarPos"}) {
            try { Field f = ChatComponent.class.getDeclaredField(name); f.setAccessible(true);
                  return (int) f.get(mc.gui.getChat()); } catch (Exception ignored) {}
        }
        return 0;
    }

    /**
     * Rows are 9 pixels tall and counted up from 40 pixels above the bottom, offset by scroll;
     * with height 240 and scroll 0, row 0 has top 191 and row 2 has top 173.
     */
    private static int lineTopY(Minecraft mc, int i) {
        int scroll = getScrollPos(mc);
        int screenH = mc.getWindow().getGuiScaledHeight();
        return screenH - 40 - ((i - scroll) * 9) - 9;
    }

    /**
     * Returns the index of the visible row whose box contains the point, or -1; the box spans x
     * from 2 to 2 plus the chat width and 9 pixels in height.
     */
    private static int lineAt(Minecraft mc, double mx, double my) {
        int chatW = mc.gui.getChat().getWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        // Only the rows the open chat shows, from the scroll position up, can be pointed at.
        int scroll = getScrollPos(mc);
        int count = Math.min(lineCount(), scroll + mc.gui.getChat().getLinesPerPage());
        for (int i = scroll; i < count; i++) {
            int top = lineTopY(mc, i);
            // Rows whose box would lie partly off screen are skipped rather than clamped.
            if (top < 0 || top + 9 > screenH) continue;
            if (mx >= 2 && mx <= 2 + chatW && my >= top && my <= top + 9) return i;
        }
        return -1;
    }

    /**
     * Places the button 6 pixels right of the row's text, clamped so it fits inside the chat; with
     * width 320, text 100 and button 60 it sits at 108, and with text 400 it sits at 262.
     */
    private static int buttonX(Minecraft mc, int line) {
        int chatW  = mc.gui.getChat().getWidth();
        int textW  = mc.font.width(readLine(line));
        int bx     = 2 + Math.min(textW, chatW) + 6;
        int btnW   = mc.font.width("\u21c4 Traduzir") + 10;
        return Math.min(bx, 2 + chatW - btnW);
    }

    /**
     * Hit area is the button box widened by 10 pixels on each side and stretched from 6 above the
     * row to 16 below its top, so small mouse slips still count.
     */
    private static boolean isOnButton(Minecraft mc, double mx, double my, int line) {
        int bx = buttonX(mc, line), by = lineTopY(mc, line);
        int bw = mc.font.width("\u21c4 Traduzir") + 10;
        return mx >= bx - 10 && mx <= bx + bw + 10 && my >= by - 6 && my <= by + 16;
    }

    /**
     * Generous area around the open menu, 30 pixels beyond it on each side, that keeps the menu
     * open while the mouse moves toward it; the 41-pixel height matches drawDropdown.
     */
    private static boolean isOnDropdown(double mx, double my) {
        if (!dropdownOpen) return false;
        Minecraft mc = Minecraft.getInstance();
        int lineY  = lineTopY(mc, dropdownLine);
        int totalH = 41;
        int topY   = lineY - totalH + 8;
        return mx >= fixedDropX - 30 && mx <= fixedDropX + DROP_W + 30 &&
               my >= topY   - 30      && my <= lineY   + 30;
    }

    /**
     * Permission level 2 on the local player; false when there is no player, so the gated commands
     * refuse.
     */
    private static boolean isAdmin(Minecraft mc) {
        return mc.player != null && mc.player.hasPermissions(2);
    }

    /**
     * Posts a tagged message only to the local player's own chat; does nothing when there is no
     * player.
     */
    static void sendInfo(Minecraft mc, String msg) {
        if (mc.player != null) mc.player.sendSystemMessage(Component.literal("§7[§bChatTranslator§7]§r " + msg));
    }

    /**
     * True for any selected language code starting with "pt" in any case, which picks the
     * Portuguese labels.
     */
    private static boolean isGamePtBr(Minecraft mc) {
        String lang = mc.getLanguageManager().getSelected();
        return lang != null && lang.toLowerCase().startsWith("pt");
    }

    // ── Event handlers ───────────────────────────────────────────────────────

    @EventBusSubscriber(modid = "chattranslator", value = Dist.CLIENT)
    public static class Events {

        /**
         * Registers the client-side /ct command tree; help and about run for anyone, and every
         * other branch checks isAdmin first and returns 0 on refusal.
         */
        @SubscribeEvent
        public static void onRegisterCommands(RegisterClientCommandsEvent event) {
            // Each branch looks up the Minecraft instance and reports through the local chat; the
            // return value 1 marks success for the dispatcher.
            event.getDispatcher().register(
                Commands.literal("ct")
                    .then(Commands.literal("help").executes(ctx -> {
                        Minecraft mc = Minecraft.getInstance();
                        mc.player.sendSystemMessage(Component.literal("§8§m                                        "));
                        mc.player.sendSystemMessage(Component.literal("§b§lChat Translator §7— Como usar:"));
                        mc.player.sendSystemMessage(Component.literal("§71. Abra o chat §f(T)"));
                        mc.player.sendSystemMessage(Component.literal("§72. Passe o mouse sobre uma mensagem"));
                        mc.player.sendSystemMessage(Component.literal("§73. Clique em §f⇄ Traduzir §7/ §fTranslate"));
                        mc.player.sendSystemMessage(Component.literal("§74. Escolha §bEN→PT §7ou §aPT→EN"));
                        mc.player.sendSystemMessage(Component.literal("§75. A tradução aparece no seu chat"));
                        mc.player.sendSystemMessage(Component.literal("§7Comandos: §f/ct status §7| §f/ct clearcache §7| §f/ct about §7| §f/ct chars §7| §f/ct checkkey §7| §f/ct filter"));
                        mc.player.sendSystemMessage(Component.literal("§8§m                                        "));
                        return 1;
                    }))
                    .then(Commands.literal("about").executes(ctx -> {
                        Minecraft mc = Minecraft.getInstance();
                        mc.player.sendSystemMessage(Component.literal("§8§m                                        "));
                        mc.player.sendSystemMessage(Component.literal("§b§lChat Translator §7para NeoForge 1.21.1"));
                        mc.player.sendSystemMessage(Component.literal("§7Criado por: §fAlex Exemplo"));
                        mc.player.sendSystemMessage(Component.literal("§7Discord: §fexample_user"));
                        mc.player.sendSystemMessage(Component.literal("§7Traduz mensagens do chat entre §bEN §7e §aPT§7."));
                        mc.player.sendSystemMessage(Component.literal("§7Powered by §fGoogle Cloud Translation API"));
                        mc.player.sendSystemMessage(Component.literal("§8§m                                        "));
                        return 1;
                    }))
                    .then(Commands.literal("testmode")
                        .then(Commands.literal("on").executes(ctx -> {
                            Minecraft mc = Minecraft.getInstance();
                            // The permission check runs only on this client and only changes local
                            // state or sends a packet.
                            if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                            testMode = true;
                            sendInfo(mc, "§eModo teste §aativado§e.");
                            return 1;
                        }))
                        .then(Commands.literal("off").executes(ctx -> {
                            Minecraft mc = Minecraft.getInstance();
                            if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                            testMode = false;
                            sendInfo(mc, "§eModo teste §cdesativado§e.");
                            return 1;
                        }))
                    )
                    .then(Commands.literal("status").executes(ctx -> {
                        Minecraft mc = Minecraft.getInstance();
                        if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                        sendInfo(mc, "§eModo teste: " + (testMode ? "§aON" : "§cOFF"));
                        // Shows the sizes of the server class's static cache and filter
                        // collections as they are in this process.
                        sendInfo(mc, "§eCache servidor: §a" + ChatTranslatorServer.CACHE.size() + " entradas");
                        sendInfo(mc, "§eFiltro: §a" + ChatTranslatorServer.FILTER_WORDS.size() + " palavras");
                        return 1;
                    }))
                    .then(Commands.literal("clearcache").executes(ctx -> {
                        Minecraft mc = Minecraft.getInstance();
                        if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                        // Sends the request and confirms at once; the confirmation does not wait
                        // for any answer from the server.
                        PacketDistributor.sendToServer(new ChatTranslatorServer.ClearCachePacket());
                        sendInfo(mc, "§aCache limpo no servidor!");
                        return 1;
                    }))
                    .then(Commands.literal("chars").executes(ctx -> {
                        Minecraft mc = Minecraft.getInstance();
                        if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                        sendInfo(mc, "§eCaracteres usados na API: §f" + charCount);
                        return 1;
                    }))
                    .then(Commands.literal("checkkey").executes(ctx -> {
                        Minecraft mc = Minecraft.getInstance();
                        if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                        sendInfo(mc, "§eAPI Key: " + ChatTranslatorServer.getMaskedKey());
                        return 1;
                    }))
                    .then(Commands.literal("filter")
                        .then(Commands.literal("add")
                            .then(Commands.argument("word", StringArgumentType.word()).executes(ctx -> {
                                Minecraft mc = Minecraft.getInstance();
                                if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                                // The word is lowercased before it is sent, and the single-word
                                // argument type means a space ends the argument.
                                String word = StringArgumentType.getString(ctx, "word").toLowerCase();
                                PacketDistributor.sendToServer(new ChatTranslatorServer.FilterCommandPacket("add", word));
                                // Confirmed as soon as the packet is sent, without any reply from
                                // the server.
                                sendInfo(mc, "§aFiltro adicionado: §f" + word);
                                return 1;
                            }))
                        )
                        .then(Commands.literal("remove")
                            .then(Commands.argument("word", StringArgumentType.word()).executes(ctx -> {
                                Minecraft mc = Minecraft.getInstance();
                                if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                                String word = StringArgumentType.getString(ctx, "word").toLowerCase();
                                PacketDistributor.sendToServer(new ChatTranslatorServer.FilterCommandPacket("remove", word));
                                sendInfo(mc, "§aFiltro removido: §f" + word);
                                return 1;
                            }))
                        )
                        .then(Commands.literal("list").executes(ctx -> {
                            Minecraft mc = Minecraft.getInstance();
                            if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                            // Lists the filter collection as this process holds it, joined with
                            // commas, or reports that it is empty.
                            if (ChatTranslatorServer.FILTER_WORDS.isEmpty()) sendInfo(mc, "§eNenhuma palavra filtrada.");
                            else sendInfo(mc, "§ePalavras §7(" + ChatTranslatorServer.FILTER_WORDS.size() + "): §f" + String.join(", ", ChatTranslatorServer.FILTER_WORDS));
                            return 1;
                        }))
                        .then(Commands.literal("clear").executes(ctx -> {
                            Minecraft mc = Minecraft.getInstance();
                            if (!isAdmin(mc)) { sendInfo(mc, "§cSem permissao."); return 0; }
                            // Clear needs no word, so an empty string fills the packet's word
                            // slot.
                            PacketDistributor.sendToServer(new ChatTranslatorServer.FilterCommandPacket("clear", ""));
                            sendInfo(mc, "§aFiltro limpo!");
                            return 1;
                        }))
                    )
            );
        }

        /**
         * Runs after each screen draw; on the chat screen it updates hover and menu state and then
         * draws the overlay.
         */
        @SubscribeEvent
        public static void onScreenRender(ScreenEvent.Render.Post event) {
            // Leaving the chat screen clears the hover and closes the menu, so neither is stale
            // when chat reopens.
            if (!(event.getScreen() instanceof ChatScreen)) { hoveredLine = -1; dropdownOpen = false; return; }
            Minecraft mc = Minecraft.getInstance();
            double[] mouse = mouseGui(mc); double mx = mouse[0], my = mouse[1];
            hoveredLine = lineAt(mc, mx, my);
            // The menu closes once the mouse is neither over its area nor on its own row, which is
            // checked every frame.
            if (dropdownOpen && !isOnDropdown(mx, my) && lineAt(mc, mx, my) != dropdownLine) {
                dropdownOpen = false; dropdownLine = -1;
            }
            GuiGraphics g = event.getGuiGraphics();
            // Pushing the drawing 400 units toward the viewer keeps the overlay above the chat
            // text already drawn.
            g.pose().pushPose(); g.pose().translate(0.0F, 0.0F, 400.0F);
            render(g, mc, mx, my); g.pose().popPose();
        }

        /**
         * Handles left clicks on the chat screen: a click on a menu option translates, any other
         * click closes the menu, and a click on the button opens it.
         */
        @SubscribeEvent
        public static void onMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
            if (!(event.getScreen() instanceof ChatScreen)) return;
            // Only the left button, index 0, is handled; other buttons pass through untouched.
            if (event.getButton() != 0) return;

            Minecraft mc = Minecraft.getInstance();
            double mx = event.getMouseX(), my = event.getMouseY();

            if (dropdownOpen) {
                int opt1Y  = fixedDropY;
                int opt2Y  = opt1Y + DROP_H + 1;
                int margin = 12;

                // The first option accepts clicks 12 pixels wide of the box on both sides and 12
                // above it, down to its bottom edge.
                if (mx >= fixedDropX - margin && mx <= fixedDropX + DROP_W + margin
                        && my >= opt1Y - margin && my <= opt1Y + DROP_H) {
                    doTranslate(dropdownLine, "en", "pt", mc);
                    dropdownOpen = false; dropdownLine = -1;
                    event.setCanceled(true); return;
                }
                // The second option starts 14 pixels below the first and accepts clicks down to 12
                // pixels past its bottom.
                if (mx >= fixedDropX - margin && mx <= fixedDropX + DROP_W + margin
                        && my >= opt2Y && my <= opt2Y + DROP_H + margin) {
                    doTranslate(dropdownLine, "pt", "en", mc);
                    dropdownOpen = false; dropdownLine = -1;
                    event.setCanceled(true); return;
                }
                // A click elsewhere closes the menu without cancelling, so the chat screen still
                // receives that click.
                dropdownOpen = false; dropdownLine = -1; return;
            }

            // Opening places the menu at the button's x and fixes the row; the click is cancelled
            // so the chat screen does not also act on it.
            if (hoveredLine >= 0 && isOnButton(mc, mx, my, hoveredLine)) {
                fixedDropX   = buttonX(mc, hoveredLine);
                // Starting value only; drawDropdown replaces it with the drawn first-option top on
                // the next frame.
                fixedDropY   = lineTopY(mc, hoveredLine) + 11;
                dropdownOpen = true; dropdownLine = hoveredLine;
                event.setCanceled(true);
            }
        }
    }

    // ── Render ───────────────────────────────────────────────────────────────

    private static void render(GuiGraphics g, Minecraft mc, double mx, double my) {
        // While the menu is open its row stays highlighted, even when the mouse is on another row.
        int hlLine = dropdownOpen ? dropdownLine : hoveredLine;
        if (hlLine >= 0) {
            // Highlight every wrapped line belonging to the same message
            int chatW  = mc.gui.getChat().getWidth();
            // The tick and text of the highlighted row are read once here and compared with every
            // visible row in the loop below.
            int hlTick = tickOf(hlLine);
            String hlText = readLine(hlLine);
            int scroll = getScrollPos(mc);
            int count  = Math.min(lineCount(), scroll + mc.gui.getChat().getLinesPerPage());
            // Lines wrapped from one message share its tick and text, so all of them that the chat
            // shows are highlighted.
            for (int i = scroll; i < count; i++) {
                if (tickOf(i) == hlTick && readLine(i).equals(hlText)) {
                    int hy = lineTopY(mc, i);
                    g.fill(2, hy, 2 + chatW, hy + 9, 0x44FFFF00);
                }
            }
        }
        // The button shows only while no menu is open, and it changes colour while the mouse is on
        // its hit area.
        if (!dropdownOpen && hoveredLine >= 0) {
            drawButton(g, mc, hoveredLine, isOnButton(mc, mx, my, hoveredLine));
        }
        if (dropdownOpen && dropdownLine >= 0) {
            drawDropdown(g, mc);
        }
    }

    /**
     * Draws a preview box 11 pixels above the row and a label box on the row, both at the button's
     * x and as wide as the wider text, but never under 80 pixels.
     */
    private static void drawButton(GuiGraphics g, Minecraft mc, int line, boolean hovered) {
        int bx = buttonX(mc, line);
        int by = lineTopY(mc, line);
        String prev = originalTextOf(line); int maxPrevW = 200;
        if (mc.font.width(prev) > maxPrevW) {
            while (mc.font.width(prev + "...") > maxPrevW && !prev.isEmpty()) prev = prev.substring(0, prev.length() - 1);
            prev = prev + "...";
        }
        boolean isLoad = loading.getOrDefault(line, false);
        if (isLoad) {
            long now = System.currentTimeMillis();
            // The frame advances only when more than 80 ms have passed, so the speed does not
            // depend on the frame rate.
            if (now - spinLast > 80) { spinFrame = (spinFrame + 1) % SPINNER.length; spinLast = now; }
        }
        boolean ptBr = isGamePtBr(mc);
        String label = isLoad
            ? SPINNER[spinFrame] + (ptBr ? " Traduzindo..." : " Translating...")
            : (ptBr ? "\u21c4 Traduzir" : "\u21c4 Translate");
        // Width covers the wider of label and preview plus 10 pixels of padding, with 80 as the
        // minimum.
        int boxW = Math.max(Math.max(mc.font.width(label) + 10, mc.font.width(prev) + 10), 80);
        int py = by - 11;
        g.fill(bx - 1, py - 1, bx + boxW + 1, py + 10, 0xFF000000);
        g.fill(bx,     py,     bx + boxW,     py + 9,  0xEE0D1520);
        g.drawString(mc.font, prev, bx + 4, py + 1, 0xFFAAAAAA, false);
        g.fill(bx - 1, by - 1, bx + boxW + 1, by + 11, 0xFF000000);
        g.fill(bx,     by,     bx + boxW,     by + 10, hovered ? 0xEE1A3A5A : 0xEE0A1525);
        g.drawString(mc.font, label, bx + 4, by + 1, isLoad ? 0xFFFFDD55 : 0xFF55AAFF, false);
    }

    /**
     * Draws the quoted preview above two option boxes, each DROP_W wide; the preview box may be
     * wider when the quoted text is.
     */
    private static void drawDropdown(GuiGraphics g, Minecraft mc) {
        int bx = fixedDropX;
        boolean ptBr = isGamePtBr(mc);
        // The preview is cut to 165 pixels in the same way as drawButton.
        String prev = cleanMessage(readLine(dropdownLine)); int maxPrevW = 165;
        if (mc.font.width(prev) > maxPrevW) {
            while (mc.font.width(prev + "...") > maxPrevW && !prev.isEmpty()) prev = prev.substring(0, prev.length() - 1);
            prev = prev + "...";
        }
        String ps   = "\"" + prev + "\"";
        int boxW    = Math.max(mc.font.width(ps) + 10, DROP_W);
        int totalH  = 41;
        int lineY   = lineTopY(mc, dropdownLine);
        // The block is 41 pixels tall and ends 8 pixels below the row top; with row top 191 the
        // preview is at 158, option one at 170 and option two at 184.
        int by      = lineY - totalH + 8;
        int previewY = by, opt1Y = previewY + 12, opt2Y = opt1Y + DROP_H + 1;
        g.fill(bx - 1, previewY - 1, bx + boxW + 1, previewY + 11, 0xFF000000);
        g.fill(bx,     previewY,     bx + boxW,     previewY + 10, 0xEE0D1520);
        g.drawString(mc.font, ps, bx + 5, previewY + 1, 0xFFAAAAAA, false);
        g.fill(bx - 1, opt1Y - 1, bx + DROP_W + 1, opt1Y + DROP_H + 1, 0xFF000000);
        g.fill(bx,     opt1Y,     bx + DROP_W,     opt1Y + DROP_H,     0xEE0A1525);
        g.drawString(mc.font, ptBr ? "EN \u2192 PT   Ingles para Portugues" : "EN \u2192 PT   English to Portuguese", bx + 5, opt1Y + 2, 0xFF55AAFF, false);
        g.fill(bx - 1, opt2Y - 1, bx + DROP_W + 1, opt2Y + DROP_H + 1, 0xFF000000);
        g.fill(bx,     opt2Y,     bx + DROP_W,     opt2Y + DROP_H,     0xEE0A2A0A);
        g.drawString(mc.font, ptBr ? "PT \u2192 EN   Portugues para Ingles" : "PT \u2192 EN   Portuguese to English", bx + 5, opt2Y + 2, 0xFF55FF55, false);
        // Stores the drawn first-option top so the next click tests the same boxes that are on
        // screen.
        fixedDropY = opt1Y;
    }

    // ── Tradução ─────────────────────────────────────────────────────────────

    private static String offlineTranslate(String text, String src, String tgt) {
        // Maps chosen by source only: "en" selects English to Portuguese words with English slang,
        // "pt" selects the reverse; the whole trimmed, lowercased text is tried first.
        Map<String,String> dict   = src.equals("en") ? EN_TO_PT : PT_TO_EN;
        Map<String,String> girias = src.equals("pt") ? GIRIAS_PT_EN : GIRIAS_EN_PT;
        String lower = text.trim().toLowerCase();
        if (dict.containsKey(lower))   return dict.get(lower);
        if (girias.containsKey(lower)) return girias.get(lower);
        // Texts over 10 characters that are not whole keys get no offline result and go to the
        // server.
        if (lower.length() > 10) return null;
        String[] words = lower.split("\\s+");
        StringBuilder sb = new StringBuilder(); boolean anyHit = false;
        for (String word : words) {
            // Each word keeps only lowercase letters, including the accented Portuguese ones, so
            // "hi!" looks up "hi"; a word stripped to nothing matches no key and gives null.
            String clean = word.replaceAll("[^a-záéíóúãõâêîôûç]", "");
            if (dict.containsKey(clean))        { sb.append(dict.get(clean)).append(" "); anyHit = true; }
            else if (girias.containsKey(clean)) { sb.append(girias.get(clean)).append(" "); anyHit = true; }
            else return null;
        }
        // Every word must match a key or the whole result is null; for example, with source "pt",
        // "oi vc" gives "hi you".
        return anyHit ? sb.toString().trim() : null;
    }

    /**
     * Translates one chat row: skips rows already loading or with blank text, then tries the
     * offline maps, then test mode, and otherwise sends a request with a 10-second timeout.
     */
    private static void doTranslate(int line, String src, String tgt, Minecraft mc) {
        if (loading.getOrDefault(line, false)) return;
        String clean = cleanMessage(readLine(line));
        if (clean.isBlank()) return;

        int tick = tickOf(line);
        // A retranslation means this tick already has a recorded original that differs, ignoring
        // case, from the row's current text; the offline maps are then skipped.
        boolean isRetranslation = tick >= 0 && originals.containsKey(tick) && !originals.get(tick).equalsIgnoreCase(clean);
        // Only the first text seen for a tick is kept, so later requests compare against it.
        if (tick >= 0 && !originals.containsKey(tick)) originals.put(tick, clean);

        if (!isRetranslation) {
            String offline = offlineTranslate(clean, src, tgt);
            if (offline != null) {
                LOGGER.info("[CT] Offline: {} -> {}", clean, offline);
                if (tick >= 0) translatedSrc.put(tick, src);
                deliver(offline, src, mc);
                return;
            }
        }

        // Test mode sets and clears the loading flag in a row and delivers at once, so the spinner
        // never shows.
        if (testMode) {
            loading.put(line, true);
            String fake = clean + " [" + tgt.toUpperCase() + "]";
            loading.put(line, false);
            deliver(fake, src, mc);
            return;
        }

        loading.put(line, true);
        // Counts the cleaned text's length before sending, whether or not the server later
        // answers.
        charCount += clean.length();
        LOGGER.info("[CT] Enviando para servidor: {} ({} chars, total: {})", clean, clean.length(), charCount);

        PacketDistributor.sendToServer(new ChatTranslatorServer.TranslateRequestPacket(clean, src, tgt, line));

        // Clear the loading state if the server never answers this line's latest request
        final int request = ++requestCount;
        // Records this request as the row's newest so the timeout below can tell whether a later
        // request has replaced it.
        lastRequest.put(line, request);
        // Waits 10 seconds off the client thread, then goes back to it through execute before
        // touching shared state or chat.
        CompletableFuture.runAsync(() -> {
            try { Thread.sleep(10000); } catch (InterruptedException ignored) {}
            mc.execute(() -> {
                // Clears and reports only when the row is still loading and this is still its
                // newest request; a reply that already arrived leaves nothing to do.
                if (loading.getOrDefault(line, false) && lastRequest.get(line) == request) {
                    loading.put(line, false);
                    LOGGER.warn("[CT] Timeout: {}", clean);
                    sendInfo(mc, "§eTimeout — tente novamente.");
                }
            });
        });
    }

    /**
     * Called when the server blocks a text; the text does not name a row, so every loading flag is
     * cleared on the client thread.
     */
    public static void onFilterBlocked(String text) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            loading.replaceAll((k, v) -> false);
            sendInfo(mc, "§cMensagem bloqueada pelo filtro.");
        });
    }

    /**
     * Handles a server reply on the client thread: clears the row's loading flag, records the
     * source by the row's current tick and posts the result.
     */
    public static void onTranslationReceived(String original, String translated, String src, int line) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            loading.put(line, false);
            int tick = tickOf(line);
            if (tick >= 0) translatedSrc.put(tick, src);
            deliver(translated, src, mc);
        });
    }

    /**
     * Posts the result tagged EN→PT when the source is "en" and PT→EN otherwise; nothing happens
     * when there is no player.
     */
    private static void deliver(String result, String src, Minecraft mc) {
        if (mc.player == null) return;
        String flag = src.equals("en")
            ? "\u00a77[\u00a79EN\u2192PT\u00a77]\u00a7r "
            : "\u00a77[\u00a7aPT\u2192EN\u00a77]\u00a7r ";
        // Plays a short UI sound through reflection using the first three-parameter forUI found;
        // any failure is ignored, so the message is still posted.
        try {
            Class<?> se = Class.forName("net.minecraft.sounds.SoundEvents");
            Object xp   = se.getField("EXPERIENCE_ORB_PICKUP").get(null);
            Class<?> si = Class.forName("net.minecraft.client.resources.sounds.SimpleSoundInstance");
            for (var m : si.getMethods()) {
                if (m.getName().equals("forUI") && m.getParameterCount() == 3) {
                    Object snd = m.invoke(null, xp, 0.5f, 1.2f);
                    mc.getSoundManager().getClass()
                        .getMethod("play", Class.forName("net.minecraft.client.resources.sounds.SoundInstance"))
                        .invoke(mc.getSoundManager(), snd);
                    break;
                }
            }
        } catch (Exception ignored) {}
        // The message goes only to the local player's chat and is not sent to the server.
        mc.player.sendSystemMessage(Component.literal(flag + result));
    }
}
