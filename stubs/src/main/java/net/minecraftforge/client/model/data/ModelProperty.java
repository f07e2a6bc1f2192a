// Stand-in for Forge net.minecraftforge.client.model.data.ModelProperty: members this mod calls, plain behaviour.
package net.minecraftforge.client.model.data;

/** A key into {@link ModelData}; compared by identity. */
public class ModelProperty<T> {
}
