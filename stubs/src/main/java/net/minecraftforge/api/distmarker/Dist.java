// Stand-in for Forge Dist: members this mod calls, plain behaviour.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
