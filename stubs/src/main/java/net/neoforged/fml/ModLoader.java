// Stand-in for NeoForge's mod loader (see README): loads the mods named in each META-INF/neoforge.mods.toml on
// the class path from the classes beside that file.
package net.neoforged.fml;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    private ModLoader() {}

    /**
     * Sets the dist, constructs each @Mod class whose id its metadata file names with a new mod bus, then
     * posts RegisterPayloadHandlersEvent on that bus.
     */
    public static void loadMods(Dist dist) throws Exception {
        FMLEnvironment.dist = dist;
        IEventBus modBus = BusBuilder.builder().build();
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Set<String> ids = new HashSet<>();
            try (InputStream in = toml.openStream()) {
                Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) ids.add(m.group(1));
            }
            for (String name : classesBeside(toml.toURI())) {
                Mod mod = Class.forName(name, false, loader).getAnnotation(Mod.class);
                if (mod == null || !ids.contains(mod.value())) continue;
                LOGGER.info("Loading mod {} ({}) on {}", mod.value(), name, dist);
                Class.forName(name, true, loader).getConstructor(IEventBus.class).newInstance(modBus);
            }
        }
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /** The classes in the folder tree or jar that holds META-INF. */
    private static List<String> classesBeside(URI toml) throws Exception {
        if (toml.getScheme().equals("jar")) FileSystems.newFileSystem(toml, Map.of());
        Path root = Paths.get(toml).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(p -> root.relativize(p).toString())
                    .filter(n -> n.endsWith(".class") && !n.endsWith("module-info.class"))
                    .map(n -> n.substring(0, n.length() - ".class".length()).replace('/', '.'))
                    .toList();
        }
    }
}
