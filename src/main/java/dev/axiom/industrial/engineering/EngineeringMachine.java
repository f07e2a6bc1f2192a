/*
 * Simulates one engineering machine owned by a MachineEntity. The three steam ids (boiler,
 * turbine, condenser) each get their own routine, and every other enabled id runs a recipe through
 * process. Each tick resets phase, rpm and power, lets the heat body shed heat, then runs one
 * routine. That routine buys heat from fuel or stored energy, moves fluid between four 16,000 mB
 * tanks, and picks a phase, which finishTick turns into the entity's process status. Ports route
 * fluid access per side, button applies GUI input, data exposes packed integers, and save/load and
 * snapshot/readSnapshot persist and mirror the state.
 */
package dev.axiom.industrial.engineering;

import dev.axiom.industrial.Axiom;
import dev.axiom.industrial.MachineBlock;
import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.ProcessRecipe;
import dev.axiom.industrial.core.Difficulty;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;

/**
 * Owned by one MachineEntity and reads its machine id, recipe, tuning, inventory and energy on
 * every call, so it holds no copy of them.
 */
public final class EngineeringMachine {
    /**
     * finishTick maps HEATING, PROCESSING and COOLING to status 2, BLOCKED to 3, WAIT to 1, and
     * CALIBRATING or SERVICE to 6. data index 59 exposes the raw phase.
     */
    public static final int IDLE=0, HEATING=1, PROCESSING=2, WAIT=3, BLOCKED=4, COOLING=5, SERVICE=6, CALIBRATING=7;
    /**
     * phase and rpm are reset at the start of every tick, so they describe only the latest tick.
     */
    private final MachineEntity entity; public final HeatBody heat; public int phase; public int rpm;
    /**
     * throttle is a percentage that scales every per-tick power, flow and rpm budget. quality is
     * the percentage from processQuality. wear rises toward 100, where tick switches to SERVICE.
     * lastQuality is the lowest quality seen during the last finished batch.
     */
    public int throttle=100, lastPowerW, thermalMode; public double quality=100, wear, lastQuality=100, targetTemperatureC;
    /**
     * motionTurns grows by rpm/1200 per working tick, which is rpm/60 per second at 20 ticks per
     * second, so it counts revolutions. rejectedHeatW is per-tick rejected joules multiplied by
     * 20.
     */
    public double motionTurns, rejectedHeatW; public boolean automatic=true,paused,externalHeat;
    /**
     * These view fields are display mirrors. finishTick and readSnapshot fill the progress pair,
     * and only readSnapshot fills viewFluids.
     */
    public int viewProgress, viewTargetTicks; public final net.minecraftforge.fluids.FluidStack[] viewFluids=
        {FluidStack.EMPTY,FluidStack.EMPTY,FluidStack.EMPTY,FluidStack.EMPTY};
    /**
     * fuelJ buffers joules from burned fuel between ticks. workFraction, electricalFraction and
     * flowFraction carry sub-unit remainders of progress, energy and steam flow. operation holds
     * the id of the recipe in progress so a change of recipe can reset the batch.
     */
    private double fuelJ,workFraction,electricalFraction,batchQuality=100,flowFraction; private String operation=""; private boolean temperatureManual;
    /**
     * Lifetime totals, persisted by save and never reset in this code.
     */
    private long processedMassMb,totalElectricalJ;
    /**
     * Tanks 0 and 1 are inputs and tanks 2 and 3 are outputs. sides holds one handler per
     * direction, and combined is the handler for a null side.
     */
    private final FluidTank[] tanks=new FluidTank[4]; private final Map<Direction,LazyOptional<IFluidHandler>> sides=
        new EnumMap<>(Direction.class); private LazyOptional<IFluidHandler> combined;

    /**
     * Reactors start with ThermalNetwork.CORE_CAPACITY_J_PER_K, but tick passes the profile
     * capacity to heat.capacity on every tick. Each tank filters through inputAllowed, so output
     * tanks 2 and 3 receive fluid only through putFluid and readFromNBT.
     */
    public EngineeringMachine(MachineEntity entity){this.entity=entity; var p=profile();
        heat=new HeatBody(entity.isReactor()?ThermalNetwork.CORE_CAPACITY_J_PER_K:p.heatCapacityJPerK()); targetTemperatureC=p.temperatureC();
        // index is copied into a local so each tank's filter lambda keeps its own tank number.
        for(int i=0;i<4;i++){int index=i; tanks[i]=new FluidTank(16_000,stack->inputAllowed(index,stack)){
            @Override protected void onContentsChanged(){entity.m_6596_();}};}
        revive();}

