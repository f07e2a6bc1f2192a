// Stand-in for JEI IFocus: members this mod calls, plain behaviour.
package mezz.jei.api.recipe;

public interface IFocus<V> {
}
