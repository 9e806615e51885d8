package com.example.mathiasfabric;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MathiasFabricClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("mathiasfabric");

    /**
     * The current world's dimension id, e.g. "minecraft:the_nether". With no world this is
     * "minecraft:overworld", the same default a saved emitter without a dimension gets.
     */
    public static String currentDimensionKey() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) return "minecraft:overworld";
        return client.field_1687.method_27983().method_29177().toString();
    }

    @Override
    public void onInitializeClient() {
    }
}
