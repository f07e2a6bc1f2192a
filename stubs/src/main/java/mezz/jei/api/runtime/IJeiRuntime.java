// Stand-in for JEI IJeiRuntime: members this mod calls, plain behaviour.
package mezz.jei.api.runtime;

public interface IJeiRuntime {
    IRecipesGui getRecipesGui();
}
