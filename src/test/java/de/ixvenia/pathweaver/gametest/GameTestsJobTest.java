/*
 * The mod's game tests, registered through TEST_FUNCTIONS and RegisterGameTestsEvent, run
 * in the stand-in host as the game's test command runs them.
 */
package de.ixvenia.pathweaver.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixvenia.pathweaver.TestGame;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.host.GameTests;
import standin.host.Host;

class GameTestsJobTest {
    @Test
    void registeredGameTestsPass() {
        try (Host host = TestGame.start(false)) {
            List<GameTests.Result> results = GameTests.runAll(host.server());
            results.forEach(result -> System.out.println("game test " + result));
            assertEquals(List.of("runtime_contract", "handbook_opens_both_hands"),
                    results.stream().map(result -> result.id().getPath()).toList());
            results.forEach(result -> assertTrue(result.passed(), result.id() + ": " + result.message()));
        }
    }
}
