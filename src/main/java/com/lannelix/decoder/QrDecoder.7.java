package com.lannelix.decoder;

/**
 * QR symbol decoder.
 */
final class QrDecoder implements SymbolDecoder {

    static boolean debug = false;
    static boolean dump = false;

    private FrameContext ctx;

    private int miss = -1;
    private final Homography H = new Homography();
    /** Residual offsets on a meshK×meshK mesh whose knots lie at modules meshA, interpolated bilinearly. */
    private final float[] resX = new float[8*8], resY = new float[8*8]; private int meshK;
    private int[] meshA;

    private float mapU, mapV;
    static int stGrid; // refineGrid call count (profiling)
    private boolean noisy, inv;
    private float gcoh, gdx, gdy; // measurePhase results: coherence and offsets (ideal module units)
    private boolean gridOn;
    /** Phase basis tables indexed by quantized scale, and Gaussian window weights. */
    private static final float[][] PH_C, PH_S;
    private static final float[] GW;
    private float smpR, smpTap, smpMs; private boolean smpBox; // adaptive sampler, prepared per symbol
    private int roiX, roiY, roiW, roiH; private boolean roiOk; // last integral ROI, reused while the symbol box stays inside it
    private int[] gCi = {}; private float[] gCf = {};

    // Reused buffers for refineGrid (avoid per-call allocations).
    private int gN, gRS; private float scale, offX, offY;
    private final float[] gDu = new float[90*90], gDv = new float[90*90];
    private final byte[] gSt = new byte[90*90];
    private float[] gR = new float[0];
    private final float[] gColS = new float[16], gRowS = new float[16];
    private final int[] gHead = new int[16]; // priority buckets: ⌊coh·2·16⌋ clamped to 0..15; finders are seeded at 15
    private final int[] gNext = new int[90*90];
    private final float[] gT1 = new float[90*90], gT2 = new float[90*90];