    /**
     * Machines outside these ids still lose heat in tick but never change phase or status.
     */
    public boolean enabled(){return EngineeringDefinitions.PROCESSORS.contains(entity.machineId())
        ||Set.of("steam_boiler","steam_turbine","steam_condenser").contains(entity.machineId());}
    public EngineeringDefinitions.Profile profile(){return EngineeringDefinitions.profile(entity.machineId());}
    public EngineeringDefinitions.Spec spec(ProcessRecipe recipe){return EngineeringDefinitions.spec(entity.machineId(),recipe);}
    /**
     * The manual temperature target replaces the regulation setting only when the profile unit is
     * °C. Otherwise the profile converts regulation into a real value.
     */
    public double controlValue(){return temperatureManual&&profile().unit().equals("°C")
        ?targetTemperatureC:profile().real(entity.tuning.regulation);}
    public double targetControl(){return spec(entity.recipe()).control();}
    public boolean automaticActive(){return automaticActive(Axiom.difficulty());}
    /**
     * Assistance needs three things: the local switch, no manual tuning, and a difficulty that
     * allows it.
     */
    public boolean automaticActive(Difficulty difficulty){
        return automatic&&!entity.tuning.manual&&difficulty.automaticAssistance;}
    /**
     * Turns assistance off when it is active. Turns it on when it is inactive and the difficulty
     * allows it, and only then clears both manual flags. On a difficulty without assistance the
     * result is always off.
     */
    public void toggleAutomatic(Difficulty difficulty){
        automatic=difficulty.automaticAssistance&&!automaticActive(difficulty);
        if(automatic){entity.tuning.manual=false;temperatureManual=false;}
        entity.m_6596_();}
    public boolean working(){return phase==HEATING||phase==PROCESSING||phase==COOLING;}
    public FluidTank tank(int index){return tanks[index];}
    public long processedMassMb(){return processedMassMb;}
    public long totalElectricalJ(){return totalElectricalJ;}
    public double fuelEnergyJ(){return fuelJ;}
    public String statusText(){return switch(phase){case HEATING->"Нагрев тепловой массы";case PROCESSING->"Обработка: оплаченная работа";
        case WAIT->"Ожидание сырья, среды или энергии";case BLOCKED->"Выход заполнен";case COOLING->"Конденсация и отвод тепла";
        case SERVICE->"Необходимо обслуживание";case CALIBRATING->"Первичная калибровка";default->"Остановлен";};}

    /**
     * A null side gets the combined four-tank view. Any direction gets the cached handler for that
     * side.
     */
    public LazyOptional<IFluidHandler> capability(Direction side){return side==null?combined:sides.get(side);}
    /**
     * Builds a new uncached handler with manual set, which may also drain the input tanks.
     */
    public IFluidHandler manualPort(Direction side){return new Ports(side,true);}
    /**
     * Call revive before capability is used again; the constructor calls revive for the first set.
     */
    public void invalidate(){combined.invalidate(); sides.values().forEach(LazyOptional::invalidate);}
    public void revive(){
        combined=LazyOptional.of(()->new Ports(null,false));
        for(Direction d:Direction.values()) {
            sides.put(d,LazyOptional.of(()->new Ports(d,false))); }}
    // Top feeds input tank 0, back feeds input tank 1, front exposes output tank 2, bottom exposes output tank 3.
    private int port(Direction side){Direction front=entity.m_58900_().m_61143_(MachineBlock.FACING);
        // The two remaining sides return -1, and Ports treats -1 like a null side. For a block
        // facing north, the south side is the back and reaches tank 1, while east and west see all
        // four tanks.
        return side==Direction.UP?0:side==Direction.DOWN?3:side==front?2:side==front.m_122424_()?1:-1;}
    /**
     * List position is the tank index, so the spec's map iteration order must match the order used
     * by fluids and by the drains in process.
     */
    private List<String> inputIds(){return new ArrayList<>(spec(entity.recipe()).fluidInputs().keySet());}
    /**
     * Only tanks 0 and 1 accept fluid, and never an empty stack. A processor whose recipe has one
     * fluid input rejects everything offered to tank 1, because index 1 is not below ids.size().
     */
    private boolean inputAllowed(int index,FluidStack f){if(index<0||index>1||f.isEmpty()) {
        return false; } return switch(entity.machineId()){
        case "steam_boiler"->index==0&&f.getFluid()==Fluids.f_76193_; case "steam_turbine"->index==0&&"steam".equals(EngineeringFluids.id(f.getFluid()));
        case "steam_condenser"->index==0&&EngineeringFluids.enthalpy(f.getFluid())>0; default->{List<String>ids=inputIds();
        yield index<ids.size()&&f.getFluid()==EngineeringFluids.fluid(ids.get(index));}};}

    /**
     * An IFluidHandler view for one side, or for the whole machine when side is null. manual lets
     * the view drain input tanks as well.
     */
    private final class Ports implements IFluidHandler{final Direction side; final boolean manual;
        Ports(Direction side,boolean manual){this.side=side;this.manual=manual;}
        private int port(){return side==null?-1:EngineeringMachine.this.port(side);}
        /**
         * A sided view has one slot, which always resolves to its port tank. An unsided view maps
         * slot i straight to tank i.
         */
        private int index(int i){return port()<0?i:port();}
        @Override public int getTanks(){return port()<0?4:1;}
        /**
         * Returns a copy, so callers cannot change the tank contents through the result.
         */
        @Override public FluidStack getFluidInTank(int i){return i>=0&&i<getTanks()?tanks[index(i)].getFluid().copy():FluidStack.EMPTY;}
        @Override public int getTankCapacity(int i){return i>=0&&i<getTanks()?16_000:0;}
        @Override public boolean isFluidValid(int i,FluidStack f){return i>=0&&i<getTanks()&&inputAllowed(index(i),f);}
        /**
         * Nothing fills while entity.m_58901_() is true. A sided view fills only an input port.
         * The unsided view fills tank 0 first, then offers the rest to tank 1: with 20,000 mB
         * offered, tank 0 takes 16,000 and tank 1 is offered the remaining 4,000.
         */
        @Override public int fill(FluidStack f,IFluidHandler.FluidAction a){if(entity.m_58901_()) {
            return 0; } int port=port(); if(port>=0) {
                return port<2?tanks[port].fill(f,a):0; }
            int moved=0; for(int i=0;i<2;i++){FluidStack copy=f.copy(); copy.shrink(moved); moved+=tanks[i].fill(copy,a);
                if(moved==f.getAmount()) {
                    break; }} return moved;}
        /**
         * Input sides drain only for a manual view. The unsided view searches from tank 2, or from
         * tank 0 when manual, and returns the first non-empty drain, so one call never mixes
         * tanks.
         */
        @Override public FluidStack drain(FluidStack f,IFluidHandler.FluidAction a){if(entity.m_58901_()) {
            return FluidStack.EMPTY; } int port=port(); if(port>=0) {
                return port<2&&!manual?FluidStack.EMPTY:tanks[port].drain(f,a); }
            for(int i=manual?0:2;i<4;i++){FluidStack out=tanks[i].drain(f,a); if(!out.isEmpty()) {
                return out; }} return FluidStack.EMPTY;}
        /**
         * Same routing as the stack-matched drain, but asks each tank for an amount instead of a
         * specific fluid.
         */
        @Override public FluidStack drain(int n,IFluidHandler.FluidAction a){if(entity.m_58901_()) {
            return FluidStack.EMPTY; } int port=port(); if(port>=0) {
                return port<2&&!manual?FluidStack.EMPTY:tanks[port].drain(n,a); }
            for(int i=manual?0:2;i<4;i++){FluidStack out=tanks[i].drain(n,a); if(!out.isEmpty()) {
                return out; }} return FluidStack.EMPTY;}}

