// Stand-in for JEI IFocusGroup: members this mod calls, plain behaviour.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
