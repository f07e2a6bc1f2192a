/*
 * Renders the container screen for the mod's machines and draws one of four panels chosen from the
 * menu's machine id: a reactor console, mission control, a power plant, or a processing or
 * generator panel. Layout runs at an enlarged virtual size and uiScale shrinks it back. Rendering
 * applies that scale to the pose, and the mouse handlers divide incoming coordinates by it, so
 * drawing and hit tests agree. Buttons either send a numbered action to the server with the menu's
 * container id or run local code, such as opening another screen. Every readout is read from the
 * menu's synced integer values on each frame, and the reactor console also samples three of them
 * per tick into ring buffers that it plots as trends.
 */
package dev.axiom.industrial.client;

import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.MachineMenu;
import dev.axiom.industrial.MachineTuning;
import dev.axiom.industrial.MissionOperations;
import dev.axiom.industrial.PlantLayouts;
import dev.axiom.industrial.PowerPlantOperations;
import dev.axiom.industrial.ProcessRecipe;
import dev.axiom.industrial.ReactorStructure;
import dev.axiom.industrial.ReactorWater;
import dev.axiom.industrial.Texts;
import dev.axiom.industrial.core.Difficulty;
import dev.axiom.industrial.core.ReactorModel;
import dev.axiom.industrial.engineering.EngineeringDefinitions;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Panel sizes are set in the constructor. The widgets and hover hints are rebuilt on every layout
 * pass, and all drawing coordinates are relative to the panel's top-left corner.
 */
