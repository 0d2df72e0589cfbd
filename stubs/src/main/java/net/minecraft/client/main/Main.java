// Stand-in for the game's client start (see README): a GLFW window, the mod loaded as the loader would, the
// integrated server in this process, and the game loop driven by typed lines on standard input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.lwjgl.glfw.GLFW;

public final class Main {
    private static final int GUI_SCALE = 2;
    private static final int TICK_MS = 50;

    private Main() {}

    /** Options: --permission N (default 0) and --lang CODE (default en_us). */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        int permission = 0;
        String language = "en_us";
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--permission" -> permission = Integer.parseInt(value);
                case "--lang" -> language = value;
                // Any other option ends the start with an exception, unlike the game's client
                // start, which logs unrecognized arguments and goes on without them.
                default -> throw new IllegalArgumentException("Unknown option " + args[i] + "; options: --permission N, --lang CODE");
            }
        }

        Window window = new Window(854, 480, GUI_SCALE);
        Minecraft mc = new Minecraft(window, language);
        mc.player = new LocalPlayer("Player", permission);
        NetworkRegistry.localServerPlayer = new ServerPlayer("Player", permission);
        ModLoader.loadMods(Dist.CLIENT);
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));

        BlockingQueue<Optional<String>> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(Optional.of(line));
            } catch (Exception e) {
                System.err.println("Input ended: " + e);
            }
            input.add(Optional.empty());
        }, "Input");
        reader.setDaemon(true);
        reader.start();

        // One typed line a tick at most, so each chat message gets a tick of its own, except those of a "together" line.
        long waitUntil = 0;
        while (true) {
            GLFW.glfwPollEvents();
            mc.tick();
            // The fixed 50 ms sleep comes after each tick, so the rate falls below the game's 20
            // ticks a second by the time each pass takes; the game instead runs extra ticks to
            // catch up when it falls behind.
            Thread.sleep(TICK_MS);
            if (System.currentTimeMillis() < waitUntil) continue;
            Optional<String> line = input.poll();
            if (line == null) continue;
            if (line.isEmpty()) break;
            waitUntil = handle(mc, commands, line.get());
        }
        window.close();
        System.exit(0);
    }

    /** Acts on one typed line; returns the time until which the loop only ticks, or 0. */
    private static long handle(Minecraft mc, CommandDispatcher<CommandSourceStack> commands, String line) {
        String[] words = line.trim().split("\\s+");
        if (line.startsWith("/")) {
            try {
                commands.execute(line.substring(1));
            } catch (CommandSyntaxException e) {
                System.out.println("[COMMAND] " + e.getMessage() + ": " + line);
            }
        } else if (line.equals("open")) {
            mc.screen = new ChatScreen();
        } else if (line.equals("close")) {
            mc.screen = null;
        } else if (line.matches("scroll -?\\d+")) {
            mc.gui.getChat().scrollChat(Integer.parseInt(words[1]));
        } else if (line.startsWith("together ")) {
            for (String message : line.substring("together ".length()).split(" \\| ")) {
                mc.gui.getChat().addMessage(Component.literal(message));
            }
        } else if (line.matches("wait \\d+")) {
            return System.currentTimeMillis() + Long.parseLong(words[1]);
        } else if (line.matches("(mouse|click) \\d+ \\d+")) {
            int x = Integer.parseInt(words[1]), y = Integer.parseInt(words[2]);
            GLFW.glfwSetCursorPos(mc.getWindow().getWindow(), x * GUI_SCALE, y * GUI_SCALE);
            if (mc.screen == null) return 0;
            if (words[0].equals("click")) {
                ScreenEvent.MouseButtonPressed.Pre click = NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(mc.screen, x, y, 0));
                System.out.println("[CLICK] " + x + "," + y + (click.isCanceled() ? " cancelled" : " reached the screen"));
            }
            System.out.println("[FRAME] mouse " + x + "," + y);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(mc.screen, new GuiGraphics()));
        } else {
            mc.gui.getChat().addMessage(Component.literal(line));
        }
        return 0;
    }
}
