/*
 * Record for one machine recipe: its machine, output with count, ticks, fe and ingredient amounts
 * keyed by id.
 */
package dev.axiom.industrial;

import java.util.Map;

public record ProcessRecipe(String id, String machine, String output, int count, int ticks, int fe, Map<String,Integer> ingredients) {}
