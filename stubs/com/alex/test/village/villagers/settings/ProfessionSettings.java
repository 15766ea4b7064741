// Stand-in for the host villages mod: ProfessionSettings (one villager's values for a schema, kept in its persistent data).
package com.alex.test.village.villagers.settings;

import com.alex.test.entity.NpcEntity;
import net.minecraft.nbt.CompoundTag;

public class ProfessionSettings {
    public static final String ROOT = "zentetra_settings";

    private final NpcEntity npc;
    private final SettingsSchema schema;

    private ProfessionSettings(NpcEntity npc, SettingsSchema schema) { this.npc = npc; this.schema = schema; }

    public static ProfessionSettings of(NpcEntity npc, SettingsSchema schema) { return new ProfessionSettings(npc, schema); }

    public SettingsSchema schema() { return schema; }

    private CompoundTag values() {
        CompoundTag root = npc.getPersistentData();
        if (!root.contains(ROOT)) root.put(ROOT, new CompoundTag());
        CompoundTag all = root.getCompound(ROOT);
        if (!all.contains(schema.id())) all.put(schema.id(), new CompoundTag());
        return all.getCompound(schema.id());
    }

    private int defaultOf(String id) {
        return schema.findRow(id).map(SettingsSchema.Row::defaultValue)
                .orElseThrow(() -> new IllegalArgumentException("no settings row " + id + " in " + schema.id()));
    }

    public boolean getBool(String id) {
        CompoundTag v = values();
        return v.contains(id) ? v.getInt(id) != 0 : defaultOf(id) != 0;
    }

    public int getInt(String id) {
        CompoundTag v = values();
        return v.contains(id) ? v.getInt(id) : defaultOf(id);
    }

    public void setBool(String id, boolean value) { defaultOf(id); values().putInt(id, value ? 1 : 0); }

    public void setInt(String id, int value) { defaultOf(id); values().putInt(id, value); }
}
