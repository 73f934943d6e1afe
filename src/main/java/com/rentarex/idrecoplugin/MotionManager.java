/*
 * Turns accelerometer readings into a motion level and an acceleration vector in g, and passes
 * both to native code on every sensor event. A caller sets the context and then calls start, which
 * gets the sensor service and registers this object as the accelerometer listener at game rate.
 * stop unregisters the listener and drops the sensor references, so the next start looks them up
 * again. Each reading's magnitude picks one of three levels. On devices whose natural orientation
 * is landscape, X and Y are swapped before all three axes are negated and sent on.
 */
package com.rentarex.idrecoplugin;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

/**
 * The MotionManager class provides access to the motion sensors of Android system.
 */
public class MotionManager implements SensorEventListener {
  
  /**
   * Magnitudes are in units of g: above 2.0 counts as shaking, above 1.1 up to 2.0 as moving, and
   * 1.1 or below as standing.
   */
  private static final float    SHAKE_THRESHOLD_GRAVITY = 2.0f;
  private static final float    MOVE_THRESHOLD_GRAVITY = 1.1f;
  
  private static final int      SHAKE_TIMEOUT_MS = 500;
  
  /**
   * Integer level codes as passed to nativeUpdateState; native code receives these numbers, so
   * their values must stay in step with it.
   */
  private static final int SHAKE_EVENT_STANDING = 1;
  private static final int SHAKE_EVENT_MOVING = 2;
  private static final int SHAKE_EVENT_SHAKING = 3;
  
  private static enum ShakingState {
    Standing,
    Moving,
    Shaking,
  }

  private Context       m_context = null;
  private SensorManager m_sensorManager = null;
  private Sensor        m_accelerometer = null;

  private boolean       m_running = false;
  /**
   * Set only after registerListener succeeds in start, so stop unregisters only when a listener
   * was actually added.
   */
  private boolean       m_hasListener = false;
  
  private long m_lastShakingTime = -1L;
  
  /**
   * Create an instance of the MotionManager class for Android system.
   */
  public MotionManager() {
    initMotionManagerObj();
  }
  
  public synchronized void setContext(Context context) {
    this.m_context = context;
  }
  
  public synchronized boolean start() {
    boolean ret = false;
    
    // A second start while running returns true without registering the listener again.
    if(m_running == true) {
      ret = true;
    }
    else {
      m_running = true;
      
      // Without a context, start clears the running flag again and returns false, so setContext
      // must be called first.
      if(m_context == null) {
        m_running = false;
      }
      else {
        m_sensorManager = (SensorManager) m_context.getSystemService(Context.SENSOR_SERVICE); 
        
        // The accelerometer is looked up only when not already held; stop clears it, so a restart
        // queries it again.
        if(m_accelerometer == null) {
          m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        
        m_sensorManager.registerListener(this, m_accelerometer, 
                                         SensorManager.SENSOR_DELAY_GAME);
        m_hasListener = true;
        ret = true;
      }
    }
    
    return ret;
  }
  
  public synchronized boolean stop() {
    if((m_sensorManager != null) && (m_hasListener)) {
      m_sensorManager.unregisterListener(this);
      m_hasListener = false;
    }
    // Clearing the references and the flag lets the next start redo its full setup; calling stop
    // when not running is harmless and still returns true.
    m_sensorManager = null;
    m_accelerometer = null;
    m_running = false;
    
    return true;
  }
  
  public synchronized boolean isRunning() {
    return m_running;
  }

  public native void initMotionManagerObj();
  
  // This function allows us to capture accelerometer events.
  @Override
  public void onSensorChanged(SensorEvent event) {
    
    // Dividing by standard gravity expresses each axis in g, so a device lying still reads a total
    // of about 1.0.
    float accelerationX = event.values[0] / SensorManager.GRAVITY_EARTH;
    float accelerationY = event.values[1] / SensorManager.GRAVITY_EARTH;
    float accelerationZ = event.values[2] / SensorManager.GRAVITY_EARTH;
    
    float gForce = (float) Math.sqrt(accelerationX * accelerationX + 
                                     accelerationY * accelerationY + 
                                     accelerationZ * accelerationZ);
    
    int shakingState;
    
    // Example: axes of 0.3, 0.4 and 2.0 g give sqrt(0.09 + 0.16 + 4.0) ≈ 2.06, which is above 2.0
    // and so counts as shaking; a resting 1.0 g counts as standing.
    if(gForce > SHAKE_THRESHOLD_GRAVITY) {
      shakingState = SHAKE_EVENT_SHAKING;
    }
    else if((gForce > MOVE_THRESHOLD_GRAVITY) && (gForce <= SHAKE_THRESHOLD_GRAVITY)) {
      shakingState = SHAKE_EVENT_MOVING;
    }
    else {
      shakingState = SHAKE_EVENT_STANDING;
    }
    
    // Queried on every event rather than cached, so it follows the current display rotation and
    // configuration.
    int orientation = getDeviceDefaultOrientation();
    float tmpAcceleration;
    
    // Swap X and Y on devices whose natural orientation is landscape.
    if(Configuration.ORIENTATION_LANDSCAPE == orientation) {
      tmpAcceleration = accelerationX;
      accelerationX = accelerationY;
      accelerationY = tmpAcceleration;
    }
    
    // Native code gets the level code plus the possibly swapped, sign-flipped axes, still in g.
    nativeUpdateState(shakingState, -accelerationX, -accelerationY, -accelerationZ);
  }

  private static native void nativeUpdateState(int shakingState, 
                                               float accelerationX, 
                                               float accelerationY, 
                                               float accelerationZ);

  /**
   * Derives the natural orientation from the current rotation and configuration. At 0 or 180
   * degrees the current orientation is the natural one; at 90 or 270 degrees it is the opposite.
   * Example: rotation 90 with a portrait configuration means the natural orientation is landscape.
   * Needs a context to have been set.
   */
  public int getDeviceDefaultOrientation() {

    WindowManager windowManager = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
    Configuration config = m_context.getResources().getConfiguration();
    int rotation = windowManager.getDefaultDisplay().getRotation();

    if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
          && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
          || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
          && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
      return Configuration.ORIENTATION_LANDSCAPE;
    } 
    return Configuration.ORIENTATION_PORTRAIT;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Not used.
  }

}