    private boolean refineGrid(int N) {
        gridOn=false;
        if (FrameContext.PROF) stGrid++;
        // One node per two modules, centred on module 2x+1. Example: N=21 gives n=11.
        int n=(N+1)/2; gN=n;
        float ms=moduleSize(N)*scale;
        // pick a pyramid level so that a module spans at most ~8 px
        int lv; for (lv=0; lv<2 && ms/(1<<lv)>8f; lv++) {}
        LumaImage img=ctx.level(lv);
        float ls=1<<lv, sc=scale/ls, ox=offX/ls, oy=offY/ls;
        // raster of quarter-module samples covering the symbol plus one module margin
        int rs=(N+2)*4+1; gRS=rs;
        if (gR.length<rs*rs) gR=new float[rs*rs];
        int K=meshK;
        if (K>0) {
            if (gCi.length<rs) { gCi=new int[rs]; gCf=new float[rs]; }
            int c=0;
            for (int j=0; j<rs; j++) {
                // Raster index j maps to module coordinate j/4−1, so j=0 is the one-module margin
                // and j=4 is module 0.
                float m=j*0.25f-1f;
                while (c<K-2 && m>=meshA[c+1]+0.5f) c++;
                // Knots sit at module centres meshA[c]+0.5; clamping t holds the offset constant
                // outside the outer knots.
                float t=(m-(meshA[c]+0.5f))/(meshA[c+1]-meshA[c]);
                gCi[j]=c;
                gCf[j]=t<0f?0f:t>1f?1f:t;
            }
        }
        for (int r=0; r<rs; r++) {
            double v=r*0.25-1.0;
            // Homography terms at column u=−1, stepped by a quarter module per column so each
            // sample costs only one divide.
            double nx=H.b*v+H.c-H.a, ny=H.e*v+H.f-H.d, nw=H.h*v+H.i-H.g;
            double sx=H.a*0.25, sy=H.d*0.25, sw=H.g*0.25;
            int ri=K>0?gCi[r]:0; float rf=K>0?gCf[r]:0f;
            for (int c=0; c<rs; c++, nx+=sx, ny+=sy, nw+=sw) {
                double iw=1.0/nw;
                float u=(float)(nx*iw), w=(float)(ny*iw);
                if (K>0) {
                    int k=ri*K+gCi[c]; float cf=gCf[c];
                    float x0=resX[k]+(resX[k+1]-resX[k])*cf, x1=resX[k+K]+(resX[k+K+1]-resX[k+K])*cf;
                    u+=x0+(x1-x0)*rf;
                    float y0=resY[k]+(resY[k+1]-resY[k])*cf, y1=resY[k+K]+cf*(resY[k+K+1]-resY[k+K]);
                    w+=y0+(y1-y0)*rf;
                }
                gR[r*rs+c]=FrameContext.sample(img,u*sc+ox,w*sc+oy);
            }
        }
        int nn=n*n;
        for (int k=0; k<nn; k++) { gSt[k]=0; gDv[k]=0f; gDu[k]=0f; gNext[k]=-1; }
        for (int k=0; k<16; k++) gHead[k]=-1;
        // seed the grid at the finder centres
        for (int f=0; f<3; f++) if (f!=miss) {
            int x=f==1?n-2:1, y=f==2?n-2:1, k=y*n+x;
            // Node states: 0 unvisited, 1 queued, 2 measured coherently, 3 filled from neighbours.
            gSt[k]=1; gNext[k]=gHead[15]; gHead[15]=k;
        }
        int nodes=0, coherent=0;
        // best-first growth: always expand from the most coherent bucket
        while (true) {
            int b; for (b=15; b>=0 && gHead[b]<0; b--) {}
            if (b<0) break;
            int k=gHead[b]; gHead[b]=gNext[k];
            int x=k%n, y=k/n;
            float su=1f, sv=1f, wsum=0f, au=0f, av=0f;
            for (int d=0; d<4; d++) {
                int dx=d==0?-1:d==1?1:0, dy=d==2?-1:d==3?1:0;
                int nx=x+dx, ny=y+dy;
                if (nx<0 || ny<0 || nx>=n || ny>=n) continue;
                int j=ny*n+nx; byte st=gSt[j];
                if (st<2) continue;
                // Nodes filled from neighbours still guide growth, but with weight 0.3 against 1
                // for measured ones.
                float wt=st==2?1f:0.3f;
                float du=gDu[j], dv=gDv[j];
                int fx=nx+dx, fy=ny+dy;
                if (fx>=0 && fy>=0 && fx<n && fy<n) {
                    int jj=fy*n+fx;
                    if (gSt[jj]==2 && st==2) {
                        // extrapolate along the neighbour pair and derive a local scale
                        float gu=du-gDu[jj], gv=dv-gDv[jj];
                        du+=gu*0.8f; dv+=0.8f*gv;
                        // gu is the offset change per node step in +x for both neighbour sides,
                        // hence the sign flip for d==1. Example: gu=0.4 gives su=1/1.2≈0.83; the
                        // clamp keeps su within about 0.56..1.82.
                        if (d<2) { if (d!=0) gu=-gu; su=1f/Math.max(0.55f,Math.min(1.8f,gu/2f+1f)); }
                        else { if (d!=2) gv=-gv; sv=1f/Math.max(0.55f,Math.min(1.8f,gv/2f+1f)); }
                    }
                }
                au+=du*wt; av+=dv*wt; wsum+=wt;
            }
            if (wsum>0f) { au/=wsum; av/=wsum; }
            measurePhase(x*2+1f, y*2+1f, au, av, su, sv);
            nodes++;
            float coh=gcoh;
            if (coh>=0.12f) { gDu[k]=gdx; gDv[k]=gdy; coherent++; gSt[k]=2; }
            else { gDu[k]=au; gDv[k]=av; gSt[k]=3; }
            // Example: coh=0.25 goes to bucket 8; any coh≥0.5 shares bucket 15 with the finder
            // seeds.
            int bucket=Math.max(0,Math.min(15,(int)(coh*2f*16f)));
            for (int d=0; d<4; d++) {
                int nx=x+(d==0?-1:d==1?1:0), ny=y+(d==2?-1:d==3?1:0);
                if (nx>=0 && ny>=0 && nx<n && ny<n) {
                    int j=ny*n+nx;
                    if (gSt[j]==0) { gSt[j]=1; gNext[j]=gHead[bucket]; gHead[bucket]=j; }
                }
            }
        }
        if (debug) System.err.printf("  grid: nodes=%d coherent=%d lv=%d%n", nodes, coherent, lv);
        // Give up unless at least half the visited nodes were coherent, e.g. 60 of 121 fails.
        if (coherent*2<nodes) return false;
        // one smoothing pass: blend each node with its neighbours, then re-measure
        for (int y=0; y<n; y++) for (int x=0; x<n; x++) {
            int k=y*n+x;
            float su=0f, sv=0f; int cnt=0;
            if (x>0) { su+=gDu[k-1]; sv+=gDv[k-1]; cnt++; }
            if (x<n-1) { su+=gDu[k+1]; sv+=gDv[k+1]; cnt++; }
            if (y>0) { su+=gDu[k-n]; sv+=gDv[k-n]; cnt++; }
            if (y<n-1) { su+=gDu[k+n]; sv+=gDv[k+n]; cnt++; }
            float mu=gDu[k]*0.5f+su*0.5f/cnt, mv=gDv[k]*0.5f+sv*0.5f/cnt;
            float gx=x>0 && x<n-1?(gDu[k+1]-gDu[k-1])/4f:0f, gy=y>0 && y<n-1?(gDv[k+n]-gDv[k-n])/4f:0f;
            measurePhase(x*2+1f, y*2+1f, mu, mv, 1f/Math.max(0.55f,Math.min(1.8f,gx+1f)),
                    1f/Math.max(0.55f,Math.min(1.8f,gy+1f)));
            if (gcoh>=0.12f) { gT1[k]=gdx; gT2[k]=gdy; } else { gT1[k]=mu; gT2[k]=mv; }
        }
        for (int k=0; k<nn; k++) { gDu[k]=gT1[k]; gDv[k]=gT2[k]; }
        if (dump) for (int y=0; y<n; y++) {
            StringBuilder sb=new StringBuilder("   D ");
            for (int x=0; x<n; x++) { int k=y*n+x; sb.append(String.format("%+.1f/%+.1f%s ", gDu[k], gDv[k], gSt[k]==2?"":"?")); }
            System.err.println(sb);
        }
        gridOn=true;
        return true;
    }

