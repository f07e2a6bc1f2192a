// Stand-in for JEI IDrawable: members this mod calls, plain behaviour.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
    int getWidth();

    int getHeight();
}
