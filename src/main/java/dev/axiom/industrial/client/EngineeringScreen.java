/*
 * Draws a machine control panel 760 by 420 units in size, scaled down when the window is smaller,
 * and reads all live readings from the menu's numbered values. Layout builds the buttons and hover
 * hints; each tick appends temperature, power and quality to ring buffers that the trends tab
 * plots. Rendering applies the scale around the base drawing, then adds tooltips for hint areas
 * and tank columns. Server-side buttons only send an id through the container, while local buttons
 * switch tabs, pages, mode or other screens. Every drawing helper takes panel-relative coordinates
 * and adds the panel origin itself.
 */
package dev.axiom.industrial.client;

import dev.axiom.industrial.MachineEntity;
import dev.axiom.industrial.MachineMenu;
import dev.axiom.industrial.ProcessRecipe;
import dev.axiom.industrial.Texts;
import dev.axiom.industrial.core.Difficulty;
import dev.axiom.industrial.engineering.EngineeringDefinitions;
import dev.axiom.industrial.engineering.ProcessPhysics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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
import net.minecraftforge.fluids.FluidStack;

public final class EngineeringScreen extends AbstractContainerScreen<MachineMenu> {
    /**
     * Opaque ARGB colours shared by the panel and by PanelButton.
     */
    private static final int BG=0xFF09121B,PANEL=0xFF12232F,EDGE=0xFF304A5C,TEXT=0xFFE7F0F5,MUTED=0xFF93ADBC,TEAL=0xFF56DFC5,BLUE=0xFF79BFFF,AMBER=0xFFFFC477,RED=0xFFFF817A;
    /**
     * Eight phase labels, indexed by value 59 after it is clamped to 0..7 in the background pass.
     */
    private final String[] STATES={Texts.t("ui.axiom.legacy.1a1b5c5c2277"),Texts.t("ui.axiom.legacy.49dc05ea0177"),Texts.t("ui.axiom.legacy.b678eba5db79"),Texts.t("ui.axiom.legacy.1a6243ba8c59"),Texts.t("ui.axiom.legacy.5b50d6144d49"),Texts.t("ui.axiom.legacy.dcf3cae7277d"),Texts.t("ui.axiom.legacy.74d169aff80f"),Texts.t("ui.axiom.legacy.0feb95e45def")};
    private final List<Hint> hints=new ArrayList<>();
    /**
     * Kept so each frame can disable the selected tab, which PanelButton then draws with teal text
     * as the selection marker.
     */
    private final Button[] tabs=new Button[3];
    private Button pause;
    private Button automatic;
    /**
     * Factor from virtual panel units to real pixels; it never goes above 1, so the panel is
     * shrunk but never enlarged.
     */
    private float scale=1F;
    /**
     * head is the next ring-buffer write index, and samples is how many entries are filled, up to
     * 240.
     */
    private int tab,head,samples,recipePage;
    private boolean advanced;
    /**
     * Ring buffers of 240 samples, one per tick, holding temperature in °C, power in kW and
     * quality in percent.
     */
    private final double[] temperatures=new double[240],powers=new double[240],qualities=new double[240];
    /**
     * Fixes the panel size at 760 by 420 before any layout runs.
     */
    public EngineeringScreen(MachineMenu menu, Inventory inventory, Component title){super(menu,inventory,title);f_97726_=760;f_97727_=420;}

