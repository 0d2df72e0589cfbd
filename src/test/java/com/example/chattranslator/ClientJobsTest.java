/*
 * Drives the client through GameRun with typed lines, slash commands and mouse events, then checks
 * what it printed: chat lines, the fills and text of each drawn frame, and the config files left
 * in its folder. Every GameRun starts in a fresh temporary folder, so cache and filter files are
 * empty unless a test writes them first, and a second client() on the same GameRun reuses them.
 */
package com.example.chattranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The client jobs, typed into the stand-in client. The GUI is 427x240: chat row i spans y 191-9i to 200-9i, a
 * line's button starts 6 px after its text (6 px a character), and row 0's menu options are at y 170 and 184.
 */
class ClientJobsTest {
    /**
     * Splitting with limit -1 keeps trailing empty pieces, so the count is pieces minus one:
     * "a§xb§x" split on "§x" gives a, b and an empty piece, a count of 2. Quoting stops text like
     * "[SOUND] " from being read as a regex.
     */
    static int count(String text, String part) { return text.split(java.util.regex.Pattern.quote(part), -1).length - 1; }

    static String[] frames(String output) { return output.split("\\[FRAME\\]"); }

    @Test
    void helpAndAboutPrintTheirLinesIntoTheChat() throws Exception {
        String out = new GameRun().client("/ct help\n/ct about\n");
        assertTrue(out.contains("[CHAT] §b§lChat Translator §7— Como usar:"), out);
        assertTrue(out.contains("[CHAT] §b§lChat Translator §7para NeoForge 1.21.1"), out);
    }

    @Test
    void adminCommandsAnswerOnlyFromPermissionLevelTwo() throws Exception {
        String typed = "/ct testmode on\n/ct status\n/ct chars\n/ct checkkey\n";
        // At level 1 each of the four commands must be refused, so the count equals the number of
        // typed lines.
        assertEquals(4, count(new GameRun().client(typed, "--permission", "1"), "§cSem permissao."));
        String op = new GameRun().client(typed, "--permission", "2");
        assertEquals(0, count(op, "Sem permissao."), op);
        for (String line : new String[] { "Modo teste §aativado", "Modo teste: §aON", "Cache servidor: §a0 entradas",
                "Filtro: §a0 palavras", "Caracteres usados na API: §f0", "API Key: §cnao configurada" }) {
            assertTrue(op.contains(line), line + " in " + op);
        }
    }

    @Test
    void clearCacheEmptiesTheServerCacheAndItsFile() throws Exception {
        GameRun game = new GameRun();
        game.write("config/chattranslator_cache.json", "{\"en:pt:good night\":\"boa noite\"}");
        String out = game.client("/ct clearcache\n/ct status\n", "--permission", "2");
        assertTrue(out.contains("Cache limpo por Player. 1 entradas removidas."), out);
        assertTrue(out.contains("Cache servidor: §a0 entradas"), out);
        assertEquals("{}", game.read("config/chattranslator_cache.json"));
    }

    @Test
    void filterCommandsChangeTheServerFilterAndDropCachedEntriesWithTheWord() throws Exception {
        GameRun game = new GameRun();
        game.write("config/chattranslator_cache.json", "{\"en:pt:damn it\":\"droga\",\"en:pt:hello there\":\"olá\"}");
        // Words are stored lower-cased (Damn becomes damn), and heck is added then removed. Adding
        // damn also drops the cached "damn it" entry, while "hello there" stays.
        String out = game.client("/ct filter add Damn\n/ct filter add heck\n/ct filter remove heck\n/ct filter list\n",
                "--permission", "2");
        assertTrue(out.contains("Palavras §7(1): §fdamn"), out);
        assertEquals("[\"damn\"]", game.read("config/chattranslator_filter.json"));
        assertEquals("{\"en:pt:hello there\":\"olá\"}", game.read("config/chattranslator_cache.json"));

        out = game.client("/ct filter clear\n/ct filter list\n", "--permission", "2");
        assertTrue(out.contains("Filtro limpo por Player. 1 palavras removidas."), out);
        assertTrue(out.contains("Nenhuma palavra filtrada."), out);
        assertEquals("[]", game.read("config/chattranslator_filter.json"));
    }

    @Test
    void pointingAtALineHighlightsEveryRowOfItsMessageAndDrawsTheButton() throws Exception {
        // The 12 words make 60 characters, or 360 px, which is wider than the 320-px chat, so the
        // message wraps into rows 0 and 1. "short line" stays on row 2 (y 173-182) and must not be
        // highlighted.
        String typed = "short line\n" + "word ".repeat(12) + "\nopen\nmouse 10 195\n";
        String frame = frames(new GameRun().client(typed))[1];
        assertTrue(frame.contains("fill 2,191 to 322,200 #44FFFF00"), frame);
        assertTrue(frame.contains("fill 2,182 to 322,191 #44FFFF00"), frame);
        assertFalse(frame.contains("fill 2,173 to 322,182"), frame);
        assertTrue(frame.contains("#FFAAAAAA word word"), frame);
        assertTrue(frame.contains("⇄ Translate"), frame);
        assertTrue(frames(new GameRun().client(typed, "--lang", "pt_br"))[1].contains("⇄ Traduzir"));
    }

