// Stand-in for the sibling mod b7_core's ClientBrawlingAttackController: the client's light (brawling) attack in progress.
package de.ixvenia.dtccore.client;

public final class ClientBrawlingAttackController {
    private static boolean attacking;
    private static int cancellations;

    private ClientBrawlingAttackController() {
    }

    /** A heavy attack takes over: any light attack in progress stops. */
    public static void cancelForHeavyAttack() {
        if (attacking) {
            cancellations++;
        }
        attacking = false;
    }
}
