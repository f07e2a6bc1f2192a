/*
 * Holds the model-space geometry of each VehicleKind and turns it into world points and bounding
 * boxes. A derived kind, whose base differs from itself, reuses its base kind's wheels, exhausts,
 * bottom and footprint, multiplied by modelScale, and a few kinds add parts of their own.
 * modelPoint lowers a model point by modelBottom, banks and pitches it for aircraft, then turns it
 * by yaw about the entity position. The box helper turns an offset by the same yaw and encloses
 * the turned rectangle; renderBounds and collisionBoxes build on it, while the hit boxes step
 * along the heading themselves.
 */
package dev.axiom.industrial.vehicle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VehicleGeometry {
    /**
     * Armored wheels sit at TRACK_Y, and modelBottom puts the armored bottom at TRACK_Y -
     * TRACK_HEIGHT/2 = 0.43 - 0.32 = 0.11.
     */
    public static final float TRACK_Y = 0.43F, TRACK_HEIGHT = 0.64F;
    /**
     * Wheel centre and size in model units, before any yaw or bank is applied.
     */
    public record Wheel(float x,float y,float z,float radius,float width) {}
    public record Exhaust(Vec3 base, Vec3 tip, float radius) {}
    /**
     * Boats are checked before derived kinds, so a boat always takes its own marine profile scaled
     * by its own modelScale. A derived kind takes its base's list and scales every pipe, including
     * the two extra heavy transport plane pipes, which are given in base units. Other kinds use
     * fixed pipes, e.g. the tractor stack rises from y 1.30 to 2.92.
     */
    public static List<Exhaust> exhausts(VehicleKind kind) {
        if (kind.boat()) { var exhaust = VehicleMarineProfile.of(kind).exhaust(); var s = kind.modelScale(); return List.of(new Exhaust(exhaust.base().m_82490_(s), exhaust.tip().m_82490_(s), (float)(exhaust.radius()*s))); }
        if (kind.base() != kind) { var s=kind.modelScale(); var all=new ArrayList<>(exhausts(kind.base())); if(kind==VehicleKind.HEAVY_TRANSPORT_PLANE) for(int side:new int[]{-1,1})all.add(new Exhaust(new Vec3(side*3.67,1.30,-0.60), new Vec3(side*3.67,1.30,-0.75),.11F)); return all.stream().map(p -> new Exhaust(p.base().m_82490_(s), p.tip().m_82490_(s), (float)(p.radius()*s))).toList(); }
        if (kind.aircraft()) { double x=kind.largePlane()?2.08:.40, y=kind.largePlane()?1.37:1.07, base=kind.largePlane()?-.24:-2.60, tip=kind.largePlane()?-.52:-2.925; return List.of(new Exhaust(new Vec3(-x,y,base), new Vec3(-x,y,tip), .11F), new Exhaust(new Vec3(x,y,base), new Vec3(x,y,tip), .11F)); }
        if (kind == VehicleKind.ARMORED) return List.of(new Exhaust(new Vec3(-.71,1.24,-1.86), new Vec3(-.71,1.24,-2.27), .085F));
        if (kind == VehicleKind.TRACTOR) return List.of(new Exhaust(new Vec3(-.67,1.30,1.02), new Vec3(-.67,2.92,1.02), .065F));
        return List.of(new Exhaust(new Vec3(-.98,.65,.65), new Vec3(-.98,2.65,.65), .075F));
    }
    /**
     * Uses the current position, yaw and pitch.
     */
    public static Vec3 modelPoint(VehicleEntity vehicle, Vec3 local) { return modelPoint(vehicle, local, vehicle.m_20182_(), vehicle.m_146908_(), vehicle.m_146909_()); }
    /**
     * t is clamped to [0,1], so 0 gives last tick's pose and 1 the current one; position, yaw and
     * pitch are each blended by t.
     */
    public static Vec3 modelPoint(VehicleEntity vehicle, Vec3 local, float t) { t=Mth.m_14036_(t,0,1); Vec3 position=new Vec3(Mth.m_14139_(t,vehicle.f_19854_,vehicle.m_20185_()),Mth.m_14139_(t,vehicle.f_19855_,vehicle.m_20186_()),Mth.m_14139_(t,vehicle.f_19856_,vehicle.m_20189_())); return modelPoint(vehicle, local, position, Mth.m_14189_(t,vehicle.f_19859_,vehicle.m_146908_()), Mth.m_14179_(t,vehicle.f_19860_,vehicle.m_146909_())); }
    /**
     * Subtracting modelBottom puts the model's lowest point at the entity's y. For aircraft, bank
     * rolls in the x/y plane first, then pitch turns in the y/z plane, and only then is yaw
     * applied. Example: at yaw 90 a point at local (0,0,1) lands at offset (-1,0,0).
     */
    private static Vec3 modelPoint(VehicleEntity vehicle, Vec3 local, Vec3 position, float yaw, float pitch) { double x=local.f_82479_, y=local.f_82480_-modelBottom(vehicle.kind()), z=local.f_82481_; if (vehicle.kind().aircraft()) { double bank=Math.toRadians(vehicle.bank()), nose=Math.toRadians(pitch); double rx=x*Math.cos(bank)-y*Math.sin(bank), ry=x*Math.sin(bank)+y*Math.cos(bank); x=rx; y=ry; double py=y*Math.cos(nose)-z*Math.sin(nose), pz=y*Math.sin(nose)+z*Math.cos(nose); y=py; z=pz; } double radians=Math.toRadians(yaw); return position.m_82520_(x*Math.cos(radians)-z*Math.sin(radians), y, x*Math.sin(radians)+z*Math.cos(radians)); }
    /**
     * A derived kind scales all five wheel fields of its base; the heavy hauler adds one more axle
     * at z 0.68. Aircraft get two main gears and a nose wheel, boats get none, armored kinds get
     * six wheels per side from z -1.66 to 1.64 in 0.66 steps, tractors get a small front and a
     * large rear pair, and other kinds get three axles.
     */
    public static List<Wheel> wheels(VehicleKind kind){ if(kind.base()!=kind){double m=kind.modelScale();var p=new ArrayList<>(wheels(kind.base()).stream().map(w->new Wheel((float)(w.x()*m),(float)(w.y()*m),(float)(w.z()*m),(float)(w.radius()*m),(float)(w.width()*m))).toList());if(kind==VehicleKind.HEAVY_HAULER)for(int s:new int[]{-1,1})p.add(new Wheel((float)(s*1.03*m),(float)(.50*m),(float)(.68*m),(float)(.47*m),(float)(.33*m)));return List.copyOf(p);}List<Wheel>p=new ArrayList<>();if(kind.aircraft()){for(int s:new int[]{-1,1})p.add(new Wheel(.72F*s,.35F,-.70F,.33F,.22F));p.add(new Wheel(0,.27F,1.75F,.25F,.21F));}else if(!kind.boat())for(int s:new int[]{-1,1})if(kind==VehicleKind.ARMORED)for(int i=0;i<6;i++)p.add(new Wheel(1.12F*s,TRACK_Y,-1.66F+i*.66F,.28F,.47F));else if(kind==VehicleKind.TRACTOR){p.add(new Wheel(1.03F*s,.39F,.94F,.40F,.33F));p.add(new Wheel(1.03F*s,.63F,-1.073F,.64F,.38F));}else{p.add(new Wheel(1.03F*s,.50F,1.77F,.47F,.33F));p.add(new Wheel(1.03F*s,.50F,-1.7979999F,.47F,.38F));p.add(new Wheel(1.03F*s,.50F,-2.6039999F,.47F,.34F));}return List.copyOf(p);}
    /**
     * The lowest wheel edge is y - radius, e.g. 0.50 - 0.47 = 0.03 for the default truck wheels
     * and -0.01 for the tractor. An empty wheel list gives 0.
     */
    public static double modelBottom(VehicleKind kind){ if(kind.base()!=kind)return modelBottom(kind.base())*kind.modelScale(); if(kind==VehicleKind.ARMORED)return TRACK_Y-TRACK_HEIGHT/2.0; if(kind.boat())return 0; return wheels(kind).stream().mapToDouble(w->w.y-w.radius).min().orElse(0); }
    /**
     * (x,z) is turned by yaw into a world offset. ex and ez are the half extents of the w by l
     * rectangle after that turn, e.g. at yaw 90 they swap to l/2 and w/2. y and h are measured
     * from the entity's y.
     */
    private static AABB box(VehicleEntity vehicle,double x,double y,double z,double w,double h,double l){double a=Math.toRadians(vehicle.m_146908_()),c=Math.cos(a),s=Math.sin(a),px=vehicle.m_20185_()+x*c-z*s,pz=vehicle.m_20189_()+x*s+z*c,ex=(Math.abs(c)*w+Math.abs(s)*l)/2,ez=(Math.abs(s)*w+Math.abs(c)*l)/2;return new AABB(px-ex,vehicle.m_20186_()+y,pz-ez,px+ex,vehicle.m_20186_()+y+h,pz+ez);}
    public record Footprint(double width,double length){}
    /**
     * Sizes come from the base kind and are multiplied by the actual kind's scale, e.g. the
     * default is 1.76 by 5.3 at scale 1.
     */
    public static Footprint footprint(VehicleKind kind){VehicleKind base=kind.base();double s=kind.modelScale(),w=base.aircraft()?(base.largePlane()?1.28:.88):base.boat()?(base==VehicleKind.FREIGHTER?2.7:1.86):base==VehicleKind.ARMORED?1.94:base==VehicleKind.TRACTOR?1.66:1.76,l=base.aircraft()?(base.largePlane()?6.6:5.1):base.boat()?(base==VehicleKind.FREIGHTER?7.0:4.1):base==VehicleKind.ARMORED?3.85:base==VehicleKind.TRACTOR?3.35:5.3;return new Footprint(w*s,l*s);}
    /**
     * An unrotated square of side 0.70 times the footprint width, 1.232 for the default 1.76,
     * centred on the entity and as tall as kind.height.
     */
    public static net.minecraft.world.phys.AABB bodyBounds(VehicleEntity vehicle) { var f=footprint(vehicle.kind()); double d=f.width()*.70; return new net.minecraft.world.phys.AABB(vehicle.m_20185_()-d/2,vehicle.m_20186_(),vehicle.m_20189_()-d/2,vehicle.m_20185_()+d/2,vehicle.m_20186_()+vehicle.kind().height,vehicle.m_20189_()+d/2); }
    /**
     * Twelve such squares are spaced evenly along the heading from -e to +e, where e = (length -
     * width)/2. Example: for 5.3 by 1.76, e = 1.77 and the step is 3.54/11, about 0.32. If the
     * length does not exceed the width, e is 0 and all twelve squares coincide.
     */
    public static List<net.minecraft.world.phys.AABB> bodyHitBoxes(VehicleEntity vehicle) { var f=footprint(vehicle.kind()); double d=f.width()*.70,e=Math.max(0,(f.length()-f.width())/2),a=Math.toRadians(vehicle.m_146908_()),c=Math.cos(a),s=Math.sin(a);var out=new ArrayList<net.minecraft.world.phys.AABB>();for(int i=0;i<12;i++){double l=-e+2*e*i/11;double x=vehicle.m_20185_()-l*s,z=vehicle.m_20189_()+l*c;out.add(new net.minecraft.world.phys.AABB(x-d/2,vehicle.m_20186_(),z-d/2,x+d/2,vehicle.m_20186_()+vehicle.kind().height,z+d/2));}return List.copyOf(out); }
    /** Bounds large enough for the rotated model at its scale. */
    public static AABB renderBounds(VehicleEntity vehicle) {
        // Aircraft get a cube that ignores yaw. Other kinds start 0.40 times scale below the
        // entity, are 5.5 times scale tall, and are turned through box.
        double scale = vehicle.kind().modelScale();
        if (vehicle.kind().aircraft()) return new AABB(vehicle.m_20182_(), vehicle.m_20182_()).m_82400_(7.5 * scale);
        VehicleKind base = vehicle.kind().base();
        double width = base.tracked() ? 7.5 : base.boat() ? 4.0 : 3.0;
        double length = base.tracked() ? 7.5 : base.boat() ? 9.0 : 7.0;
        return box(vehicle, 0, -.40*scale, 0, width*scale, 5.5*scale, length*scale);
    }
    /** Collision boxes oriented with the model: hull slices and cabin, or fuselage, cabin and wing root. */
    public static List<AABB> collisionBoxes(VehicleEntity vehicle) { VehicleKind actual=vehicle.kind(), kind=actual.base(); double s=actual.modelScale(); var fp=footprint(kind); if(!kind.aircraft()){var out=new ArrayList<AABB>();boolean boat=kind.boat();double w=fp.width(),l=fp.length(),h=boat?.92:kind==VehicleKind.ARMORED?1.42:1.15;out.add(box(vehicle,0,0,0,1.0*s,.50*s,.40*s));for(int i=0;i<8;i++)out.add(box(vehicle,0,0,(-l/2+l/16+i*l/8)*s,w*s,h*s,l/8*s));double cw=boat?w*.66:kind==VehicleKind.ARMORED?1.35:w*.90,cf=boat?kind.seat().forward():kind==VehicleKind.ARMORED?-.30:kind.seat().forward(),ch=Math.max(.20,actual.height-h*s);out.add(box(vehicle,0,h*s,cf*s,cw*s,ch,1.55*s));return List.copyOf(out);}double width=fp.width(), length=fp.length(), hull=kind.largePlane()?1.5:1.1, wingSpan=kind.largePlane()?10.2:7.5;double by=modelBottom(kind);var out=new ArrayList<AABB>();
        // Low base box, eight fuselage slices, the cabin, then eight wing root slices.
        out.add(box(vehicle,0,0,0,Math.min(1.28,width),.48,3.60));for(int i=0;i<8;i++)out.add(box(vehicle,0,hull-(kind.largePlane()?.58:.38)-by,-length/2+length/16+i*length/8,width,kind.largePlane()?1.26:1.05,length/8));double cabinBottom=hull+(kind.largePlane()?.40:.27)-by; out.add(box(vehicle,0,cabinBottom,kind.seat().forward()-.23,width*.9,Math.max(.20,kind.height-cabinBottom),kind.largePlane()?2.15:1.9));double span=wingSpan*.58; for(int i=0;i<8;i++)out.add(box(vehicle,-span/2+span/16+i*span/8,hull-.065-by,-.15,span/8,.13,1.75));
        // Scale the aircraft boxes about the vehicle's position.
        if(s!=1.0){var origin=vehicle.m_20182_();return out.stream().map(b->new AABB(origin.f_82479_+(b.f_82288_-origin.f_82479_)*s,origin.f_82480_+(b.f_82289_-origin.f_82480_)*s,origin.f_82481_+(b.f_82290_-origin.f_82481_)*s,origin.f_82479_+(b.f_82291_-origin.f_82479_)*s,origin.f_82480_+(b.f_82292_-origin.f_82480_)*s,origin.f_82481_+(b.f_82293_-origin.f_82481_)*s)).toList();}
        // Only aircraft whose scale is exactly 1.0 reach this line, and their boxes are returned
        // as built.
        return List.copyOf(out);
    }

    /**
     * VehicleItem calls this after setting the new entity's yaw and position and before spawning
     * it.
     */
    public static boolean clearForPlacement(VehicleEntity vehicle) { return VehicleCollisionGeometry.clear(vehicle); }
    private VehicleGeometry(){}
    }