    @Override protected void m_7856_(){
        // lay out against an enlarged virtual screen so the whole panel fits once drawn scaled down
        int realWidth=f_96543_,realHeight=f_96544_;
        // Example: a 640 by 360 window gives min(640/772, 360/432), about 0.829, so the virtual
        // screen becomes about 772 units wide.
        scale=Math.min(1F, Math.min(realWidth/(f_97726_+12F), realHeight/(f_97727_+12F)));
        // These widened sizes are seen only by the base layout call, which centres the panel
        // origin inside the virtual screen.
        f_96543_=(int)(realWidth/scale);f_96544_=(int)(realHeight/scale);
        super.m_7856_();f_96543_=realWidth;f_96544_=realHeight;
        // Layout runs again on resize and on every mode toggle, so hints are rebuilt from scratch
        // rather than piling up duplicates.
        hints.clear();
        action(8,111,24,"‹",120,Texts.t("ui.axiom.legacy.eb2e50dfea7f"));action(146,111,24,"›",121,Texts.t("ui.axiom.legacy.9fdac5cea183"));
        // Opens the guide with the machine id and the difficulty id (value 5), and preselects the
        // current recipe when one is chosen.
        local(8,188,162,Texts.t("ui.axiom.legacy.4aedbef3798d"),()->{GuideScreen g=new GuideScreen(this,f_97732_.machineId(),f_97732_.value(5));ProcessRecipe r=f_97732_.selectedRecipe();if(r!=null)g.selectRecipe(r.id());f_96541_.m_91152_(g);});
        local(8,213,162,Texts.t("ui.axiom.legacy.17f35853ec75"),()->f_96541_.m_91152_(new PlantScreen(this,f_97732_.machineId())));
        String[] names={Texts.t("ui.axiom.legacy.0806c88391af"),Texts.t("ui.axiom.legacy.6d802b3bbe8d"),Texts.t("ui.axiom.legacy.ee4935d6bba5")};
        // n is a per-iteration copy of i, because the lambda needs a value that does not change
        // after capture.
        for(int i=0;i<3;i++){int n=i;tabs[i]=local(194+i*99,42,94,names[i],()->tab=n);}
        action(194,72,24,"‹",0,Texts.t("ui.axiom.legacy.1b451af03eed"));action(462,72,24,"›",1,Texts.t("ui.axiom.legacy.4be7a42cd49a"));
        // Advanced mode adds four −/+ pairs that send ids 64 to 71; in simple mode those buttons
        // are never created.
        if(advanced){
        action(510,83,26,"−",64,Texts.t("ui.axiom.legacy.3f6fb3f7a16f"));action(718,83,26,"+",65,Texts.t("ui.axiom.legacy.643dcf4d4d0e"));
        action(510,131,26,"−",68,Texts.t("ui.axiom.legacy.54bda2b6df76"));action(718,131,26,"+",69,Texts.t("ui.axiom.legacy.2ed2d35268cb"));
        action(510,179,26,"−",66,Texts.t("ui.axiom.legacy.6616e06420b5"));action(718,179,26,"+",67,Texts.t("ui.axiom.legacy.2e6b51e86808"));
        action(510,227,26,"−",70,Texts.t("ui.axiom.legacy.58a57945be8b"));action(718,227,26,"+",71,Texts.t("ui.axiom.legacy.dfb5638753a4"));
        }
        // The label names the mode being switched to. Widgets are cleared before layout runs again
        // so that old and new buttons do not overlap.
        local(510,42,234,Texts.t(advanced?"ui.axiom.panel.simple":"ui.axiom.panel.advanced"),()->{advanced=!advanced;m_169413_();m_7856_();UiFeedback.click();});
        // Kept in fields because rendering changes their labels and active state on every frame.
        automatic=action(510,278,234,Texts.t("ui.axiom.legacy.8f81e08d8fb2"),72,Texts.t("ui.axiom.legacy.5050434fe163"));
        pause=action(510,304,113,Texts.t("ui.axiom.legacy.ef8ab67cac8f"),74,Texts.t("ui.axiom.legacy.a1c535b23a89"));
        action(631,304,113,Texts.t("ui.axiom.legacy.cd57bd9bde4a"),73,Texts.t("ui.axiom.legacy.77268260a73d"));
        if(advanced)action(510,330,234,Texts.t("ui.axiom.legacy.003efb0d3892"),23,Texts.t("ui.axiom.legacy.82c3b9e47ecc"));
        local(8,338,162,Texts.t("ui.axiom.activity.open"),()->f_96541_.m_91152_(new StationExerciseScreen(this,f_97732_)));
        // The forward arrow increments with no upper bound; recipe() later wraps the page with
        // floorMod, so going past the last page returns to page 1.
        local(194,359,24,"‹",()->recipePage=Math.max(0,recipePage-1));local(462,359,24,"›",()->recipePage++);
        // These hints have no buttons behind them; they only give tooltips for the slot areas at
        // the same positions.
        hints.add(new Hint(8,146,90,18,Texts.t("ui.axiom.legacy.e2faaa9a7e54")));hints.add(new Hint(134,146,18,18,Texts.t("ui.axiom.legacy.1354ef7436b2")));
    }

    @Override protected void m_181908_(){
        super.m_181908_();
        // Raw values are stored after conversion: 55 as tenths of a degree, 61 divided by 1000,
        // and 57 as hundredths of a percent.
        temperatures[head]=f_97732_.value(55)/10D;powers[head]=f_97732_.value(61)/1_000D;qualities[head]=f_97732_.value(57)/100D;
        // Once all 240 entries are filled, each new tick overwrites the oldest sample.
        head=(head+1)%temperatures.length;samples=Math.min(temperatures.length,samples+1);
    }

