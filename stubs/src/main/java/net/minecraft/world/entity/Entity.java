// Stand-in for Minecraft's Entity: identity, position, simple block collision, removal and save/load.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class Entity extends AttachmentHolder {
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    private static int nextId = 1;

    private final EntityType<?> type;
    private Level level;
    /**
     * Ids come from a plain static int here, not Minecraft's AtomicInteger counter.
     */
    private int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    public int tickCount;
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    public double fallDistance;
    private RemovalReason removalReason;
    private boolean shiftKeyDown;
    private Entity vehicle;
    private CompoundTag persistentData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    /** Host use: moves the entity to another level object (dimension change, respawn). */
    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    public void tick() {
        tickCount++;
    }

    public DamageSources damageSources() {
        return DamageSources.INSTANCE;
    }

    // ----- position and movement -----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    /** Moves by the given offset, stopping at full solid blocks one axis at a time (Y, then X, then Z). */
    public void move(MoverType moverType, Vec3 offset) {
        AABB box = getBoundingBox();
        double dy = level.clipAxis(box, 1, offset.y());
        box = box.move(0, dy, 0);
        double dx = level.clipAxis(box, 0, offset.x());
        box = box.move(dx, 0, 0);
        double dz = level.clipAxis(box, 2, offset.z());
        setPos(x + dx, y + dy, z + dz);
        boolean verticalHit = dy != offset.y();
        boolean landed = verticalHit && offset.y() < 0.0D;
        if (landed) {
            double fallen = fallDistance;
            fallDistance = 0.0D;
            if (fallen > 0.0D) {
                checkFallDamage(fallen);
            }
        } else if (dy < 0.0D) {
            fallDistance -= dy;
        }
        onGround = landed;
        if (verticalHit || dx != offset.x() || dz != offset.z()) {
            deltaMovement = new Vec3(dx != offset.x() ? 0.0D : deltaMovement.x(), verticalHit ? 0.0D : deltaMovement.y(),
                    dz != offset.z() ? 0.0D : deltaMovement.z());
        }
    }

    /** Called when landing after a fall; living entities take fall damage here. */
    protected void checkFallDamage(double fallen) {
    }

    // ----- state -----

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            if (level != null) {
                level.entityRemoved(this);
            }
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isCrouching() {
        // Crouching follows the shift key here, while Minecraft checks for the CROUCHING pose.
        return shiftKeyDown;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isInWater() {
        // Fluid contact is not tracked, so this and isInLava always give false, unlike Minecraft.
        return false;
    }

    public boolean isInLava() {
        return false;
    }

    /** NeoForge's per-entity custom data tag. */
    public CompoundTag getPersistentData() {
        // This tag is neither written by saveWithoutId nor read by load in this stub, whereas
        // NeoForge saves it with the entity.
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    // ----- saving -----

    /** Reads the entity from saved data; a mixin target, so it stays public and not final. */
    public void load(ValueInput input) {
        // Position is read from separate X, Y and Z keys and the UUID is not read, unlike
        // Minecraft's Entity.load, which reads a Pos list and the UUID.
        setPos(input.getDoubleOr("X", x), input.getDoubleOr("Y", y), input.getDoubleOr("Z", z));
        tickCount = input.getIntOr("TicksExisted", tickCount);
        fallDistance = input.getDoubleOr("FallDistance", 0.0D);
        onGround = input.getBooleanOr("OnGround", false);
        loadAttachments(input);
        readAdditionalSaveData(input);
    }

    public void saveWithoutId(ValueOutput output) {
        // No UUID is written and the position goes out as three separate doubles, unlike
        // Minecraft's Pos list.
        output.putDouble("X", x);
        output.putDouble("Y", y);
        output.putDouble("Z", z);
        output.putInt("TicksExisted", tickCount);
        output.putDouble("FallDistance", fallDistance);
        output.putBoolean("OnGround", onGround);
        saveAttachments(output);
        addAdditionalSaveData(output);
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type.toShortString() + " #" + id + " " + uuid + "]";
    }
}
