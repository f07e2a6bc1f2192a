/*
 * Describes the aircraft VehicleKinds as fixed dimensions and turns them into lists of flat Panel
 * faces tagged GLASS, BODY or FRAME. profile() returns hard-coded numbers: FIGHTER_PLANE and
 * HEAVY_TRANSPORT_PLANE have their own, and any other aircraft kind gets a third set that differs
 * from the heavy one only in span. build() feeds the cockpit dimensions and per-kind constants to
 * the private Builder, which emits quads for glass panes, square beams, boxes, wings and fins.
 * panels() memoises each kind's result in a synchronized EnumMap cache. radiusAt() interpolates
 * the profile's station and radius table.
 */
package dev.axiom.industrial.client.vehicle;

import dev.axiom.industrial.vehicle.VehicleKind;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Aircraft fuselage profiles and the cockpit, wing and fin panels built from them. */
public final class VehicleAircraftGeometry {
    /**
     * The base rectangle lies at height bottom from rear to front with half-width baseHalfWidth.
     * The roof rectangle lies at top from roofRear to roofFront with half-width roofHalfWidth.
     */
    public record Cockpit(float bottom, float top, float rear, float front,
                          float roofRear, float roofFront,
                          float baseHalfWidth, float roofHalfWidth) {
        /**
         * For the fighter this gives (0.25, (1.42 + 1.95) / 2 = 1.685, (2.3 + 1.82) / 2 = 2.06).
         */
        public VehicleFuselageGeometry.Point frontCenter() {
            return new VehicleFuselageGeometry.Point(0.25f, (bottom + top) * 0.5f,
                    (front + roofFront) * 0.5f);
        }
        /** Unit normal of the front windscreen, pointing up and forward. */
        public VehicleFuselageGeometry.Point frontNormal() {
            // The windscreen runs from bottom at front to top at roofFront. For example, dz = 0.48
            // and dy = 0.53 give length about 0.715.
            float dz = front - roofFront, dy = top - bottom,
                    length = (float) Math.hypot(dz, dy);
            // For the fighter, dz = 0.48 and dy = 0.53 give about (0, 0.671, 0.741). The y part
            // comes from dz and the z part from dy.
            return new VehicleFuselageGeometry.Point(0f, dz / length, dy / length);
        }
    }
    /**
     * stations and radii are parallel arrays with stations in ascending z, an order radiusAt
     * relies on.
     */
    public record Profile(float length, float radius, float centerY, float span, float wingY,
                          float[] stations, float[] radii, Cockpit cockpit) {}

    public static Profile profile(VehicleKind kind) {
        // Non-aircraft kinds are rejected here, so panels() and radiusAt() throw for them too.
        if (!kind.aircraft()) throw new IllegalArgumentException("Not aircraft: " + kind);
        if (kind == VehicleKind.FIGHTER_PLANE) return new Profile(7.4f, .65f, 1.1f, 8.2f, 1.12f,
                new float[]{-3.7f, -2.8f, -1.8f, -.5f, 1.4f, 2.3f, 3.1f, 3.7f},
                new float[]{.28f, .47f, .61f, .65f, .55f, .4f, .18f, .025f},
                new Cockpit(1.42f, 1.95f, -.42f, 2.3f, .03f, 1.82f, .57f, .39f));
        if (kind == VehicleKind.HEAVY_TRANSPORT_PLANE) return new Profile(9.2f, .83f, 1.5f, 11.4f, 1.94f,
                new float[]{-4.6f, -3.8f, -2.7f, -.4f, 1.45f, 2.55f, 3.35f, 4f, 4.6f},
                new float[]{.12f, .38f, .7f, .83f, .83f, .7f, .48f, .25f, .025f},
                new Cockpit(1.96f, 2.5f, -.22f, 2.45f, .20f, 1.98f, .72f, .53f));
        // The fallback for any other aircraft kind matches the heavy profile except for a span of
        // 10.9 instead of 11.4.
        return new Profile(9.2f, .83f, 1.5f, 10.9f, 1.94f,
                new float[]{-4.6f, -3.8f, -2.7f, -.4f, 1.45f, 2.55f, 3.35f, 4f, 4.6f},
                new float[]{.12f, .38f, .7f, .83f, .83f, .7f, .48f, .25f, .025f},
                new Cockpit(1.96f, 2.5f, -.22f, 2.45f, .20f, 1.98f, .72f, .53f));
    }