    @Override public void m_88315_(GuiGraphics graphics,int mouseX,int mouseY,float partial){
        m_280273_(graphics);
        // Mouse coordinates are brought into virtual units so they match widgets laid out against
        // the widened screen.
        int mx=(int)(mouseX/scale), my=(int)(mouseY/scale);
        pause.m_93666_(Component.m_237113_(f_97732_.value(77)!=0?Texts.t("ui.axiom.legacy.9a42c53f5df0"):Texts.t("ui.axiom.legacy.ef8ab67cac8f")));
        // Automatic assistance is clickable only when the difficulty allows it and the machine is
        // not a steam machine.
        automatic.f_93623_=Difficulty.byId(f_97732_.value(5)).automaticAssistance&&!thermal();
        // The label is chosen in this order: steam machine, then unavailable, then value 76 on,
        // then off.
        automatic.m_93666_(Component.m_237113_(thermal()?Texts.t("ui.axiom.legacy.a03bec8355ec"):!automatic.f_93623_?Texts.t("ui.axiom.legacy.eb42cdcb3cbb"):f_97732_.value(76)!=0?Texts.t("ui.axiom.legacy.972dbf58c38f"):Texts.t("ui.axiom.legacy.6aa5f8f49186")));
        for(int i=0;i<tabs.length;i++)tabs[i].f_93623_=i!=tab;
        // Scaling is pushed here and popped at the end, so everything drawn in between, base slots
        // and items included, shares the same factor.
        graphics.m_280168_().m_85836_();graphics.m_280168_().m_85841_(scale,scale,1F);
        super.m_88315_(graphics,mx,my,partial);m_280072_(graphics,mx,my);
        // Hints are skipped while the cursor is over a slot holding an item, so the item tooltip
        // is not covered, and only the first matching hint is shown.
        if(f_97734_==null||!f_97734_.m_6657_()){for(Hint h:hints)if(mx-f_97735_>=h.x&&mx-f_97735_<h.x+h.w&&my-f_97736_>=h.y&&my-f_97736_<h.y+h.h){graphics.m_280245_(f_96547_,f_96547_.m_92923_(Component.m_237113_(h.text),280),mx,my);break;}}
        if(tab==0&&my-f_97736_>=290&&my-f_97736_<334&&mx-f_97735_>=194&&mx-f_97735_<490){
            // The 296-unit strip is split into 74-unit columns; for example an offset of 150 gives
            // 150/74 = 2, the third tank. Clamping keeps the index at 3 or below.
            int tank=Math.min(3,(mx-f_97735_-194)/74);FluidStack fluid=f_97732_.machine.engineering.viewFluids[tank];String name=fluid.isEmpty()?Texts.t("ui.axiom.legacy.9f6f08dd6510"):fluid.getDisplayName().getString();
            String port=new String[]{Texts.t("ui.axiom.legacy.4df8391aa978"),Texts.t("ui.axiom.legacy.2727797cd663"),Texts.t("ui.axiom.legacy.9435bc3d30c7"),Texts.t("ui.axiom.legacy.29d78d83a08c")}[tank];
            // The 16000 mB capacity is a fixed figure here, the same one the tank bars in
            // process() divide by.
            graphics.m_280245_(f_96547_,f_96547_.m_92923_(Component.m_237113_(name+" · "+f_97732_.value(63+tank)+" / 16000 mB. "+port+Texts.t("ui.axiom.legacy.e9719285d9f6")),290),mx,my);
        }
        graphics.m_280168_().m_85849_();
    }

