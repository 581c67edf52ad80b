/*
 * Builds the game's binary model assets offline by reading COLLADA files and writing serialized
 * GLMesh or GLAnimMesh objects under assets/models. Each loader parses a .dae file, picks geometry
 * by id, converts it to a mesh and saves it through GLMesh.openForSave. Cow meshes go through
 * fix_cow_mesh so that every cow model shares the same ground level and scale. Paths are relative
 * to the working directory, and any exception reaches main, which exits with status 1.
 */
package com.ralnebex.android.cowpotato.play;

import com.privelor.android.engine.collada.DAE;
import com.privelor.android.engine.collada.Geometry;
import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.M4;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.gl.GLAnimMesh;
import com.privelor.android.engine.gl.GLMesh;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;

public class PrepModels {
	
	public static void main(String args[])
	{
		try
		{
			load_cow_bind_mesh();
			load_cow_tail_mesh();
			load_tatergun_mesh();
		}
		catch (Exception e)
		{
			System.out.println("-E- " + e);
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	public static void load_cow_bind_mesh() throws Exception {
		String sourceDairy = "models/cow.dae";
		String sourceModel = "assets/models/cow.model";
		String geometryId  = "CowRef_Cow-lib";

		System.out.println("Loading: " + sourceDairy);
		FileInputStream in   = new FileInputStream(sourceDairy);
		DAE             dae  = DAE.load(in);
		in.close();
		
		System.out.println("\nBuild geometry: " + geometryId);
		Geometry geom = (Geometry)dae.getById(geometryId);
		GLMesh   mesh = geom.asMesh();

		fix_cow_mesh(mesh);
		
		ObjectOutputStream out = GLMesh.openForSave(new File(sourceModel));
		out.writeObject(mesh);
		out.close();
	}
	
	public static void load_cow_tail_mesh() throws Exception {
		String sourceModel = "assets/models/cow_taillift.model";
		GLAnimMesh amesh = new GLAnimMesh(18);
		// 83 ms per frame makes the 18 frames last about 1.5 seconds.
		amesh.frame_interval = 83l;

		String sourceDairy = "models/cow_taillift.dae";
		System.out.println("Loading: " + sourceDairy);
		FileInputStream in   = new FileInputStream(sourceDairy);
		DAE             dae  = DAE.load(in);
		in.close();
			
		// All 18 frames come from one file, with ids from CowRef_Cow1-lib up to CowRef_Cow18-lib.
		for (int frame_num = 1; frame_num <= 18; frame_num++)
		{
			String geometryId  = "CowRef_Cow" + frame_num + "-lib";
			
			System.out.println("\nBuild geometry: " + geometryId);
			Geometry geom = (Geometry)dae.getById(geometryId);
			GLMesh   mesh = geom.asMesh();
			
			fix_cow_mesh(mesh);
			
			amesh.addMesh(mesh);
		}
		
		ObjectOutputStream out = GLMesh.openForSave(new File(sourceModel));
		out.writeObject(amesh);
		out.close();
	}
	
	public static void load_cow_walk_mesh() throws Exception {
		String sourceModel = "assets/models/cow_walk.model";
		GLAnimMesh amesh = new GLAnimMesh(18);
		amesh.frame_interval = 83l;
		amesh.repeat = false;

		// Each frame is a separate file with the same geometry id, and %02d pads the number, so
		// frame 5 reads WalkCycleGeoFrames_05.dae.
		for (int frame_num = 1; frame_num <= 18; frame_num++)
		{
			String sourceDairy = String.format("models/WalkCycleGeoFrames_%02d.dae", frame_num);
			String geometryId  = "CowRef_Cow-lib";
			
			System.out.println("Loading: " + sourceDairy);
			FileInputStream in   = new FileInputStream(sourceDairy);
			DAE             dae  = DAE.load(in);
			in.close();
			
			System.out.println("\nBuild geometry: " + geometryId);
			Geometry geom = (Geometry)dae.getById(geometryId);
			GLMesh   mesh = geom.asMesh();
	
			fix_cow_mesh(mesh);
			
			amesh.addMesh(mesh);
		}
		
		ObjectOutputStream out = GLMesh.openForSave(new File(sourceModel));
		out.writeObject(amesh);
		out.close();
	}

	public static void load_cow_graze_mesh() throws Exception {
		String sourceModel = "assets/models/cow_graze.model";
		GLAnimMesh amesh = new GLAnimMesh(18);
		amesh.frame_interval = 83l;

		for (int frame_num = 1; frame_num <= 18; frame_num++)
		{
			String sourceDairy = String.format("models/GrazingFrames_%02d.dae", frame_num);
			String geometryId  = "CowRef_Cow-lib";
			
			System.out.println("Loading: " + sourceDairy);
			FileInputStream in   = new FileInputStream(sourceDairy);
			DAE             dae  = DAE.load(in);
			in.close();
			
			System.out.println("\nBuild geometry: " + geometryId);
			Geometry geom = (Geometry)dae.getById(geometryId);
			GLMesh   mesh = geom.asMesh();

			fix_cow_mesh(mesh);
			
			amesh.addMesh(mesh);
		}
		
		ObjectOutputStream out = GLMesh.openForSave(new File(sourceModel));
		out.writeObject(amesh);
		out.close();
	}
	
	private static void fix_cow_mesh(GLMesh mesh)
	{
		// Moving the lowest point to y=0 first lets the scale about the origin keep it at 0. For
		// example, bounds_min.y of -0.5 shifts the mesh up by 0.5 and then scales it 12 times.
		mesh.transform(M4.xform.translate(new Vec3(0, -mesh.bounds_min.y, 0)));
		int mesh_scale = FP.floatToFP(12f);
		mesh.transform(M4.xform.scale(mesh_scale));
	}
	
	public static void load_tatergun_mesh() throws Exception {
		String sourceDairy = "models/tatergun.dae";
		String sourceModel = "assets/models/tatergun.model";
		String geometryId  = "TaterGun-lib";

		System.out.println("Loading: " + sourceDairy);
		FileInputStream in   = new FileInputStream(sourceDairy);
		DAE             dae  = DAE.load(in);
		in.close();
		
		System.out.println("\nBuild geometry: " + geometryId);
		Geometry geom = (Geometry)dae.getById(geometryId);
		// The gun mesh is saved as exported, without the cow ground shift or scale.
		GLMesh   mesh = geom.asMesh();
		
		ObjectOutputStream out = GLMesh.openForSave(new File(sourceModel));
		out.writeObject(mesh);
		out.close();
	}
	
}
