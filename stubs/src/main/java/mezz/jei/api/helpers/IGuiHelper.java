// Stand-in for JEI IGuiHelper: members this mod calls, plain behaviour.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;

public interface IGuiHelper {
    IDrawable createBlankDrawable(int width, int height);
}