    @Override protected void m_7286_(GuiGraphics graphics,float partial,int mouseX,int mouseY){
        // Draws a one-unit border just outside the panel, then the background, then a two-unit
        // teal strip along the top.
        fill(graphics,-1,-1,761,421,EDGE);fill(graphics,0,0,760,420,BG);fill(graphics,0,0,760,2,TEAL);
        fill(graphics,4,36,178,412,PANEL);fill(graphics,186,36,494,412,PANEL);fill(graphics,502,36,752,412,PANEL);
        label(graphics,Texts.t("ui.axiom.legacy.d8159c787ad7"),8,42,TEAL);
        for(int y=0;y<3;y++)for(int x=0;x<9;x++)slot(graphics,8+18*x,55+18*y);
        // Value 127 is zero-based, so it is shown as 1 to 3.
        centered(graphics,Texts.t("ui.axiom.legacy.6163ab04c002")+(f_97732_.value(127)+1)+" / 3",89,116,MUTED);
        label(graphics,Texts.t("ui.axiom.legacy.56c0496e7b24"),8,135,MUTED);label(graphics,Texts.t("ui.axiom.legacy.c9a726736ea0"),125,135,MUTED);
        slot(graphics,8,146);for(int i=0;i<3;i++)slot(graphics,32+i*24,146);slot(graphics,134,146);
        // The counter turns teal once value 31 reaches value 30 and stays amber below that.
        label(graphics,Texts.t("ui.axiom.legacy.165550990c9d")+f_97732_.value(31)+" / "+f_97732_.value(30),8,172,f_97732_.value(31)>=f_97732_.value(30)?TEAL:AMBER);
        label(graphics,Texts.t("ui.axiom.legacy.c754e3b88e6c"),8,240,MUTED);
        for(int y=0;y<3;y++)for(int x=0;x<9;x++)slot(graphics,8+18*x,252+18*y);
        for(int x=0;x<9;x++)slot(graphics,8+18*x,310);
        label(graphics,Texts.t(Difficulty.byId(f_97732_.value(5)).translationKey()),8,367,AMBER);
        wrap(graphics,Texts.t("ui.axiom.legacy.be78fc3bc4ad"),8,382,158,MUTED);

        // recipe may be null, and in that case the heading falls back to thermalName().
        ProcessRecipe recipe=f_97732_.selectedRecipe();EngineeringDefinitions.Profile profile=EngineeringDefinitions.profile(f_97732_.machineId());EngineeringDefinitions.Spec spec=EngineeringDefinitions.spec(f_97732_.machineId(),recipe);
        String recipeName=recipe==null?thermalName():item(recipe.output()).m_41786_().getString();
        centered(graphics,f_96547_.m_92834_(recipeName,234),340,77,TEXT);
        // Precedence for the label: value 29 at zero shows the incomplete text, then value 77
        // nonzero, then the phase label. It is teal only in phase 2 when value 29 is nonzero.
        int phase=Mth.m_14045_(f_97732_.value(59),0,7);label(graphics,f_97732_.value(29)==0?Texts.t("ui.axiom.panel.incomplete"):f_97732_.value(77)!=0?Texts.t("ui.axiom.legacy.e8fa5ede852e"):STATES[phase],194,102,phase==2&&f_97732_.value(29)!=0?TEAL:AMBER);
        if(tab==0)process(graphics,profile,spec);
        else if(tab==1)trends(graphics);
        else calculations(graphics,profile,spec);
        recipe(graphics,recipe,spec);
        if(advanced){
        // Steam machines other than the boiler show the measured temperature (value 55); every
        // other machine shows value 56.
        boolean measuredTemperature=thermal()&&!f_97732_.machineId().equals("steam_boiler");
        label(graphics,measuredTemperature?Texts.t("ui.axiom.legacy.1c46f85bdbf8"):Texts.t("ui.axiom.legacy.cbb27c04bb69"),510,67,MUTED);centered(graphics,decimal(f_97732_.value(measuredTemperature?55:56)/10D),627,89,TEXT);
        // The raw control value 48 is converted by profile.real into the profile's unit before it
        // is shown.
        label(graphics,f_96547_.m_92834_(Texts.choose(profile.controlRu(),profile.controlEn())+" / "+profile.unit(),234),510,115,MUTED);centered(graphics,decimal(profile.real(f_97732_.value(48))),627,137,BLUE);
        label(graphics,Texts.t("ui.axiom.legacy.ce46b0702795"),510,163,MUTED);centered(graphics,f_97732_.value(75)+" %",627,185,TEXT);
        label(graphics,thermal()?Texts.t("ui.axiom.legacy.bb2f57a9f70d"):Texts.t("ui.axiom.legacy.ba4aa7d15151"),510,211,MUTED);centered(graphics,thermal()?Texts.t("ui.axiom.legacy.5d068c7a8d71"):f_97732_.value(47)+" %",627,233,TEXT);
        // The difficulty index is clamped to 0..3 before the lookup. The band is the profile
        // tolerance times the difficulty multiplier; for example 2.0 × 1.5 shows ± 3.0.
        double tolerance=Difficulty.values()[Mth.m_14045_(f_97732_.value(5),0,3)].engineeringTolerance;label(graphics,thermal()?Texts.t("ui.axiom.legacy.16f1ea1c09d4")+decimal(profile.nominalControl())+" "+profile.unit():Texts.t("ui.axiom.legacy.27f54a7c570b")+decimal(spec.control())+" ± "+decimal(profile.tolerance()*tolerance)+" "+profile.unit(),510,253,BLUE);
        // For steam machines the whole label is the fixed text; the temperature and its band are
        // shown only for other machines.
        label(graphics,thermal()?Texts.t("ui.axiom.legacy.58943330107f"):Texts.t("ui.axiom.legacy.e11ad7d770da")+decimal(spec.temperatureC())+" ± "+decimal(spec.temperatureToleranceC()*tolerance)+" °C",510,265,MUTED);
        } else {
        label(graphics,Texts.t("ui.axiom.panel.next"),510,83,TEAL);wrap(graphics,help(phase),510,103,230,phase==2?TEAL:AMBER);
        // The bar fraction is stored energy over MachineEntity.CAPACITY, clamped to 0..1 by bar().
        meter(graphics,510,171,234,Texts.t("ui.axiom.panel.power"),decimal(energy()/1_000D)+" kJ",energy()/(double)MachineEntity.CAPACITY,BLUE);
        wrap(graphics,Texts.t(Difficulty.byId(f_97732_.value(5)).automaticAssistance?"ui.axiom.panel.ready":"ui.axiom.panel.manual"),510,214,230,MUTED);
        }

        // In advanced mode the upper right area holds controls, so the next-step help moves down
        // here instead.
        if(advanced)wrap(graphics,help(phase),510,361,230,phase==2?TEAL:AMBER);
        wrap(graphics,Texts.t("ui.axiom.legacy.ca7ba19ea969"),194,392,292,MUTED);
        label(graphics,"AXIOM / PROCESS ENGINEERING",194,26,MUTED);
    }