public final class MachineScreen extends AbstractContainerScreen<MachineMenu> {
    /**
     * Colours are ARGB with full alpha, so each fill is fully opaque.
     */
    private static final int BG=0xFF0B121A,PANEL=0xFF13232E,EDGE=0xFF314A5A,TEAL=0xFF52E2C3,BLUE=0xFF77BFF6,ORANGE=0xFFFFBC68,RED=0xFFFF7375,TEXT=0xFFE0EBF0,MUTED=0xFF90A5B5;
    /**
     * These arrays are translated once, when the screen is built, so a language change while the
     * screen is open does not reach them.
     */
    private final String[] TIERS={Texts.t("ui.axiom.legacy.98e4ffe8a62f"),Texts.t("ui.axiom.legacy.f5183c6017bf"),Texts.t("ui.axiom.legacy.974ae29683be"),Texts.t("ui.axiom.legacy.c6a902f146d9")};
    /**
     * Index 0 is the "no alarm" text, and renderInterlocks maps any code outside 1..length-1 to 0
     * before indexing. The last entry comes from the water translation keys rather than the legacy
     * ones.
     */
    private final String[] ALARMS={Texts.t("ui.axiom.legacy.a718aa9b0319"),Texts.t("ui.axiom.legacy.42fdecf8f593"),Texts.t("ui.axiom.legacy.4a2214596349"),Texts.t("ui.axiom.legacy.61f446ede1ca"),Texts.t("ui.axiom.legacy.7d95db0b2516"),Texts.t("ui.axiom.legacy.a99e59a2c91d"),Texts.t("ui.axiom.legacy.b83fe4132bba"),Texts.t("reactor.axiom.water.alarm")};
    /**
     * 240 samples at one per client tick is 12 seconds of trend at 20 ticks per second, which
     * matches the historySize/20 seconds that renderTrends prints.
     */
    private static final int HISTORY=240,INGREDIENTS_PER_PAGE=8;
    /**
     * Three parallel ring buffers share historyHead and historySize, so slot i of each holds
     * values read in the same tick.
     */
    private final int[] temperatureHistory=new int[HISTORY],pressureHistory=new int[HISTORY],powerHistory=new int[HISTORY];
    /**
     * Hover hints are checked in insertion order and the first match wins. The hints that action()
     * adds with each button therefore take priority over area hints added later.
     */
    private final List<Hint> hints=new ArrayList<>();
    /**
     * These are filled only for reactor controllers. Other machines leave them null and never read
     * them.
     */
    private final Button[] tabs=new Button[3];
    /**
     * uiScale is at most 1, so the panel is shrunk to fit small windows but never enlarged.
     */
    private float uiScale=1F;
    /**
     * reactorTab selects circuit (0), trends (1) or interlocks (any other value). historyHead is
     * the next write index and historySize counts stored samples, up to HISTORY. ingredientPage is
     * zero-based.
     */
    private int reactorTab,historyHead,historySize,ingredientPage;
    /**
     * The flag is a field, so it survives the widget rebuild that the toggle button triggers.
     */
    private boolean advanced;
    /**
     * These buttons are kept so their labels can be rewritten each frame or tick. Outside a
     * reactor only blueprintButton can be set, and only when a plant layout exists.
     */
    private Button blueprintButton,runButton,autoButton,refuelButton,heatModeButton;
    /**
     * The reactor panel is 570x388 and every other panel is 650x370. The inventory label is moved
     * down to y 196, which sits under the drawn player slots.
     */
    public MachineScreen(MachineMenu menu,Inventory inventory,Component title){super(menu,inventory,title);f_97726_=isReactor()?570:650;f_97727_=isReactor()?388:370;f_97731_=196;}
    /**
     * Builds every button and hint for the machine kind. It runs again on window resize and when
     * advanced mode is toggled, which is why the hint list is cleared here.
     */
    @Override protected void m_7856_(){
        // Lay out at a virtual size so the whole panel fits into small windows.
        int rw=f_96543_,rh=f_96544_;uiScale=Math.min(1F,Math.min(rw/(f_97726_+12F),rh/(f_97727_+12F)));
        // Example: a 400x300 window with the reactor panel gives uiScale = min(400/582, 300/400) ≈
        // 0.687. The virtual width is then 582, so the parent centers the panel with a left offset
        // of (582-570)/2 = 6.
        f_96543_=(int)(rw/uiScale);
        f_96544_=(int)(rh/uiScale);
        // The parent layout computes the panel offsets from the temporarily enlarged width and
        // height, so those offsets are in virtual units.
        super.m_7856_();
        // The real window size is restored before anything else reads it. The hints are cleared
        // because this method runs again for each rebuild.
        f_96543_=rw;f_96544_=rh;hints.clear();
        if(isReactor()){
            // Action ids are the numbers the server's menu expects. A full-width button at the
            // bottom of the left column cycles the heat mode, and its label is refreshed every
            // tick.
            heatModeButton=action(8,342,320,18,Texts.t("ui.axiom.legacy.ccb34d10d73e"),75,TEAL,Texts.t("ui.axiom.legacy.65a41a0ee7cf"));
            runButton=action(182,118,70,20,Texts.t("ui.axiom.legacy.96287d4fbd77"),2,TEAL,Texts.t("reactor.axiom.water.start_help"));
            // This is the only reactor action with a literal label. It sends id 7 and is drawn
            // with the red accent.
            action(257,118,71,20,"■ SCRAM",7,RED,Texts.t("ui.axiom.legacy.9328b7684ab5"));
            action(265,155,63,18,Texts.t("ui.axiom.legacy.14b4afa6ab38"),8,ORANGE,Texts.t("ui.axiom.legacy.059cd43692a4"));
            // The setting rows use the id pairs 3/4, 5/6 and 12/13. Their y positions match the
            // three bars that renderReactor draws through setting().
            settingButtons(210,3,4,Texts.t("ui.axiom.legacy.28ba97563c2f"));
            settingButtons(237,5,6,Texts.t("ui.axiom.legacy.d7851658b4dd"));
            settingButtons(264,12,13,Texts.t("ui.axiom.legacy.eedbbfc2c304"));
            autoButton=action(182,290,70,18,Texts.t("ui.axiom.legacy.391a4139fb8b"),9,BLUE,Texts.t("ui.axiom.legacy.98e07a5a690a"));
            refuelButton=action(257,290,71,18,Texts.t("ui.axiom.legacy.01fb61a5afef"),15,BLUE,Texts.t("ui.axiom.legacy.e130e9133157"));
            // A fourth minus/plus pair (ids 10/11) sits below the auto and refuel row at y 314.
            settingButtons(314,10,11,Texts.t("ui.axiom.legacy.43b242d8d5be"));
            String[] tab={Texts.t("ui.axiom.legacy.31ea5c35d6ef"),Texts.t("ui.axiom.legacy.6d802b3bbe8d"),Texts.t("ui.axiom.legacy.85d83656f258")};
            // page is copied into a per-iteration local, so each lambda captures its own tab index
            // rather than the loop variable.
            for(int t=0;t<3;t++){int page=t;tabs[t]=localButton(344+t*74,20,70,18,tab[t],BLUE,()->reactorTab=page);}
            action(344,315,104,18,Texts.t("ui.axiom.legacy.a89ab0200d5c"),14,TEAL,Texts.t("ui.axiom.legacy.0426d96f3bcb"));
            // The water screen is given this screen as its parent and the same menu.
            localButton(452,315,106,18,Texts.t("reactor.axiom.water.open"),BLUE,()->f_96541_.m_91152_(new ReactorWaterScreen(this,f_97732_)));
            // This hint covers the whole start checklist area of the right column.
            hint(344,225,214,82,Texts.t("reactor.axiom.water.requirement"));
            hint(182,20,146,18,Texts.t("ui.axiom.legacy.1f6b7760cb7b"));
            hint(182,81,146,12,Texts.t("reactor.axiom.water.requirement"));
            hint(236,145,25,28,Texts.t("ui.axiom.legacy.f78bf30f94ce"));
        } else if(isMission()){
            // Ids 0 and 1 step the selected program backwards and forwards. The same ids are
            // reused on the processing panel further down.
            action(182,21,23,18,"‹",0,BLUE,Texts.t("ui.axiom.legacy.56e241b8486f"));
            action(305,21,23,18,"›",1,BLUE,Texts.t("ui.axiom.legacy.c1c6616e160f"));
            action(182,211,92,21,Texts.t("ui.axiom.legacy.3b12fad5ac58"),2,TEAL,Texts.t("ui.axiom.legacy.eb9edb8f998d"));
            action(278,211,50,21,Texts.t("ui.axiom.legacy.cec07e49c2df"),16,BLUE,Texts.t("ui.axiom.legacy.8db5ab922f5a"));
        }
        else if(isPowerPlant()){
            action(182,211,146,21,Texts.t("ui.axiom.legacy.8717fe20163c"),16,BLUE,Texts.t("ui.axiom.legacy.2f258b82ff0b"));
            // Ids 17 and 18 also appear in the advanced tuning block. The two never coexist,
            // because advanced tuning excludes power plants through isGenerator().
            if(f_97732_.machineId().equals("commercial_power_station")){
                action(350,309,126,20,Texts.t("ui.axiom.legacy.16b079bcb91d"),17,BLUE,Texts.t("ui.axiom.legacy.c88c096cb26f"));
                action(486,309,126,20,Texts.t("ui.axiom.legacy.87d748a806d4"),18,TEAL,Texts.t("ui.axiom.legacy.55c62e450463"));
            }
        } else if(!isGenerator()){
            action(182,21,23,18,"‹",0,BLUE,Texts.t("ui.axiom.legacy.dc9f454aaa8f"));
            action(305,21,23,18,"›",1,BLUE,Texts.t("ui.axiom.legacy.69ad533b6301"));
            // floorMod makes "previous" wrap around: with 3 pages, page 0 goes to 2 rather than
            // -1.
            localButton(344,299,28,18,"‹",BLUE,()->ingredientPage=Math.floorMod(ingredientPage-1,ingredientPages()));
            // ingredientPages() is at least 1, so the modulo never divides by zero.
            localButton(460,299,28,18,"›",BLUE,()->ingredientPage=(ingredientPage+1)%ingredientPages());
        }
        // Advanced tuning is limited to processing machines, meaning not reactors, generators,
        // power plants or mission control.
        if(advanced&&!isReactor()&&!isGenerator()&&!isMission()){
            action(500,80,24,18,"−",17,BLUE,Texts.t("ui.axiom.legacy.0d034ed8c246"));
            action(612,80,24,18,"+",18,BLUE,Texts.t("ui.axiom.legacy.e84f3467b357"));
            action(500,126,24,18,"−",19,BLUE,Texts.t("ui.axiom.legacy.ab070423a952"));
            action(612,126,24,18,"+",20,BLUE,Texts.t("ui.axiom.legacy.1ca6100c50e2"));
            action(500,177,24,18,"−",21,BLUE,Texts.t("ui.axiom.legacy.dce468a773bf"));
            action(612,177,24,18,"+",22,BLUE,Texts.t("ui.axiom.legacy.cce27880504f"));
            action(500,287,136,21,Texts.t("ui.axiom.legacy.003efb0d3892"),23,TEAL,Texts.t("ui.axiom.legacy.add88232c675"));
        }
        // The exercise screen button sits under the right column on the reactor and under the
        // centre column elsewhere.
        localButton(isReactor()?344:182,343,isReactor()?214:146,20,Texts.t("ui.axiom.activity.open"),TEAL,()->f_96541_.m_91152_(new StationExerciseScreen(this,f_97732_)));
        // The toggle flips the flag, removes the current widgets, then runs this layout again so
        // the tuning buttons appear or disappear. The label names the mode you would switch to.
        if(!isReactor()&&!isGenerator()&&!isMission())localButton(500,343,136,20,Texts.t(advanced?"ui.axiom.panel.simple":"ui.axiom.panel.advanced"),BLUE,()->{advanced=!advanced;m_169413_();m_7856_();});
        // Without a plant layout, blueprintButton stays unassigned and the background draws the
        // brand text in its place.
        if(PlantLayouts.get(f_97732_.machineId())!=null)
            blueprintButton=localButton(8,292,162,18,Texts.t("ui.axiom.legacy.ad4846238657"),TEAL,()->f_96541_.m_91152_(new PlantScreen(this,f_97732_.machineId())));
        // The guide opens with the synced value 5, which is also the difficulty source, and
        // preselects the current recipe when there is one.
        localButton(182,184,146,19,Texts.t("ui.axiom.legacy.ef8a96fb4e23"),TEAL,()->{
            if(f_96541_!=null){
                GuideScreen guide=new GuideScreen(this,f_97732_.machineId(),f_97732_.value(5));
                ProcessRecipe selected=f_97732_.selectedRecipe();
                if(selected!=null)guide.selectRecipe(selected.id());
                f_96541_.m_91152_(guide);
            }
        });hint(8,20,162,162,Texts.t("ui.axiom.legacy.a8896fe70b8e"));
    }
    /**
     * The hint is registered before the button, so it wins over any later hint that overlaps the
     * same area. The click is ignored while the client or its game mode is missing.
     */
    private Button action(int x,int y,int w,int h,String label,int id,int accent,String help){
        hint(x,y,w,h,help);
        return localButton(x,y,w,h,label,accent,()->{if(f_96541_!=null&&f_96541_.f_91072_!=null)f_96541_.f_91072_.m_105208_(f_97732_.f_38840_,id);});
    }
    /**
     * Converts panel-relative coordinates to screen coordinates using the offsets from the last
     * layout, then adds the button to the screen's widgets.
     */
    private Button localButton(int x,int y,int w,int h,String label,int accent,Runnable press){
        return m_142416_(new ConsoleButton(f_97735_+x,f_97736_+y,w,h,label,accent,press));
    }
    /**
     * The minus button goes at x 182 and the plus button at x 305, with a hint covering the value
     * text between them. Both buttons share the same help text.
     */
    private void settingButtons(int y,int minus,int plus,String help){
        action(182,y,23,18,"−",minus,BLUE,help);
        action(305,y,23,18,"+",plus,BLUE,help);
        hint(207,y,96,23,help);
    }
    private void hint(int x,int y,int w,int h,String text){hints.add(new Hint(x,y,w,h,text));}
    /**
     * The id tests are suffix matches, so any machine id ending in "reactor_controller" takes the
     * reactor path.
     */
    private boolean isReactor(){return f_97732_.machineId().endsWith("reactor_controller");}
    private boolean isMission(){return f_97732_.machineId().equals("mission_control");}
    private boolean isPowerPlant(){return PowerPlantOperations.matches(f_97732_.machineId());}
    /**
     * Power plants also count as generators. That is why the "not a generator" checks in the
     * layout also leave power plants out.
     */
    private boolean isGenerator(){return isPowerPlant()||f_97732_.machineId().endsWith("coal_generator")||f_97732_.machineId().endsWith("steam_turbine");}
    /**
     * value(5) is clamped to 0..3 before indexing, so a stray synced value cannot index outside
     * four Difficulty constants.
     */
    private Difficulty difficulty(){return Difficulty.values()[Mth.m_14045_(f_97732_.value(5),0,3)];}
    /**
     * Samples are taken only for reactors. The history therefore fills at tick rate, not frame
     * rate.
     */
    @Override protected void m_181908_(){
        super.m_181908_();
        if(!isReactor())return;
        // value(78) is clamped to 0..2 to pick one of the three heat-mode names appended to the
        // prefix.
        heatModeButton.m_93666_(Component.m_237113_(Texts.t("ui.axiom.legacy.5abaeac19cc3")+new String[]{Texts.t("ui.axiom.legacy.767739fab295"),Texts.t("ui.axiom.legacy.0d5ef3be5c01"),Texts.t("ui.axiom.legacy.e2b78e973edd")}[Mth.m_14045_(f_97732_.value(78),0,2)]));
        temperatureHistory[historyHead]=f_97732_.value(7);
        pressureHistory[historyHead]=f_97732_.value(16);
        powerHistory[historyHead]=f_97732_.value(14);
        // The head wraps at 240, and after that each write overwrites the oldest sample.
        // historySize stops growing at 240.
        historyHead=(historyHead+1)%HISTORY;historySize=Math.min(HISTORY,historySize+1);
    }
    /**
     * Mouse coordinates are converted to virtual units once here and then used for every hit test
     * in this frame.
     */
    @Override public void m_88315_(GuiGraphics g,int mouseX,int mouseY,float partial){
        m_280273_(g);
        int mx=(int)(mouseX/uiScale),my=(int)(mouseY/uiScale);
        // The blueprint label is rebuilt every frame from values 31 and 30, shown as "31 / 30".
        if(blueprintButton!=null)blueprintButton.m_93666_(Component.m_237113_(Texts.t("ui.axiom.legacy.165550990c9d")+f_97732_.value(31)+" / "+f_97732_.value(30)));
        if(isReactor()){
            // Bit 1 of value(13) selects the running label. The same bit marks "running" in
            // renderReactor.
            runButton.m_93666_(Component.m_237113_((f_97732_.value(13)&1)!=0?Texts.t("ui.axiom.legacy.b9e25ea0cee7"):Texts.t("ui.axiom.legacy.96287d4fbd77")));
            autoButton.m_93666_(Component.m_237113_(f_97732_.value(19)!=0?Texts.t("ui.axiom.legacy.0f6ca8ef6c36"):Texts.t("ui.axiom.legacy.391a4139fb8b")));
            refuelButton.m_93666_(Component.m_237113_(f_97732_.value(24)!=0?Texts.t("ui.axiom.legacy.4617ef095b1e"):Texts.t("ui.axiom.legacy.01fb61a5afef")));
            // Only the selected tab button is disabled, so the active tab appears pressed.
            for(int t=0;t<tabs.length;t++)tabs[t].f_93623_=t!=reactorTab;
        }
        // Everything drawn between this push and the matching pop is scaled by uiScale. That
        // includes the widgets, slots and tooltips, which is why the scaled mouse position is
        // passed through.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(uiScale,uiScale,1F);
        super.m_88315_(g,mx,my,partial);
        m_280072_(g,mx,my);
        // Hints and ingredient tooltips are skipped while the cursor is over a slot that holds an
        // item, so they do not stack on that slot's own tooltip.
        if(f_97734_==null||!f_97734_.m_6657_()){
            // The hint text wraps at 290 units. The loop stops at the first matching rectangle.
            for(Hint hint:hints)if(inside(mx-f_97735_,my-f_97736_,hint.x,hint.y,hint.w,hint.h)){g.m_280245_(f_96547_,f_96547_.m_92923_(Component.m_237113_(hint.text),290),mx,my);break;}
            if(!isReactor())ingredientTooltip(g,mx,my);
        }
        g.m_280168_().m_85849_();
    }
    /**
     * Draws the frame, the three panels and the slot outlines, then hands off to the panel
     * renderer for the machine kind. The layout uses the same order of checks.
     */
    @Override protected void m_7286_(GuiGraphics g,float partial,int mouseX,int mouseY){
        fill(g,-1,-1,f_97726_+1,f_97727_+1,EDGE);fill(g,0,0,f_97726_,f_97727_,BG);fill(g,0,0,f_97726_,2,TEAL);
        fill(g,176,17,334,177,PANEL);fill(g,176,207,334,335,PANEL);fill(g,338,17,f_97726_-8,335,PANEL);
        // These frames are drawn under a 9x9 machine grid, three inventory rows and a hotbar row.
        // Moving them here does not move the slots.
        for(int y=0;y<9;y++)for(int x=0;x<9;x++)slot(g,8+x*18,20+y*18);for(int y=0;y<3;y++)for(int x=0;x<9;x++)slot(g,8+x*18,208+y*18);for(int x=0;x<9;x++)slot(g,8+x*18,266);
        // Two more single slot frames sit in the centre column, next to the status labels.
        slot(g,204,156);slot(g,240,156);label(g,Texts.t("ui.axiom.legacy.c326baf12940"),8,187,MUTED);label(g,Texts.t("ui.axiom.legacy.c754e3b88e6c"),8,197,MUTED);
        // The brand text fills the gap that a blueprint button would otherwise occupy.
        fill(g,8,291,170,292,EDGE);if(blueprintButton==null)label(g,"AXIOM / INDUSTRIAL SYSTEMS",8,298,TEAL);
        label(g,Texts.t(difficulty().translationKey()),8,312,ORANGE);
        // The material multiplier is looked up per machine id, while the energy multiplier is a
        // plain field of the difficulty.
        label(g,Texts.t("ui.axiom.legacy.fe4203ca79d7")+difficulty().materialMultiplierFor(f_97732_.machineId())+Texts.t("ui.axiom.legacy.f6f5bf25fe83")+difficulty().energyMultiplier,8,325,MUTED);
        // The reactor panel is taller, which leaves room for this extra status line at y 373,
        // driven by value(79).
        if(isReactor()){renderReactor(g);label(g,f_97732_.value(79)!=0?Texts.t("ui.axiom.legacy.c451f3998c98"):Texts.t("ui.axiom.legacy.ec83134d0b73"),344,373,f_97732_.value(79)!=0?TEAL:MUTED);}
        else if(isMission())renderMission(g);
        else if(isPowerPlant())renderPowerPlant(g);
        else{renderProcess(g);if(!isGenerator())renderTuning(g);}
    }
    /**
     * Simple mode shows one status line plus an optional note. Advanced mode shows the engineering
     * profile, the set points and the tuning state.
     */
    private void renderTuning(GuiGraphics g){
        if(!advanced){
            label(g,Texts.t("ui.axiom.panel.next"),500,25,TEAL);
            // The checks run in this order: value(29) zero first, then value(53) set with
            // value(49) clear, then the manual text when the difficulty offers no automatic
            // assistance, and the default text otherwise.
            String state=f_97732_.value(29)==0?Texts.t("ui.axiom.legacy.3dab73f5306e"):f_97732_.value(53)!=0&&f_97732_.value(49)==0?Texts.t("ui.axiom.legacy.92d8dae3fd39"):!difficulty().automaticAssistance?Texts.t("ui.axiom.panel.manual"):Texts.t("ui.axiom.legacy.b68720330a7b");
            g.m_280554_(f_96547_,Component.m_237113_(state),f_97735_+500,f_97736_+48,135,TEXT);
            g.m_280554_(f_96547_,Texts.c("ui.axiom.activity.optional"),f_97735_+500,f_97736_+201,135,MUTED);
            return;
        }
        fill(g,494,20,495,333,EDGE);label(g,Texts.t("ui.axiom.legacy.96f4d3b6ba1a"),500,25,TEAL);
        EngineeringDefinitions.Profile profile=EngineeringDefinitions.profile(f_97732_.machineId());
        String control=Texts.choose(profile.controlRu(),profile.controlEn())+" / "+profile.unit();
        g.m_280554_(f_96547_,Component.m_237113_(control),f_97735_+500,f_97736_+42,135,MUTED);
        label(g,Texts.t("ui.axiom.legacy.4795c2233396"),500,67,BLUE);centered(g,f_97732_.value(46)+"%",568,85,TEXT);
        label(g,Texts.t("ui.axiom.legacy.ba4aa7d15151"),500,113,BLUE);centered(g,f_97732_.value(47)+"%",568,131,TEXT);
        // The raw synced value(48) is converted by the profile into a real quantity and shown with
        // one decimal.
        label(g,Texts.t("ui.axiom.legacy.cdcb92c71d2c"),500,162,BLUE);centered(g,String.format(Locale.ROOT,"%.1f",profile.real(f_97732_.value(48))),568,182,TEXT);
        EngineeringDefinitions.Spec spec=EngineeringDefinitions.spec(f_97732_.machineId(),f_97732_.selectedRecipe());
        // The tolerance shown is the profile tolerance scaled by the difficulty's engineering
        // factor.
        label(g,Texts.t("ui.axiom.legacy.9299e4f2e262"),500,210,TEAL);label(g,String.format(Locale.ROOT,"%.1f ± %.1f",spec.control(),profile.tolerance()*difficulty().engineeringTolerance),500,226,TEXT);
        label(g,Texts.t("ui.axiom.legacy.38d12b35279d")+f_97732_.value(52)+"%",500,240,TEXT);
        // value(50) is clamped to 0..5 before indexing the tuning states. Only state 0 is drawn in
        // teal.
        String state=Texts.local(MachineTuning.STATES[Mth.m_14045_(f_97732_.value(50),0,5)]);
        g.m_280554_(f_96547_,Component.m_237113_(state),f_97735_+500,f_97736_+255,135,f_97732_.value(50)==0?TEAL:ORANGE);
        // value(54) appears as a countdown out of 200, but only when value(53) is set, value(49)
        // is clear and value(54) is positive.
        label(g,f_97732_.value(53)==0?Texts.t("ui.axiom.legacy.0a0e49f52387"):(f_97732_.value(49)!=0?Texts.t("ui.axiom.legacy.a17a93f88c59"):(f_97732_.value(54)>0?Texts.t("ui.axiom.legacy.49084e8f3ad6")+f_97732_.value(54)+"/200":Texts.t("ui.axiom.legacy.34a281985569"))),500,315,MUTED);
    }
    private void renderMission(GuiGraphics g){
        // total is forced to at least 1, so the progress ratios below never divide by zero.
        ProcessRecipe selected=f_97732_.selectedRecipe();int state=f_97732_.value(40);int progress=f_97732_.value(2);int total=Math.max(1,f_97732_.value(3));
        // When value(37) is set, the running program comes from value(41). Otherwise the selected
        // recipe's index is used, floored at 0 so an unknown recipe still maps to the first name.
        int program=f_97732_.value(37)!=0?f_97732_.value(41):Math.max(0,MissionOperations.index(selected));
        // value(6) is the zero-based recipe index, shown here one-based.
        centered(g,(f_97732_.value(6)+1)+" / "+f_97732_.recipes().size(),255,26,MUTED);
        g.m_280554_(f_96547_,Component.m_237113_(Texts.local(MissionOperations.NAMES[program])),f_97735_+184,f_97736_+48,142,TEXT);
        label(g,number(energy())+" FE",184,84,TEAL);bar(g,184,100,140,5,energy()/(float)MachineEntity.CAPACITY,TEAL);
        // Example: progress 30 of total 120 gives 25%. The cap stops the display at 100% if
        // progress overshoots.
        bar(g,184,115,140,8,progress/(float)total,BLUE);label(g,Texts.t("ui.axiom.legacy.e5d9795f56e8")+Math.min(100,progress*100/total)+"%",184,128,MUTED);
        label(g,Texts.t("ui.axiom.legacy.4997a5143d9f"),185,145,MUTED);label(g,Texts.t("ui.axiom.legacy.65afece11a04"),239,145,MUTED);
        // The mission state is clamped to 0..11. States 3 and 10 are drawn in teal and all others
        // in orange.
        state=Mth.m_14045_(state,0,11);g.m_280554_(f_96547_,Component.m_237113_(Texts.local(MissionOperations.STATES[state])),f_97735_+184,f_97736_+246,143,state==3||state==10?TEAL:ORANGE);
        label(g,f_97732_.value(39)!=0?Texts.t("ui.axiom.legacy.fe9d3561f74d"):Texts.t("ui.axiom.legacy.434205e882ed"),184,295,MUTED);
        label(g,Texts.t("ui.axiom.legacy.ac56a03189e6"),184,317,MUTED);
        renderIngredients(g,selected);
        fill(g,494,20,495,333,EDGE);label(g,Texts.t("ui.axiom.legacy.acc6900b8600"),500,25,TEAL);
        String[] phases={Texts.t("ui.axiom.legacy.5ea5c68f20d4"),Texts.t("ui.axiom.legacy.e54cd4e6efc2"),Texts.t("ui.axiom.legacy.63d239df5dc2"),Texts.t("ui.axiom.legacy.d1484265bf09")};
        // While idle, state 10 shows all four lamps as done (stage 4) and anything else shows
        // none. While running, for example, progress 90 of 120 gives 90*4/120 = 3, the last phase.
        int stage=f_97732_.value(37)==0?(state==10?4:0):Math.min(3,progress*4/total);
        // Phases before the stage are teal, the current phase is orange and later phases are
        // unlit. A short connector is drawn below each of the first three lamps.
        for(int i=0;i<4;i++){int y=64+i*47;lamp(g,508,y,stage>i?TEAL:stage==i?ORANGE:EDGE);if(i<3)fill(g,511,y+9,512,y+45,EDGE);
            g.m_280554_(f_96547_,Component.m_237113_(phases[i]),f_97735_+524,f_97736_+y-1,108,stage>=i?TEXT:MUTED);}
        g.m_280554_(f_96547_,Component.m_237113_(Texts.t("ui.axiom.legacy.a733e8cf8b6f")),f_97735_+500,f_97736_+260,135,MUTED);
    }
    private void renderPowerPlant(GuiGraphics g){
        // The state is clamped to the length of the STATES array, so any synced value indexes
        // safely.
        boolean hydro=f_97732_.machineId().equals("hydroelectric_station");boolean commercial=f_97732_.machineId().equals("commercial_power_station");int state=Mth.m_14045_(f_97732_.value(42),0,PowerPlantOperations.STATES.length-1);
        label(g,hydro?Texts.t("ui.axiom.legacy.cac3cd7bfe7c"):commercial?Texts.t("ui.axiom.legacy.82ba034ea0d8"):Texts.t("ui.axiom.legacy.54d5cc4d2762"),184,27,TEAL);label(g,"+"+number(f_97732_.value(14))+" FE/t",184,52,TEXT);
        label(g,number(energy())+" FE",184,83,TEAL);bar(g,184,104,140,7,energy()/(float)MachineEntity.CAPACITY,TEAL);
        // The detail line depends on the plant type: hydro shows value(43), commercial shows
        // value(46) as a percentage, and the others show value(44).
        label(g,hydro?Texts.t("ui.axiom.legacy.86c5cd7675b3")+f_97732_.value(43)+Texts.t("ui.axiom.legacy.db3056bc96a3"):commercial?Texts.t("ui.axiom.legacy.331bb21421a1")+f_97732_.value(46)+"%":Texts.t("ui.axiom.legacy.13188a64940a")+f_97732_.value(44)+Texts.t("ui.axiom.legacy.db3056bc96a3"),184,127,MUTED);
        label(g,Texts.t("ui.axiom.legacy.75cd24c315d4"),185,145,MUTED);label(g,commercial?Texts.t("ui.axiom.legacy.cccbebbf7054"):Texts.t("ui.axiom.legacy.65afece11a04"),239,145,MUTED);
        g.m_280554_(f_96547_,Component.m_237113_(Texts.local(PowerPlantOperations.STATES[state])),f_97735_+184,f_97736_+247,140,state==10?TEAL:ORANGE);
        // String concatenation binds tighter than the ternary, so hydro plants show only their
        // label while the others append the water amount (value(11)*10 mB).
        label(g,hydro?Texts.t("ui.axiom.legacy.74a4134b4d9f"):Texts.t("ui.axiom.legacy.f8e572fa5f1b")+number(f_97732_.value(11)*10L)+" mB",184,295,BLUE);label(g,Texts.t("ui.axiom.legacy.2d48b576caab"),184,317,MUTED);
        label(g,hydro?Texts.t("ui.axiom.legacy.6deeb0fb93fe"):commercial?Texts.t("ui.axiom.legacy.dcf7384f0ea3"):Texts.t("ui.axiom.legacy.232e50d2923d"),350,27,TEAL);
        String[] steps=hydro?new String[]{Texts.t("ui.axiom.legacy.0a778e9d4aa6"),Texts.t("ui.axiom.legacy.25b484740937"),Texts.t("ui.axiom.legacy.9625c8f88898"),Texts.t("ui.axiom.legacy.2bbaaf83dac5")}:commercial?new String[]{Texts.t("ui.axiom.legacy.7c2bd28802dd"),Texts.t("ui.axiom.legacy.625847fde0d6"),Texts.t("ui.axiom.legacy.9625c8f88898"),Texts.t("ui.axiom.legacy.acb1846f7cb7")}:new String[]{Texts.t("ui.axiom.legacy.1d4211976e8d"),Texts.t("ui.axiom.legacy.ea2bbb615437"),Texts.t("ui.axiom.legacy.67b6a69f5031"),Texts.t("ui.axiom.legacy.b98356be39fb")};
        // The four step cards form a 2x2 grid: i%2 picks the column 143 units apart and i/2 picks
        // the row 72 units apart. The third card has a teal stripe.
        for(int i=0;i<4;i++){int x=352+i%2*143,y=65+i/2*72;fill(g,x,y,x+130,y+52,BG);fill(g,x,y,x+3,y+52,i==2?TEAL:BLUE);label(g,"0"+(i+1),x+10,y+8,TEAL);g.m_280554_(f_96547_,Component.m_237113_(steps[i]),f_97735_+x+10,f_97736_+y+24,111,TEXT);}
        String help=hydro?Texts.t("ui.axiom.legacy.abb9ec035ffb"):commercial?Texts.t("ui.axiom.legacy.6b35ac371325"):Texts.t("ui.axiom.legacy.8fcb04055739");g.m_280554_(f_96547_,Component.m_237113_(help),f_97735_+352,f_97736_+225,278,MUTED);
    }
    private void renderProcess(GuiGraphics g){
        ProcessRecipe recipe=f_97732_.selectedRecipe();int count=f_97732_.recipes().size();
        // Generators show a fixed header. Processing machines show "n / count", or a placeholder
        // when there are no recipes.
        centered(g,isGenerator()?Texts.t("ui.axiom.legacy.69eda14161e5"):count==0?Texts.t("ui.axiom.legacy.3275fbf2601a"):(f_97732_.value(6)+1)+" / "+count,255,26,MUTED);
        if(recipe!=null){g.m_280554_(f_96547_,GuideScreen.itemName(recipe.output()),f_97735_+185,f_97736_+46,139,TEXT);label(g,Texts.t("ui.axiom.legacy.e63545f727da")+recipe.count()+Texts.t("ui.axiom.legacy.297cac49ffa5"),185,73,MUTED);}
        if(isGenerator()){
            // The fullness check compares against the per-machine capacity rather than the shared
            // CAPACITY constant used by the mission and power-plant panels.
            boolean full=energy()>=MachineEntity.capacity(f_97732_.machineId());
            label(g,f_97732_.machineId().endsWith("steam_turbine")?Texts.t("ui.axiom.legacy.cc8d90ed7444"):Texts.t("ui.axiom.legacy.e1c5c42cbfb2"),185,49,TEXT);
            label(g,full?Texts.t("ui.axiom.legacy.86f80943a9a0"):f_97732_.value(4)>0?Texts.t("ui.axiom.legacy.33170f43dc41"):Texts.t("ui.axiom.legacy.06e3d09af788"),185,68,full||f_97732_.value(4)<=0?ORANGE:TEAL);
        }
        int machineCapacity=MachineEntity.capacity(f_97732_.machineId());
        // Math.min caps the fill at a full bar even when stored energy exceeds this machine's
        // capacity.
        label(g,number(energy())+" FE",185,91,TEAL);bar(g,185,104,139,4,Math.min(1F,(float)energy()/machineCapacity),TEAL);
        if(f_97732_.machineId().equals("coal_generator"))
            label(g,Texts.t("ui.axiom.legacy.9141047fbe87"),184,295,MUTED);
        // Negative progress is shown as zero, and total is at least 1 to keep the ratios defined.
        int total=Math.max(1,f_97732_.value(3));int progress=Math.max(0,f_97732_.value(2));
        bar(g,185,115,139,7,progress/(float)total,BLUE);
        label(g,isGenerator()?Texts.t("ui.axiom.legacy.503b0342770e")+f_97732_.value(4)+Texts.t("ui.axiom.legacy.a75c64b6e531"):Texts.t("ui.axiom.legacy.dcdc02404acb")+Math.min(100,progress*100/total)+"%",185,127,MUTED);
        label(g,Texts.t("ui.axiom.legacy.75cd24c315d4"),186,145,MUTED);label(g,Texts.t("ui.axiom.legacy.cccbebbf7054"),236,145,MUTED);
        label(g,Texts.t("ui.axiom.legacy.18427d3d442f"),184,215,BLUE);int status=f_97732_.value(28);
        // The generator status is tested in this order: above capacity, at capacity, value(4)
        // positive, otherwise idle.
        String[] states={Texts.t("ui.axiom.legacy.324ceb5fe26f"),Texts.t("ui.axiom.legacy.306b3dbe7536"),Texts.t("ui.axiom.legacy.30556a28e5c7"),Texts.t("ui.axiom.legacy.432dca970272"),Texts.t("ui.axiom.legacy.4d80306cdca4"),Texts.t("ui.axiom.legacy.1360b3ca0b6e"),Texts.t("ui.axiom.legacy.00ae5df14f1e")};String generatorStatus=energy()>machineCapacity?Texts.t("ui.axiom.legacy.d45eea7b7b46"):energy()>=machineCapacity?Texts.t("ui.axiom.legacy.6fdd7e39888f"):f_97732_.value(4)>0?Texts.t("ui.axiom.legacy.7ddb1c781ae6"):Texts.t("ui.axiom.legacy.ee140a91a142");
        // Status 5 overrides the generator text. Otherwise status is clamped to 0..6, and only
        // status 2 is drawn in teal.
        g.m_280554_(f_96547_,Component.m_237113_(status==5?states[5]:isGenerator()?generatorStatus:states[Mth.m_14045_(status,0,6)]),f_97735_+184,f_97736_+232,142,status==2?TEAL:ORANGE);
        // Example: fe 20, energy multiplier 1, value(46) 100 and value(47) 0 give
        // ceil(20*1*1.0*0.5) = 10 FE/t. Ticks 200 with value(46) 50 give ceil(200*100/50) = 400.
        // Recipes with fe 0 stay at 0 and all others cost at least 1 FE/t. value(46) is floored at
        // 25, so time grows at most fourfold.
        if(recipe!=null){long fe=recipe.fe()==0?0:Math.max(1,(long)Math.ceil(recipe.fe()*difficulty().energyMultiplier*(f_97732_.value(46)/100.0)*((100+f_97732_.value(47))/200.0)));long ticks=(long)Math.ceil(recipe.ticks()*difficulty().timeMultiplier*100.0/Math.max(25,f_97732_.value(46)));
            label(g,Texts.t("ui.axiom.legacy.6f04da7933ee")+number(fe)+" FE/t",184,262,TEXT);label(g,Texts.t("ui.axiom.legacy.22e416086838")+number(ticks)+Texts.t("ui.axiom.legacy.a75c64b6e531"),184,278,MUTED);
            // The total is computed in long arithmetic. An ingredient counts as ready when the
            // matching items across the input slots reach the recipe amount times the material
            // multiplier.
            label(g,Texts.t("ui.axiom.legacy.fd73e45363d3")+number(fe*ticks)+" FE",184,294,MUTED);int ready=0;for(Map.Entry<String,Integer> ingredient:recipe.ingredients().entrySet())if(available(ingredient.getKey())>=(long)ingredient.getValue()*difficulty().materialMultiplierFor(recipe.machine()))ready++;
            label(g,Texts.t("ui.axiom.legacy.edab3f735581")+ready+" / "+recipe.ingredients().size(),184,317,ready==recipe.ingredients().size()?TEAL:ORANGE);}
        renderIngredients(g,recipe);
    }
    /**
     * Draws one page of ingredient rows, each coloured teal or orange by whether enough is
     * present. ingredientTooltip relies on the same row geometry.
     */
    private void renderIngredients(GuiGraphics g,ProcessRecipe recipe){
        label(g,isGenerator()?Texts.t("ui.axiom.legacy.79a8bbd60aab"):Texts.t("ui.axiom.legacy.de715b6a6357"),345,25,TEAL);
        if(recipe==null){g.m_280554_(f_96547_,Component.m_237113_(isGenerator()?(f_97732_.machineId().endsWith("steam_turbine")?Texts.t("ui.axiom.legacy.1ce259441974"):Texts.t("ui.axiom.legacy.d3d61a3d3b09")):Texts.t("ui.axiom.legacy.aba21a72ecf7")),f_97735_+345,f_97736_+48,143,TEXT);return;}
        // The page is clamped here because switching to a recipe with fewer ingredients can leave
        // the old page past the end.
        List<Map.Entry<String,Integer>> ingredients=ingredients(recipe);ingredientPage=Math.min(ingredientPage,ingredientPages()-1);
        // With 8 per page, page 1 covers indices 8..15, while row restarts at 0 for the on-screen
        // position.
        for(int i=ingredientPage*INGREDIENTS_PER_PAGE,row=0;i<Math.min(ingredients.size(),(ingredientPage+1)*INGREDIENTS_PER_PAGE);i++,row++){
            // Rows are 30 units apart with a 27-unit card, starting at y 43, so a page of eight
            // rows ends above the pager at y 299.
            Map.Entry<String,Integer> item=ingredients.get(i);long need=(long)item.getValue()*difficulty().materialMultiplierFor(recipe.machine());long have=available(item.getKey());int y=43+row*30,accent=have>=need?TEAL:ORANGE;
            fill(g,344,y,489,y+27,BG);fill(g,344,y,346,y+27,accent);g.m_280480_(stack(item.getKey()),f_97735_+350,f_97736_+y+5);
            // Item names are trimmed to 112 pixels so they fit beside the 16-pixel icon.
            label(g,f_96547_.m_92834_(GuideScreen.itemName(item.getKey()).getString(),112),372,y+4,TEXT);label(g,number(have)+" / "+number(need),372,y+15,accent);}
        centered(g,(ingredientPage+1)+" / "+ingredientPages(),416,305,MUTED);
        label(g,Texts.t("ui.axiom.legacy.64c2a458f15a"),345,323,MUTED);
    }
    /**
     * The row rectangles must match renderIngredients exactly, since both use the same sorted
     * list, page window and row pitch.
     */
    private void ingredientTooltip(GuiGraphics g,int mx,int my){
        ProcessRecipe recipe=f_97732_.selectedRecipe();if(recipe==null)return;
        List<Map.Entry<String,Integer>> ingredients=ingredients(recipe);
        for(int i=ingredientPage*INGREDIENTS_PER_PAGE,row=0;i<Math.min(ingredients.size(),(ingredientPage+1)*INGREDIENTS_PER_PAGE);i++,row++){
            Map.Entry<String,Integer> item=ingredients.get(i);
            if(inside(mx-f_97735_,my-f_97736_,344,43+row*30,145,27)){
                long need=(long)item.getValue()*difficulty().materialMultiplierFor(recipe.machine());long have=available(item.getKey());
                // The third line gives the shortfall, need minus have, when there are not enough
                // items.
                g.m_280666_(f_96547_,List.of(GuideScreen.itemName(item.getKey()),Component.m_237113_(Texts.t("ui.axiom.legacy.a7ebae2ee919")+number(have)+Texts.t("ui.axiom.legacy.57528ce19aed")+number(need)),Component.m_237113_(have>=need?Texts.t("ui.axiom.legacy.de1d7042a324"):Texts.t("ui.axiom.legacy.007131b92cb9")+number(need-have)+Texts.t("ui.axiom.legacy.297cac49ffa5"))),mx,my);}}
    }
    /**
     * Draws the reactor status, readouts and setting bars, then the selected tab and the start
     * checklist. Most indicators come from the bit flags in value(13).
     */
    private void renderReactor(GuiGraphics g){
        // The status text has a set priority: bit 4, then bit 8 clear, then bit 2, then the
        // running bit 1, then the default.
        int flags=f_97732_.value(13);boolean running=(flags&1)!=0;String state=(flags&4)!=0?Texts.t("ui.axiom.legacy.b9e39a4feb40"):(flags&8)==0?Texts.t("ui.axiom.legacy.c144fcb11418"):(flags&2)!=0?Texts.t("ui.axiom.legacy.ce2c3b8a2262"):running?Texts.t("ui.axiom.legacy.5580a6c94f14"):Texts.t("ui.axiom.legacy.a01db613e503");
        // The lamp is red when bit 2 or bit 4 is set (flags & 6) and the reactor is not running.
        lamp(g,183,24,running?TEAL:(flags&6)!=0?RED:ORANGE);label(g,state,193,21,running?TEAL:(flags&6)!=0?RED:ORANGE);
        // The temperature turns red at 800 °C. Its bar treats 1200 °C as full.
        label(g,Texts.t("ui.axiom.legacy.75a7e732f37c"),184,38,MUTED);label(g,f_97732_.value(7)+" °C",184,51,f_97732_.value(7)>=800?RED:ORANGE);right(g,"+"+number(f_97732_.value(14)),326,51,TEAL);right(g,"FE/t",326,38,MUTED);
        bar(g,184,64,142,3,f_97732_.value(7)/1200F,f_97732_.value(7)>=800?RED:ORANGE);
        label(g,Texts.t("ui.axiom.legacy.d87efdf031b4"),184,71,MUTED);right(g,f_97732_.value(8)+"%",326,71,f_97732_.value(8)<50?RED:TEXT);
        // The stock is synced in units of 10 mB. It is drawn orange below the start reserve.
        label(g,Texts.t("reactor.axiom.water.short"),184,83,MUTED);right(g,f_97732_.value(11)*10+" mB",326,83,f_97732_.value(11)*10<ReactorWater.START_RESERVE?ORANGE:BLUE);
        label(g,Texts.t("ui.axiom.legacy.cccbebbf7054"),184,95,MUTED);right(g,number(f_97732_.value(12))+Texts.t("ui.axiom.legacy.a75c64b6e531"),326,95,TEXT);
        // The pressure scale is fixed at 300 and turns red from 200, which is the same threshold
        // as the interlock check and the trend's target line.
        label(g,Texts.t("ui.axiom.legacy.02c921a2b7de"),184,107,MUTED);right(g,f_97732_.value(16)+" / 300",326,107,f_97732_.value(16)>=200?RED:BLUE);
        // The bar fills as value(35) approaches 2400 ticks scaled by the difficulty's time
        // multiplier.
        label(g,Texts.t("ui.axiom.legacy.bc2b8420407d"),186,145,MUTED);label(g,Texts.t("ui.axiom.legacy.ced15c20fa49"),235,145,MUTED);bar(g,235,177,80,3,f_97732_.value(35)/(2400F*difficulty().timeMultiplier),TEAL);
        setting(g,210,Texts.t("ui.axiom.legacy.593b9050a3f0")+f_97732_.value(9)+"%",f_97732_.value(9)/100F,ORANGE);setting(g,237,Texts.t("ui.axiom.legacy.5d4477f12936")+f_97732_.value(10)+"%",f_97732_.value(10)/100F,BLUE);setting(g,264,Texts.t("ui.axiom.legacy.397a4c9f3d5f")+f_97732_.value(17)+"%",f_97732_.value(17)/100F,TEAL);
        centered(g,f_97732_.value(18)+Texts.t("ui.axiom.legacy.ed48d26a4b6a"),255,319,f_97732_.value(19)!=0?TEAL:MUTED);
        // Any tab index other than 0 or 1 shows the interlocks.
        if(reactorTab==0)renderCircuit(g);else if(reactorTab==1)renderTrends(g);else renderInterlocks(g);
        // The start checklist is drawn below whichever tab is selected.
        renderStartChecklist(g);
    }
    /**
     * The label is centred over a 94-unit bar, 17 units below the row's top edge.
     */
    private void setting(GuiGraphics g,int y,String label,float value,int color){centered(g,label,255,y+4,TEXT);bar(g,208,y+17,94,3,value,color);}
    private void renderCircuit(GuiGraphics g){
        label(g,Texts.t("ui.axiom.legacy.e1665bf44177"),346,46,TEAL);
        meter(g,Texts.t("ui.axiom.legacy.8aa1d054af3f"),f_97732_.value(7)+" °C",62,f_97732_.value(7)/1200F,ORANGE);
        meter(g,Texts.t("ui.axiom.legacy.02c921a2b7de"),f_97732_.value(16)+" / 300",88,f_97732_.value(16)/300F,f_97732_.value(16)>=200?RED:BLUE);
        label(g,Texts.t("ui.axiom.legacy.c8d212224290")+f_97732_.value(27)+" mB/t",347,117,BLUE);
        // The pipework lights up only when value(10) and value(11) are both positive and flag bit
        // 8 is set.
        int flow=f_97732_.value(10)>0&&f_97732_.value(11)>0&&(f_97732_.value(13)&8)!=0?BLUE:EDGE;
        fill(g,368,138,536,140,flow);fill(g,368,138,370,151,flow);fill(g,534,138,536,151,flow);
        // The three nodes show value(10) as a percentage, the temperature, and a fixed "R-13"
        // caption.
        node(g,347,148,55,Texts.t("ui.axiom.legacy.4b2f6bd6ca03"),f_97732_.value(10)+"%",BLUE);node(g,421,148,63,Texts.t("ui.axiom.legacy.8b40684fc6ba"),f_97732_.value(7)+" °C",ORANGE);node(g,503,148,55,Texts.t("ui.axiom.legacy.5319315c46d6"),"R-13",TEAL);
        fill(g,402,161,421,163,flow);fill(g,484,161,503,163,flow);
        label(g,Texts.t("reactor.axiom.water.stock",f_97732_.value(11)*10),347,183,MUTED);
        label(g,Texts.t("ui.axiom.legacy.bda5705e7fcb")+f_97732_.value(35)+" / "+(2400*difficulty().timeMultiplier)+Texts.t("ui.axiom.legacy.a75c64b6e531"),347,197,TEAL);
        label(g,Texts.t("ui.axiom.legacy.704273071ade")+number(energy())+" FE",347,210,MUTED);
    }
    /**
     * Plots the three history buffers. The temperature graph's target line is value(18),
     * pressure's is 200, and power's is 0, which sits on the baseline.
     */
    private void renderTrends(GuiGraphics g){
        label(g,Texts.t("ui.axiom.legacy.cbb27c04bb69"),346,46,ORANGE);right(g,f_97732_.value(7)+" / "+f_97732_.value(18),557,46,TEXT);graph(g,347,60,209,42,temperatureHistory,1200,ORANGE,f_97732_.value(18));
        label(g,Texts.t("ui.axiom.legacy.32fdcb43d4a0"),346,109,BLUE);right(g,Integer.toString(f_97732_.value(16)),557,109,TEXT);graph(g,347,123,209,26,pressureHistory,300,BLUE,200);
        label(g,Texts.t("ui.axiom.legacy.16538030edf5"),346,155,TEAL);right(g,number(f_97732_.value(14)),557,155,TEXT);graph(g,347,169,209,30,powerHistory,ReactorModel.MAX_ENERGY_PER_TICK,TEAL,0);
        // The peak is taken only over stored samples. Example: a full buffer reports 240/20 = 12.0
        // seconds.
        int peak=0;for(int i=0;i<historySize;i++)peak=Math.max(peak,powerHistory[Math.floorMod(historyHead-historySize+i,HISTORY)]);label(g,String.format(Locale.ROOT,"%.1f",historySize/20D)+Texts.t("ui.axiom.legacy.02fbc9f26b04")+number(peak)+" FE/t",347,210,MUTED);
    }
    private void renderInterlocks(GuiGraphics g){
        // Codes outside 1..ALARMS.length-1 show as 0, the no-alarm entry.
        int alarm=f_97732_.value(23);if(alarm<=0||alarm>=ALARMS.length)alarm=0;int flags=f_97732_.value(13);
        label(g,Texts.t("ui.axiom.legacy.8e81a7e345ef"),346,47,BLUE);check(g,63,Texts.t("ui.axiom.legacy.40c5d7012b8f"),(flags&8)!=0);
        // The fuel check passes if rods are loaded (value(12)) or a fuel_rod is present in the
        // input slots.
        check(g,77,Texts.t("ui.axiom.legacy.98023e8b5719"),f_97732_.value(8)>=25&&(flags&4)==0);check(g,91,Texts.t("ui.axiom.legacy.d623536ab9a8"),f_97732_.value(12)>0||available("fuel_rod")>0);
        check(g,105,Texts.t("ui.axiom.legacy.6dfd661c9a01"),f_97732_.value(9)<100);check(g,119,Texts.t("ui.axiom.legacy.1e33053bd2b8"),f_97732_.value(10)>0);check(g,133,Texts.t("ui.axiom.legacy.87a9c9080267"),f_97732_.value(7)<ReactorModel.SCRAM_TEMPERATURE);
        check(g,147,Texts.t("ui.axiom.legacy.e081143c3426"),f_97732_.value(16)<200);
        ItemStack output=f_97732_.m_38853_(MachineEntity.OUTPUT).m_7993_();
        // The output check passes when alarm 3 is inactive and the output slot is empty or holds
        // depleted rods with room to stack more.
        check(g,161,Texts.t("ui.axiom.legacy.c8eb4a71a3f7"),alarm!=3&&(output.m_41619_()||ItemStack.m_150942_(output,stack("depleted_fuel_rod"))&&output.m_41613_()<output.m_41741_()));
        check(g,175,Texts.t("ui.axiom.legacy.bc36e82ca571"),(flags&2)==0&&alarm!=6);
        // The code is zero-padded to two digits (for example 07), and the alarm text is trimmed to
        // 208 pixels.
        label(g,Texts.t("ui.axiom.legacy.be34d9a9b120")+String.format(Locale.ROOT,"%02d",alarm),347,195,alarm==0?TEAL:RED);label(g,f_96547_.m_92834_(ALARMS[alarm],208),347,208,alarm==0?MUTED:RED);
    }
    private void renderStartChecklist(GuiGraphics g){
        // The required count is at least ReactorStructure.BLOCKS even if the synced value(25) is
        // smaller.
        fill(g,344,225,558,226,EDGE);label(g,Texts.t("ui.axiom.legacy.ba933c2803cb"),347,232,TEAL);int sealed=f_97732_.value(26);int required=Math.max(ReactorStructure.BLOCKS,f_97732_.value(25));
        check(g,246,Texts.t("ui.axiom.legacy.e139e03eebf2")+sealed+" / "+required+"  !"+f_97732_.value(22),(f_97732_.value(13)&8)!=0);check(g,260,Texts.t("ui.axiom.legacy.e045339e07e4"),f_97732_.value(12)>0||available("fuel_rod")>0);check(g,274,Texts.t("ui.axiom.legacy.8bd236e27781"),f_97732_.value(9)<100&&f_97732_.value(10)>0);
        check(g,288,Texts.t("reactor.axiom.water.check",f_97732_.value(11)*10),f_97732_.value(11)*10>=ReactorWater.START_RESERVE);label(g,Texts.t("reactor.axiom.water.footer"),347,302,MUTED);
    }
    /**
     * Draws a 4x4 grid, a dashed target line and the sampled series, oldest to newest, from a ring
     * buffer shared through historyHead and historySize.
     */
    private void graph(GuiGraphics g,int x,int y,int w,int h,int[] values,int max,int color,int target){
        fill(g,x,y,x+w,y+h,BG);for(int i=1;i<4;i++){fill(g,x,y+h*i/4,x+w,y+h*i/4+1,EDGE);fill(g,x+w*i/4,y,x+w*i/4+1,y+h,0xFF1C303C);}
        // The target is clamped into the plot. Dashes are 3 pixels on and 3 pixels off, every 6
        // pixels.
        int targetY=y+h-1-(int)(Mth.m_14036_((float)target/max,0F,1F)*(h-1));for(int i=0;i<w;i+=6)fill(g,x+i,targetY,x+Math.min(i+3,w),targetY+1,0xFF769182);
        // A line needs two points, so fewer than two samples shows a placeholder instead.
        if(historySize<2){label(g,Texts.t("ui.axiom.legacy.1bdd351d09b9"),x+8,y+h/2-4,MUTED);return;}
        // The newest sample sits at the right edge and older ones step left by (w-1)/(HISTORY-1).
        // Example: with w 209, one sample back is 208/239 = 0 pixels, so very short histories
        // bunch at the right edge, and a full buffer spans the width.
        int px=0,py=0;for(int i=0;i<historySize;i++){int value=values[Math.floorMod(historyHead-historySize+i,HISTORY)];int sx=x+w-1-(historySize-1-i)*(w-1)/(HISTORY-1);int sy=y+h-1-(int)(Mth.m_14036_((float)value/max,0F,1F)*(h-1));if(i>0)line(g,px,py,sx,sy,color);px=sx;py=sy;}
        // A 3x3 marker highlights the newest point.
        fill(g,px-1,py-1,px+2,py+2,TEXT);
    }
    /**
     * Integer line stepping in the style of Bresenham's algorithm. error tracks the drift between
     * x and y steps and doubling it decides which axis advances, so a diagonal can move both at
     * once.
     */
    private void line(GuiGraphics g,int x0,int y0,int x1,int y1,int color){
        int dx=Math.abs(x1-x0),dy=-Math.abs(y1-y0),sx=x0<x1?1:-1,sy=y0<y1?1:-1,error=dx+dy;
        // Each step plots a single 1x1 fill, which works out as one fill call per pixel along the
        // longer axis.
        while(true){fill(g,x0,y0,x0+1,y0+1,color);if(x0==x1&&y0==y1)break;int twice=2*error;if(twice>=dy){error+=dy;x0+=sx;}if(twice<=dx){error+=dx;y0+=sy;}}
    }
    private void meter(GuiGraphics g,String label,String value,int y,float fraction,int color){label(g,label,347,y,MUTED);right(g,value,556,y,color);bar(g,347,y+13,209,5,fraction,color);}
    private void node(GuiGraphics g,int x,int y,int w,String title,String value,int color){fill(g,x,y,x+w,y+30,EDGE);fill(g,x+1,y+1,x+w-1,y+29,BG);centered(g,title,x+w/2,y+4,color);centered(g,value,x+w/2,y+17,TEXT);}
    /**
     * Labels are trimmed to 197 pixels, and the lamp sits to their left.
     */
    private void check(GuiGraphics g,int y,String label,boolean ready){lamp(g,350,y+3,ready?TEAL:ORANGE);label(g,f_96547_.m_92834_(label,197),360,y,ready?TEXT:MUTED);}
    /**
     * Sums matching stacks over the first INPUTS slots, bounded by the slot list size. An id that
     * cannot be parsed yields 0.
     */
    private long available(String item){ResourceLocation id=ResourceLocation.m_135820_(normalize(item));if(id==null)return 0;long total=0;for(int slot=0;slot<Math.min(MachineEntity.INPUTS,f_97732_.f_38839_.size());slot++){ItemStack value=f_97732_.m_38853_(slot).m_7993_();if(!value.m_41619_()&&BuiltInRegistries.f_257033_.m_7981_(value.m_41720_()).equals(id))total+=value.m_41613_();}return total;}
    /**
     * Rounds up to whole pages: 9 ingredients give (9+7)/8 = 2 pages. No recipe or no ingredients
     * still gives 1 page.
     */
    private int ingredientPages(){ProcessRecipe recipe=f_97732_.selectedRecipe();return recipe==null?1:Math.max(1,(recipe.ingredients().size()+INGREDIENTS_PER_PAGE-1)/INGREDIENTS_PER_PAGE);}
    /**
     * Sorting by key keeps the row order identical between drawing and tooltip lookup, whatever
     * order the map iterates in.
     */
    private static List<Map.Entry<String,Integer>> ingredients(ProcessRecipe recipe){return recipe.ingredients().entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey)).toList();}
    /**
     * A bare item name gets the "axiom" namespace, while a name that already contains ':' is kept
     * as is.
     */
    private static String normalize(String item){return item.indexOf(':')<0?"axiom:"+item:item;}
    /**
     * An unknown or unparseable id gives the empty stack, so the row draws no icon.
     */
    private static ItemStack stack(String item){ResourceLocation id=ResourceLocation.m_135820_(normalize(item));return id!=null&&BuiltInRegistries.f_257033_.m_7804_(id)?new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id)):ItemStack.f_41583_;}
    // Stored energy is synced as two 16-bit halves.
    private long energy(){return (long)(f_97732_.value(1)&0xFFFF)<<16|(f_97732_.value(0)&0xFFFFL);}
    /**
     * US grouping with the commas swapped for spaces, so 1234567 becomes "1 234 567".
     */
    private static String number(long value){return NumberFormat.getIntegerInstance(Locale.US).format(value).replace(',',' ');}
    /**
     * The test is half-open, so the right and bottom edges fall outside.
     */
    private static boolean inside(int x,int y,int rx,int ry,int w,int h){return x>=rx&&x<rx+w&&y>=ry&&y<ry+h;}
    /**
     * All drawing helpers take panel-relative coordinates and add the panel offset here.
     */
    private void fill(GuiGraphics g,int x1,int y1,int x2,int y2,int color){g.m_280509_(f_97735_+x1,f_97736_+y1,f_97735_+x2,f_97736_+y2,color);}
    /**
     * The frame is one unit wider on each side of the 16x16 slot interior.
     */
    private void slot(GuiGraphics g,int x,int y){fill(g,x-1,y-1,x+17,y+17,EDGE);fill(g,x,y,x+16,y+16,0xFF060D13);}
    private void lamp(GuiGraphics g,int x,int y,int color){fill(g,x-2,y-2,x+3,y+3,color);}
    /**
     * The fraction is clamped before the fill is sized: 0.5 on a 140-wide bar fills 70 units, and
     * values above 1 fill the whole bar.
     */
    private void bar(GuiGraphics g,int x,int y,int w,int h,float fraction,int color){fill(g,x,y,x+w,y+h,0xFF060D13);fill(g,x,y,x+(int)(w*Mth.m_14036_(fraction,0F,1F)),y+h,color);}
    private void label(GuiGraphics g,String text,int x,int y,int color){g.m_280056_(f_96547_,text,f_97735_+x,f_97736_+y,color,false);}
    /**
     * The text ends at x, which is how the right-hand readout columns line up.
     */
    private void right(GuiGraphics g,String text,int x,int y,int color){label(g,text,x-f_96547_.m_92895_(text),y,color);}
    private void centered(GuiGraphics g,String text,int x,int y,int color){label(g,text,x-f_96547_.m_92895_(text)/2,y,color);}
    /**
     * Unlike the helpers above, these draw calls add no panel offset. The title is trimmed to
     * leave 150 pixels for the right-aligned header.
     */
    @Override protected void m_280003_(GuiGraphics g,int mouseX,int mouseY){g.m_280056_(f_96547_,f_96547_.m_92834_(f_96539_.getString(),f_97726_-150),8,7,TEXT,false);String label=isReactor()?"R-13 / OPERATOR CONSOLE":"PROCESS CONTROL";g.m_280056_(f_96547_,label,f_97726_-8-f_96547_.m_92895_(label),7,MUTED,false);}
    /**
     * Mouse events are divided by uiScale so they land in the same virtual space the widgets were
     * laid out in.
     */
    @Override public boolean m_6375_(double x,double y,int button){return super.m_6375_(x/uiScale,y/uiScale,button);}
    @Override public boolean m_6348_(double x,double y,int button){return super.m_6348_(x/uiScale,y/uiScale,button);}
    /**
     * Drag deltas are scaled as well, so drags move by virtual units.
     */
    @Override public boolean m_7979_(double x,double y,int button,double dragX,double dragY){return super.m_7979_(x/uiScale,y/uiScale,button,dragX/uiScale,dragY/uiScale);}
    /**
     * On non-reactor panels, scrolling over the right column pages the ingredients: scrolling up
     * goes back a page, with wrap-around, and the event is consumed.
     */
    @Override public boolean m_6050_(double x,double y,double delta){if(!isReactor()&&x/uiScale-f_97735_>=338&&delta!=0){ingredientPage=Math.floorMod(ingredientPage+(delta>0?-1:1),ingredientPages());return true;}return super.m_6050_(x/uiScale,y/uiScale,delta);}
    /**
     * A flat console-style button with an accent colour. The face and border depend on whether the
     * button is active and whether it is hovered.
     */
    private static final class ConsoleButton extends Button{
        private final int accent;
        ConsoleButton(int x,int y,int w,int h,String label,int accent,Runnable press){super(x,y,w,h,Component.m_237113_(label),b->press.run(),f_252438_);this.accent=accent;}
        /**
         * The default press sound is replaced by the mod's own click feedback.
         */
        @Override public void m_7435_(SoundManager sounds){UiFeedback.click();}
        @Override protected void m_87963_(GuiGraphics g,int mouseX,int mouseY,float partial){
            // An inactive button, such as the selected reactor tab, keeps its accent border and
            // gets a lighter face, so it looks pressed. A hovered button also uses the accent
            // border, and any other button uses EDGE.
            int border=!f_93623_?accent:m_198029_()?accent:EDGE;int face=!f_93623_?0xFF233D48:m_198029_()?0xFF243D4B:0xFF0C1822;
            g.m_280509_(m_252754_(),m_252907_(),m_252754_()+f_93618_,m_252907_()+f_93619_,border);g.m_280509_(m_252754_()+1,m_252907_()+1,m_252754_()+f_93618_-1,m_252907_()+f_93619_-1,face);
            // The label is trimmed to 5 pixels less than the width and centred, with the vertical
            // position assuming 8-pixel text.
            Font font=Minecraft.m_91087_().f_91062_;String label=font.m_92834_(m_6035_().getString(),f_93618_-5);g.m_280056_(font,label,m_252754_()+(f_93618_-font.m_92895_(label))/2,m_252907_()+(f_93619_-8)/2,f_93623_?TEXT:accent,false);}
    }
    /**
     * A panel-relative rectangle with the help text shown while the cursor is inside it.
     */
    private record Hint(int x,int y,int w,int h,String text){}
}
