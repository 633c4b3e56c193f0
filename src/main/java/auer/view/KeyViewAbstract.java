/*
 * Base for on-screen key pads. A subclass fills imageView with key images whose content
 * description holds an integer key code, then calls this InitView. onTouchEvent matches each
 * tracked pointer to the key under it. It sends down and up KeyEvents to the KeyboardEventImp
 * listener and records the key each pointer holds. Pressing a new key shows a feedback image in
 * superView, which is removed 80 ms later through the handler. setSuperView and
 * setVirtualKeyboardListener must be called before the first touch.
 */
package auer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvinix.Live_in_Lover.zhtw.normal.R;

public abstract class KeyViewAbstract extends RelativeLayout{

	private Bitmap feedback;
	private ImageView feedbackView;
	/**
	 * Key code held by each pointer id; 0 means the pointer holds no key.
	 */
	private int[] tmpKeyCode;
	/**
	 * True while the pointer may show feedback on its next key press; cleared once the image is
	 * shown and set again on release.
	 */
	private boolean[] tmpKeyFeedBack; 
	private Rect[] viewRect; 
	private Rect controlViewRect;
	/**
	 * Half the feedback bitmap size, used to centre it on a key: a 40x40 bitmap on a key centred
	 * at (100,200) gets margins (80,180).
	 */
	private int centerX, centerY;
	private Handler handler;
	private LayoutParams params;
	private RelativeLayout superView ;
	protected ImageView[] imageView ;
	private KeyboardEventImp keyEventListener;

	public KeyViewAbstract(Context context) {
		super(context);
	}

	public KeyViewAbstract(Context context, AttributeSet attr){
		super(context, attr);
	}
	
	public void setVirtualKeyboardListener(KeyboardEventImp listener){
		keyEventListener = listener;
	}

	public void setSuperView(RelativeLayout superView) {
		this.superView = superView;

	}

	public void InitView (){

		viewRect = new Rect[3];
		controlViewRect = new Rect();

		params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// init feedback
		feedback = BitmapFactory.decodeResource(this.getResources(), R.drawable.feedback);
		centerX = feedback.getWidth()/2;
		centerY = feedback.getHeight()/2;

		feedbackView = new ImageView(this.getContext());
		feedbackView.setImageBitmap(feedback);

		// init keyboard key feedback & set default value
		tmpKeyCode = new int[3];
		tmpKeyFeedBack = new boolean[3];
		// The arrays have three slots, so only pointer ids 0 to 2 are tracked; any further finger
		// fails the check in onTouchEvent and is ignored.
		for(int i = 0 ; i < tmpKeyCode.length; i++){ 
			tmpKeyCode[i] = 0;
			tmpKeyFeedBack[i] = true;
			viewRect[i] = null;
		}	
		
		// removes the most recently added feedback image
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					superView.removeViewAt(superView.getChildCount()-1);
					break;

				default:
					break;
				}
				
			}
		};
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		Rect keyRect = new Rect();
		// Key rectangles are global, while event y is relative to this view, so
		// controlViewRect.top is added to y before the hit test.
		this.getGlobalVisibleRect(controlViewRect);
		for(int j,index = 0 ; index < event.getPointerCount(); index++){
			// j is the pointer id and keys the state arrays, while index is the pointer index passed
			// to getX and getY.
			j = event.getPointerId(index);

			if((j < tmpKeyCode.length)){
				// getAction keeps the pointer index in its upper bits, so these checks also list
				// the combined pointer-down and pointer-up values for the second and third
				// fingers.
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_MOVE
						|| event.getAction() == MotionEvent.ACTION_POINTER_DOWN 
						|| event.getAction() == 0x0105
						|| event.getAction() == 0x0205) {

					for (int i = 0; i < imageView.length; i++) {

						imageView[i].getGlobalVisibleRect(keyRect);

						// It's the touch point is belong the imageView's region 
						if(keyRect.contains((int)event.getX(index), (int)(event.getY(index)+ controlViewRect.top))){

							//prevent the key value is changed but ACTION_UP not trigger
							int keyCode = Integer.parseInt(imageView[i].getContentDescription().toString());
							// Nothing happens while a finger stays on the same key; only a change
							// of key sends events.
							if(keyCode != tmpKeyCode[j])
							{
								// On a move or down, the key the pointer held before is released
								// first, so a finger sliding from one key to another sends an up
								// and then a down.
								if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
									keyEventListener.onClickUP(new KeyEvent(KeyEvent.ACTION_UP,tmpKeyCode[j])); 
									tmpKeyCode[j] = 0;
									tmpKeyFeedBack[j] = true;
								}

								tmpKeyCode[j] = Integer.parseInt(imageView[i].getContentDescription().toString());

								// An image whose description parses to 0 ends the whole event with
								// false, so the pointers after it are not examined.
								if (tmpKeyCode[j] == 0) return false;
								keyEventListener.onClickDown(new KeyEvent(KeyEvent.ACTION_DOWN,tmpKeyCode[j]));

								if (tmpKeyFeedBack[j]){
									feedbackView.setScaleType(ImageView.ScaleType.MATRIX);
	
									params.setMargins(keyRect.centerX()-centerX, keyRect.centerY()-centerY, 0, 0);
									feedbackAction(params);
									
									tmpKeyFeedBack[j] = false;
	
								}
							}
						}    
					}
				}
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_POINTER_UP 
						|| event.getAction() == 0x0106
						|| event.getAction() == 0x0206 
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					// A finger lifting while others stay down releases only its own key.
					if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() != index) continue;
					// Pointers that hold no key send no up event.
					if (tmpKeyCode[j] == 0) continue;
					keyEventListener.onClickUP(new KeyEvent(KeyEvent.ACTION_UP,tmpKeyCode[j]));
					tmpKeyCode[j] = 0;
					tmpKeyFeedBack[j] = true;
				}
			}
		}
		// Consuming every event keeps the later move and up events coming to this view.
		return true; 
	}


	private void feedbackAction(LayoutParams params){
		// A new FeedbackImage is added for each press; the thread only waits 80 ms and then posts
		// message 0, so the view change runs on the handler's thread.
		superView.addView(new FeedbackImage(this.getContext()),params);	
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(80);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}		
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * For Click Feedback Effect
	 *
	 */
	class FeedbackImage extends ImageView{

		/**
		 * Uses the outer view's feedback bitmap, so the outer InitView must already have run.
		 */
		public FeedbackImage(Context context) {
			super(context);
			this.setImageBitmap(KeyViewAbstract.this.feedback);
			this.setScaleType(ImageView.ScaleType.MATRIX);
		}
	}
}
