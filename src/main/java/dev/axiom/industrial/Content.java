/*
 * Loads item, block and process definitions from /axiom-content.json once, in the static
 * initializer, when the class is first used. Gson maps each array entry onto the record or
 * ProcessRecipe fields, then recipes are indexed by machine id with the axiom: prefix removed. Any
 * failure, including a missing resource, becomes ExceptionInInitializerError, so the class fails
 * to initialise.
 */
package dev.axiom.industrial;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Content definitions loaded from axiom-content.json. */
public final class Content {
  public record ItemDef(String id, String ru, String en) {}

  public record BlockDef(String id, String ru, String en, String kind, int tier) {}

  /**
   * These three lists stay mutable ArrayLists; only the per-machine lists in BY_MACHINE are made
   * immutable.
   */
  public static final List<ItemDef> ITEMS = new ArrayList<>();
  public static final List<BlockDef> BLOCKS = new ArrayList<>();
  public static final List<ProcessRecipe> PROCESSES = new ArrayList<>();
  private static final Map<String, List<ProcessRecipe>> BY_MACHINE = new HashMap<>();

  static {
    // requireNonNull turns a missing resource into a NullPointerException, which the catch below
    // wraps.
    try (Reader reader = new InputStreamReader(
        Objects.requireNonNull(Content.class.getResourceAsStream("/axiom-content.json")),
        StandardCharsets.UTF_8)) {
      JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
      Gson gson = new Gson();
      // The items, blocks and processes arrays must all exist, or the loop fails and
      // initialisation aborts.
      for (JsonElement element : root.getAsJsonArray("items"))
        ITEMS.add(gson.fromJson(element, ItemDef.class));
      for (JsonElement element : root.getAsJsonArray("blocks"))
        BLOCKS.add(gson.fromJson(element, BlockDef.class));
      for (JsonElement element : root.getAsJsonArray("processes"))
        PROCESSES.add(gson.fromJson(element, ProcessRecipe.class));
      // Group recipes by machine id, then make each list immutable.
      for (ProcessRecipe recipe : PROCESSES)
        BY_MACHINE
            .computeIfAbsent(recipe.machine().replace("axiom:", ""), ignored -> new ArrayList<>())
            .add(recipe);
      BY_MACHINE.replaceAll((ignored, recipes) -> List.copyOf(recipes));
    } catch (Exception ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  public static List<ProcessRecipe> recipes(String machine) {
    // Lookup strips the prefix the same way, so both spellings return the same list; an unknown
    // machine gets an empty immutable list.
    return BY_MACHINE.getOrDefault(machine.replace("axiom:", ""), List.of());
  }
}