    /**
     * EnumMap is not thread-safe, which is why panels() is synchronized.
     */
    private static final Map<VehicleKind, List<VehicleFuselageGeometry.Panel>> CACHE = new EnumMap<>(VehicleKind.class);
    public static synchronized List<VehicleFuselageGeometry.Panel> panels(VehicleKind kind) {
        // Each kind is built once, and later calls return the same unmodifiable list.
        return CACHE.computeIfAbsent(kind, VehicleAircraftGeometry::build);
    }

    private static List<VehicleFuselageGeometry.Panel> build(VehicleKind kind) {
        Profile p = profile(kind); Builder b = new Builder();
        Cockpit c = p.cockpit;
        // The eight cockpit corners: fl, fr, rl and rr are the front and rear base corners, and
        // the ft and rt points are the roof corners. The L points sit at negative x.
        VehicleFuselageGeometry.Point fl=q(-c.baseHalfWidth,c.bottom,c.front), fr=q(c.baseHalfWidth,c.bottom,c.front),
            rl=q(-c.baseHalfWidth,c.bottom,c.rear), rr=q(c.baseHalfWidth,c.bottom,c.rear),
            ftL=q(-c.roofHalfWidth,c.top,c.roofFront), ftR=q(c.roofHalfWidth,c.top,c.roofFront),
            rtL=q(-c.roofHalfWidth,c.top,c.roofRear), rtR=q(c.roofHalfWidth,c.top,c.roofRear);
        // There are five panes (windscreen, rear, right, left and roof) and no floor glass. Each
        // glass() call adds both windings.
        b.glass(fl,fr,ftR,ftL); b.glass(rr,rl,rtL,rtR); b.glass(fr,rr,rtR,ftR); b.glass(rl,fl,ftL,rtL); b.glass(ftL,ftR,rtR,rtL);
        // Each of the cockpit's twelve edges gets a 0.028-wide FRAME beam.
        for (var pair : List.<VehicleFuselageGeometry.Point[]>of(new VehicleFuselageGeometry.Point[][]{{fl,fr},{fr,rr},{rr,rl},{rl,fl},{ftL,ftR},{ftR,rtR},{rtR,rtL},{rtL,ftL},{fl,ftL},{fr,ftR},{rl,rtL},{rr,rtR}}))
            b.beam(pair[0],pair[1],.028f,VehicleFuselageGeometry.Surface.FRAME);
        // Adds a centre pillar up the windscreen, then a centre rib along the roof.
        b.beam(q(0,c.bottom,c.front),q(0,c.top,c.roofFront),.025f,VehicleFuselageGeometry.Surface.FRAME);
        b.beam(q(0,c.top,c.roofFront),q(0,c.top,c.roofRear),.026f,VehicleFuselageGeometry.Surface.FRAME);
        // The floor slab spans the full base width and length and is 0.07 tall. Its centre sits
        // 0.025 below bottom.
        b.box(0,c.bottom-.025f,(c.front+c.rear)*.5f,c.baseHalfWidth*2,.07f,c.front-c.rear,VehicleFuselageGeometry.Surface.BODY);

        // A kind that is neither of these takes the fallback branches.
        boolean fighter = kind == VehicleKind.FIGHTER_PLANE, heavy = kind == VehicleKind.HEAVY_TRANSPORT_PLANE;
        for (int side : new int[]{-1,1}) {
            // Each main wing runs from x = ±0.53 to half the span. Its tip sits 0.12 (fighter) or
            // 0.28 above the root at wingY.
            b.wing(side*.53f,side*p.span*.5f,p.wingY,p.wingY+(fighter?.12f:.28f),fighter?-1.65f:-1.38f,fighter?1.42f:1.52f,fighter?-2.76f:-1.94f,fighter?-1.72f:-.98f,.19f,.065f,VehicleFuselageGeometry.Surface.BODY);
            // Rib along the wing's trailing edge between 58% and 90% of the half-span.
            float t0=.58f,t1=.90f,x0=side*(.53f+(p.span*.5f-.53f)*t0),x1=side*(.53f+(p.span*.5f-.53f)*t1),z0=lerp(t0,fighter?-1.65f:-1.38f,fighter?-2.76f:-1.94f),z1=lerp(t1,fighter?-1.65f:-1.38f,fighter?-2.76f:-1.94f),y0=p.wingY+lerp(t0,0,fighter?.12f:.28f),y1=p.wingY+lerp(t1,0,fighter?.12f:.28f);
            // For the fighter at t0 = 0.58: x0 = 0.53 + (4.1 − 0.53) × 0.58 ≈ 2.601, z0 = −1.65 +
            // 0.58 × (−1.11) ≈ −2.294, and y0 = 1.12 + 0.58 × 0.12 ≈ 1.190.
            b.beam(q(x0,y0,z0),q(x1,y1,z1),.024f,VehicleFuselageGeometry.Surface.FRAME);
            // The fighter gets a smaller second wing pair further back, plus two fins whose tops
            // lean 0.22 outward.
            if (fighter) {
                b.wing(side*.28f,side*1.86f,1.35f,1.42f,-3.35f,-2.05f,-3.65f,-3.01f,.12f,.045f,VehicleFuselageGeometry.Surface.BODY);
                b.fin(side*.41f,1.28f,2.8f,-3.34f,-1.98f,-3.51f,-2.75f,.105f,side*.22f);
            } else if (heavy) {
                b.wing(side*.05f,side*2.32f,1.87f,1.96f,-4.25f,-2.71f,-4.24f,-3.31f,.14f,.07f,VehicleFuselageGeometry.Surface.BODY);
                b.fin(side*1.52f,1.88f,3.48f,-4.19f,-3.09f,-4.38f,-3.68f,.10f,side*.08f);
            } else {
                // The fallback gets a high rear wing pair at y ≈ 3.2, and a single central fin
                // added after the loop.
                b.wing(side*.055f,side*2.12f,3.18f,3.22f,-4.15f,-2.87f,-4.34f,-3.62f,.12f,.05f,VehicleFuselageGeometry.Surface.BODY);
            }
        }
        if (!fighter && !heavy) b.fin(0,1.65f,3.45f,-4.43f,-2.62f,-4.3f,-3.27f,.13f,0f);
        // List.copyOf makes the cached list unmodifiable, so callers cannot alter the shared
        // geometry.
        return List.copyOf(b.panels);
    }

