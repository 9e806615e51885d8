package net.minecraft;

/**
 * Stand-in for the game's BlockHitResult: a hit, or a miss, on a block.
 */
public class class_3965 extends class_239 {
    private final class_2338 blockPos;

    public class_3965(class_240 type, class_2338 blockPos) {
        super(type);
        this.blockPos = blockPos;
    }

    public class_2338 method_17777() {
        return blockPos;
    }
}
