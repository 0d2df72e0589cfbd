/*
 * Runs the server side of a chat translation feature: clients send text with source and target
 * language codes, and the server answers with a translation from an HTTP translation API, a cached
 * answer, or a translation of a censored copy of the text. The static initializer loads the API
 * key, the translation cache and the filter word list from disk before any handler runs, and all
 * three are shared static state. Packet types are registered in onRegisterPackets. Handlers move
 * work to the game thread through enqueueWork, or to a background task for HTTP calls. Operators
 * can edit the filter or clear the cache by packet, and console commands set or check the key.
 */
package com.example.chattranslator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatTranslatorServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChatTranslatorServer.class);

    // Caminhos espalhados — cada parte em um lugar diferente
    private static final Path PART1 = Paths.get("config", "ct", "k1.dat");
    /**
     * The key is stored as three pieces in three directories. loadApiKey needs all three files to
     * exist and joins them in PART1, PART2, PART3 order.
     */
    private static final Path PART2 = Paths.get("logs", "ct", "k2.dat");
    private static final Path PART3 = Paths.get("world", "ct", "k3.dat");

    /**
     * Empty until a key is loaded or set. Callers treat a blank value as no key: handleRequest
     * skips the API call, and the display methods show a fixed message instead.
     */
    private static String apiKey = "";

    // URL da API; a propriedade chattranslator.apiUrl aponta para outro servidor
    private static final String API_URL = System.getProperty("chattranslator.apiUrl",
            "https://translation.googleapis.com/language/translate/v2");

    /**
     * Both files use a small hand-written JSON form: the cache is one flat object mapping strings
     * to strings, and the filter is a flat array of strings.
     */
    private static final Path CACHE_FILE  = Paths.get("config", "chattranslator_cache.json");
    private static final Path FILTER_FILE = Paths.get("config", "chattranslator_filter.json");

    /**
     * Keys come from cacheKey and values are translated text. Background HTTP tasks write to CACHE
     * while game-thread handlers read and clear it, which is why both stores are concurrent.
     * FILTER_WORDS holds lowercased words.
     */
    static final Map<String, String> CACHE = new ConcurrentHashMap<>();
    static final Set<String>         FILTER_WORDS = ConcurrentHashMap.newKeySet();

    static {
        // Runs once at class load, so the key, cache and filter are in memory before the first
        // packet arrives. Each loader logs and swallows its own errors, so a bad file does not
        // stop the class from loading.
        loadApiKey();
        loadCache();
        loadFilter();
    }

    // =========================================================================
    // Cache global
    // =========================================================================

    static String cacheKey(String text, String src, String tgt) {
        // Puts the language pair first, then the text lowercased and trimmed, so 'Hello ' and
        // 'hello' from en to pt share the key 'en:pt:hello'. addFilter depends on this layout when
        // it takes the text after the second colon.
        return src + ":" + tgt + ":" + text.toLowerCase().trim();
    }

    static void loadCache() {
        // Parses the format saveCache writes without a JSON library. It strips the outer braces,
        // splits the content into entries, and splits each entry at the first quote-colon-quote
        // sequence.
        try {
            if (!Files.exists(CACHE_FILE)) return;
            String json = Files.readString(CACHE_FILE, StandardCharsets.UTF_8).trim();
            if (json.length() < 2) return;
            json = json.substring(1, json.length() - 1).trim();
            if (json.isEmpty()) return;
            Pattern escape = Pattern.compile("\\\\(.)");
            // Splits only where a comma is directly followed by a quote. This separates
            // "a":"x","b":"y" into two entries while leaving a comma inside a value such as "x, y"
            // alone.
            for (String entry : json.split(",(?=\")")) {
                entry = entry.trim();
                int sep = entry.indexOf("\":\"");
                if (sep < 0) continue;
                // Drops the key's opening quote and undoes the two escapes that saveCache applies
                // to keys.
                String k = entry.substring(1, sep)
                        .replace("\\\"", "\"").replace("\\\\", "\\");
                // Drops the value's closing quote. Each backslash pair becomes its second
                // character, except \n, which becomes a newline; this matches saveCache's value
                // escaping. quoteReplacement stops a literal backslash or dollar sign from being
                // read as a group reference.
                String v = escape.matcher(entry.substring(sep + 3, entry.length() - 1))
                        .replaceAll(m -> m.group(1).equals("n") ? "\n" : Matcher.quoteReplacement(m.group(1)));
                CACHE.put(k, v);
            }
            LOGGER.info("[CT-Server] Cache carregado: {} entradas", CACHE.size());
        } catch (Exception e) {
            LOGGER.warn("[CT-Server] Erro ao carregar cache: {}", e.getMessage());
        }
    }

    /**
     * Synchronized so two background translation tasks that finish together do not write the file
     * at the same time. Each call rewrites the whole map. Backslashes are escaped before quotes so
     * the new escape backslashes are not doubled: a"b becomes a\"b.
     */
    static synchronized void saveCache() {
        try {
            Files.createDirectories(CACHE_FILE.getParent());
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<String, String> e : CACHE.entrySet()) {
                if (!first) sb.append(",");
                first = false;
                sb.append("\"")
                        .append(e.getKey().replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\":");
                // Only values encode newlines as \n, which loadCache turns back into newlines.
                // Keys skip this step.
                sb.append("\"")
                        .append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n"))
                        .append("\"");
            }
            sb.append("}");
            try (BufferedWriter w = Files.newBufferedWriter(CACHE_FILE, StandardCharsets.UTF_8)) { w.write(sb.toString()); }
            LOGGER.info("[CT-Server] Cache salvo: {} entradas", CACHE.size());
        } catch (Exception e) {
            LOGGER.error("[CT-Server] ERRO ao salvar cache: {}", e.getMessage());
        }
    }

    // =========================================================================
    // Filtro de palavras
    // =========================================================================

    static void loadFilter() {
        // Reads the array that saveFilter writes. It drops the brackets, splits on every comma,
        // removes all quotes from each item and lowercases it. Blank items are skipped, and loaded
        // words are added to whatever the set already holds.
        try {
            if (!Files.exists(FILTER_FILE)) return;
            String json = Files.readString(FILTER_FILE, StandardCharsets.UTF_8).trim();
            if (json.length() < 2) return;
            json = json.substring(1, json.length() - 1).trim();
            if (json.isEmpty()) return;
            for (String entry : json.split(",")) {
                String word = entry.trim().replace("\"", "").toLowerCase();
                if (!word.isBlank()) FILTER_WORDS.add(word);
            }
            LOGGER.info("[CT-Server] Filtro carregado: {} palavras", FILTER_WORDS.size());
        } catch (Exception e) {
            LOGGER.warn("[CT-Server] Erro ao carregar filtro: {}", e.getMessage());
        }
    }

    static void saveFilter() {
        // Rewrites the whole array from the current set. Every add, remove and clear calls it, so
        // the file follows memory.
        try {
            Files.createDirectories(FILTER_FILE.getParent());
            StringBuilder sb = new StringBuilder("[");
            boolean first = true;
            for (String w : FILTER_WORDS) {
                if (!first) sb.append(",");
                first = false;
                sb.append("\"").append(w.replace("\"", "\\\"")).append("\"");
            }
            sb.append("]");
            try (BufferedWriter bw = Files.newBufferedWriter(FILTER_FILE, StandardCharsets.UTF_8)) { bw.write(sb.toString()); }
            LOGGER.info("[CT-Server] Filtro salvo: {} palavras", FILTER_WORDS.size());
        } catch (Exception e) {
            LOGGER.error("[CT-Server] ERRO ao salvar filtro: {}", e.getMessage());
        }
    }

    static void addFilter(String word) {
        // Stores the word lowercased and trimmed, then saves the list. It then evicts every cache
        // entry whose source text or translation contains the word, so a later request cannot be
        // answered from an older uncensored translation. The cache file is rewritten only when at
        // least one entry was removed.
        if (word == null || word.isBlank()) return;
        String w = word.toLowerCase().trim();
        FILTER_WORDS.add(w);
        saveFilter();
        // Remove do cache todas as entradas que contenham a palavra
        int removed = 0;
        Iterator<Map.Entry<String, String>> it = CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            // Extrai o texto original da chave (formato: src:tgt:texto)
            String key = entry.getKey();
            // Finds the second colon; for the key 'en:pt:hello there' the text after it is 'hello
            // there'. A key without two colons is compared whole. The key text is already
            // lowercase, so only the value needs lowercasing before the contains check.
            int second = key.indexOf(":", key.indexOf(":") + 1);
            String text = second >= 0 ? key.substring(second + 1) : key;
            if (text.contains(w) || entry.getValue().toLowerCase().contains(w)) {
                // Removing through the iterator of a ConcurrentHashMap view writes through to
                // CACHE without throwing.
                it.remove();
                removed++;
            }
        }
        if (removed > 0) saveCache();
        LOGGER.info("[CT-Server] Filtro '{}' adicionado. {} entradas removidas do cache.", w, removed);
    }

    static void removeFilter(String word) {
        // Normalises the word the same way addFilter does. Cache entries evicted when the word was
        // added stay evicted. The log shows the word as it was given.
        if (word == null || word.isBlank()) return;
        FILTER_WORDS.remove(word.toLowerCase().trim());
        saveFilter();
        LOGGER.info("[CT-Server] Filtro '{}' removido.", word);
    }

    static boolean isFiltered(String text) {
        // Uses a substring match, not a whole-word match: with 'cat' filtered, 'concatenate' is
        // caught too. The text is lowercased to match the stored words.
        if (FILTER_WORDS.isEmpty()) return false;
        String lower = text.toLowerCase();
        for (String word : FILTER_WORDS) {
            if (lower.contains(word)) return true;
        }
        return false;
    }

    // =========================================================================
    // API Key
    // =========================================================================

    public static void saveApiKey(String key) {
        // Splits the key into thirds at len/3 and 2*len/3 and writes one piece per file. A
        // 40-character key cuts at 13 and 26, giving pieces of 13, 13 and 14 characters. apiKey is
        // set only after all three writes return, so an IOException leaves the key in memory
        // unchanged.
        if (key == null || key.isBlank()) { LOGGER.error("[CT-Server] Chave invalida."); return; }
        try {
            Files.createDirectories(PART1.getParent());
            Files.createDirectories(PART2.getParent());
            Files.createDirectories(PART3.getParent());

            int len  = key.length();
            int cut1 = len / 3;
            int cut2 = (len * 2) / 3;

            Files.writeString(PART1, key.substring(0, cut1),   StandardCharsets.UTF_8);
            Files.writeString(PART2, key.substring(cut1, cut2), StandardCharsets.UTF_8);
            Files.writeString(PART3, key.substring(cut2),       StandardCharsets.UTF_8);

            apiKey = key;
            LOGGER.info("[CT-Server] API key salva. Verificacao: {}", maskKey(key));
        } catch (IOException e) {
            LOGGER.error("[CT-Server] Erro ao salvar key: {}", e.getMessage());
        }
    }

    private static void loadApiKey() {
        try {
            // Needs all three files. Each piece is trimmed before joining, so whitespace around a
            // piece does not end up in the key.
            if (!Files.exists(PART1) || !Files.exists(PART2) || !Files.exists(PART3)) {
                LOGGER.warn("[CT-Server] Chave nao encontrada. Use: ct-setkey SUA_CHAVE");
                return;
            }
            apiKey = Files.readString(PART1, StandardCharsets.UTF_8).trim()
                    + Files.readString(PART2, StandardCharsets.UTF_8).trim()
                    + Files.readString(PART3, StandardCharsets.UTF_8).trim();
            LOGGER.info("[CT-Server] API key carregada. Verificacao: {}", maskKey(apiKey));
        } catch (Exception e) {
            LOGGER.error("[CT-Server] Erro ao carregar key: {}", e.getMessage());
        }
    }

    public static String maskKey(String key) {
        // Shows the first and last three characters, so 'abcdefghij' becomes 'abc*******hij'. Keys
        // shorter than 7 characters are fully masked, so the two visible ends never make up most
        // of the key.
        if (key == null || key.length() < 7) return "*******";
        return key.substring(0, 3) + "*******" + key.substring(key.length() - 3);
    }

    public static String getMaskedKey() {
        // The § prefixes are Minecraft formatting codes, so this string is for chat display. A
        // blank key gives a fixed message instead of a mask.
        if (apiKey.isBlank()) return "§cnao configurada";
        return "§f" + maskKey(apiKey);
    }

    // =========================================================================
    // Comandos do console
    // =========================================================================

    public static boolean handleConsoleCommand(String input) {
        // Returns true when the input was one of the ct- commands, even if it only printed usage,
        // and false for anything else, including null. ct-setkey is matched case-sensitively and
        // needs the trailing space, while ct-checkkey and ct-help ignore case.
        if (input == null) return false;
        String t = input.trim();

        if (t.startsWith("ct-setkey ")) {
            String key = t.substring("ct-setkey ".length()).trim();
            if (key.isBlank()) { LOGGER.warn("[CT-Server] Uso: ct-setkey SUA_CHAVE_API"); return true; }
            saveApiKey(key);
            return true;
        }
        if (t.equalsIgnoreCase("ct-checkkey")) {
            if (apiKey.isBlank()) LOGGER.warn("[CT-Server] Nenhuma chave. Use: ct-setkey SUA_CHAVE_API");
            else LOGGER.info("[CT-Server] Chave: {}", maskKey(apiKey));
            return true;
        }
        if (t.equalsIgnoreCase("ct-help")) {
            LOGGER.info("[CT-Server] ct-setkey <CHAVE> | ct-checkkey | ct-help");
            return true;
        }
        return false;
    }

    // =========================================================================
    // Packets
    // =========================================================================

    public record TranslateRequestPacket(String text, String src, String tgt, int line)
            implements CustomPacketPayload {
        /**
         * A client-to-server request. line is copied unchanged into the TranslateResponsePacket
         * sent back. The codec writes and reads the fields in the same order, so changing one side
         * without the other breaks the wire format.
         */
        public static final Type<TranslateRequestPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("chattranslator", "translate_request"));
        public static final StreamCodec<FriendlyByteBuf, TranslateRequestPacket> CODEC =
                StreamCodec.of(
                        (buf, p) -> { buf.writeUtf(p.text); buf.writeUtf(p.src); buf.writeUtf(p.tgt); buf.writeInt(p.line); },
                        buf -> new TranslateRequestPacket(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readInt())
                );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * A server-to-client answer. original is always the text as the client sent it, even when the
     * translation came from a censored copy.
     */
    public record TranslateResponsePacket(String original, String translated, String src, int line)
            implements CustomPacketPayload {
        public static final Type<TranslateResponsePacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("chattranslator", "translate_response"));
        public static final StreamCodec<FriendlyByteBuf, TranslateResponsePacket> CODEC =
                StreamCodec.of(
                        (buf, p) -> { buf.writeUtf(p.original); buf.writeUtf(p.translated); buf.writeUtf(p.src); buf.writeInt(p.line); },
                        buf -> new TranslateResponsePacket(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readInt())
                );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * handleFilterCommand acts on the actions "add", "remove" and "clear". Any other action is
     * ignored, and word is unused for "clear".
     */
    public record FilterCommandPacket(String action, String word) implements CustomPacketPayload {
        public static final Type<FilterCommandPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("chattranslator", "filter_command"));
        public static final StreamCodec<FriendlyByteBuf, FilterCommandPacket> CODEC =
                StreamCodec.of(
                        (buf, p) -> { buf.writeUtf(p.action); buf.writeUtf(p.word); },
                        buf -> new FilterCommandPacket(buf.readUtf(), buf.readUtf())
                );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Carries no data. The codec writes nothing and reads back a new instance.
     */
    public record ClearCachePacket() implements CustomPacketPayload {
        public static final Type<ClearCachePacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("chattranslator", "clear_cache"));
        public static final StreamCodec<FriendlyByteBuf, ClearCachePacket> CODEC =
                StreamCodec.of((buf, p) -> {}, buf -> new ClearCachePacket());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * A server-to-client notice whose text is passed to ChatTranslator.onFilterBlocked.
     */
    public record FilterBlockedPacket(String text) implements CustomPacketPayload {
        public static final Type<FilterBlockedPacket> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("chattranslator", "filter_blocked"));
        public static final StreamCodec<FriendlyByteBuf, FilterBlockedPacket> CODEC =
                StreamCodec.of(
                        (buf, p) -> buf.writeUtf(p.text),
                        buf -> new FilterBlockedPacket(buf.readUtf())
                );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // =========================================================================
    // Registro de handlers
    // =========================================================================

    @SubscribeEvent
    public static void onRegisterPackets(RegisterPayloadHandlersEvent event) {
        // Registers all five payloads under version "1". playToServer types are handled on the
        // server, and playToClient types on the client, so handleResponse and handleFilterBlocked
        // run client-side.
        PayloadRegistrar reg = event.registrar("1");
        reg.playToServer(TranslateRequestPacket.TYPE,  TranslateRequestPacket.CODEC,  ChatTranslatorServer::handleRequest);
        reg.playToClient(TranslateResponsePacket.TYPE, TranslateResponsePacket.CODEC, ChatTranslatorServer::handleResponse);
        reg.playToServer(FilterCommandPacket.TYPE,     FilterCommandPacket.CODEC,     ChatTranslatorServer::handleFilterCommand);
        reg.playToServer(ClearCachePacket.TYPE,        ClearCachePacket.CODEC,        ChatTranslatorServer::handleClearCache);
        reg.playToClient(FilterBlockedPacket.TYPE,     FilterBlockedPacket.CODEC,     ChatTranslatorServer::handleFilterBlocked);
    }

    /**
     * Takes one of three paths in order. Filtered text is censored and translated without touching
     * the cache. A cache hit is answered at once. Anything else is sent to the API in the
     * background, and the result is cached and saved. Without an API key, filtered and uncached
     * requests get no response.
     */
    private static void handleRequest(TranslateRequestPacket pkt, IPayloadContext ctx) {
        ServerPlayer player = (ServerPlayer) ctx.player();
        String text = pkt.text();
        String src  = pkt.src();
        String tgt  = pkt.tgt();
        int    line = pkt.line();

        // Verifica filtro antes de qualquer coisa
        if (isFiltered(text)) {
            // Censura cada palavra filtrada no texto
            String censored = text;
            // Replaces each occurrence of each filter word, ignoring case, with one # per
            // character: 'Bad day' with 'bad' filtered becomes '### day'. Pattern.quote keeps
            // words that contain regex characters literal.
            for (String word : FILTER_WORDS) {
                String hashes = "#".repeat(word.length());
                censored = censored.replaceAll("(?i)" + Pattern.quote(word), hashes);
            }
            LOGGER.info("[CT-Server] {} com palavra filtrada, censurando: {} -> {}", player.getName().getString(), text, censored);

            final String censoredFinal = censored;

            // Checked after censoring, so the censored text is already logged when a missing key
            // ends the request.
            if (apiKey.isBlank()) { LOGGER.error("[CT-Server] API key nao configurada!"); return; }

            // Runs the HTTP call on the common pool instead of the packet thread. The result is
            // never cached, so a later filter change applies to the next request for the same
            // text.
            CompletableFuture.runAsync(() -> {
                try {
                    String enc = URLEncoder.encode(censoredFinal, StandardCharsets.UTF_8);
                    // The key, text and languages go in the query string, each value URL-encoded.
                    // format=text asks the API for plain text instead of HTML.
                    String url = API_URL
                            + "?key=" + apiKey + "&q=" + enc
                            + "&source=" + URLEncoder.encode(src, StandardCharsets.UTF_8)
                            + "&target=" + URLEncoder.encode(tgt, StandardCharsets.UTF_8) + "&format=text";
                    HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setConnectTimeout(5000); conn.setReadTimeout(5000);
                    int status = conn.getResponseCode();
                    StringBuilder sb = new StringBuilder(); String ln;
                    // getErrorStream may return null, so an empty stream stands in and the reader
                    // still works. Lines are joined without separators before parsing.
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(Objects.requireNonNullElse(
                            status >= 400 ? conn.getErrorStream() : conn.getInputStream(), InputStream.nullInputStream()),
                            StandardCharsets.UTF_8))) {
                        while ((ln = br.readLine()) != null) sb.append(ln);
                    }
                    if (status >= 400) { LOGGER.error("[CT-Server] Erro HTTP {}: {}", status, sb); return; }
                    String result = parseTranslation(sb.toString());
                    LOGGER.info("[CT-Server] Censurado: {} -> {}", censoredFinal, result);
                    // Manda a traducao censurada para o cliente
                    ctx.enqueueWork(() -> PacketDistributor.sendToPlayer(player,
                            new TranslateResponsePacket(text, result, src, line)));
                } catch (Exception e) { LOGGER.error("[CT-Server] Erro na API (censurado): {}", e.getMessage()); }
            });
            return;
        }

        // Verifica cache global
        String cached = CACHE.get(cacheKey(text, src, tgt));
        if (cached != null) {
            LOGGER.info("[CT-Server] Cache hit para {}: {}", player.getName().getString(), text);
            ctx.enqueueWork(() -> PacketDistributor.sendToPlayer(player,
                    new TranslateResponsePacket(text, cached, src, line)));
            return;
        }

        if (apiKey.isBlank()) { LOGGER.error("[CT-Server] API key nao configurada!"); return; }
        LOGGER.info("[CT-Server] {} pediu: {} ({}->{})", player.getName().getString(), text, src, tgt);

        // This mirrors the censored path but sends the original text to the API.
        CompletableFuture.runAsync(() -> {
            try {
                String enc = URLEncoder.encode(text, StandardCharsets.UTF_8);
                String url = API_URL
                        + "?key=" + apiKey + "&q=" + enc
                        + "&source=" + URLEncoder.encode(src, StandardCharsets.UTF_8)
                        + "&target=" + URLEncoder.encode(tgt, StandardCharsets.UTF_8) + "&format=text";
                HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setConnectTimeout(5000); conn.setReadTimeout(5000);
                int status = conn.getResponseCode();
                StringBuilder sb = new StringBuilder(); String ln;
                try (BufferedReader br = new BufferedReader(new InputStreamReader(Objects.requireNonNullElse(
                        status >= 400 ? conn.getErrorStream() : conn.getInputStream(), InputStream.nullInputStream()),
                        StandardCharsets.UTF_8))) {
                    while ((ln = br.readLine()) != null) sb.append(ln);
                }
                if (status >= 400) { LOGGER.error("[CT-Server] Erro HTTP {}: {}", status, sb); return; }
                String result = parseTranslation(sb.toString());
                LOGGER.info("[CT-Server] {} -> {}", text, result);
                // Caches under the original text's key, then rewrites the whole file from this
                // background thread, which is why saveCache is synchronized. An empty parse result
                // is cached like any other.
                CACHE.put(cacheKey(text, src, tgt), result);
                saveCache();
                // The send is queued back onto the game thread instead of being done from the pool
                // thread.
                ctx.enqueueWork(() -> PacketDistributor.sendToPlayer(player,
                        new TranslateResponsePacket(text, result, src, line)));
            } catch (Exception e) { LOGGER.error("[CT-Server] Erro na API: {}", e.getMessage()); }
        });
    }

    private static void handleResponse(TranslateResponsePacket pkt, IPayloadContext ctx) {
        // Runs client-side and passes the reply to the client code on its main thread.
        ctx.enqueueWork(() ->
                ChatTranslator.onTranslationReceived(pkt.original(), pkt.translated(), pkt.src(), pkt.line()));
    }

    private static void handleFilterCommand(FilterCommandPacket pkt, IPayloadContext ctx) {
        // Requires permission level 2 before any work is queued. A player without it gets no
        // reply; the server only logs the attempt.
        ServerPlayer player = (ServerPlayer) ctx.player();
        // Só operadores podem usar o filtro
        if (!player.hasPermissions(2)) {
            LOGGER.warn("[CT-Server] {} sem permissao para filtro.", player.getName().getString());
            return;
        }
        ctx.enqueueWork(() -> {
            switch (pkt.action()) {
                case "add"    -> addFilter(pkt.word());
                case "remove" -> removeFilter(pkt.word());
                // Clears the words but leaves the cache as it is. Only addFilter evicts entries.
                case "clear"  -> {
                    int size = FILTER_WORDS.size();
                    FILTER_WORDS.clear();
                    saveFilter();
                    LOGGER.info("[CT-Server] Filtro limpo por {}. {} palavras removidas.", player.getName().getString(), size);
                }
                default -> { }
            }
        });
    }

    private static void handleClearCache(ClearCachePacket pkt, IPayloadContext ctx) {
        // Uses the same level-2 check as the filter command. saveCache then writes an empty
        // object, so the cleared state survives a restart.
        ServerPlayer player = (ServerPlayer) ctx.player();
        if (!player.hasPermissions(2)) {
            LOGGER.warn("[CT-Server] {} sem permissao para limpar cache.", player.getName().getString());
            return;
        }
        ctx.enqueueWork(() -> {
            int size = CACHE.size();
            CACHE.clear();
            saveCache();
            LOGGER.info("[CT-Server] Cache limpo por {}. {} entradas removidas.", player.getName().getString(), size);
        });
    }

    private static void handleFilterBlocked(FilterBlockedPacket pkt, IPayloadContext ctx) {
        // Runs client-side on the main thread.
        ctx.enqueueWork(() -> ChatTranslator.onFilterBlocked(pkt.text()));
    }

    private static String parseTranslation(String json) {
        // Finds the first translatedText field in the API's JSON reply by plain text search and
        // reads its string value. It returns an empty string when the field, its colon or its
        // opening quote is missing.
        int s = json.indexOf("translatedText");
        if (s < 0) return "";
        int colon = json.indexOf(":", s); if (colon < 0) return "";
        int quote1 = json.indexOf("\"", colon); if (quote1 < 0) return "";
        // O texto vai ate a primeira aspa nao escapada; os escapes JSON (aspas, barras, nova linha, unicode) sao desfeitos
        StringBuilder sb = new StringBuilder();
        for (int i = quote1 + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') return sb.toString();
            // A backslash that is the last character is kept as it is.
            if (c != '\\' || i + 1 >= json.length()) { sb.append(c); continue; }
            char e = json.charAt(++i);
            if (e == 'u' && i + 4 < json.length()) { sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; }
            else sb.append(e == 'n' ? '\n' : e);
        }
        // Reached only when no closing quote follows the value.
        return "";
    }
}
