/*
 * Fabric mod initializer whose startup hook, onInitialize, runs no setup code.
 */
package pl.cyderia.deathtrace;

import net.fabricmc.api.ModInitializer;

public class DeathTrace implements ModInitializer {
    public static final String MOD_ID = "deathtrace";
    @Override
    public void onInitialize() {
    }
}
