// Stand-in for Minecraft's InteractionResult: the outcome of using an item.
package net.minecraft.world;

public final class InteractionResult {
    public static final InteractionResult SUCCESS = new InteractionResult("SUCCESS", true);
    public static final InteractionResult CONSUME = new InteractionResult("CONSUME", true);
    public static final InteractionResult FAIL = new InteractionResult("FAIL", false);
    public static final InteractionResult PASS = new InteractionResult("PASS", false);

    private final String name;
    /**
     * The flag has no getter here, unlike Minecraft's consumesAction(), which is true for SUCCESS
     * and CONSUME.
     */
    private final boolean consumes;

    private InteractionResult(String name, boolean consumes) {
        this.name = name;
        this.consumes = consumes;
    }

    @Override
    public String toString() {
        return name;
    }
}
