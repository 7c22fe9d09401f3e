/*
 * Hosts the game in an Android activity. onCreate sets a full-screen window, attaches the
 * AbsoluteLayout kept in AppContext and adds the OverlayView on-screen keypad with its button
 * images. It fills AppContext with the services the game layer reads, then creates the GameMidlet
 * once per process. onPause forwards to pauseApp and onResume to startApp. Back opens a confirm
 * dialog whose positive button sets AppContext.exiting and finishes the activity, and onDestroy
 * ends the process only in that case.
 */
package com.renrelix.sospded2yyy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import app.context.AppContext;
import app.context.AppMain;
import app.game.ui.Display;
import com.extra.ui.widget.OverlayView;

public class first extends Activity implements DialogInterface.OnClickListener,SensorEventListener,View.OnClickListener,View.OnTouchListener,View.OnFocusChangeListener{

/**
 * Static, so the midlet outlives a recreated activity; initMidlet builds it only once.
 */
public static AppMain midlet = null;
static boolean resumed = false;

public void initMidlet()
{
	if (midlet == null)
	{
		midlet = new GameMidlet();
		AppContext.midlet = midlet;
	}
}

@Override  
public void onAccuracyChanged(Sensor sensor, int accuracy) {  
    // The sensor, view-click, focus and touch callbacks only log.
    Log.e("MIDlet ", "haha 245425 ");  
}  
  
@Override  
public void onClick(DialogInterface dialog, int which) {  
    switch (which) {  
    // Only the positive button acts; exiting tells onDestroy to end the process.
    case DialogInterface.BUTTON_POSITIVE:  
    	AppContext.exiting = true;
        AppContext.activity.finish();
        break;  
    case DialogInterface.BUTTON_NEGATIVE:  
        break;  
    default:  
        break;  
    }  
}

@Override
public void onClick(View v) {
	System.out.println("haha youmi 4");
	
}


@Override
public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

    if (AppContext.layout == null)
    {
    	  // Created once and kept in AppContext, so a recreated activity reuses it.
    	  AppContext.layout = new AbsoluteLayout(this) ;
    }
    
    
    
    AbsoluteLayout.LayoutParams l = new AbsoluteLayout.LayoutParams (
       AbsoluteLayout.LayoutParams.FILL_PARENT,
       AbsoluteLayout.LayoutParams.FILL_PARENT,0,0
       );
    
   
    setContentView(AppContext.layout,l);
    
    AppContext.activity = this;
    
   
    
    // On a recreated activity the midlet already exists, so its current screen is set again
    // instead of starting anew.
    if (midlet != null)
    {
    	Display d = Display.getInstance(midlet);
    	d.replaceScreen(d.getCurrentScreen());
    }

    
    AppContext.adapter = new OverlayView(this,Color.GRAY, Color.WHITE,100);
    
     
   
  
    AppContext.offsetY = 30;
    
    AppContext.adapter.init();
 
    
    AppContext.audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
	 

    
    
    AppContext.packageManager = getPackageManager();
    AppContext.assets = getAssets();
    
    AppContext.dpadImage = BitmapFactory.decodeResource(getResources(), R.drawable.d_c);
    AppContext.dpadUpImage = BitmapFactory.decodeResource(getResources(), R.drawable.d_u);
    AppContext.dpadDownImage = BitmapFactory.decodeResource(getResources(), R.drawable.d_d);
    
    AppContext.dpadLeftImage = BitmapFactory.decodeResource(getResources(), R.drawable.d_l);
    AppContext.dpadRightImage = BitmapFactory.decodeResource(getResources(), R.drawable.d_r);
    AppContext.centerKeyImage = BitmapFactory.decodeResource(getResources(), R.drawable.rb_u);
    AppContext.centerKeyPressedImage = BitmapFactory.decodeResource(getResources(), R.drawable.rb_d);
    AppContext.keyImage = BitmapFactory.decodeResource(getResources(), R.drawable.sb_u);
    AppContext.keyPressedImage = BitmapFactory.decodeResource(getResources(), R.drawable.sb_d);
    
    
    
    // Sets the property values that the game layer can read through System.getProperty.
    System.setProperty("microedition.profiles", "MIDP2.0"); 
    System.setProperty("microedition.configuration", "CLDC1.1"); 
     System.setProperty("microedition.locale", "en_US"); 
     System.setProperty("microedition.encoding", "ISO-8859-1"); 
    
    
    initMidlet();
    
}

@Override
public void onDestroy() {
	 if (AppContext.exiting)
	 {
		 System.exit(0);
	 }
	 else
	 {
		 // Without exiting, the content is replaced by R.layout.main, which takes the shared
		 // layout out of this activity's window.
		 setContentView(R.layout.main);
	 }
	
	 super.onDestroy();
}

@Override  
public void onFocusChange(View view, boolean hasFocus) {  
    System.out.println("haha youmi 5 "+hasFocus);  
    
}




@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Returning true consumes Back so the dialog decides whether to leave; other keys go to the
	// default handling.
	if( keyCode == KeyEvent.KEYCODE_BACK )
			{

				AlertDialog exitDialog = new AlertDialog.Builder(this).create();  
				exitDialog.setTitle("注意"); 

	            exitDialog.setMessage("真的要退出吗？"); 

	           	            
	            exitDialog.setButton(DialogInterface.BUTTON_POSITIVE, "是", this);  
	           
	           exitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "否", this); 

	           exitDialog.show(); 

	            return true ;

			}

		 else

			 return super.onKeyDown( keyCode, event);

}


@Override
public void onPause() {
	super.onPause();
	// midlet is set by now, since onCreate runs initMidlet before onPause or onResume can run.
	midlet.pauseApp();
}

@Override
public void onRestart() {
	super.onRestart();
}

@Override
public void onResume() {
	super.onResume();
	midlet.startApp();
	resumed = true;
	
}

@Override  
 public void onSensorChanged(SensorEvent event) {  
    Log.e("MIDlet ", "haha 238656 ");  
}  
  
@Override  
public void onStart() {
	super.onStart();
}


@Override
public void onStop() {
	super.onStop();
	
}
		
@Override  
public boolean onTouch(View view, MotionEvent event) {  
    System.out.println("haha youmi 3");  
    // Returning false leaves the touch unconsumed.
    return false;
}



}
