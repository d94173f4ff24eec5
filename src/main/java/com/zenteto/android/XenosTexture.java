/*
 * Decodes tiled, 16-bit-word-swapped DXT1, DXT3 or DXT5 blocks, or 32-bit pixels, into packed ARGB
 * ints, which decode wraps in an ARGB_8888 Bitmap. Each source position is found through
 * tiledOffset. kindOfTpf maps format codes to the constants that decodePixels accepts, and fnv64
 * hashes a byte prefix.
 */
package com.zenteto.android;

import android.graphics.Bitmap;

final class XenosTexture {
    static final int DXT1 = 1,DXT3 = 3,DXT5 = 5,ARGB8 = 9;
    private XenosTexture() {}
    /**
     * Yields null whenever decodePixels rejects the format.
     */
    static Bitmap decode(int f, int w, int h, byte[] s){int[] p=decodePixels(f,w,h,s);return p==null?null:Bitmap.createBitmap(p,w,h,Bitmap.Config.ARGB_8888);}
    static int[] decodePixels(int f, int w, int h, byte[] s){
        // Each pixel is four bytes read big-endian as ARGB; pixels whose offset runs past the
        // source stay 0.
        if(f==ARGB8){int[] r=new int[w*h];
        for(int y=0;y<h;y++)
        for(int x=0;x<w;x++){int off=tiledOffset(x,y,w,4)*4;if(off+4<=s.length)
        r[y*w+x]=((s[off]&255)<<24)|((s[off+1]&255)<<16)|((s[off+2]&255)<<8)|(s[off+3]&255);}
        return r;}
        if(f!=DXT1&&f!=DXT3&&f!=DXT5)return null;
        // Block counts round up, so a width of 10 gives 3 blocks.
        int bs=f==DXT1?8:16,bw=(w+3)/4,bh=(h+3)/4;
        int[] r=new int[w*h];
        byte[] b=new byte[16];
        int[] col=new int[16],cols=new int[4],as=new int[8];
        for(int by=0;by<bh;by++)
        for(int bx=0;bx<bw;bx++){
            // Blocks past the end of the data are skipped, leaving their pixels transparent black.
            int base=tiledOffset(bx,by,bw,bs)*bs
            ;if(base+bs>s.length)continue;
            // Swap the bytes of each 16-bit word before reading the DXT fields.
            for(int i=0;i<bs;i+=2){b[i]=s[base+i+1];b[i+1]=s[base+i];}
            // DXT3 and DXT5 store 8 alpha bytes ahead of the color half.
            int colorOffset=f==DXT1?0:8,col0=(b[colorOffset]&255)|((b[colorOffset+1]&255)<<8),col1=(b[colorOffset+2]&255)|((b[colorOffset+3]&255)<<8);
            if(f==DXT5){int a0=b[0]&255,a1=b[1]&255;
            as[0]=a0;as[1]=a1;
            // When a0>a1 there are six interpolated levels; otherwise four, plus 0 and 255.
            for(int i=1;i<7;i++)as[i+1]=a0>a1?((7-i)*a0+i*a1)/7:i<5?((5-i)*a0+i*a1)/5:i==5?0:255;
            long abits=0;for(int i=0;i<6;i++)abits|=(long)(b[2+i]&255)<<(i*8);for(int i=0;i<16;i++)col[i]=as[(int)((abits>>(i*3))&7)];}
            else if(f==DXT3)for(int i=0;i<16;i++)col[i]=((b[i>>1]>>((i&1)*4))&15)*17;
            // Widens 5- and 6-bit channels to 8 bits, so 31 becomes 255.
            int r0=(col0>>11&31)*255/31,g0=(col0>>5&63)*255/63,b0=(col0&31)*255/31,r1=(col1>>11&31)*255/31,g1=(col1>>5&63)*255/63,b1=(col1&31)*255/31;
            // DXT1 with col0<=col1 uses three colors, and index 3 is transparent.
            boolean four=f!=DXT1||col0>col1;
            cols[0]=0xFF000000|(r0<<16)|(g0<<8)|b0;cols[1]=0xFF000000|(r1<<16)|(g1<<8)|b1;
            if(four){cols[2]=0xFF000000|(((2*r0+r1)/3)<<16)|(((2*g0+g1)/3)<<8)|((2*b0+b1)/3);cols[3]=0xFF000000|(((r0+2*r1)/3)<<16)|(((g0+2*g1)/3)<<8)|((b0+2*b1)/3);}
            else{cols[2]=0xFF000000|(((r0+r1)/2)<<16)|(((g0+g1)/2)<<8)|((b0+b1)/2);cols[3]=0;}
            int idx=(b[colorOffset+4]&255)|((b[colorOffset+5]&255)<<8)|((b[colorOffset+6]&255)<<16)|((b[colorOffset+7]&255)<<24);
            // Two index bits per pixel, row-major within the block; pixels beyond w or h are
            // clipped, and for DXT3/5 the block alpha replaces the top byte.
            for(int p=0;p<16;p++){int x=bx*4+(p&3),y=by*4+(p>>2);if(x<w&&y<h){int sel=(idx>>>(p*2))&3,c=cols[sel];if(f!=DXT1)c=(col[p]<<24)|(c&0x00FFFFFF);r[y*w+x]=c;}}
        }
        return r;
    }

    /**
     * FNV-1a over the first min(l, length) bytes.
     */
    static long fnv64(byte[] b,int l){long h=-3750763034362895579L;for(int i=0,n=Math.min(l,b.length);i<n;i++)h=(h^(b[i]&255))*1099511628211L;return h;}
    /**
     * Any other code maps to 0, which decodePixels rejects.
     */
    static int kindOfTpf(int f){return f==0||f==1?DXT1:f==3?DXT3:f==5?DXT5:f==9?ARGB8:0;}
    // Tiled element index of (x, y) in a surface of the given pitch, for elements of bpf bytes.
    static int tiledOffset(int x,int y,int pitch,int bpf){int aa=bpf>>2,log=aa+((bpf>>1)>>aa);int macro=((x&7)+((y&6)<<2))<<log;int micro=(y&8)<<(log+3);int off=(((x>>5)+(y>>5)*(((pitch+31)&~31)>>5))<<(log+7))+((macro&~15)<<1)+(macro&15)+micro+((y&1)<<4);return(((off&~0x1ff)<<3)+((off&(7<<6))<<2)+(off&63)+((y&16)<<7)+(((((y&8)>>2)+(x>>3))&3)<<6))>>log;}
}
