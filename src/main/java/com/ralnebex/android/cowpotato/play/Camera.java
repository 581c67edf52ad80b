package com.ralnebex.android.cowpotato.play;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Sphere3;
import com.privelor.android.engine.gl.GLPositioned;
import com.privelor.android.engine.gl.GLViewport;
import com.privelor.android.engine.world.Node;

/**
 * The camera turns at a fixed rate between viewing angles.  The camera
 * gets three methods for this: startSpinTo(phi, ccw), getDirection(),
 * and isSpinning().  One is expected to call startSpinTo() each time the
 * user changes orientation, and then isSpinning() and getDirection()
 * can safely be called to move the camera only if it is NOT in motion.
 */
public final class Camera extends GLViewport {
  private CowLand world;
  private Node node;
  
  /**
   * Fixed-point radians per millisecond, 0.18 degrees per ms, so a 90-degree turn takes 500 ms.
   */
  private static final int SPIN_RATE = FP.deg2rad(FP.floatToFP(.18f));
  private static final int SPIN_MIN = FP.intToFP(FP.deg2rad(2));
  
  // Current position and target direction.
  public Sphere3 spinCurr, spinTo;
  public boolean spinCCW;
  
  // Point the player is looking at.
  private GLPositioned lookingAt;
  
  // Is the camera moving?
  public boolean spinning = false;
  
  // Create the camera
  public Camera(CowLand world) {
    super("Camera");
    node = new CameraNode();
    this.world = world;
    world.addNode(node);
    
    spinCurr = new Sphere3();
    spinTo = new Sphere3();
    
    setPerspective(90, 0, 0.01f, 2000);
    node.position.set(0, 1.8f, 0);
    lookingAt = new GLPositioned();
    lookingAt.position.set(0, 0, 50);
    
    spinCurr.set(lookingAt.position);
    setPosition(node.position);
    setReference(lookingAt);
  }
  
  /**
   * Use this method to signal the camera to start spinning to look at
   * a new angle.
   */
  public void startSpinTo(int toPhi, boolean ccw) {
    // Start from where the camera points now, so a new turn ordered mid-spin continues from the
    // current angle. Only phi of spinTo is set, and spin() reads only phi.
    spinCurr.set(lookingAt.position);
    spinTo.phi = toPhi;
    spinCCW = ccw;
    
    spinning = true;
  }
  
  public boolean isSpinning() {
    return spinning;
  }
  
  /**
   * Spinner logic.
   */
  private void spin(long millis) {
    int remainingArc;
    // Make sure we know in which direction to calculate the remaining arc.
    // Remember that we're in a circular coordinate system...
    // (411774 is a full circle, 2*pi, in fixed point.)
    if (spinCCW)
      remainingArc = spinTo.phi - spinCurr.phi;
    else
      remainingArc = spinCurr.phi - spinTo.phi;
    // This brings the arc into 0..411774. For example, going counter-clockwise from 400000 to
    // 10000 gives -390000 + 411774 = 21774.
    if (remainingArc < 0) remainingArc += 411774;
    
    // Should we stop?
    if (remainingArc == 0) {
      doneSpinning();
      return;
    }
    
    // Otherwise, how far should we step?
    int moveArc = FP.Mul(FP.intToFP((int) millis), SPIN_RATE);
    if (moveArc < SPIN_MIN) {
      doneSpinning();
      return;
    }
    // Don't overshoot the destination.
    if (moveArc > remainingArc)
      moveArc = remainingArc;
    int moveTo = spinCurr.phi;
    if (spinCCW) {
      moveTo += moveArc;
      // These loops keep phi inside one turn after a step crosses the 0 or 411774 seam.
      while (moveTo > 411774)
        moveTo -= 411774;
    }
    else {
      moveTo -= moveArc;
      while (moveTo < 0)
        moveTo += 411774;
    }
    spinCurr.phi = moveTo;
    
    // lookingAt is updated before moved(), and the cannon and skybox then follow the new phi.
    lookingAt.position.set(spinCurr);
    moved();
    world.cannon.updatePositionToMatchCamera(spinCurr.phi);
    world.skybox.setVisible(spinCurr.phi);
  }
  
  public void doneSpinning() {
    spinning = false;
    // Every stop of a spin queues TURN_STOP.
    CowLogic.theLogic.queueGameEvent(CowLogic.TURN_STOP);
  }
  
  public int getDirection() {
    // While turning, callers get the destination rather than the angle passed through.
    return (spinning) ? spinTo.phi : spinCurr.phi;
  }
  
  // World node that advances the spin on each update.
  private class CameraNode extends Node {
    public CameraNode() {
      super();
    }
    
    @Override
    public boolean update(long millis) {
      // When the camera is idle, spin() is skipped, so doneSpinning() runs once per spin.
      if (!spinning) return false;
      spin(millis);
      return true;
    }
  }
}
