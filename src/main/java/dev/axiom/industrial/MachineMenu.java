/*
 * Builds the container menu for a machine. It lays out the machine's item slots, then the player's
 * inventory, and registers a ContainerData of 139 integers. On one side of the
 * `m_58904_().f_46443_` flag, the data reads values from the machine, the input page and the
 * exercise session; on the other it returns values received through `m_8050_`. Button clicks are
 * routed to the exercise session, to the page switch or to `machine.button`, and every click is
 * checked against `m_6875_` first. That check requires the player to stay near the access block,
 * which is either the machine itself or a console whose controller is this machine.
 */
package dev.axiom.industrial;

import dev.axiom.industrial.engineering.StationExercises;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

public class MachineMenu extends AbstractContainerMenu {
    private record Opening(BlockPos machine, BlockPos access) {}

    private static Opening read(FriendlyByteBuf buf) {
        BlockPos machinePos = buf.m_130135_();
        // The access block position is optional; without it the menu is treated as opened at the machine itself.
        return new Opening(machinePos, buf.readableBytes() >= 8 ? buf.m_130135_() : machinePos);
    }

    public MachineMenu(int id, Inventory player, FriendlyByteBuf buf) {
        this(id, player, read(buf));
    }

    private MachineMenu(int id, Inventory player, Opening opening) {
        // Resolves the machine from the decoded position and casts it. A null result is rejected
        // with "Machine block is missing" by `requireNonNull` in the main constructor.
        this(id, player, (MachineEntity)player.f_35978_.m_9236_().m_7702_(opening.machine()), opening.access());
    }

    public MachineMenu(int id, Inventory player, MachineEntity machine) {
        this(id, player, machine, machine.m_58899_());
    }

    // Block through which the menu was opened: either the machine itself or a linked control console.
    private final BlockPos accessPos;
    public final MachineEntity machine; private final ContainerData data;
    private final StationExercises.Session exercise;
    /**
     * Grid page, kept in 0..2 by `floorMod`. It is read through data index 127, so clients learn
     * it only through the synced data.
     */
    private int inputPage;
    /**
     * Fixed at construction, so slot positions and which slots are active never change while the
     * menu is open.
     */
    public final boolean engineeringLayout;

    public MachineMenu(int id, Inventory player, MachineEntity machine, BlockPos accessPos) {
        super(Axiom.MENU.get(), id); this.machine = Objects.requireNonNull(machine, "Machine block is missing"); exercise = new StationExercises.Session(machine); this.accessPos = accessPos.m_7949_(); engineeringLayout = machine.engineering.enabled();
        data = new ContainerData() {
            private final int[] client = new int[139];
            // Index layout on the non-client branch: 128..138 come from the exercise session, 127
            // is the page, and 0..126 come from `machine.data`.
            @Override public int m_6413_(int i) { return machine.m_58904_().f_46443_ ? client[i] : i >= 128 ? exercise.value(i) : i == 127 ? inputPage : machine.data(i); }
            // Incoming values are only stored; the count of 139 bounds valid indices to 0..138.
            @Override public void m_8050_(int i, int v){ client[i] = v; } @Override public int m_6499_(){ return 139; } };
        // Machine slots 0..80 form a 9×9 grid. In the engineering layout, rows fold into three
        // pages of three rows. For example, r=4, c=2 gives slot 38 on page 1, at x=44,
        // y=55+1*18=73.
        for (int r = 0; r < 9; r++) for (int c = 0; c < 9; c++) { int page = r/3; m_38897_(new SlotItemHandler(machine.inventory, r*9+c, 8+c*18, engineeringLayout ? 55+r%3*18 : 20+r*18) {
            // Only the three rows whose page equals the synced value at index 127 are active.
            @Override public boolean m_6659_(){ return !engineeringLayout || value(127)==page; } }); }
        m_38897_(new SlotItemHandler(machine.inventory, MachineEntity.OUTPUT, engineeringLayout ? 8 : 204, engineeringLayout ? 146 : 156) { @Override public boolean m_5857_(ItemStack s){ return false; }});
        m_38897_(new SlotItemHandler(machine.inventory, MachineEntity.FUEL, engineeringLayout ? 134 : 240, engineeringLayout ? 146 : 156));
        // Every machine slot from index 83 up to `getSlots()` is laid out 24 pixels apart. For
        // example, slot 85 sits at x=80. These slots appear only in the engineering layout.
        for (int i = 83; i < machine.inventory.getSlots(); i++) m_38897_(new SlotItemHandler(machine.inventory, i, 32+(i-83)*24, 146) { @Override public boolean m_5857_(ItemStack s)
            { return false; }
            @Override public boolean m_6659_(){ return engineeringLayout; }});
        // Player slots 9..35 are added after all machine slots, which `m_7648_` relies on when it
        // treats indices below `getSlots()` as machine slots.
        for (int r=0;r<3;r++) for (int c=0;c<9;c++) m_38897_(new Slot(player,c+r*9+9,8+c*18,(engineeringLayout?252:208)+r*18));
        for (int c=0;c<9;c++) m_38897_(new Slot(player,c,8+c*18,engineeringLayout?310:266)); m_38884_(data);
    }

