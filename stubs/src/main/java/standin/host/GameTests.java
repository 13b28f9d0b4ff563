// Host runtime (no Minecraft counterpart): collects the mods' game tests and runs each on the stand-in server.
package standin.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

public final class GameTests {
    public record Result(Identifier id, boolean passed, String message, long ticks) {
    }

    private GameTests() {
    }

    /** Posts RegisterGameTestsEvent on the mod buses and returns what was registered. */
    public static Map<Identifier, GameTestInstance> collect() {
        RegisterGameTestsEvent event = new RegisterGameTestsEvent();
        ModLoader.postModBus(event);
        return event.tests();
    }

    public static List<Result> runAll(MinecraftServer server) {
        List<Result> results = new ArrayList<>();
        int index = 0;
        for (Map.Entry<Identifier, GameTestInstance> test : collect().entrySet()) {
            results.add(run(server, test.getKey(), test.getValue(), new BlockPos(index++ * 64, 100, 0)));
        }
        return results;
    }

    /**
     * Sets the environment up, runs the test function at tick 0, then ticks the server and the
     * helper's callbacks until the test succeeds, fails or reaches its tick limit.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Result run(MinecraftServer server, Identifier id, GameTestInstance test, BlockPos origin) {
        GameTestHelper helper = new GameTestHelper(server, origin);
        TestEnvironmentDefinition environment = test.info().environment().value();
        Object saved = environment.setup(server.overworld());
        long tick = 0;
        try {
            try {
                test.run(helper);
            } catch (GameTestAssertException e) {
                helper.failWith(e.getMessage());
            }
            int maxTicks = test.info().maxTicks();
            while (!helper.succeeded() && helper.failure() == null && tick < maxTicks) {
                tick++;
                server.tick();
                helper.runTick(tick);
            }
        } catch (RuntimeException | LinkageError | AssertionError e) {
            helper.failWith(e.toString());
        } finally {
            helper.cleanUp();
            environment.teardown(server.overworld(), saved);
        }
        if (helper.succeeded()) {
            return new Result(id, true, "passed", tick);
        }
        String message = helper.failure() != null ? helper.failure() : "timed out after " + tick + " ticks";
        return new Result(id, false, message, tick);
    }
}