    @Test
    void onlyTheRowsTheOpenChatShowsCanBePointedAt() throws Exception {
        StringBuilder typed = new StringBuilder();
        for (int i = 1; i <= 21; i++) typed.append("message ").append(i).append('\n');
        // 23 rows, scrolled up by one: rows 1-20 are shown, row 0 is below the chat and rows 21-22 above it.
        typed.append("word ".repeat(12)).append("\nopen\nscroll 1\nmouse 10 205\nmouse 10 5\nmouse 10 195\n");
        // Frame 1 has the pointer at y 205, below the lowest shown slot, and frame 2 has it at y
        // 5, above the top one, so neither may highlight. At y 195 the bottom slot holds row 1,
        // which is highlighted, while its partner row 0 is hidden, so nothing is drawn at y
        // 200-209.
        String[] frames = frames(new GameRun().client(typed.toString()));
        assertFalse(frames[1].contains("#44FFFF00"), frames[1]);
        assertFalse(frames[2].contains("#44FFFF00"), frames[2]);
        assertTrue(frames[3].contains("fill 2,191 to 322,200 #44FFFF00"), frames[3]);
        assertFalse(frames[3].contains("fill 2,200 to 322,209"), frames[3]);
    }

    @Test
    void messagesArrivingInOneTickAreToldApart() throws Exception {
        // Both messages come in one tick, so they share a tick and only their row ends tell them
        // apart. "good evening friends" is row 0 and "hi" is row 1 (y 182-191), and y 186 must
        // highlight only the "hi" row.
        String out = new GameRun().client("together hi | good evening friends\nopen\nmouse 10 186\n"
                + "click 30 186\nclick 60 165\n");
        String frame = frames(out)[1];
        assertTrue(frame.contains("#FFAAAAAA hi\n") && frame.contains("fill 2,182 to 322,191 #44FFFF00"), frame);
        assertFalse(frame.contains("fill 2,191 to 322,200"), frame);
        assertTrue(out.contains("[CHAT] §7[§9EN→PT§7]§r oi"), out);
    }

    @Test
    void clickingTheButtonOpensTheMenuAndAClickElsewhereClosesIt() throws Exception {
        String[] frames = frames(new GameRun().client("hello\nopen\nmouse 46 195\nclick 46 195\nclick 400 20\n"));
        // The click on the button is cancelled, so the chat screen never sees it. The later click
        // at 400,20, away from the menu, passes on to the screen, and the menu is gone by the next
        // frame.
        assertTrue(frames[1].contains("[CLICK] 46,195 cancelled"), frames[1]);
        assertTrue(frames[2].contains("\"hello\"") && frames[2].contains("EN → PT   English to Portuguese")
                && frames[2].contains("PT → EN   Portuguese to English"), frames[2]);
        assertTrue(frames[2].contains("[CLICK] 400,20 reached the screen"), frames[2]);
        assertFalse(frames[3].contains("EN → PT"), frames[3]);
    }

    @Test
    void dictionaryAndSlangHitsAreShownAtOnceWithTheirTagAndSound() throws Exception {
        // y 175 picks row 0's first option (EN → PT) and y 190 its second (PT → EN). "vlw" and
        // "lol" are shorter than "hello", so their buttons are reached at x 30 rather than 46.
        String out = new GameRun().client("hello\nopen\nmouse 46 195\nclick 46 195\nclick 60 175\n"
                + "vlw\nmouse 30 195\nclick 30 195\nclick 60 190\n" + "lol\nmouse 30 195\nclick 30 195\nclick 60 175\n");
        assertTrue(out.contains("[CHAT] §7[§9EN→PT§7]§r olá"), out);
        assertTrue(out.contains("[CHAT] §7[§aPT→EN§7]§r thanks"), out);
        assertTrue(out.contains("[CHAT] §7[§9EN→PT§7]§r kkk"), out);
        assertEquals(3, count(out, "[SOUND] "), out);
    }

    @Test
    void testModeAppendsTheTargetLanguageWithoutAskingTheServer() throws Exception {
        String out = new GameRun().client("/ct testmode on\ngood evening friends\n" + GameRun.TRANSLATE, "--permission", "2");
        assertTrue(out.contains("[CHAT] §7[§9EN→PT§7]§r good evening friends [PT]"), out);
        assertFalse(out.contains("Enviando para servidor"), out);
    }

    @Test
    void otherTextGoesToTheServerWithASpinnerAndTimesOutWithNoAnswer() throws Exception {
        // With no key file the server logs that the API key is missing and sends no answer. The
        // extra mouse move over row 0 draws a frame while the request is pending, and the 8500 ms
        // wait must outlast the client's timeout.
        String out = new GameRun().client("good evening friends\n" + GameRun.TRANSLATE + "mouse 130 195\nwait 8500\n");
        assertTrue(out.contains("Enviando para servidor: good evening friends"), out);
        assertTrue(out.contains("[CT-Server] API key nao configurada!"), out);
        assertTrue(out.contains("Translating..."), out);
        assertTrue(out.contains("[CHAT] §7[§bChatTranslator§7]§r §eTimeout — tente novamente."), out);
    }

    @Test
    void aTranslatedLineIsTranslatedAgainWithoutItsTag() throws Exception {
        String out = new GameRun().client("hello\nopen\nmouse 46 195\nclick 46 195\nclick 60 175\n"
                + "mouse 80 195\nclick 80 195\nclick 100 190\n");
        // The new row 0 reads "[EN→PT] olá", which is 11 visible characters or 66 px, so its
        // button is at x 80. y 190 picks PT → EN, and the log shows that only "olá" was looked up.
        assertTrue(out.contains("[CT] Offline: olá -> hello"), out);
        assertTrue(out.contains("[CHAT] §7[§aPT→EN§7]§r hello"), out);
    }
}