    /**
     * Four indices hold 32-bit values split over two slots: the low 16 bits are at i, the high
     * bits at i+1. For example, data(14)=4660 and data(15)=2 give 2<<16|4660=135732. Every other
     * value is read as an unsigned 0..65535.
     */
    public String machineId(){ return machine.machineId(); } public int value(int i){ return i==14||i==61||i==67||i==69 ? data.m_6413_(i+1)<<16|data.m_6413_(i)&65535 : data.m_6413_(i)&65535; }
    public List<ProcessRecipe> recipes(){ return machine.recipes(); }
    /**
     * Wraps the stored index over the list. For example, value 5 with 3 recipes selects index 2.
     * Returns null when there are no recipes.
     */
    public ProcessRecipe selectedRecipe(){ List<ProcessRecipe> list = recipes(); return list.isEmpty() ? null : list.get(Math.floorMod(value(6), list.size())); }
    @Override public boolean m_6875_(Player p) {
        if (machine.m_58904_() == null || machine.m_58901_() || p.m_9236_() != machine.m_58904_()) return false;
        // Distance is measured from the centre of the access block, not from the machine.
        if (p.m_20275_(accessPos.m_123341_() + 0.5, accessPos.m_123342_() + 0.5, accessPos.m_123343_() + 0.5) > 64.0) return false;
        if (accessPos.equals(machine.m_58899_())) return true;
        // Requires the console to point at this exact machine instance.
        return p.m_9236_().m_7702_(accessPos) instanceof ControlConsoleEntity console && console.controller() == machine;
    }
    /**
     * Checks run in order: validity, exercise IDs, page buttons 120/121, then machine IDs 0..23
     * and 64..79. Any other ID returns false. For example, page 0 with button 120 gives
     * `floorMod(-1,3)=2`.
     */
    @Override public boolean m_6366_(Player p, int i){
        if (!m_6875_(p)) return false;
        // Exercise buttons are handled by the station session, only for server players.
        if(i>=StationExercises.START&&i<=StationExercises.CHECK) return p instanceof ServerPlayer player && exercise.input(player, i);
        // Page switching for the engineering input grid; the page is changed on the server and synced through data slot 127.
        if(engineeringLayout&&(i==120||i==121)){ if(!p.m_9236_().f_46443_) inputPage=Math.floorMod(inputPage+(i==120?-1:1),3); return true; }
        if(i>=0&&(i<=23||(i>=64&&i<=79))){ if(!p.m_9236_().f_46443_) machine.button(p,i); return true; } return false; }
    // Shift-click: machine items go to the player inventory; player items try slot 82 first, then the input grid.
    @Override public ItemStack m_7648_(Player player, int index){
        if(index<0||index>=f_38839_.size()) return ItemStack.f_41583_; Slot slot=f_38839_.get(index); if(!slot.m_6657_()) return ItemStack.f_41583_;
        // The unchanged copy is returned so the caller can see what moved.
        ItemStack stack=slot.m_7993_(), original=stack.m_41777_(); int machineSlots=machine.inventory.getSlots();
        if(index<machineSlots){
            // Fills the 36 player slots starting from the end.
            if(!m_38903_(stack,machineSlots,machineSlots+36,true)) return ItemStack.f_41583_;
        }else if(machine.inventory.isItemValid(MachineEntity.FUEL,stack)&&m_38903_(stack,MachineEntity.FUEL,83,false)){
        }else if(!m_38903_(stack,0,MachineEntity.INPUTS,false)){
            return ItemStack.f_41583_;
        }
        // An emptied source slot is replaced with the empty stack; otherwise it is only marked
        // changed.
        if(stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_); else slot.m_6654_(); slot.m_142406_(player,stack); return original;
    }
}