    /**
     * Draws a left-to-right flow of input tank, heating stage and output tank joined by short
     * lines, followed by gauges and four tank bars.
     */
    private void process(GuiGraphics graphics,EngineeringDefinitions.Profile p,EngineeringDefinitions.Spec s){
        node(graphics,194,122,85,Texts.t("ui.axiom.legacy.6e4cee2bfd96"),f_97732_.value(63)+" mB",BLUE);
        node(graphics,296,122,88,Texts.t("ui.axiom.legacy.0806c88391af"),decimal(f_97732_.value(55)/10D)+" °C",TEAL);
        node(graphics,401,122,85,Texts.t("ui.axiom.legacy.c8a1608b169b"),f_97732_.value(65)+" mB",AMBER);
        line(graphics,280,140,295,140,BLUE);line(graphics,385,140,400,140,TEAL);

        // total is at least 1 so the percentage cannot divide by zero. Example: done 30 of total
        // 120 gives 100*30/120 = 25 %, using integer division and capped at 100.
        int total=Math.max(1,f_97732_.value(3));int done=f_97732_.value(2);
        // Steam machines have no progress count, so the bar is full only in phases 2 and 5 and
        // empty otherwise.
        bar(graphics,194,163,292,5,thermal()?(f_97732_.value(59)==2||f_97732_.value(59)==5?1:0):done/(double)total,TEAL);
        label(graphics,thermal()?Texts.t("ui.axiom.legacy.b0150ee04d0a"):Texts.t("ui.axiom.legacy.87cd211d1cef")+Math.min(100,100*done/total)+" %",194,174,MUTED);right(graphics,decimal(f_97732_.value(61)/1_000D)+" kW",486,174,TEAL);
        // The full-scale point is 1.5 times the recipe temperature, but never below 50 °C.
        // Example: a 200 °C recipe fills at 300, so a 150 °C reading shows half.
        meter(graphics,194,194,140,Texts.t("ui.axiom.legacy.75a7e732f37c"),decimal(f_97732_.value(55)/10D)+" °C",f_97732_.value(55)/10D/Math.max(50D,s.temperatureC()*1.5D),AMBER);
        if(thermal())meter(graphics,346,194,140,Texts.t("ui.axiom.legacy.b9de95c6c5c7"),decimal(f_97732_.value(69)/1_000D)+" kW",f_97732_.value(69)/Math.max(1D,p.powerW()),TEAL);
        else meter(graphics,346,194,140,Texts.t("ui.axiom.legacy.2b97279622d0"),decimal(f_97732_.value(57)/100D)+" %",f_97732_.value(57)/10_000D,TEAL);
        meter(graphics,194,235,140,Texts.t("ui.axiom.legacy.af3c47e8be97"),decimal(energy()/1_000D)+" kJ",energy()/(double)MachineEntity.CAPACITY,BLUE);
        if(thermal()){label(graphics,Texts.t("ui.axiom.legacy.024978f01978"),346,235,MUTED);label(graphics,decimal(p.heatCapacityJPerK()/1_000D)+" kJ/K",346,248,BLUE);}
        else meter(graphics,346,235,140,Texts.t("ui.axiom.legacy.b6f9c052b00f"),decimal(f_97732_.value(58)/100D)+" %",f_97732_.value(58)/10_000D,f_97732_.value(58)>7500?RED:AMBER);
        label(graphics,Texts.t("ui.axiom.legacy.ae0f3b13a355")+f_97732_.value(60)+" rpm",194,276,BLUE);right(graphics,Texts.t("ui.axiom.legacy.9e145975c39b")+decimal(f_97732_.value(67)/1_000D)+" kJ",486,276,MUTED);

        String[] names={Texts.t("ui.axiom.legacy.3d6eccd9e7cd"),Texts.t("ui.axiom.legacy.5db93effbc7d"),Texts.t("ui.axiom.legacy.55e8e22f24b3"),Texts.t("ui.axiom.legacy.3ec6aa0a2aeb")};
        // Bars for values 63 to 66 are each scaled against 16000 mB; the first two are blue and
        // the last two teal.
        for(int i=0;i<4;i++){int x=194+i*74;bar(graphics,x,294,69,5,f_97732_.value(63+i)/16_000D,i<2?BLUE:TEAL);label(graphics,names[i],x,304,MUTED);label(graphics,f_97732_.value(63+i)+" mB",x,316,TEXT);}
    }

    private void trends(GuiGraphics graphics){
        // Chart ceilings grow with live values: temperature uses 1.3 times value 56 in °C, but at
        // least 100.
        chart(graphics,Texts.t("ui.axiom.legacy.e15dd1453ce0"),temperatures,Math.max(100D,f_97732_.value(56)/10D*1.3D),123,AMBER);
        // Power uses 1.25 times the current value 61 in kW, but at least 10.
        chart(graphics,Texts.t("ui.axiom.legacy.4d3459db7ef3"),powers,Math.max(10D,f_97732_.value(61)/1_000D*1.25D),190,BLUE);
        if(!thermal())chart(graphics,Texts.t("ui.axiom.legacy.d70b9ad80710"),qualities,100D,257,TEAL);
        else wrap(graphics,Texts.t("ui.axiom.legacy.6d8d6d96b380"),194,268,290,TEAL);
        label(graphics,Texts.t("ui.axiom.legacy.a9ddc6b87425"),194,326,MUTED);
    }