    /**
     * The fluid must resolve to something other than null or Fluids.f_76191_. The tank must be
     * empty or hold the same fluid without a tag, with room left: 15,950 mB of steam plus 100 mB
     * fails the 16,000 limit.
     */
    private boolean fitsFluid(int tank,String id,int amount){Fluid add=EngineeringFluids.fluid(id);
        if(add==null||add==Fluids.f_76191_) {
            return false; } FluidStack old=tanks[tank].getFluid(); return (old.isEmpty()||old.getFluid()==add&&!old.hasTag())
        &&old.getAmount()+amount<=16_000;}
    /**
     * Writes the tank directly and bypasses its filter. It keeps the old amount but takes the new
     * fluid type, so callers check fitsFluid first.
     */
    private void putFluid(int tank,String id,int amount){FluidStack old=tanks[tank].getFluid(); tanks[tank].setFluid(
        new FluidStack(EngineeringFluids.fluid(id),old.getAmount()+amount));}

    /**
     * Heat rejection runs before every early return, so disabled, paused and unassembled machines
     * still cool. The returned per-tick joules are multiplied by 20 to give watts.
     */
    public void tick(){phase=IDLE; rpm=0; lastPowerW=0; EngineeringDefinitions.Profile p=profile(); heat.capacity(p.heatCapacityJPerK());
        rejectedHeatW=heat.reject(p.heatLossWPerK(),.05)*20.0; if(!enabled()) {
            // A pause or the level condition ends the tick at IDLE, which leaves status 0 unless
            // status 5 is already set.
            return; } if(paused||entity.m_58904_().m_276867_(entity.m_58899_())) {
                finishTick(); return; }
        // Status 5 survives this tick because finishTick never overwrites 5 for an IDLE phase.
        // Wear of 100 or more halts every machine in SERVICE until a maintenance kit is used.
        if(!entity.assembledPlant()){entity.processStatus=5; finishTick(); return;} if(wear>=100){phase=SERVICE;entity.processStatus=6;finishTick();return;}
        String machine = entity.machineId();
        // The three steam machines use dedicated routines, and any other enabled id takes the
        // recipe path.
        if ("steam_boiler".equals(machine)) {
            boiler();
        } else if ("steam_turbine".equals(machine)) {
            turbine();
        } else if ("steam_condenser".equals(machine)) {
            condenser();
        } else {
            process();
        }
        finishTick();}

    /**
     * Runs after every routine and after each early return past the enabled check, so the view
     * mirrors and the status always match the final phase.
     */
    private void finishTick() {if(working()) {
        motionTurns+=rpm/1200.0; }
        viewProgress=entity.progress; viewTargetTicks=entity.targetTicks;
        if(phase==HEATING||phase==PROCESSING||phase==COOLING) {
            entity.processStatus=2; }
        else if(phase==BLOCKED) {
            entity.processStatus=3; }
        else if(phase==WAIT) {
            entity.processStatus=1; }
        else if(phase==CALIBRATING||phase==SERVICE) {
            entity.processStatus=6; }
        else if(entity.processStatus!=5) {
            entity.processStatus=0; }}

