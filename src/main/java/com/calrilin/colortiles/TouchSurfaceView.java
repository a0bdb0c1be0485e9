/*
 * Turns Android MotionEvents into pooled TouchEvent records and queues them under the view's lock.
 * Each record is scaled into view coordinates and typed 0 for down, 1 for up and 2 for drag. A
 * consumer calls getTouchEvents to take the queued batch, and that call returns the previous
 * batch's records to the pool. Arrays indexed by pointer id keep each pointer's pressed state and
 * last position.
 */
package com.calrilin.colortiles;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.calrilin.framework.ObjectPool;
import com.calrilin.framework.ObjectPool.Factory;

import java.util.ArrayList;
import java.util.List;

public class TouchSurfaceView extends GLSurfaceView { 
	
	/**
	 * type is 0 for down, 1 for up or cancel and 2 for drag. x and y are already multiplied by the
	 * inverse scale.
	 */
	public static class TouchEvent
	{
		int type;
		float x;
		float y;
		public int pointerId;
	}
	
	  ObjectPool<TouchEvent> eventPool;
	  Context context;
	  public GameContext game;
	  
	  /**
	   * onTouchEvent fills queuedEvents, and getTouchEvents moves them to pendingEvents for the
	   * caller. Both lists are guarded by synchronizing on this view.
	   */
	  List<TouchEvent> pendingEvents;
	  List<TouchEvent> queuedEvents;	

      boolean[] pressedStates;
      float[] downX;
      float[] downY;
      
      float scaleX;
      float scaleY;
      
	  public TouchSurfaceView(Context context, GameContext game) {
	    super(context); 
	    this.pendingEvents = new ArrayList<TouchEvent>();
	    this.queuedEvents = new ArrayList<TouchEvent>();
	    // These arrays are indexed by pointer id, so ids must stay below 20.
	    pressedStates = new boolean[20];
	    downX = new float[20];
	    downY = new float[20];
	    this.setFocusable(true); 
	    this.context = context;
	    this.game = game;
	    
	    Factory<TouchEvent> factory = new Factory<TouchEvent>() {
            @Override
            public TouchEvent create() {
            	return new TouchEvent();          	 
            }
	    };
            
        eventPool = new ObjectPool<TouchEvent>(factory, 100);   
        // The scale factors are copied once here, so they keep the canvas values from construction
        // time.
        scaleX = game.canvas.inverseScaleX;
        scaleY = game.canvas.inverseScaleY;
	  }
    
      /**
       * The returned list and its events stay valid only until the next call, which releases them
       * to the pool for reuse. With A and B queued, the first call returns [A, B], and the second
       * call recycles both and returns only newer events.
       */
      public List<TouchEvent> getTouchEvents()
      {
    	  synchronized (this) {
    		  int len = pendingEvents.size();
              for (int i = 0; i < len; i++)
                  eventPool.release(pendingEvents.get(i));

              pendingEvents.clear();
              pendingEvents.addAll(queuedEvents);
              queuedEvents.clear();
              return pendingEvents;
          }
      }
      
      @Override
      public boolean onTouchEvent(MotionEvent event) {
    	  synchronized (this)
    	  {
    		  TouchEvent touchEvent;
    		  // The low byte holds the action type, and the pointer index sits in the next bits.
    		  // For example, 0x0105 is POINTER_DOWN for index 1.
    		  int action = event.getAction() & MotionEvent.ACTION_MASK;
    	      int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;	
    	      int pointerCount = 0;
    	      int pointerId = event.getPointerId(pointerIndex);
    		  switch (action) 
    		  {
 	          case MotionEvent.ACTION_DOWN:     
 	          case MotionEvent.ACTION_POINTER_DOWN: {           
                  touchEvent =  eventPool.acquire();
                  touchEvent.type = 0; // down
                  touchEvent.pointerId = pointerId;
                  
                  // A raw x of 540 with a scaleX of 0.5 gives 270.
                  touchEvent.x =  event.getX(pointerIndex) * scaleX;
  	              touchEvent.y =  event.getY(pointerIndex) * scaleY;
  	              
                  downX[pointerId] = touchEvent.x;
                  downY[pointerId] = touchEvent.y;
                  
                  pressedStates[pointerId] = true;
                  queuedEvents.add(touchEvent);
 	          } 
 	          break; 
 	          case MotionEvent.ACTION_UP:
 	          case MotionEvent.ACTION_POINTER_UP:
 	          // Cancel is treated as an up event, so no pointer stays marked as pressed.
 	          case MotionEvent.ACTION_CANCEL: {               
                  touchEvent =  eventPool.acquire();
                  touchEvent.type = 1; // up
                  touchEvent.pointerId = pointerId;
                  
                  touchEvent.x =  event.getX(pointerIndex) * scaleX;
  	              touchEvent.y =  event.getY(pointerIndex) * scaleY;
  	              
                  // Up events also record where the pointer lifted.
                  downX[pointerId] = touchEvent.x;
                  downY[pointerId] = touchEvent.y;
                  
                  pressedStates[pointerId] = false;
                  queuedEvents.add(touchEvent);
 	          } 
 	          break;      
 	          case MotionEvent.ACTION_MOVE: {   
 	        	  pointerCount = event.getPointerCount();
 	        	  // A move event carries every active pointer, so one drag record is queued for
 	        	  // each, keyed by its own id.
 	        	  for (int i=0;i < pointerCount;i++) 
 	        	  {
 	        		pointerId = event.getPointerId(i);
 	        		touchEvent = eventPool.acquire();
 	        		touchEvent.type = 2; // dragged
 	        		touchEvent.pointerId = pointerId;
 	        		
 	        		touchEvent.x = downX[pointerId] = event.getX(i) * scaleX;
 	                touchEvent.y = downY[pointerId] = event.getY(i) * scaleY;
 	        		
 	        		this.queuedEvents.add(touchEvent);
 	        	  }
 	        	  return true;
 	          }
    		  }  
    	  }
		// Every event is consumed so that the view keeps receiving the rest of the gesture.
		// Actions not handled above queue nothing.
		return true;		  
      }
}
