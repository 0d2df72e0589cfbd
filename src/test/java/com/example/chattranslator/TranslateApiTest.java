/*
 * Starts a local HTTP translation endpoint once for the class and points each game at it through a
 * system property, with the key saved in parts. The tests then check the answers, the cache file,
 * filtering and HTTP errors. Answers here carry a "(pt) " prefix, which marks text that came
 * through the endpoint.
 */
package com.example.chattranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.translate.TranslateApiServer;

/** Lines outside the dictionaries, translated through the API stand-in on this machine. */
class TranslateApiTest {
    static final String KEY = "test-key-0123";
    static HttpServer api;

    @BeforeAll
    static void startApi() throws Exception { api = TranslateApiServer.start(0, KEY); }

    @AfterAll
    static void stopApi() { api.stop(0); }

    static GameRun game(String key) throws Exception {
        GameRun game = new GameRun();
        game.writeKey(key);
        game.jvmOptions.add("-Dchattranslator.apiUrl=http://127.0.0.1:" + api.getAddress().getPort() + TranslateApiServer.PATH);
        return game;
    }

    @Test
    void theAnswerIsShownWithItsTagAndCached() throws Exception {
        GameRun game = game(KEY);
        // The quotes, ampersand and angle brackets must come back unchanged, and the cache file
        // stores them JSON-escaped.
        String out = game.client("say \"hi\" & <go>!!\n" + GameRun.TRANSLATE);
        assertTrue(out.contains("[CHAT] §7[§9EN→PT§7]§r (pt) say \"hi\" & <go>!!"), out);
        assertEquals("{\"en:pt:say \\\"hi\\\" & <go>!!\":\"(pt) say \\\"hi\\\" & <go>!!\"}",
                game.read("config/chattranslator_cache.json"));
    }

    @Test
    void theSameTextComesFromTheCacheAlsoAfterARestart() throws Exception {
        GameRun game = game(KEY);
        String first = game.client("good evening friends\n" + GameRun.TRANSLATE + "good evening friends\n" + GameRun.TRANSLATE);
        // The second request for the same text is answered from the server cache, so the endpoint
        // is asked only once.
        assertEquals(1, ClientJobsTest.count(first, "Player pediu:"), first);
        assertTrue(first.contains("Cache hit para Player: good evening friends"), first);

        // This is a new process that finds the cache file on disk. The mixed-case text matches the
        // lower-cased entry, so the answer comes with no request to the endpoint.
        String restarted = game.client("Good Evening Friends\n" + GameRun.TRANSLATE);
        assertFalse(restarted.contains("pediu:"), restarted);
        assertTrue(restarted.contains("[CHAT] §7[§9EN→PT§7]§r (pt) good evening friends"), restarted);
    }

    @Test
    void aFilteredWordGoesOutCensoredAndIsNotCached() throws Exception {
        GameRun game = game(KEY);
        game.write("config/chattranslator_filter.json", "[\"evening\"]");
        String out = game.client("good evening friends\n" + GameRun.TRANSLATE);
        // Each letter of the filtered word becomes #, seven for "evening", and no cache file is
        // written at all.
        assertTrue(out.contains("[CHAT] §7[§9EN→PT§7]§r (pt) good ####### friends"), out);
        assertFalse(Files.exists(game.dir.resolve("config/chattranslator_cache.json")));
    }

    @Test
    void anHttpErrorIsLoggedWithItsStatusAndTheClientTimesOut() throws Exception {
        // A wrong key makes the endpoint answer 400, which the server logs, and with no answer the
        // client times out.
        String out = game("not-the-key").client("good evening friends\n" + GameRun.TRANSLATE + "wait 9000\n");
        assertTrue(out.contains("[CT-Server] Erro HTTP 400: {\"error\""), out);
        assertTrue(out.contains("§eTimeout — tente novamente."), out);
    }
}