    /**
     * In automatic mode, regulation is set to the recipe's normalized control and precision is set
     * to 100. A °C machine then follows controlValue. Other machines take the recipe temperature
     * unless the temperature was set by hand.
     */
    private void govern(EngineeringDefinitions.Spec s){if(automaticActive()){entity.tuning.regulation=(int)Math.round(profile()
        .normalized(s.control())); entity.tuning.precision=100;} if(profile().unit().equals("°C")){
            targetTemperatureC=controlValue();} else if(!temperatureManual) {
                targetTemperatureC=s.temperatureC(); }}
    /**
     * Processing runs in order: check stock, govern, check tuning, track the recipe, check output
     * room, heat, pay work, advance progress, and finish the batch once progress reaches the
     * target.
     */
    private void process(){ProcessRecipe recipe=entity.recipe(); if(recipe==null) {
        return; } EngineeringDefinitions.Spec s=spec(recipe); if(!ingredients(recipe)||!fluids(s)){
            // Missing items or fluids discard the whole batch, including partial progress and its
            // quality.
            entity.progress=0; workFraction=0; batchQuality=100; phase=WAIT; return;} govern(s);
        if(!entity.tuning.check(recipe)){phase=entity.tuning.calibrating?CALIBRATING:WAIT; return;}
        // Switching recipes starts over, so progress from one recipe never carries into another.
        if(!operation.equals(recipe.id())){operation=recipe.id(); entity.progress=0; workFraction=0;
            batchQuality=100;} entity.targetTicks=recipe.ticks();
        // Full outputs block before any heat or energy is spent.
        if(!outputsFit(recipe,s)){phase=BLOCKED; return;}
        // Heating must reach the target minus a tenth of the tolerance, and never less than
        // ambient. A target of 900 °C with a 50 °C tolerance needs 895 °C. Each heating tick pays
        // at most powerW/20 scaled by throttle, for example 50 J with 2000 W at 50%, and the tick
        // ends without progress.
        double demanded=Math.max(HeatBody.AMBIENT_C,targetTemperatureC-s.temperatureToleranceC()*.10);
        if(heat.temperatureC()<demanded){double need=(targetTemperatureC-heat.temperatureC())*heat.capacityJPerK();
            double paid=payHeat(Math.min(need,profile().powerW()/20.0*throttle/100.0)); if(paid>0){heat.add(paid);phase=HEATING;}else phase=WAIT; return;}
        // q is at least 0.08 and loses 0.4% per wear point. Quality 90 with wear 25 gives 0.9 ×
        // 0.9 = 0.81. Speed multiplies tuning speed, throttle, q and the physics rate.
        quality=processQuality(s); double q=Math.max(.08,quality/100.0)*(1-wear*.004); double speed=entity.tuning.speed/100.0*(throttle/100.0)*q
            *ProcessPhysics.rate(profile().family(),controlValue(),s.control(),heat.temperatureC(),s.temperatureC(),s.massKg());
        double load=ProcessPhysics.load(profile().family(),controlValue(),s.control());
        // structural is energy per tick. Electrolysis raises it to the minimum energy for the
        // recipe's water input spread over the recipe's ticks.
        double structural=recipe.fe(); if(profile().family().equals("electrolysis")) {
            structural=Math.max(structural,ProcessPhysics.electrolysisMinimumJ(s.fluidInputs()
                .getOrDefault("minecraft:water",0))/recipe.ticks()); }
        // The per-tick energy budget is never below 1: 1000 W at 70% throttle gives floor(35) =
        // 35.
        int max=Math.max(1,(int)Math.floor(profile().powerW()/20.0*throttle/100.0));
        if (structural > 0) {
            // Caps speed so the energy computed next cannot exceed the budget.
            speed = Math.min(speed, max * q / Math.max(1.0, structural * load));
        }
        // Structural 10, speed 0.5, q 0.8 and load 1 give ceil(6.25) = 7, kept between 1 and max.
        int required=structural<=0?0:Math.min(max,Math.max(1,(int)Math.ceil(structural*speed/q*load)));
        // Without enough stored energy the tick waits with no partial payment. Twelve percent of
        // the energy drawn goes into the heat body.
        if(required>0){if(entity.energy<required){phase=WAIT;return;} entity.energy-=required;entity.lastEnergy=-required;
            // Combustion machines without a structural cost pay heat from fuel instead. The heat
            // covers loss at the target, at least 5 J, plus the material's share, capped by the
            // budget.
            lastPowerW=required*20;heat.add(required*.12);} else if(isCombustion()){double material=ProcessPhysics
                .materialHeatJ(profile().family(),s.massKg(),s.temperatureC())/recipe.ticks();
                double support=Math.max(5.0,profile().heatLossWPerK()*(targetTemperatureC-HeatBody.AMBIENT_C)/20.0);
                heat.add(payHeat(Math.min(support+material*speed,max)));
                // reserve is the heat needed to stay at the demanded temperature. Processing may
                // only spend heat above it, so speed shrinks to what that surplus can pay.
                double reserve=Math.max(0.0,targetTemperatureC-s.temperatureToleranceC()*0.10-HeatBody.AMBIENT_C)*heat.capacityJPerK();
                double available=Math.max(0.0,heat.energyJ()-reserve);
                if(material>0) {
                    speed=Math.min(speed,available/material); } if(speed<=1.0E-9){phase=WAIT;return;} heat.remove(material*speed);}
        // batchQuality keeps the lowest quality seen during the batch, and that minimum becomes
        // lastQuality.
        phase=PROCESSING; rpm=motionRate(); batchQuality=Math.min(batchQuality,quality);
        // With quality 100, throttle 100 and both multipliers at 1, wear rises by 2e-5 per tick,
        // so it reaches 100 after 5,000,000 ticks.
        workFraction+=speed; wear=Math.min(100,wear+((100-quality)*2e-5+2e-5*throttle/100)
            *Axiom.difficulty().wearMultiplier*StationExercises.wearFactor(entity));
        // Whole units of work become progress ticks: speed 2.5 alternates between adding 2 and 3
        // ticks.
        while(workFraction>=1){entity.progress++; workFraction-=1;} if(entity.progress<entity.targetTicks) {
            // Stock and output room are checked again, because they may have changed during the
            // batch.
            return; } if(!ingredients(recipe)||!fluids(s)||!outputsFit(recipe,s)){phase=BLOCKED;return;}
        for(var e:recipe.ingredients().entrySet()) {
            // Fluid inputs drain from tanks 0 upward in spec order, matching fluids and inputIds.
            consume(e.getKey(),e.getValue()*Axiom.difficulty().materialMultiplierFor(recipe.machine())); } int t=0;
        for(var e:s.fluidInputs().entrySet()) {
            tanks[t++].drain(e.getValue(), IFluidHandler.FluidAction.EXECUTE); }
        // Extra items go to slots counting up from 83, and fluid outputs go to tanks 2 and 3 in
        // spec order. outputsFit checks the same layout.
        insertOutput(MachineEntity.OUTPUT,MachineEntity.stack(recipe.output(),recipe.count())); t=83;
        for(var e:s.extraItems().entrySet()) {
            insertOutput(t++, MachineEntity.stack(e.getKey(), e.getValue())); } t=2;
        for(var e:s.fluidOutputs().entrySet()) {
            putFluid(t++, e.getKey(), e.getValue()); }
        lastQuality=batchQuality; entity.progress=0; workFraction=0; batchQuality=100; entity.m_6596_();}

