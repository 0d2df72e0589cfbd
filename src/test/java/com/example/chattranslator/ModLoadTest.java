/*
 * Loads the mod in-process for the client side and checks what it registers. It checks the payload
 * ids in each network direction and, after posting the client-command event to a fresh dispatcher,
 * the shape of the ct command tree.
 */
package com.example.chattranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ModLoadTest {
    @Test
    void loadingTheModRegistersItsPayloadsAndTheCtCommandTree() throws Exception {
        ModLoader.loadMods(Dist.CLIENT);
        // The sets must be equal, so an extra payload id fails just as a missing one does.
        assertEquals(Set.of("chattranslator:translate_request", "chattranslator:filter_command", "chattranslator:clear_cache"),
                NetworkRegistry.TO_SERVER.keySet().stream().map(Object::toString).collect(Collectors.toSet()));
        assertEquals(Set.of("chattranslator:translate_response", "chattranslator:filter_blocked"),
                NetworkRegistry.TO_CLIENT.keySet().stream().map(Object::toString).collect(Collectors.toSet()));

        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
        // Nodes that exist but run nothing themselves are incomplete; others are unknown.
        for (String node : new String[] { "ct", "ct testmode", "ct filter", "ct filter add", "ct filter remove" }) {
            // Each listed node exists but runs no command itself, so running it stops with
            // Incomplete command, whereas a node absent from the tree would give the Unknown
            // message.
            assertEquals("Incomplete command", assertThrows(CommandSyntaxException.class, () -> commands.execute(node)).getMessage());
        }
        // No child of ct accepts "nothing", which shows that no argument node directly under ct
        // takes an arbitrary word.
        assertTrue(assertThrows(CommandSyntaxException.class, () -> commands.execute("ct nothing")).getMessage().startsWith("Unknown"));
    }
}
