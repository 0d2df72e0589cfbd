// Stand-in for the game's dedicated-server start (see README): the mod loaded as the loader would, and the
// process kept up until the threads the mod started, its console reader among them, end.
package net.minecraft.server;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

import org.slf4j.LoggerFactory;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        LoggerFactory.getLogger(Main.class).info("Done: the server is up until its console input ends");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join();
        }
    }
}
