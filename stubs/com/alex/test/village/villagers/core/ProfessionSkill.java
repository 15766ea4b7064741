// Stand-in for the host villages mod: ProfessionSkill (a villager's saved level in one job).
package com.alex.test.village.villagers.core;

public record ProfessionSkill(Profession profession, int level) {
}
