/*
 * Shows an image downloaded from a configured address as an overlay on an activity, with an
 * optional close icon, for a configured time window. The constructor copies every setting from an
 * LPSAttribute once. startBanner checks the network and then, on a background thread, arms
 * start_timer; after startAdTime ms its task builds the layout, posts it into the activity through
 * the caller's Handler, and arms close_timer and, for closable banners, X_button_timer. Outcomes
 * reach the caller only as Handler messages: 1 close icon tapped, 2 closed by the timer, 3 no
 * network, 4 status closed.
 */
package com.fenvinix.lps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class LPS_Banner{

	Activity activity;
	/**
	 * Stays null until the start timer's task runs, so pauseBanner and resumeBanner do nothing
	 * before then.
	 */
	RelativeLayout Banner_layout = null;
	private View LPS_View;
	private Timer start_timer;
	private Timer close_timer;
	private String lps_id = "";
	private String LPS_banner_ad_id = "";
	private int LPS_open_status = 0;
	private String LPS_PIC_URL = "";
	private String LPS_PIC = "";
	private String LPS_AD_URL = "";
	private ImageView imageViewBanner;
	private ImageView imageViewClose;
	private Timer X_button_timer= null;
	private boolean closableBanner = false;
	private int startAdTime = 0;
	private int closeAdTime = 0;
	private int X_buttonTime = 0;
	int location;
	float ScaleAngle = 0;
	/**
	 * Set here at construction and reset when the layout is added to the activity; the close log
	 * measures the display time in seconds from this value.
	 */
	private Long startTime = System.currentTimeMillis();
	
    /**
     * LPS屬性
     *
     */
    public interface LPSAttribute {
        /**
         * 設定 LPS ID
         * @return 字串，LPS ID
         */
		String setLPSid();
		/**
		 * 設定 LPS 的狀態，是否有開啟，0為否，1則是
		 * @return int值，LPS狀態
		 */
		int setLPS_open_status();
		/**
         * 設定 LPS 檔案的網址
         * @return URL字串
         */
		String setLPS_PIC_URL();
		/**
		 * 設定 LPS 圖片名稱
		 * @return 字串，圖片名稱
		 */
		String setLPS_PIC();
		/**
		 * 設定 LPS點開後的連結網址
		 * @return URL字串
		 */
		String setLPS_AD_URL();
    	
		/**
		 * 延遲 ? 毫秒後才顯示贊助商畫面
		 * @return 整數 :單位為毫秒
		 */
		int setStartTime();
		/**
		 * 廣告播出的時間長度
		 * @return 整數 :單位為毫秒
		 */
		int setCloseTime();
    	
		/**
		 * 關閉贊助商畫面 (X) 圖示
		 * @return (true)啟用關閉圖示; (false)停用關閉圖示
		 */
		boolean setClosable();
		
		/**
		 * 顯示關閉贊助商畫面 (X) 圖示
		 * @return 整數,單位為毫秒,表示顯示多久之後，關閉圖示可以作用
		 */
		int setXbuttonTime();
		
	   	/**
	   	 * 設定 LPS檔案旋轉的角度
	   	 * ex.Setting value is 90, 180, -90
	   	 * @return float值
	   	 */
		float setScaleAngle();
		
		/**
		 * 設定 Banner AD ID
		 * @return 字串，Banner AD ID
		 */
		String setBanner_ad_id();
		
	}
	
   	/**
   	 * Reads each attribute getter once, so later changes in the LPSAttribute object have no effect
   	 * on this banner.
   	 */
   	public LPS_Banner(Activity act, LPSAttribute ad_attr){
		activity = act;
		lps_id = ad_attr.setLPSid();
		LPS_open_status = ad_attr.setLPS_open_status();
		LPS_PIC_URL = ad_attr.setLPS_PIC_URL();
		LPS_PIC = ad_attr.setLPS_PIC();
		LPS_AD_URL = ad_attr.setLPS_AD_URL();
		
		startAdTime = ad_attr.setStartTime();
		closeAdTime = ad_attr.setCloseTime();
		closableBanner = ad_attr.setClosable();
		X_buttonTime = ad_attr.setXbuttonTime();
		ScaleAngle = ad_attr.setScaleAngle();
		LPS_banner_ad_id = ad_attr.setBanner_ad_id();
   	}
   	
    /**
     * Returns true only when the network check passes and the worker thread is started. True does
     * not mean the banner will show: a closed status later sends message 4 instead.
     */
    public boolean startBanner(final Handler handler){
   		boolean status = false;
   		
   		if(LPS_Info.isNetworkAvailable(activity) == false){
   			// Message 3 is sent at once and no timer is created.
   			handler.sendMessage(handler.obtainMessage(3, "Network is not Available"));
   		} else {
   	    	new Thread(new Runnable() {
    	        public void run() {
   	    			startBannerTimer(handler);
    	        }
    	    }).start();
   	    	
   	    	status = true;
   		}
   		
   		return status;
   	}
    
	/**
	 * GONE takes the layout out of the activity's layout pass, while the timers keep running.
	 */
	public void pauseBanner(){
		if(Banner_layout != null){
			Banner_layout.setVisibility(View.GONE);
		}
	}
	
	public void resumeBanner(){
		if(Banner_layout != null){
			Banner_layout.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Runs once, startAdTime ms after scheduling, on the Timer's own thread, and builds the whole
     * banner. If the activity is finishing, it only cancels the timer, builds nothing and sends no
     * message.
     */
    @SuppressWarnings("deprecation")
	private void startBannerTimer(final Handler handler){
    	// The timer is kept only if it already exists, so a second call reuses it.
    	if(start_timer == null) { start_timer = new Timer(); }
    	start_timer.schedule(new TimerTask() {
			@SuppressLint("NewApi") @Override
			public void run() {
				if(activity.isFinishing()){
					start_timer.cancel();
					start_timer = null;
				} else {
					// This timer runs once, so its thread is ended here.
					start_timer.cancel();
					start_timer = null;
					// 如果LPS關閉就離開
					if(LPS_open_status == 0){ handler.sendMessage(handler.obtainMessage(4, "LPS Status Closed") ); return; }	
					
					// A fresh layout is made on each run, which replaces any earlier reference
					// held in Banner_layout.
					Banner_layout = new RelativeLayout(activity); 
					LPS_View = new View(activity);
					
					imageViewBanner = new ImageView(activity);
					// The close icon's ALIGN rules point at this id; for example, a startAdTime of
					// 0 gives the id 1.
					imageViewBanner.setId(startAdTime+1);
					
					//從網址取得圖檔
					try {
						// The image address is the plain concatenation of the base URL and the
						// picture name, with no separator added.
						URL myFileUrl = new URL(LPS_PIC_URL + LPS_PIC);
						HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
						conn.setRequestMethod("GET");
						conn.connect();
						
						// On a non-200 reply, a non-image body or an IO error the image stays empty, but the layout
						// is still added and the timers still run.
						if(conn.getResponseCode() == 200){
							InputStream is = conn.getInputStream();
							Bitmap bmImg = BitmapFactory.decodeStream(is);
							is.close();
							
							Matrix matrix = new Matrix();
							// setRotate takes degrees, so a value of 90 turns the bitmap a quarter
							// turn clockwise, and createBitmap with filtering builds the rotated
							// copy.
							matrix.setRotate(ScaleAngle);
							if(bmImg != null){ bmImg = Bitmap.createBitmap(bmImg, 0, 0, bmImg.getWidth(), bmImg.getHeight(), matrix, true); }
							
							imageViewBanner.setImageDrawable(new BitmapDrawable(activity.getResources(), bmImg));
						}
						conn.disconnect();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					//設定贊助商畫面置中
					LayoutParams layoutParams_imageViewAD = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParams_imageViewAD.addRule(RelativeLayout.CENTER_IN_PARENT);
					imageViewBanner.setLayoutParams(layoutParams_imageViewAD);
					
					//加入贊助商畫面圖檔
					Banner_layout.addView(imageViewBanner);
					
					//加入贊助商關閉按鈕
					imageViewClose = new ImageView(activity);

					// The close icon and its margin depend on the base URL text. If it contains
					// "620", the 120 image and a margin of -60 are used; otherwise, if it contains
					// "350", the 80 image and -40 are used; if neither matches, the 50 image and
					// -20 are used.
					String closeName = "com/fenvinix/lps/lps_close50.png";
					int closeMargin = -20;
					
					if(LPS_PIC_URL != null){
						if(LPS_PIC_URL.indexOf("620") > -1){
							closeName = "com/fenvinix/lps/lps_close120.png";
							closeMargin = -60; 
						}else if(LPS_PIC_URL.indexOf("350") > -1){
							closeName = "com/fenvinix/lps/lps_close80.png";
							closeMargin = -40; 
						}
					}
					
					// The close icon is read as a resource through the activity's class loader,
					// not from the app's drawable resources.
					InputStream is = activity.getClassLoader().getResourceAsStream(closeName);
					Bitmap bm = BitmapFactory.decodeStream(is);
					try { is.close(); } catch (IOException e) { e.printStackTrace(); }
					imageViewClose.setImageBitmap(bm);
					
					LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

					// The angles are compared exactly, so only 90, -90, 180 and -180 move the
					// icon; every other angle, including 0, uses the last branch.
					if(ScaleAngle == 90){
						layoutParams.setMargins(0, 0, closeMargin, closeMargin);
						layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM , imageViewBanner.getId());
						layoutParams.addRule(RelativeLayout.ALIGN_RIGHT , imageViewBanner.getId());
					} else if(ScaleAngle == -90){
						// Only half the margin is used sideways. For example, with -40 the left
						// margin is -20 and the top margin is -40.
						layoutParams.setMargins(closeMargin/2, closeMargin, 0, 0);
						layoutParams.addRule(RelativeLayout.ALIGN_TOP , imageViewBanner.getId());
						layoutParams.addRule(RelativeLayout.ALIGN_LEFT , imageViewBanner.getId());
					} else if(ScaleAngle == 180 || ScaleAngle == -180){
						layoutParams.setMargins(closeMargin/2, 0, 0, closeMargin/2);
						layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM , imageViewBanner.getId());
						layoutParams.addRule(RelativeLayout.ALIGN_LEFT , imageViewBanner.getId());
					} else{
						// Negative margins push the icon outside the image's corner. For example,
						// with the default -20 the icon sits 20 px above and 20 px to the right of
						// the image's top-right corner.
						layoutParams.setMargins(0, closeMargin, closeMargin, 0);
						layoutParams.addRule(RelativeLayout.ALIGN_TOP , imageViewBanner.getId());
						layoutParams.addRule(RelativeLayout.ALIGN_RIGHT , imageViewBanner.getId());
					}

					imageViewClose.setLayoutParams(layoutParams);
					//儲存 View
					Banner_layout.addView(imageViewClose);
					// The icon stays hidden until X_buttonTimer shows it. For a non-closable
					// banner that timer is never armed, so the icon stays invisible and has no
					// click handler.
					imageViewClose.setVisibility(View.INVISIBLE);

					LayoutParams LayoutParams1 = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
					LayoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
					// Added last and filling the layout, this view is drawn above both the image
					// and the close icon.
					Banner_layout.addView(LPS_View, LayoutParams1);
					
					//Visibility 一開始設為 True
					Banner_layout.setVisibility(View.VISIBLE);
					
					final LayoutParams layoutParams_layout = LayoutParams1;
		   			// The layout is attached inside the caller's Handler after 100 ms, so it runs
		   			// on that Handler's thread, and the display clock restarts at that moment.
		   			handler.postDelayed(new Runnable() {
		   				public void run() {
		   					//加入自訂義的 Layout
		   					activity.addContentView(Banner_layout, layoutParams_layout);
		   					startTime = System.currentTimeMillis();
		   				}
		   			}, 100); //延遲 100 毫秒
		   			
			   		// 設定結束LPS觸發
			   		closeBannerTimer(handler);

					//image點選事件
					imageViewBanner.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Disabling the image stops repeated taps from sending more logs or
							// opening more viewers.
							imageViewBanner.setEnabled(false);
							
							//送 LPS openLog
							new Thread() {
								public void run() { 
									//取得連線狀態
									boolean connected = LPS_Info.isNetworkAvailable(activity);
									if (connected == true) {
			     						//統計LPS PageView
			     						LPS_Info.sendLPSPageViewLog(activity, 2, lps_id, LPS_banner_ad_id);
									}
								}
							}.start();
							
							// Opens LPS_AD_URL with ACTION_VIEW on every tap, whether or not the
							// network check inside the log thread succeeds.
							Uri uri = Uri.parse(LPS_AD_URL);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							activity.startActivity(intent);
						}
					});

					if(closableBanner == true) {
						//imageViewClose點選事件
						imageViewClose.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
			    				imageViewClose.setEnabled(false);
			    				// INVISIBLE hides the banner but keeps its space in the layout,
			    				// unlike the GONE used by the close timer.
			    				Banner_layout.setVisibility(View.INVISIBLE);
					    		
			    				// Cancelling both timers here means message 2 cannot follow
			    				// message 1, because the close timer's task will not run after a
			    				// manual close.
			    				if(start_timer != null) {
			    					start_timer.cancel();//如果start_timer還在執行，就停掉
			    					start_timer = null;
			    				}
			    				if(close_timer != null) {
			    					close_timer.cancel();// closed by hand, so the close timer must not close it again
			    					close_timer = null;
			    				}
			    				//送 lps closeLog
			    				new Thread() {
		    						public void run() { 
		    							// 計算顯示時間
		    							float spentTime = (System.currentTimeMillis() - startTime)/1000f;
		    							// 取得連線狀態
		    							boolean connected = LPS_Info.isNetworkAvailable(activity);
		    							if (connected == true) {
		     	    						//統計LPS關閉
		     								LPS_Info.sendLPScloseLog(activity, 1, lps_id, spentTime, LPS_banner_ad_id);
		     	    					}
		    						}
		    					}.start();
					    		
					    		// Sent right away, before the background close log finishes. The
					    		// logged time is in seconds; for example, shown at 1000 ms and
					    		// closed at 4500 ms gives 3.5.
					    		handler.sendMessage(handler.obtainMessage(1, "Click Close Button") );
					    	}
			    		});
			   			//設定 按鈕 X_button_timer 開啟時間
			    		X_buttonTimer();
					}
				}
			}
			
		}, this.startAdTime);
    }
    
   	/**
   	 * A closeAdTime of 0 arms no timer, so the banner stays until it is closed by hand or the
   	 * activity finishes.
   	 */
   	private void closeBannerTimer(final Handler handler){
   		//如果設定 AD 有限時間
    	if(closeAdTime != 0){
    		if(close_timer == null) { close_timer = new Timer(); }
    		close_timer.schedule(new TimerTask() {
	            public void run() {
	            	activity.runOnUiThread(new Runnable() {
	                    public void run() {
							// The task moves to the UI thread before it touches the layout, and it
							// clears the timer in both branches so the one-shot thread ends.
							if(activity.isFinishing()){
								close_timer.cancel();
								close_timer = null;
							} else {
			            		// 如果LPS關閉就離開
			            		if(LPS_open_status == 0) return;

			            		// When the timer ends the banner, it uses GONE and then sends
			            		// message 2.
			            		Banner_layout.setVisibility(View.GONE);
				            	close_timer.cancel(); //Terminate the timer thread
				            	close_timer = null;
				            	handler.sendMessage(handler.obtainMessage(2, "Banner Closed") );
							}
	                    }
	    	        });
	            }
	        }, closeAdTime);
    	}
    }
   	
   	/**
   	 * After X_buttonTime ms the close icon becomes visible on the UI thread; before that the icon
   	 * is invisible and cannot be tapped.
   	 */
   	private void X_buttonTimer(){
		if(X_button_timer == null) { X_button_timer = new Timer(); }
		X_button_timer.schedule(new TimerTask() {
            public void run() {
            	activity.runOnUiThread(new Runnable() {
                    public void run() {
						if(activity.isFinishing()){
							X_button_timer.cancel();
							X_button_timer = null;
						} else {
						    imageViewClose.setVisibility(View.VISIBLE);
					    	X_button_timer.cancel(); //Terminate the timer thread
				    		X_button_timer = null;
						}
                    }
    	        });
            }
        }, X_buttonTime);
	}
    
   	/**
   	 * 設定 LPS是否顯示
   	 *
   	 * @param open true->開啟,false->關閉
   	 */
   	public void setVisibility(boolean open){
   		// Unlike pauseBanner, this hides the banner with INVISIBLE, so it keeps its layout space,
   		// and it does not check whether the layout exists yet.
   		Banner_layout.setVisibility(open?View.VISIBLE:View.INVISIBLE);
   	}
   	
}
