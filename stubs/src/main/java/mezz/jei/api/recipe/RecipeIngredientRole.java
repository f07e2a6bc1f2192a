// Stand-in for JEI RecipeIngredientRole: members this mod calls, plain behaviour.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT
}
