// Stand-in for Forge EventPriority: members this mod calls, plain behaviour.
package net.minecraftforge.eventbus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
