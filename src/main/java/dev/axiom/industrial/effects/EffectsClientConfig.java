/*
 * Builds a Forge client config spec in one static block. Each effects option is defined inside the
 * industrialEffects section, and the value handles are kept as public constants for other code to
 * read.
 */
package dev.axiom.industrial.effects;

import net.minecraftforge.common.ForgeConfigSpec;

/// Effects are client presentation and therefore live in the normal client config.
public final class EffectsClientConfig{
 public static final ForgeConfigSpec SPEC;
 /**
  * Config keys differ from field names in places: ANIMATIONS is stored as structureAnimations.
  */
 public static final ForgeConfigSpec.BooleanValue ANIMATIONS,ASSEMBLED_MODELS,INDUSTRIAL_SOUNDS,TRANSPORT_SOUNDS,EXHAUST_PARTICLES;public static final ForgeConfigSpec.DoubleValue SOUND_VOLUME,TRANSPORT_VOLUME;
 /**
  * Defaults and ranges: assemblyDistance 96 in 32–128, effectDistance 64 in 16–96, soundDistance
  * 20 in 4–48, and maxSoundSources 3 in 1–6.
  */
 public static final ForgeConfigSpec.IntValue MAX_SOUND_SOURCES,EFFECT_DISTANCE,SOUND_DISTANCE,ASSEMBLY_DISTANCE;
 static{ForgeConfigSpec.Builder b=new ForgeConfigSpec.Builder();b.push("industrialEffects");
ASSEMBLED_MODELS=b.comment("Replace completed structural shells with full-size mechanical models. Disable to inspect the original building blocks; never changes the server structure.").define("assembledModels",true);ASSEMBLY_DISTANCE=b.comment("Distance from the assembly bounds for complete models. Distant or unloaded assemblies retain their ordinary blocks.").defineInRange("assemblyDistance",96,32,128);
ANIMATIONS=b.comment("Animate working surfaces inside assembled plants and machines.").define("structureAnimations",true);
  // Both volume multipliers default to 0.5 and are bounded to 0–1.
  INDUSTRIAL_SOUNDS=b.comment("Play original positional machinery ambience. Also respects Minecraft's Blocks volume.").define("industrialSounds",true);SOUND_VOLUME=b.comment("Additional industrial ambience volume multiplier.").defineInRange("soundVolume",.5,0,1);
  MAX_SOUND_SOURCES=b.comment("Maximum concurrent industrial ambience sources near the player.").defineInRange("maxSoundSources",3,1,6);
  EFFECT_DISTANCE=b.comment("Maximum distance for structural surfaces only. Does not load chunks or increase sound range.").defineInRange("effectDistance",64,16,96);SOUND_DISTANCE=b.comment("Independent maximum machinery/vehicle sound radius in blocks. Quadratic fade reaches silence at this boundary.").defineInRange("soundDistance",20,4,48);
 TRANSPORT_SOUNDS=b.comment("Quiet positional engine/rolling loops. Respects the Minecraft Blocks volume slider.").define("transportSounds",true);TRANSPORT_VOLUME=b.comment("Additional vehicle engine volume multiplier; engine output is normalized independently.").defineInRange("transportVolume",.5,0,1);
EXHAUST_PARTICLES=b.comment("Small puffs from real exhaust outlets while the engine runs; respects particle settings.").define("exhaustParticles",true);
 // pop must come before build so the section closes, which places every define above inside
 // industrialEffects.
 b.pop();SPEC=b.build();}private EffectsClientConfig(){}}