    // Estimates the grid phase around a node from gradient profiles of the sampled raster.
    private void measurePhase(float cx, float cy, float du, float dv, float su, float sv) {
        int rs=gRS; float[] g=gR;
        int px=Math.round((cx+du+1f)*4f), py=Math.round((cy+dv+1f)*4f);
        float fx=px*0.25f-1f, fy=py*0.25f-1f;
        // Scale 0.5..2.0 is quantized to table rows 0..63.
        int qx=Math.max(0,Math.min(63,Math.round((su-0.5f)*63f/1.5f)));
        int qy=Math.max(0,Math.min(63,Math.round((sv-0.5f)*63f/1.5f)));
        float[] cX=PH_C[qx], sX=PH_S[qx], cY=PH_C[qy], sY=PH_S[qy];
        for (int i=0; i<16; i++) { gColS[i]=0f; gRowS[i]=0f; }
        for (int dy=-8; dy<=8; dy++) {
            int y=py+dy;
            if (y<0 || y>=rs) continue;
            float wy=GW[dy+8];
            // Only 16 row differences fit in the 17-row window, matching the 16 bins.
            boolean down=dy<8 && y+1<rs;
            int row=y*rs; float acc=0f;
            for (int dx=-8; dx<=8; dx++) {
                int x=px+dx;
                if (x<0 || x>=rs) continue;
                float v=g[row+x];
                if (dx<8 && x+1<rs) gColS[dx+8]+=Math.abs(g[row+x+1]-v)*wy;
                if (down) acc+=Math.abs(g[row+rs+x]-v)*GW[dx+8];
            }
            if (down) gRowS[dy+8]=acc;
        }
        float cw=0f, cc=0f, cs=0f, rc=0f, rsn=0f, rw=0f;
        for (int i=0; i<16; i++) {
            float w=GW[i], a=gColS[i]*w;
            cc+=cX[i]*a; cs+=sX[i]*a; cw+=a;
            float b=gRowS[i]*w;
            rc+=cY[i]*b; rsn+=sY[i]*b; rw+=b;
        }
        float ax=cw>1f?(float)Math.sqrt(cc*cc+cs*cs)/cw:0f;
        float ay=rw>1f?(float)Math.sqrt(rc*rc+rsn*rsn)/rw:0f;
        float ex=fx-cx+(float)(Math.atan2(cs,cc)/(2*Math.PI))-du;
        float ey=fy-cy+(float)(Math.atan2(rsn,rc)/(2*Math.PI))-dv;
        // Wrap to [-0.5,0.5] so the phase only corrects within half a period of the predicted
        // offset.
        float wx=ex-Math.round(ex), wy=ey-Math.round(ey);
        gdx=ax>0f?du+wx:du; gdy=ay>0f?dv+wy:dv;
        // Coherence is the weaker of the two axes, so a node counts only if both directions show a
        // clear grid.
        gcoh=Math.min(ax,ay);
    }

