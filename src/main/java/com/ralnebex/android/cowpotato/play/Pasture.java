/*
 * Draws the ground as a flat textured disc of radius 600 in the y = 0 plane. initGL builds the
 * mesh and texture once into static fields shared by every Pasture. On each call, including later
 * ones, it also re-runs mesh.initGL and loads the ground texture. draw depends on initGL having
 * run first.
 */
package com.ralnebex.android.cowpotato.play;

import android.content.Context;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Vec2;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.gl.GLMesh;
import com.privelor.android.engine.gl.GLTexture;
import com.privelor.android.engine.world.Entity;
import com.ralnebex.android.cowpotato.R;

import javax.microedition.khronos.opengles.GL10;

public class Pasture extends Entity {
    private static GLMesh mesh = null;
    private static GLTexture tex = null;
    
    public static void initGL(GL10 gl, Context context) {
        if (mesh == null) {
            mesh = new GLMesh(8);
            mesh.name = "Pasture";
            
            // Texture coordinates map the disc onto the unit square: a rim point at angle i gets
            // (t + t cos i, t + t sin i), so the centre sits at (0.5, 0.5) and the rim touches the
            // square's edges.
            final int t = FP.floatToFP(0.5f);
            final int radius = FP.floatToFP(600f);
            // Steps of about a quarter of pi walk the rim in eighth-turn intervals, adding rim
            // vertices from index 1 after the centre vertex at index 0.
            final int angle = FP.floatToFP(0.7854f);
            mesh.addVertex(new Vec3(0, 0, 0), Vec3.Y_AXIS, new Vec2(t, t));
            // 411774 is a full turn (2 * pi) in fixed point
            for (int i=0 ; i<411774 ; i+=angle) {
                final int cosi = FP.Cos(i);
                final int sini = FP.Sin(i);
                mesh.addVertex(new Vec3(
                        FP.Mul(radius, cosi),
                        0,
                        FP.Mul(radius, sini)
                        ),
                        Vec3.Y_AXIS,
                        new Vec2(
                                FP.Mul(t, cosi) + t,
                                FP.Mul(t, sini) + t
                                )
                        );
            }
            
            // Eight triangles fan out from centre vertex 0 over rim vertices 1 to 8, and the last
            // one joins vertex 8 back to vertex 1 to close the disc.
            mesh.addFace(0, 2, 1);
            mesh.addFace(0, 3, 2);
            mesh.addFace(0, 4, 3);
            mesh.addFace(0, 5, 4);
            mesh.addFace(0, 6, 5);
            mesh.addFace(0, 7, 6);
            mesh.addFace(0, 8, 7);
            mesh.addFace(0, 1, 8);
            
            mesh.finish();
            tex = new GLTexture(gl, GL10.GL_TEXTURE_2D, 1);
            mesh.setTexture(tex);
        }
        
        mesh.initGL(gl);
        tex.load(R.drawable.ground, context);
    }
    
    public Pasture() {
    }

    @Override
    public void draw(GL10 gl) {
        mesh.draw(gl);
    }
    

}
