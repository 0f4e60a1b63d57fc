/*
 * Hosts the warping editor: onCreate builds a 32 by 32 FaceMelterData grid, hands it to a
 * FaceMelterRenderer set on the view, and installs a push tool as the current tool. Menu choices
 * swap the tool, start or stop animation, schedule a save, or launch camera and gallery
 * activities. Their results replace the grid data in the activity, the current tool and the
 * renderer together. Touch and trackball input goes to the current tool only while the data
 * reports no animation running. An accelerometer listener, active between onResume and onPause,
 * asks whether to reset the grid after a shake.
 */
package com.pelretro.facemelter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Implements the legacy SensorListener interface, whose callbacks receive an integer sensor id and
 * a raw value array.
 */
public class FaceMelter extends Activity  implements SensorListener {
	
	private FaceMelterView mGLView;
	private FaceMelterRenderer mRenderer;
	private FaceMelterData mData;
	private TextView mMessageView;
	private MenuItem mPushItem;
	private MenuItem mScaleItem;
	private MenuItem mTwistItem;
	private MenuItem mUndoItem;
	private FaceMelterTool mCurrentTool;
	private SensorManager mSensorManager;
	/**
	 * Force magnitude of the previous accelerometer sample, in multiples of gravity; it starts at
	 * 0, so the first sample can never trigger the reset prompt.
	 */
	private double mTotalForcePrev;
	/**
	 * Non-null while a reset dialog is showing; onSensorChanged checks it so a shake never stacks
	 * a second dialog, and both buttons set it back to null.
	 */
	private AlertDialog.Builder mAlert;
	private ImageView mSplash;
	
	/**
	 * mMode defaults to 0, which is PUSH_MODE and matches the push tool installed in onCreate.
	 */
	private final int PUSH_MODE = 0;
	private final int SCALE_MODE = 1;
	private final int TWIST_MODE = 2;
	private final int UNDO_MODE = 3;
	private int mMode;
	
	/**
	 * Item ids count up from Menu.FIRST and are the cases of the switch in onMenuItemSelected.
	 */
	private final int PUSH_ID = Menu.FIRST;
	private final int SCALE_ID = Menu.FIRST+1;
	private final int TWIST_ID = Menu.FIRST+2;
	private final int UNDO_ID = Menu.FIRST+3;
	private final int CAMERA_ID = Menu.FIRST+4;
	private final int LOAD_ID   = Menu.FIRST+5;
	private final int SAVE_ID   = Menu.FIRST+6;
	private final int ANIMATE_START_ID = Menu.FIRST+7;
	private final int ANIMATE_STOP_ID  = Menu.FIRST+8;

	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult.
	 */
	private final int SELECT_IMAGE = 99;
	private final int SELECT_CAM   = 100;
	
	private final int STOPSPLASH = 0;
	private static final long SPLASHTIME = 5000;
	
	/**
	 * Hides the splash image when the delayed STOPSPLASH message sent from onCreate arrives.
	 */
	private Handler splashHandler = new Handler() {
        public void handleMessage(Message msg) {
                switch (msg.what) {
                case STOPSPLASH:
                        mSplash.setVisibility(View.GONE);
                        break;
                }
                super.handleMessage(msg);
        }
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win= getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.main);

        mGLView = findViewById(R.id.facemelter_view);
        
        // A 32 by 32 grid holds 1024 vertices of four floats each.
        mData = new FaceMelterData(32,32);
        mRenderer = new FaceMelterRenderer(this, mData);
        mMessageView = findViewById(R.id.message_view);
        mMessageView.setText("");
        
        // Must run after the renderer and message view exist, because setCurrentTool registers the
        // tool with mRenderer and passes it mMessageView.
        setCurrentTool(new FaceMelterPushTool(mData));

		mGLView.setRenderer(mRenderer);
		
        mSplash = findViewById(R.id.splashscreen);
        
        Message msg = new Message();
        msg.what = STOPSPLASH;
        // After SPLASHTIME, 5000 ms, splashHandler receives STOPSPLASH and hides the splash.
        splashHandler.sendMessageDelayed(msg, SPLASHTIME);
        
