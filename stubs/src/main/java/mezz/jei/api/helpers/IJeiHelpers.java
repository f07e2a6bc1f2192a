// Stand-in for JEI IJeiHelpers: members this mod calls, plain behaviour.
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
