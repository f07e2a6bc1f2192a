// Stand-in for JEI IRecipeSlotsView: members this mod calls, plain behaviour.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