    private void calculations(GuiGraphics graphics,EngineeringDefinitions.Profile p,EngineeringDefinitions.Spec s){
        label(graphics,Texts.t("ui.axiom.legacy.b82e6f242ee1"),194,124,TEAL);label(graphics,"Q = C × (T − 20 °C)",194,144,TEXT);
        wrap(graphics,"C = "+decimal(p.heatCapacityJPerK()/1_000D)+Texts.t("ui.axiom.legacy.224c50a01213")+decimal(f_97732_.value(67)/1_000D)+Texts.t("ui.axiom.legacy.83f3b8510834"),194,158,290,MUTED);
        label(graphics,Texts.t("ui.axiom.legacy.e17cddb8a8ba"),194,190,TEXT);label(graphics,"k = "+decimal(p.heatLossWPerK())+Texts.t("ui.axiom.legacy.850355925307")+decimal(f_97732_.value(69)/1_000D)+" kW",194,205,MUTED);
        label(graphics,Texts.t("ui.axiom.legacy.4bb372fd9ed2"),194,230,TEAL);if(thermal())wrap(graphics,Texts.t("ui.axiom.legacy.7bb31efc1af9"),194,246,290,TEXT);
        else wrap(graphics,Texts.t("ui.axiom.legacy.a7c9d15e56c4")+decimal(s.massKg())+" kg. "+(Set.of("chemistry","biology","electrolysis").contains(p.family())?"":Texts.t("ui.axiom.legacy.5114a6d3fc3b")+decimal(s.hardnessMPa())+" MPa. ")+Texts.t("ui.axiom.legacy.4c5802256d0c")+s.precision()+"%.",194,246,290,TEXT);
        // A missing water input counts as 0. Minutes are joules over watts over 60; for example
        // 1,200,000 J at 2000 W is 600 s, shown as ≥10.0.
        if(p.family().equals("electrolysis")){double minJ=ProcessPhysics.electrolysisMinimumJ(s.fluidInputs().getOrDefault("minecraft:water",0));wrap(graphics,Texts.t("ui.axiom.legacy.6230abf56994")+decimal(minJ/1_000_000D)+Texts.t("ui.axiom.legacy.51e46d41a6bb")+decimal(p.powerW()/1_000D)+" kW: ≥"+decimal(minJ/p.powerW()/60D)+Texts.t("ui.axiom.legacy.09c856218d5a"),194,282,290,BLUE);}
        else wrap(graphics,modelExplanation(p.family()),194,282,290,BLUE);
        label(graphics,Texts.t("ui.axiom.legacy.726062bee23b"),194,326,MUTED);
    }

    private String modelExplanation(String family){
        // Crushing, pressing and drawing share one text, and boiler, turbine and condenser share
        // another; any other family gets the default.
        return switch(family){case "crushing"->Texts.t("ui.axiom.legacy.3ea9b9f57e17");case "pressing"->Texts.t("ui.axiom.legacy.3ea9b9f57e17");case "drawing"->Texts.t("ui.axiom.legacy.3ea9b9f57e17");case "biology"->Texts.t("ui.axiom.legacy.84e9dbf6fef4");case "boiler"->Texts.t("ui.axiom.legacy.c3a536be73e8");case "turbine"->Texts.t("ui.axiom.legacy.c3a536be73e8");case "condenser"->Texts.t("ui.axiom.legacy.c3a536be73e8");default->Texts.t("ui.axiom.legacy.ecf3d4a14d13");};
    }

    private void recipe(GuiGraphics graphics,ProcessRecipe recipe,EngineeringDefinitions.Spec spec){
        fill(graphics,194,342,486,343,EDGE);
        // Ingredients are sorted by id so that the order across pages stays the same between
        // frames.
        List<Map.Entry<String,Integer>> entries=recipe==null?List.of():recipe.ingredients().entrySet().stream().sorted(Map.Entry.comparingByKey()).toList();
        // pages is the ingredient count divided by 3, rounded up, with a minimum of 1; for example
        // 7 entries give (7+2)/3 = 3. floorMod pulls any out-of-range page back into 0..pages-1.
        int pages=Math.max(1,(entries.size()+2)/3);recipePage=Math.floorMod(recipePage,pages);
        // Items are drawn at absolute positions because this call bypasses the fill and label
        // helpers. A count is teal when the input slots already hold enough of that item.
        for(int n=0;n<3;n++){int i=recipePage*3+n;if(i>=entries.size())break;Map.Entry<String,Integer> e=entries.get(i);ItemStack stack=item(e.getKey());int x=220+n*78;graphics.m_280480_(stack,f_97735_+x,f_97736_+354);label(graphics,"×"+e.getValue(),x+19,359,available(e.getKey())>=e.getValue()?TEAL:AMBER);}
        if(entries.isEmpty())centered(graphics,Texts.t("ui.axiom.legacy.4ddf20da60bc"),340,363,MUTED);
        else centered(graphics,Texts.t("ui.axiom.legacy.947644bed2ad")+(recipePage+1)+" / "+pages,340,344,MUTED);
    }

    private String thermalName(){return switch(f_97732_.machineId()){case "steam_boiler"->Texts.t("ui.axiom.legacy.c21ab949dafa");case "steam_condenser"->Texts.t("ui.axiom.legacy.87f45c2824cb");case "steam_turbine"->Texts.t("ui.axiom.legacy.289964c287ac");default->Texts.t("ui.axiom.legacy.3332a534ae95");};}

