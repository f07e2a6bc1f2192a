// Stand-in for JEI IRecipeSlotView: members this mod calls, plain behaviour.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotView {
}