    /**
     * Each deviation is measured in tolerance units, and precision below the spec costs one unit
     * per 25 points. For chemistry, a control error of half a tolerance and a thermal error of 0.2
     * give 100 - 10 - 6 = 84, before wear subtracts 0.15 per point.
     */
    public double processQuality(EngineeringDefinitions.Spec s){double tolerance=profile().tolerance()*Axiom.difficulty().engineeringTolerance;
        double control=Math.abs(controlValue()-s.control())/Math.max(0.01,tolerance);
        double thermal=Math.abs(heat.temperatureC()-s.temperatureC())
            /Math.max(1.0,s.temperatureToleranceC()*Axiom.difficulty().engineeringTolerance);
        double precision=Math.max(0,s.precision()-entity.tuning.precision)/25.0; double q=switch(profile().family()){
            case "crushing"->100-18*control-8*thermal-10*precision;case "pressing"->100-28*control-5*thermal-15*precision;
            case "drawing"->100-24*control-12*thermal-20*precision;case "mixing"->100-20*control-12*thermal-5*precision;
            case "separation"->100-35*control-5*thermal-15*precision;case "chemistry"->100-20*control-30*thermal-10*precision;
            case "electrolysis"->100-30*control-18*thermal-8*precision;case "biology"->100-15*control-45*thermal-10*precision;
            case "assembly"->100-15*control-8*thermal-40*precision;case "coking"->100-35*control-25*thermal-8*precision;
            case "smelting"->100-20*control-30*thermal-12*precision;default->100-20*control-25*thermal-10*precision;};
        // On MPa machines, a control value below the material hardness costs up to 20 more points:
        // hardness 200 with control 150 loses 5.
        if(profile().unit().equals("MPa")) {
            q -= Math.max(0, s.hardnessMPa() - controlValue()) / Math.max(1, s.hardnessMPa()) * 20; }
        return Mth.m_14008_(q-wear*.15,5,100);}
    /**
     * Crushing, mixing and separation spin at their control value scaled by throttle. Other
     * families use fixed speeds, and integer division rounds them down: pressing at 50% throttle
     * gives 15.
     */
    private int motionRate(){return switch(profile().family()){case "crushing","mixing","separation"->
        (int)Math.round(controlValue()*throttle/100.0); case "pressing"->(int)(30*throttle/100);
        case "drawing"->(int)(300*throttle/100); case "assembly"->(int)(120*throttle/100); default->(int)(90*throttle/100);};}
    private boolean isCombustion(){return Set.of("kiln","coking","smelting","boiler").contains(profile().family());}
    /**
     * Combustion draws from fuelJ, which is refilled first from entity.burn and otherwise from one
     * fuel item at 3000 J per burn tick. Electrical payment takes ceil(desired) up to the stored
     * energy: 12.3 J costs 13. Both paths add to lastPowerW.
     */
    private double payHeat(double desired){if(desired<=0) {
        return 0; } if(isCombustion()){ if(fuelJ<desired){if(entity.burn>0){
            fuelJ+=entity.burn*3000.0; entity.burn=0; } else {ItemStack fuel=entity.inventory.getStackInSlot(MachineEntity.FUEL);
                int burn=ForgeHooks.getBurnTime(fuel, RecipeType.f_44108_);
                    // An item with a leftover is burned only when it is the last one in the slot,
                    // so the leftover can take the slot. Otherwise nothing burns this tick.
                    if(burn>0){ItemStack returned=fuel.getCraftingRemainingItem(); if(returned.m_41619_()||fuel.m_41613_()==1)
                        {entity.inventory.extractItem(MachineEntity.FUEL,1,false); if(!returned.m_41619_()) {
                            entity.inventory.setStackInSlot(MachineEntity.FUEL, returned); } fuelJ+=burn*3000.0;}}}} double paid=Math.min(desired,fuelJ);
                fuelJ-=paid; lastPowerW+=(int)Math.round(paid*20.0); return paid;} int amount=Math.min(entity.energy,(int)Math.ceil(desired));
            entity.energy-=amount; entity.lastEnergy-=amount; lastPowerW+=amount*20; return amount;}