    private String help(int phase){
        // Help text is chosen in this order: the turbine in phase 4, then value 77, then value 29
        // at zero, then value 50 equal to 3, then the phase.
        if(thermal()&&phase==4&&f_97732_.machineId().equals("steam_turbine"))return Texts.t("ui.axiom.legacy.589e740df245");
        if(f_97732_.value(77)!=0)return Texts.t("ui.axiom.legacy.cbe71770d464");
        if(f_97732_.value(29)==0)return Texts.t("ui.axiom.legacy.ba27d49f0ed6");
        if(f_97732_.value(50)==3)return Texts.t("ui.axiom.legacy.6f69be2a20c9");
        return switch(phase){case 1->Texts.t("ui.axiom.legacy.88db38e692e5");case 2->Texts.t("ui.axiom.legacy.84704df60f19");case 4->Texts.t("ui.axiom.legacy.995f012a76bb");case 5->Texts.t("ui.axiom.legacy.b65135223317");case 6->Texts.t("ui.axiom.legacy.99bc5d9edc04");case 7->Texts.t("ui.axiom.legacy.df7e69dd770f");default->Texts.t("ui.axiom.legacy.3a8ddba1d06d");};
    }

    /**
     * Only these three machine ids count as steam machines; they change labels, gauges and which
     * buttons appear.
     */
    private boolean thermal(){return Set.of("steam_boiler","steam_turbine","steam_condenser").contains(f_97732_.machineId());}
    private Button action(int x,int y,int w,String text,int id,String help){
        // On steam machines, ids 70, 71, 73 and 23 are hidden, and 64/65 are hidden too except on
        // the boiler. Hidden buttons are still created, so the fields set from this method are
        // never null.
        boolean hidden=thermal()&&(id==70||id==71||id==73||id==23||((id==64||id==65)&&!f_97732_.machineId().equals("steam_boiler")));
        if(!hidden)hints.add(new Hint(x,y,w,20,help));
        // A click only sends the id through the container's button channel, after checking that
        // the client and its game mode exist.
        Button button=local(x,y,w,text,()->{if(f_96541_!=null&&f_96541_.f_91072_!=null)f_96541_.f_91072_.m_105208_(f_97732_.f_38840_,id);});
        button.f_93624_=button.f_93623_=!hidden;return button;
    }

    /**
     * Turns panel coordinates into screen coordinates and registers the button, which is always 20
     * units tall.
     */
    private Button local(int x,int y,int w,String text,Runnable run){return m_142416_(new PanelButton(f_97735_+x,f_97736_+y,w,text,run));}

    private void chart(GuiGraphics graphics,String name,double[] series,double maximum,int y,int color){
        label(graphics,name,194,y,MUTED);fill(graphics,194,y+13,486,y+57,BG);
        for(int n=1;n<4;n++)fill(graphics,194,y+13+n*11,486,y+14+n*11,EDGE);
        int px=0,py=0;
        for(int i=0;i<samples;i++){
            // floorMod walks from the oldest sample to the newest across the buffer wrap. X
            // spacing is 291/239 per sample, so with 240 samples the first point sits at 194 and
            // the newest at 485. Values are clamped to 0..1 of the maximum over 43 units of
            // height.
            double value=series[Math.floorMod(head-samples+i,series.length)];int x=485-(samples-1-i)*291/(series.length-1);int cy=y+56-(int)(43*Mth.m_14008_(value/maximum,0D,1D));
            if(i>0)line(graphics,px,py,x,cy,color);px=x;py=cy;
        }
        // The latest reading sits one slot behind head.
        right(graphics,decimal(series[Math.floorMod(head-1,series.length)]),486,y,color);
    }

    private void line(GuiGraphics graphics,int x0,int y0,int x1,int y1,int color){
        // Integer Bresenham stepping: e tracks the error for both axes, so lines in any direction
        // use no floating point.
        int dx=Math.abs(x1-x0),dy=-Math.abs(y1-y0),sx=x0<x1?1:-1,sy=y0<y1?1:-1,e=dx+dy;
        // Each step fills one unit; the check after the fill means both end points are drawn.
        while(true){fill(graphics,x0,y0,x0+1,y0+1,color);if(x0==x1&&y0==y1)break;int t=2*e;if(t>=dy){e+=dy;x0+=sx;}if(t<=dx){e+=dx;y0+=sy;}}
    }

    private void meter(GuiGraphics graphics,int x,int y,int w,String name,String value,double amount,int color){label(graphics,name,x,y,MUTED);label(graphics,value,x,y+13,color);bar(graphics,x,y+26,w,4,amount,color);}
    private void node(GuiGraphics graphics,int x,int y,int w,String name,String value,int color){fill(graphics,x,y,x+w,y+33,EDGE);fill(graphics,x+1,y+1,x+w-1,y+32,BG);centered(graphics,name,x+w/2,y+5,color);centered(graphics,value,x+w/2,y+19,TEXT);}
    private void slot(GuiGraphics graphics,int x,int y){fill(graphics,x-1,y-1,x+17,y+17,EDGE);fill(graphics,x,y,x+16,y+16,BG);}
    /**
     * The value is clamped to 0..1, so out-of-range readings show an empty or full bar.
     */
    private void bar(GuiGraphics graphics,int x,int y,int w,int h,double value,int color){fill(graphics,x,y,x+w,y+h,BG);fill(graphics,x,y,x+(int)(w*Mth.m_14008_(value,0D,1D)),y+h,color);}
    /**
     * Offsets by the panel origin, so every caller works in panel-relative units.
     */
    private void fill(GuiGraphics graphics,int x1,int y1,int x2,int y2,int color){graphics.m_280509_(f_97735_+x1,f_97736_+y1,f_97735_+x2,f_97736_+y2,color);}
    private void label(GuiGraphics graphics,String s,int x,int y,int color){graphics.m_280056_(f_96547_,s,f_97735_+x,f_97736_+y,color,false);}
    private void centered(GuiGraphics graphics,String s,int x,int y,int color){label(graphics,s,x-f_96547_.m_92895_(s)/2,y,color);}
    /**
     * right() aligns the text's end at x; wrap() breaks the text into lines no wider than width.
     */
    private void right(GuiGraphics graphics,String s,int x,int y,int color){label(graphics,s,x-f_96547_.m_92895_(s),y,color);}private void wrap(GuiGraphics graphics,String s,int x,int y,int width,int color){graphics.m_280554_(f_96547_,Component.m_237113_(s),f_97735_+x,f_97736_+y,width,color);}

