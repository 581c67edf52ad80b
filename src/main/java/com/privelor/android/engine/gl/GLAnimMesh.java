package com.privelor.android.engine.gl;

import com.privelor.android.engine.world.Animator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.microedition.khronos.opengles.GL10;

// animated mesh: holds one mesh per frame and draws the current one

public class GLAnimMesh extends GLMultiMesh
{
	static final long serialVersionUID = 1L;
	/**
	 * Must stay within 0 to num_meshes - 1, since draw indexes meshes with it directly.
	 */
	public int  current_frame = 0;	// frame to display
	public long frame_interval;		// msecs to change_frame
	
	public boolean repeat;

	public GLAnimMesh(int frames)
	{
		super(frames);		// init GLMultiMesh
		repeat = false;
	}
	

	/**
	 * Copies the current settings into a pooled Animator. Later changes to this mesh's fields do
	 * not reach it.
	 */
	public Animator obtainAnimator()
	{
		Animator anim = Animator.obtain();

		anim.anim_mesh = this;
		anim.num_frames = num_meshes;
		anim.current_frame = current_frame;
		anim.interval = frame_interval;
		anim.repeat = repeat;
		
		return anim;
	}

	
	public void draw(GL10 gl)
	{
		meshes[current_frame].draw(gl);		// show current frame
	}

	
	// Object Persistence Methods
	
	// method used by serializer to write stuff
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// write serial version
		out.writeLong(serialVersionUID);

		out.writeInt(current_frame);
		out.writeLong(frame_interval);
		out.writeBoolean(repeat);
	}
	
	// method used by serializer to read stuff
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// A stream whose first long is not this serialVersionUID is rejected.
		if(in.readLong() != serialVersionUID)
		{
			throw new IOException("GLAnimMesh serial version mismatch");
		}

		current_frame = in.readInt();
		frame_interval = in.readLong();
		repeat = in.readBoolean();
	}
}