    /**
     * The boiler heats toward its target, then turns surplus heat into steam in tank 2.
     */
    private void boiler(){if(profile().unit().equals("°C")) {
        targetTemperatureC=controlValue(); } if(tanks[0].getFluidAmount()==0){phase=WAIT;return;}
        if(!fitsFluid(2,"steam",1)){phase=BLOCKED;return;} if(heat.temperatureC()<targetTemperatureC){
            double paid=payHeat(Math.min((targetTemperatureC-heat.temperatureC())*heat.capacityJPerK(),
                profile().powerW()/20.0*throttle/100.0)); if(paid>0){heat.add(paid);phase=HEATING;}}
        // Only heat above 80 times the heat capacity is spent. The steam amount is the smallest of
        // input water, free output space, 100 mB scaled by throttle, and affordable mB.
        double available=Math.max(0,heat.energyJ()-80*heat.capacityJPerK()); int amount=(int)Math.min(
            Math.min(tanks[0].getFluidAmount(),16_000-tanks[2].getFluidAmount()),
                Math.min(100*throttle/100.0,available/EngineeringFluids.STEAM_J_PER_MB));
        if(amount>0){heat.remove(amount*EngineeringFluids.STEAM_J_PER_MB);tanks[0].drain(amount, IFluidHandler.FluidAction.EXECUTE);putFluid(2,"steam",amount);
            // A tick that heated but made no steam stays HEATING. Only a still-IDLE tick becomes
            // WAIT.
            processedMassMb+=amount;phase=PROCESSING;rpm=60;} else if(phase==IDLE) {
                phase=WAIT; }}
    /**
     * An empty inlet is refilled with 1000 mB from one steam_cell when it fits, otherwise from the
     * whole entity.burn at once.
     */
    private void turbine(){if(tanks[0].getFluidAmount()==0){if(count("steam_cell")>0&&fitsInputSteam(1000)){
        consume("steam_cell",1); tanks[0].fill(new FluidStack(EngineeringFluids.fluid("steam"),1000),
            IFluidHandler.FluidAction.EXECUTE);} else if(entity.burn>0){
                // At least 1 mB and at most a full tank, and the whole burn is cleared even when
                // the amount is capped.
                int amount=Math.max(1,(int)Math.floor(entity.burn*2048.0/EngineeringFluids.TURBINE_J_PER_MB));
                amount=Math.min(amount,16_000);entity.burn=0;
                tanks[0].fill(new FluidStack(EngineeringFluids.fluid("steam"), amount), IFluidHandler.FluidAction.EXECUTE);}} if(
                    tanks[0].getFluidAmount()==0){phase=WAIT;return;}
        // The turbine blocks when exhaust cannot be stored or the energy buffer is already at
        // CAPACITY.
        if(!fitsFluid(2,"exhaust_steam",1)||entity.energy>=MachineEntity.CAPACITY){phase=BLOCKED;return;}
        // Steam flow accumulates in fractional mB, so a low throttle still moves steam over
        // several ticks.
        flowFraction+=profile().powerW()/20.0*throttle/100.0/EngineeringFluids.TURBINE_J_PER_MB;
        int amount=(int)Math.min(Math.min(tanks[0].getFluidAmount(),16_000-tanks[2].getFluidAmount()),
                Math.min(flowFraction,(MachineEntity.CAPACITY-entity.energy-electricalFraction)/EngineeringFluids.TURBINE_J_PER_MB));
        // Only the fractional part of flowFraction carries to the next tick.
        flowFraction-=Math.floor(flowFraction); if(amount<=0){phase=BLOCKED;return;}
        tanks[0].drain(amount, IFluidHandler.FluidAction.EXECUTE); putFluid(2,"exhaust_steam",amount);
        // Efficiency is 1 at nominal rpm and falls off quadratically, with a floor of 0.25: 1.5
        // times nominal gives 1 - 0.5 × 0.25 = 0.875.
        rpm=(int)Math.round(controlValue()*throttle/100.0); double eta=Mth.m_14008_(1-.5*Math.pow(
            rpm/Math.max(1.0,profile().nominalControl())-1,2),.25,1);
        // Energy is counted in thousandths: 10 mB gives 6,476,800. At 0.875, useful is 5,667,200,
        // and 809.6 goes to heat. That yields 5667 energy, with 0.2 carried in electricalFraction.
        long milli=amount*647_680L; long useful=Math.round(milli*eta);
        heat.add((milli-useful)/1000.0); useful+=Math.round(electricalFraction*1000);
        int fe=(int)(useful/1000);electricalFraction=useful%1000/1000.0; entity.energy+=fe;entity.lastEnergy=fe;
        totalElectricalJ+=fe; processedMassMb+=amount;lastPowerW=fe*20;phase=PROCESSING;}
    /**
     * A simulated fill; nothing is moved.
     */
    private boolean fitsInputSteam(int amount){return tanks[0].fill(
        new FluidStack(EngineeringFluids.fluid("steam"),amount), IFluidHandler.FluidAction.SIMULATE) ==amount;}
    /**
     * The condenser pays electricity for a fan, rejects heat, and turns any positive-enthalpy
     * fluid from tank 0 into water in tank 2.
     */
    private void condenser(){if(tanks[0].getFluidAmount()==0){phase=WAIT;return;}
        if(!fitsFluid(2,"minecraft:water",1)){phase=BLOCKED;return;}
        double enthalpy=EngineeringFluids.enthalpy(tanks[0].getFluid().getFluid()); if(enthalpy<=0){phase=WAIT;return;}
        // Fan power scales with the cube of control relative to nominal. Half of nominal at full
        // throttle gives fraction 0.125, fan 0.5, and a power cost of powerW/20 × 0.125, at least
        // 1.
        double fraction=Math.min(1,Math.pow(controlValue()/Math.max(1.0,profile().nominalControl()),3))
            *throttle/100.0; double fan=Math.cbrt(Math.max(0,fraction)); int power=Math.max(1,
                (int)(profile().powerW()/20.0*fraction));
        // The electricity consumed also heats the body, and extra rejection grows with fan speed.
        if(entity.energy<power){phase=WAIT;return;} entity.energy-=power;entity.lastEnergy=-power; lastPowerW=power*20;
        heat.add(power); rejectedHeatW+=heat.reject(profile().powerW()*.5*fan,.05)*20;
        // Condensing adds each mB's enthalpy to the heat body, so the amount is limited to what
        // keeps it at or below 95 °C. The phase is COOLING even when nothing condenses.
        int amount=(int)Math.min(Math.min(tanks[0].getFluidAmount(),16_000-tanks[2].getFluidAmount()),
                Math.min(100*throttle/100.0,Math.max(0,(95-heat.temperatureC())*heat.capacityJPerK())/enthalpy));
        if(amount>0){heat.add(amount*enthalpy); tanks[0].drain(amount, IFluidHandler.FluidAction.EXECUTE);
            putFluid(2,"minecraft:water",amount); processedMassMb+=amount;} rpm=(int)Math.round(profile()
                .nominalControl()*fan);phase=COOLING;}

