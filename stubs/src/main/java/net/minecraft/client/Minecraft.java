// Stand-in for Minecraft's Minecraft class (see README): the client's state and its game thread's task queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui();
    public final Font font = new Font();
    public LocalPlayer player;
    public Screen screen;

    private final Window window;
    private final LanguageManager languageManager;
    private final SoundManager soundManager = new SoundManager();
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Built on the game thread, which becomes the thread execute() runs tasks on. */
    public Minecraft(Window window, String language) {
        this.window = window;
        this.languageManager = new LanguageManager(language);
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    public LanguageManager getLanguageManager() { return languageManager; }

    public SoundManager getSoundManager() { return soundManager; }

    /** Runs the task at once on the game thread; from any other thread it waits for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) task.run(); else tasks.add(task);
    }

    /** One tick of the game loop: the gui tick advances and the queued tasks run. */
    public void tick() {
        gui.tick();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