        // The listener is registered in onResume and let go in onPause.
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	 
	@Override
	public void onSensorChanged(int sensor, float[] values) {
		// Other sensor ids are ignored, so mTotalForcePrev only follows accelerometer samples.
		if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
			double totalForce = 0;
			double forceThreshHold = 1.5;
			// Magnitude of the acceleration vector in units of gravity: at rest (0, 0, 9.81) gives
			// 1.0, while (14.7, 0, 9.81) gives about sqrt(2.25 + 1) = 1.80.
			totalForce += Math.pow(values[SensorManager.DATA_X] / SensorManager.GRAVITY_EARTH, 2.0);
			totalForce += Math.pow(values[SensorManager.DATA_Y] / SensorManager.GRAVITY_EARTH, 2.0);
			totalForce += Math.pow(values[SensorManager.DATA_Z] / SensorManager.GRAVITY_EARTH, 2.0);
			totalForce = Math.sqrt(totalForce);
			// Fires on the falling edge, when a sample drops below 1.5 after the previous one was
			// above it, that is as a shake ends; a steady high reading does not repeat the prompt.
			if ((totalForce < forceThreshHold) && (mTotalForcePrev > forceThreshHold) && (mAlert == null)) {
	            mAlert = new AlertDialog.Builder(this);
	            mAlert.setMessage("Do you really want to reset all changes?");
	            mAlert.setTitle("Face Melter");
	            class ResetClick implements DialogInterface.OnClickListener {
	        	    public void onClick(DialogInterface dialog, int which) {
	        		    // false resets the current vertex positions to their originals at once,
	        		    // with no animated blend.
	        		    mData.doReset(false);
	                    mAlert = null;
	        	    }
	        	}
	            mAlert.setPositiveButton("Yes", new ResetClick());
	            // The dialog can only close through a button, and only the buttons clear mAlert; a
	            // dismissal any other way would leave mAlert set and block every later prompt.
	            mAlert.setCancelable(false);
	            class NoResetClick implements DialogInterface.OnClickListener {
	        	    public void onClick(DialogInterface dialog, int which) {
	        		    mAlert = null;
	        	    }
	        	}
	            mAlert.setNegativeButton("No", new NoResetClick());
	        	mAlert.create().show();
			}
			// Stored whether or not a dialog appeared, so the edge test always compares
			// consecutive samples.
			mTotalForcePrev = totalForce;
		}
	}
	 
	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
	}
	 
	/**
	 * Removes the previous tool from the renderer before adding the new one, so this method keeps
	 * a single tool registered; the tool gets the message view before registration.
	 */
	private void setCurrentTool(FaceMelterTool t) {
		if (mCurrentTool != null)
			mRenderer.removeRenderObject(mCurrentTool);
		mCurrentTool = t;
		mCurrentTool.setMessageView(mMessageView);
        mRenderer.addRenderObject(mCurrentTool);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        // Pausing the view and dropping the listener mirror onResume, so no accelerometer
        // callbacks arrive while the activity is paused.
        mGLView.onPause();
        mSensorManager.unregisterListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
        mSensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		SubMenu modMenu = menu.addSubMenu("Tools");
		modMenu.setIcon(R.drawable.pen_icon);
		// Tool items share group 1 and their check marks are rebuilt from mMode, so a recreated
		// menu shows the last chosen tool.
		mPushItem = modMenu.add(1, PUSH_ID,  1, "Push").setCheckable(true).setChecked(mMode == PUSH_MODE);
		mScaleItem = modMenu.add(1, SCALE_ID, 2, "Scale").setCheckable(true).setChecked(mMode == SCALE_MODE);
		mTwistItem = modMenu.add(1, TWIST_ID, 3, "Twist").setCheckable(true).setChecked(mMode == TWIST_MODE);
		mUndoItem = modMenu.add(1, UNDO_ID, 4, "Undo").setCheckable(true).setChecked(mMode == UNDO_MODE);
		
		SubMenu fileMenu = menu.addSubMenu("Image");
		fileMenu.setIcon(R.drawable.disk_icon);
		// Image and animation entries are plain commands in group 2 and carry no check state.
		fileMenu.add(2, CAMERA_ID, 4, "Take Photo").setCheckable(false);
		fileMenu.add(2, LOAD_ID, 5, "Load").setCheckable(false);
		fileMenu.add(2, SAVE_ID, 6, "Save").setCheckable(false);

		SubMenu animMenu = menu.addSubMenu("Animation");
		animMenu.setIcon(R.drawable.anim_icon);
		animMenu.add(2, ANIMATE_START_ID, 4, "Start").setCheckable(false);
		animMenu.add(2, ANIMATE_STOP_ID, 5, "Stop").setCheckable(false);
		return true;
	}
	
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// radio button
		if ((item.getItemId() == PUSH_ID) || (item.getItemId() == SCALE_ID) || (item.getItemId() == UNDO_ID) || (item.getItemId() == TWIST_ID)) {
			// Tool choices first uncheck all four tool items and the matching case below checks
			// one, so one stays checked; the item fields come from onCreateOptionsMenu, which has
			// to have run before.
			mPushItem.setChecked(false);
			mScaleItem.setChecked(false);
			mTwistItem.setChecked(false);
			mUndoItem.setChecked(false);
		}
		switch (item.getItemId()) {
		case PUSH_ID:
			mMode = PUSH_MODE;
			mPushItem.setChecked(true);
			// Each choice builds a fresh tool, so tool state such as the push radius starts over
			// from its defaults even when the same tool is picked again.
			setCurrentTool(new FaceMelterPushTool(mData));
			break;
		case SCALE_ID:
			mMode = SCALE_MODE;
			mScaleItem.setChecked(true);
			setCurrentTool(new FaceMelterScaleTool(mData));
			break;
		case TWIST_ID:
			mMode = TWIST_MODE;
			mTwistItem.setChecked(true);
			setCurrentTool(new FaceMelterTwistTool(mData));
			break;
		case UNDO_ID:
			mMode = UNDO_MODE;
			mUndoItem.setChecked(true);
			setCurrentTool(new FaceMelterUndoTool(mData));
			break;
			
		case CAMERA_ID:
			// The result comes back to onActivityResult under SELECT_CAM, where the returned
			// bitmap replaces the image.
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(cameraIntent,SELECT_CAM); 
			break;
		case LOAD_ID:
			// Picks from the external image store; the chosen image's URI comes back under
			// SELECT_IMAGE.
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(photoPickerIntent,SELECT_IMAGE); 
			break;
		case SAVE_ID:
			// Saving is handed to the renderer together with the content resolver instead of being
			// done here.
			mRenderer.scheduleSave(getContentResolver());
			break;
		case ANIMATE_START_ID:
			// While the animation runs, touch and trackball edits are ignored by the input
			// handlers below.
			mData.startAnimation();
			break;
		case ANIMATE_STOP_ID:
			mData.stopAnimation();
			break;
		}
		// Every item, handled or not, ends with the superclass result.
		return super.onMenuItemSelected(featureId, item);
	}
	
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    		
        if(requestCode==SELECT_IMAGE){
            if (resultCode==RESULT_OK  ) {
		        Uri selectedImage = data.getData();
		        Bitmap bitmap = null;
        		try {
        			// If loading throws, bitmap stays null and the current image and grid are left
        			// as they were.
        			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
        		} catch (FileNotFoundException e) {
        			e.printStackTrace();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
		        if (bitmap != null) {
		    		// A new grid drops every earlier deformation; the activity, the current tool
		    		// and the renderer all switch to the same instance, so later input, animation
		    		// checks and drawing use one grid.
		    		mData = new FaceMelterData(32,32);
					mCurrentTool.setData(mData);
		    		mRenderer.setData(mData);
		    		mRenderer.setBitmap(bitmap, true);
		    	}
    		}
        }
        else if (requestCode==SELECT_CAM && resultCode==RESULT_OK) {
            Bundle extras = data.getExtras();
            // A capture intent with no output target returns its small bitmap under the "data"
            // extra.
            Bitmap bitmap = (Bitmap) extras.get("data");

	        if (bitmap != null) {
	    		mData = new FaceMelterData(32,32);
				mCurrentTool.setData(mData);
                mRenderer.setData(mData);
                mRenderer.setBitmap(bitmap, true);
	    	}
            }
    }

    @Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Only move events count, and none during animation; the event is consumed in every case
		// by returning true.
		if (!mData.animationRunning() && event.getAction() == MotionEvent.ACTION_MOVE) {
			if (mCurrentTool != null)
				mCurrentTool.onTrackballEvent(event.getX(), event.getY());
		}
		return true;
	}

	/**
	 * Touch handlers skip the tool while animating because stopAnimation writes the saved snapshot
	 * back over the vertices, which would undo edits made in the meantime; all return true.
	 */
	boolean onTouchDownEvent(float x, float y) {
		if (!mData.animationRunning()) {
			mCurrentTool.onTouchDown(x, y);
			}
		return true;
	}
    
	boolean onTouchMoveEvent(float x, float y) {
		if (!mData.animationRunning())
			mCurrentTool.onTouchMove(x, y);
		return true;
	}

	boolean onTouchUpEvent(float x, float y) {
		if (!mData.animationRunning())
			mCurrentTool.onTouchUp(x, y);
		return true;
	}
		
}
