/*
 * Types console commands into the server and checks the saved key files and the masked log lines.
 * It also checks that the key survives a restart for both the server and the client. Each GameRun
 * is a new folder, so a test starts with no key unless it saves one.
 */
package com.example.chattranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The console commands, typed into the stand-in dedicated server. */
class ServerConsoleTest {
    /**
     * With 12 characters the three saved parts are 4 characters each, and the masked form shows
     * only abc and jkl.
     */
    static final String KEY = "abcdefghijkl";

    @Test
    void setKeySavesTheKeyInThreePartsAndLogsItMasked() throws Exception {
        GameRun game = new GameRun();
        String out = game.server("ct-setkey " + KEY + "\n");
        assertEquals("abcd", game.read("config/ct/k1.dat"));
        assertEquals("efgh", game.read("logs/ct/k2.dat"));
        assertEquals("ijkl", game.read("world/ct/k3.dat"));
        assertTrue(out.contains("[CT-Server] API key salva. Verificacao: abc*******jkl"), out);
        // The full key must never appear anywhere in the output.
        assertFalse(out.contains(KEY), out);
    }

    @Test
    void checkKeySaysWhenNoKeyIsSetAndShowsTheKeyMasked() throws Exception {
        String out = new GameRun().server("ct-checkkey\nct-setkey " + KEY + "\nct-checkkey\n");
        assertTrue(out.contains("[CT-Server] Nenhuma chave. Use: ct-setkey SUA_CHAVE_API"), out);
        assertTrue(out.contains("[CT-Server] Chave: abc*******jkl"), out);
    }

    @Test
    void helpListsTheConsoleCommands() throws Exception {
        assertTrue(new GameRun().server("ct-help\n").contains("[CT-Server] ct-setkey <CHAVE> | ct-checkkey | ct-help"));
    }

    @Test
    void theKeyIsLoadedFromItsPartsAtTheNextStartOfServerOrClient() throws Exception {
        GameRun game = new GameRun();
        // All three runs share one folder, so the later server and client starts find the parts
        // saved here.
        game.server("ct-setkey " + KEY + "\n");
        String server = game.server("ct-checkkey\n");
        assertTrue(server.contains("API key carregada. Verificacao: abc*******jkl"), server);
        assertTrue(server.contains("[CT-Server] Chave: abc*******jkl"), server);
        String client = game.client("/ct checkkey\n", "--permission", "2");
        assertTrue(client.contains("[CHAT] §7[§bChatTranslator§7]§r §eAPI Key: §fabc*******jkl"), client);
    }
}