    /**
     * Counts only the input slots below MachineEntity.INPUTS, summed across every slot holding the
     * item.
     */
    private int count(String id){int n=0; Item item= MachineEntity.stack(id,1).m_41720_(); for(int i=0;i<MachineEntity.INPUTS;i++) {
        if(entity.inventory.getStackInSlot(i).m_150930_(item)) {
            n+=entity.inventory.getStackInSlot(i).m_41613_(); } } return n;}
    /**
     * Takes from input slots in order until the amount is met, subtracting what each extraction
     * returns.
     */
    private void consume(String id,int amount){Item item=MachineEntity.stack(id,1).m_41720_();
        for(int i=0;i<MachineEntity.INPUTS&&amount>0;i++) {
        if (entity.inventory.getStackInSlot(i).m_150930_(item)) {
            amount -= entity.inventory.extractItem(i, amount, false).m_41613_();
        }
    }
    }
    /**
     * Uses the same difficulty multiplier that consume applies when the batch finishes.
     */
    private boolean ingredients(ProcessRecipe recipe){
        for(var e:recipe.ingredients().entrySet()) {
            if(count(e.getKey())<e.getValue()*Axiom.difficulty().materialMultiplierFor(recipe.machine())) {
                return false; } } return true;}
    /**
     * Fluids must match by identity and amount at the tank index given by spec order.
     */
    private boolean fluids(EngineeringDefinitions.Spec spec){int t=0;for(var e:spec.fluidInputs().entrySet()){var actual=
        tanks[t++].getFluid();if(actual.getFluid()!=EngineeringFluids.fluid(e.getKey())||
            actual.getAmount()<e.getValue()) {
            return false; } } return true;}
    /**
     * The slot must be empty or pass ItemStack.m_150942_ with the output, and the combined count
     * must stay within the output's m_41741_ limit.
     */
    private boolean outputFits(int slot,ItemStack output){ItemStack old=entity.inventory.getStackInSlot(slot);
        return (old.m_41619_()||ItemStack.m_150942_(old,output)) &&old.m_41613_()+output.m_41613_()<=output.m_41741_();}
    private boolean outputsFit(ProcessRecipe recipe,EngineeringDefinitions.Spec s){
        if(!outputFits(MachineEntity.OUTPUT, MachineEntity.stack(recipe.output(),recipe.count()))) {
            return false; } int t=83;for(var e:s.extraItems().entrySet()){
            if(!outputFits(t++, MachineEntity.stack(e.getKey(),e.getValue()))) {
                return false; } }t=2;for(var e:s.fluidOutputs().entrySet()){if(!fitsFluid(t++,e.getKey(),e.getValue())) {
        return false; } } return true;}
    /**
     * Merges the output into its slot by growing a copy of the existing stack; outputsFit must
     * have passed first.
     */
    private void insertOutput(int slot,ItemStack output){ItemStack old=entity.inventory.getStackInSlot(slot);if(old.m_41619_()) {
        entity.inventory.setStackInSlot(slot,output); } else {ItemStack copy=old.m_41777_();copy.m_41769_(output.m_41613_());
            entity.inventory.setStackInSlot(slot,copy);}}

    /**
     * Buttons 64 and 65 move the manual target by 1 for biology, 5 for chemistry or electrolysis,
     * and 25 otherwise. The bounds are 20 and max(150, profile temperature + 500), so 1400 for a
     * 900 °C profile. °C machines also sync regulation.
     */
    public void button(int id){switch(id){case 64,65->{temperatureManual=true;entity.tuning.manual=true;
        double step=profile().family().equals("biology")?1:Set.of("chemistry","electrolysis")
            .contains(profile().family())?5:25; targetTemperatureC=Mth.m_14008_(
                targetTemperatureC+(id==64?-step:step),20,Math.max(150,profile().temperatureC()+500));
        if(profile().unit().equals("°C")) {
            entity.tuning.regulation = (int) Math.round(profile().normalized(targetTemperatureC)); }}
        // Throttle moves in steps of 10 with bounds 10 and 100. Regulation moves in steps of 5
        // with bounds 0 and 100, and switches control back from the temperature target.
        case 66,67->throttle=Mth.m_14045_(throttle+(id==66?-10:10),10,100); case 68,69->{temperatureManual=false;
            entity.tuning.regulation=Mth.m_14045_(entity.tuning.regulation+(id==68?-5:5),0,100);entity.tuning.manual=true;}
        case 70,71->{entity.tuning.precision=Mth.m_14045_(entity.tuning.precision+(id==70?-5:5),25,100);entity.tuning.manual=true;}
        case 72->toggleAutomatic(Axiom.difficulty());
        // Maintenance needs an idle machine at or below 80 °C and a kit in the inputs, and it
        // resets wear to zero.
        case 73->{if(!working()&&heat.temperatureC()<=80&&count("maintenance_kit")>0){consume("maintenance_kit",1);wear=0;}}
        // Unknown ids return early and skip the entity call that follows the switch.
        case 74->paused=!paused; case 75->{if(entity.isReactor()) {
            thermalMode = (thermalMode + 1) % 3; }} default->{return;}} entity.m_6596_();}