    // stored energy is split across two 16-bit data slots
    private long energy(){return ((long)f_97732_.value(1)<<16)|f_97732_.value(0);}
    /**
     * Adds up stack sizes across the first MachineEntity.INPUTS menu slots whose item id matches
     * key(id).
     */
    private long available(String id){ResourceLocation key=key(id);long n=0;for(int i=0;i<MachineEntity.INPUTS;i++){ItemStack s=f_97732_.m_38853_(i).m_7993_();if(BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).equals(key))n+=s.m_41613_();}return n;}
    /**
     * Ids without a namespace are resolved under "axiom".
     */
    private static ResourceLocation key(String id){return new ResourceLocation(id.contains(":")?id:"axiom:"+id);}
    /**
     * Uses the same namespace rule as key() to build a single display stack for an ingredient or
     * an output.
     */
    private static ItemStack item(String id){return new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id.contains(":")?id:"axiom:"+id)));}
    /**
     * Locale.ROOT makes the separators '.' and ','; the grouping commas then become spaces, so
     * 12345.67 prints as "12 345.7".
     */
    private static String decimal(double n){return String.format(Locale.ROOT,"%,.1f",n).replace(',',' ');}

    /**
     * Drawn without the panel origin because the label pass is already relative to the panel; the
     * title is cut at 530 units and the right-hand text ends 8 units from the edge.
     */
    @Override protected void m_280003_(GuiGraphics graphics,int mouseX,int mouseY){graphics.m_280056_(f_96547_,f_96547_.m_92834_(f_96539_.getString(),530),8,12,TEXT,false);String s=Texts.t("ui.axiom.legacy.6078e90eec3c");graphics.m_280056_(f_96547_,s,f_97726_-8-f_96547_.m_92895_(s),12,TEAL,false);}
    /**
     * Pointer input is divided by scale so that clicks hit widgets at their virtual positions.
     */
    @Override public boolean m_6375_(double mouseX,double mouseY,int button){return super.m_6375_(mouseX/scale,mouseY/scale,button);}
    @Override public boolean m_6348_(double mouseX,double mouseY,int button){return super.m_6348_(mouseX/scale,mouseY/scale,button);}
    /**
     * Drag distances are scaled too, so that dragging matches the shrunken drawing.
     */
    @Override public boolean m_7979_(double mouseX,double mouseY,int button,double dragX,double dragY){return super.m_7979_(mouseX/scale,mouseY/scale,button,dragX/scale,dragY/scale);}
    @Override public boolean m_6050_(double mouseX,double mouseY,double amount){return super.m_6050_(mouseX/scale,mouseY/scale,amount);}
    /**
     * A hover area in panel-relative units, with the text shown when the cursor is over it.
     */
    private record Hint(int x,int y,int w,int h,String text){}
    private static final class PanelButton extends Button {
        /**
         * Every panel button is 20 units tall; the click runs the stored action.
         */
        PanelButton(int x,int y,int w,String text,Runnable run){super(x,y,w,20,Component.m_237113_(text),b->run.run(),f_252438_);}
        /**
         * Replaces the default press sound with the panel's own click feedback.
         */
        @Override public void m_7435_(SoundManager manager){UiFeedback.click();}
        /**
         * The border is teal when the button is hovered, focused or inactive. Inactive buttons
         * draw teal text, which is how the selected tab stands out. The label is cut to fit with 3
         * units of margin on each side.
         */
        @Override protected void m_87963_(GuiGraphics graphics,int mouseX,int mouseY,float partial){int edge=f_93623_&&!m_198029_()?EDGE:TEAL;graphics.m_280509_(m_252754_(),m_252907_(),m_252754_()+f_93618_,m_252907_()+f_93619_,edge);graphics.m_280509_(m_252754_()+1,m_252907_()+1,m_252754_()+f_93618_-1,m_252907_()+f_93619_-1,m_198029_()?0xFF274150:BG);Font f=Minecraft.m_91087_().f_91062_;String s=f.m_92834_(m_6035_().getString(),f_93618_-6);graphics.m_280056_(f,s,m_252754_()+(f_93618_-f.m_92895_(s))/2,m_252907_()+6,f_93623_?TEXT:TEAL,false);}
    }
}