    /** Fuselage radius at z, interpolated linearly between the profile's stations. */
    public static float radiusAt(VehicleKind kind,float z){
        // Picks the first segment whose upper station is at or beyond z. t is clamped, so z below
        // the first station gives radii[0], and z past the last station gives the last radius. For
        // the fighter at z = 0, the segment is −0.5..1.4, t ≈ 0.263, and the radius is 0.65 −
        // 0.263 × 0.1 ≈ 0.624.
        Profile p=profile(kind);for(int i=0;i+1<p.stations.length;i++)if(z<=p.stations[i+1])return lerp(Math.max(0,Math.min(1,(z-p.stations[i])/(p.stations[i+1]-p.stations[i]))),p.radii[i],p.radii[i+1]);return p.radii[p.radii.length-1];
    }
    private static float lerp(float t,float a,float b){return a+t*(b-a);}
    private static VehicleFuselageGeometry.Point q(float x,float y,float z){return new VehicleFuselageGeometry.Point(x,y,z);}
    private static final class Builder {
        final List<VehicleFuselageGeometry.Panel> panels=new ArrayList<>();
        void face(VehicleFuselageGeometry.Surface s,VehicleFuselageGeometry.Point...p){panels.add(new VehicleFuselageGeometry.Panel(List.of(p),s));}
        /**
         * The reversed copy gives each pane faces with both windings.
         */
        void glass(VehicleFuselageGeometry.Point...p){face(VehicleFuselageGeometry.Surface.GLASS,p);var r=p.clone();for(int i=0;i<p.length;i++)r[i]=p[p.length-1-i];face(VehicleFuselageGeometry.Surface.GLASS,r);}
        /**
         * A, B, C and D form the face at cz − l/2 and E, F, G and H the face at cz + l/2. The six
         * faces cover all sides of the box.
         */
        void box(float cx,float cy,float cz,float w,float h,float l,VehicleFuselageGeometry.Surface s){VehicleFuselageGeometry.Point A=q(cx-w/2,cy-h/2,cz-l/2),B=q(cx+w/2,cy-h/2,cz-l/2),C=q(cx+w/2,cy+h/2,cz-l/2),D=q(cx-w/2,cy+h/2,cz-l/2),E=q(cx-w/2,cy-h/2,cz+l/2),F=q(cx+w/2,cy-h/2,cz+l/2),G=q(cx+w/2,cy+h/2,cz+l/2),H=q(cx-w/2,cy+h/2,cz+l/2);face(s,A,D,C,B);face(s,F,G,H,E);face(s,A,E,H,D);face(s,B,C,G,F);face(s,D,H,G,C);face(s,E,A,B,F);}
        /**
         * The beam is a square tube of side r around the unit direction d. u is the horizontal
         * perpendicular (−z, 0, x)/|xz|, or the x axis when |y| > 0.95, where that length nears
         * zero. v = d × u. The code adds two end caps and four side quads joining corners i and
         * i+1 at each end.
         */
        void beam(VehicleFuselageGeometry.Point a,VehicleFuselageGeometry.Point b,float r,VehicleFuselageGeometry.Surface s){double x=b.x()-a.x(),y=b.y()-a.y(),z=b.z()-a.z(),L=Math.sqrt(x*x+y*y+z*z);x/=L;y/=L;z/=L;double ux,uy,uz;if(Math.abs(y)>.95){ux=1;uy=0;uz=0;}else{double m=Math.hypot(x,z);ux=-z/m;uy=0;uz=x/m;}double vx=y*uz-z*uy,vy=z*ux-x*uz,vz=x*uy-y*ux;var p=new VehicleFuselageGeometry.Point[8];for(int e=0;e<2;e++)for(int i=0;i<4;i++){double sx=(i==0||i==3?-1:1)*r/2,sy=(i<2?-1:1)*r/2;var c=e==0?a:b;p[e*4+i]=q((float)(c.x()+ux*sx+vx*sy),(float)(c.y()+uy*sx+vy*sy),(float)(c.z()+uz*sx+vz*sy));}face(s,p[3],p[2],p[1],p[0]);face(s,p[4],p[5],p[6],p[7]);for(int i=0;i<4;i++)face(s,p[i],p[(i+1)%4],p[4+(i+1)%4],p[4+i]);}
        void wing(float x0,float x1,float y0,float y1,float z0a,float z0b,float z1a,float z1b,float t0,float t1,VehicleFuselageGeometry.Surface s){
            var T=new VehicleFuselageGeometry.Point[]{q(x0,y0+t0/2,z0a),q(x0,y0+t0/2,z0b),q(x1,y1+t1/2,z1b),q(x1,y1+t1/2,z1a)};
            var Bot=new VehicleFuselageGeometry.Point[]{q(x0,y0-t0/2,z0a),q(x0,y0-t0/2,z0b),q(x1,y1-t1/2,z1b),q(x1,y1-t1/2,z1a)};
            // The winding is reversed when the wing runs toward negative x, so the mirrored left
            // wing's faces turn the same way as the right wing's.
            if(x1>x0){face(s,T);face(s,Bot[3],Bot[2],Bot[1],Bot[0]);}else{face(s,T[3],T[2],T[1],T[0]);face(s,Bot);}
            for(int i=0;i<4;i++){int j=(i+1)%4;if(x1>x0){face(s,T[j],T[i],Bot[i],Bot[j]);}else{face(s,T[i],T[j],Bot[j],Bot[i]);}}
        }
        void fin(float x,float bottom,float top,float za,float zb,float zc,float zd,float t,float side){
            // Two slabs a and b lie at x ∓ t/2. Their top edge is shifted by side in x, which
            // makes the fin lean.
            var a=new VehicleFuselageGeometry.Point[]{q(x-t/2,bottom,za),q(x-t/2,bottom,zb),q(x+side-t/2,top,zd),q(x+side-t/2,top,zc)};
            var b=new VehicleFuselageGeometry.Point[]{q(x+t/2,bottom,za),q(x+t/2,bottom,zb),q(x+side+t/2,top,zd),q(x+side+t/2,top,zc)};
            // The b face is reversed against a, and the four side quads join matching corners of
            // the two slabs.
            face(VehicleFuselageGeometry.Surface.BODY,a);face(VehicleFuselageGeometry.Surface.BODY,b[3],b[2],b[1],b[0]);for(int i=0;i<4;i++){int j=(i+1)%4;face(VehicleFuselageGeometry.Surface.BODY,a[j],a[i],b[i],b[j]);}
        }
    }
    private VehicleAircraftGeometry(){}
}