    private void prepareSampler(int N, int extra) {
        float ms=moduleSize(N)*scale;
        LumaImage img=ctx.image;
        smpBox=false;
        smpMs=ms; float sR=noisy?0.42f:0.3f;
        if (ms>=4f) {
            float minU=1e9f, maxU=-1e9f, minV=1e9f, maxV=-1e9f;
            for (int c=0;c<4;c++) {
                map((c==1||c==2)?(N+extra):(-extra), (c>=2)?(N+extra):(-extra));
                minU=Math.min(minU,mapU); maxU=Math.max(maxU,mapU);
                minV=Math.min(minV,mapV); maxV=Math.max(maxV,mapV);
            }
            int mx=Math.max(0,(int)(minU*scale+offX)-3), my=Math.max(0,(int)(minV*scale+offY)-3);
            int Mx=Math.min(img.width,(int)(maxU*scale+offX)+4), My=Math.min(img.height,(int)(maxV*scale+offY)+4);
            // Symbol box still inside the last ROI → reuse its integral.
            if (roiOk && mx>=roiX && my>=roiY && Mx<=roiX+roiW && My<=roiY+roiH) { smpBox=true; smpR=sR*ms; smpTap=ms*0.22f; return; }
            // Build a new ROI with a margin, unless the box is tiny or too large.
            if (Mx-mx>8 && My-my>8 && (long)(Mx-mx)*(My-my)<5000000L) {
                // Margin is 1/8 of the box plus 4 px, e.g. 29 px for a 200 px box.
                int ex=(Mx-mx)/8+4, ey=(My-my)/8+4;
                roiX=Math.max(0,mx-ex); roiY=Math.max(0,my-ey);
                roiW=Math.min(img.width,Mx+ex)-roiX; roiH=Math.min(img.height,My+ey)-roiY;
                // Grow 25% beyond need so small size increases reuse the array.
                int need=(roiW+1)*(roiH+1); if (roi.length<need) roi=new int[need+(need>>2)];
                FrameContext.integralOf(img,roiX,roiY,roiW,roiH,roi);
                roiOk=true; smpBox=true;
            }
        }
        smpR=sR*ms; smpTap=ms*0.22f;
    }

    // Integral image of the current ROI.
    private int[] roi=new int[0];

    private float sampleModule(float mx, float my) {
        LumaImage img=ctx.image; float foo;
        if (smpBox) {
            float r=smpR; int s=roiW+1;
            int x0=(int)Math.floor(mx-r+0.5f)-roiX,x1=(int)Math.floor(mx+r+0.5f)-roiX,y0=(int)Math.floor(my-r+0.5f)-roiY,y1=(int)Math.floor(my+r+0.5f)-roiY;
            if(x0<0)x0=0;else if(x0>roiW-1)x0=roiW-1; if(y0<0)y0=0;else if(y0>roiH-1)y0=roiH-1;
            // Clamps guarantee a box of at least 1×1 inside the ROI, so the divisor below is never
            // zero.
            if(x1<=x0)x1=x0+1;else if(x1>roiW)x1=roiW; if(y1<=y0)y1=y0+1;else if(y1>roiH)y1=roiH;
            foo=(float)(roi[y1*s+x1]-roi[y0*s+x1]-roi[y1*s+x0]+roi[y0*s+x0])/((x1-x0)*(y1-y0));
        } else if (smpMs>=2.5f) {
            // Centre weighted 2 plus four corner taps gives total weight 6.
            float d=smpTap; foo=(2*FrameContext.sample(img,mx,my)
                +FrameContext.sample(img,mx-d,my-d)+FrameContext.sample(img,mx+d,my-d)
                +FrameContext.sample(img,mx-d,my+d)+FrameContext.sample(img,mx+d,my+d))*0.16666667f;
        } else foo=FrameContext.sampleCubic(img,mx,my);
        // Inverted symbols are flipped so callers always see the same polarity.
        return inv?255-foo:foo;
    }
}