    /**
     * Fractional values are scaled by 10 or 100. 32-bit values are split into 16-bit halves:
     * 70,000 W reads as 4,464 at the low index and 1 at the high one.
     */
    public int data(int index){return switch(index){
        case 55->(int)Math.round(heat.temperatureC()*10); case 56->(int)Math.round(targetTemperatureC*10);
        case 57->(int)Math.round(quality*100); case 58->(int)Math.round(wear*100); case 59->phase;
        case 60->rpm; case 61->lastPowerW&65535; case 62->lastPowerW>>>16;
        case 63,64,65,66->tanks[index-63].getFluidAmount(); case 67->clamped(heat.energyJ())&65535;
        case 68->clamped(heat.energyJ())>>>16; case 69->clamped(rejectedHeatW)&65535;
        case 70->clamped(rejectedHeatW)>>>16; case 71->(int)Math.round(controlValue());
        case 72->(int)Math.round(targetControl()); case 73->(int)Math.round(lastQuality*100); case 74->enabled()?1:0;
        case 75->throttle; case 76->automaticActive()?1:0; case 77->paused?1:0; case 78->thermalMode;
        case 79->externalHeat?1:0; default->0;};}
    /**
     * Negative values become 0 and very large values become Integer.MAX_VALUE. NaN also ends as 0,
     * because the int cast maps NaN to zero.
     */
    private static int clamped(double v){return (int)Math.min(Integer.MAX_VALUE,Math.max(0,v));}
    /**
     * Carries the display-facing state, including each tank's fluid, for readSnapshot to mirror.
     */
    public CompoundTag snapshot(){CompoundTag tag=new CompoundTag();tag.m_128347_("HeatJ",heat.energyJ());tag.m_128347_("TargetC",targetTemperatureC);
        tag.m_128347_("Quality",quality);tag.m_128347_("Wear",wear);tag.m_128347_("LastQuality",lastQuality);
        tag.m_128405_("Phase",phase);tag.m_128405_("Rpm",rpm);tag.m_128405_("PowerW",lastPowerW);
        tag.m_128405_("Throttle",throttle);tag.m_128379_("Automatic",automatic);tag.m_128379_("Paused",paused);
        tag.m_128405_("ThermalMode",thermalMode);tag.m_128379_("External",externalHeat);
        tag.m_128347_("RejectedW",rejectedHeatW);tag.m_128347_("MotionTurns",motionTurns);
        tag.m_128405_("Progress",entity.progress);tag.m_128405_("TargetTicks",entity.targetTicks);
        ListTag views=new ListTag();for(var tank:tanks) {
            views.add(tank.getFluid().writeToNBT(new CompoundTag())); }
        tag.m_128365_("TankViews",views);return tag;}
    /**
     * Non-finite and negative doubles are read as 0 by safe. Percentages are bounded by 0 and 100,
     * throttle by 10 and 100, and thermalMode by 0 and 2. Missing tank views become EMPTY.
     */
    public void readSnapshot(CompoundTag tag){heat.restore(tag.m_128459_("HeatJ"));targetTemperatureC=safe(tag.m_128459_("TargetC"));
        quality=Mth.m_14008_(safe(tag.m_128459_("Quality")),0,100);wear=Mth.m_14008_(safe(tag.m_128459_("Wear")),0,100);
        lastQuality=Mth.m_14008_(safe(tag.m_128459_("LastQuality")),0,100);phase=tag.m_128451_("Phase");
        rpm=tag.m_128451_("Rpm");lastPowerW=tag.m_128451_("PowerW");throttle=Mth.m_14045_(tag.m_128451_("Throttle"),10,100);
        automatic=tag.m_128471_("Automatic");paused=tag.m_128471_("Paused");thermalMode=Mth.m_14045_(
            tag.m_128451_("ThermalMode"),0,2);externalHeat=tag.m_128471_("External");
        rejectedHeatW=safe(tag.m_128459_("RejectedW"));motionTurns=safe(tag.m_128459_("MotionTurns"));
        viewProgress=tag.m_128451_("Progress");viewTargetTicks=tag.m_128451_("TargetTicks");
        ListTag views=tag.m_128437_("TankViews",10);for(int i=0;i<4;i++) {
            viewFluids[i] = i < views.size() ? FluidStack.loadFluidStackFromNBT(views.m_128728_(i)) : FluidStack.EMPTY; }}
    /**
     * Writes the snapshot plus internal remainders, counters and full tank contents, all under the
     * Engineering key.
     */
    public void save(CompoundTag root){CompoundTag tag=snapshot();tag.m_128347_("FuelJ",fuelJ);tag.m_128347_("WorkFraction",workFraction);
        tag.m_128347_("ElectricalFraction",electricalFraction);tag.m_128347_("FlowFraction",flowFraction);
        tag.m_128347_("BatchQuality",batchQuality);tag.m_128379_("TemperatureManual",temperatureManual);
        tag.m_128359_("Operation",operation);tag.m_128356_("ProcessedMass",processedMassMb);
        tag.m_128356_("TotalElectrical",totalElectricalJ);ListTag list=new ListTag();
        for(var tank:tanks) {
            list.add(tank.writeToNBT(new CompoundTag())); } tag.m_128365_("Tanks",list);root.m_128365_("Engineering",tag);}
    /**
     * Without an Engineering tag nothing changes. Carried fractions stay below 1, and transient
     * tick outputs are reset because the next tick recomputes them.
     */
    public void load(CompoundTag root){if(!root.m_128441_("Engineering")) {
        return; } CompoundTag tag=root.m_128469_("Engineering"); readSnapshot(tag);
        fuelJ=safe(tag.m_128459_("FuelJ"));workFraction=Mth.m_14008_(
            safe(tag.m_128459_("WorkFraction")),0,.999999);
        electricalFraction=Mth.m_14008_(safe(tag.m_128459_("ElectricalFraction")),0,.999999);
        flowFraction=Mth.m_14008_(safe(tag.m_128459_("FlowFraction")),0,.999999);
        batchQuality=Mth.m_14008_(tag.m_128459_("BatchQuality"),5,100);
        temperatureManual=tag.m_128471_("TemperatureManual");
        operation=tag.m_128461_("Operation");processedMassMb=Math.max(0,tag.m_128454_("ProcessedMass"));
        totalElectricalJ=Math.max(0,tag.m_128454_("TotalElectrical"));
        ListTag list=tag.m_128437_("Tanks",10); for(int i=0;i<Math.min(4,list.size());i++) {
            tanks[i].readFromNBT(list.m_128728_(i)); }
        phase=IDLE; rpm=0; lastPowerW=0; externalHeat=false;}
    /**
     * Non-finite values become 0, and negative values are raised to 0.
     */
    private static double safe(double v){return Double.isFinite(v)?Math.max(0,v):0;}
}
