/*
 * A RelativeLayout that shows an AdMob banner with a close button over it. setActivity must be
 * called before InitView, because InitView builds both the close image and the AdView from that
 * activity. InitView requests an ad and registers this view as the listener. When an ad arrives,
 * onReceiveAd adds the close image on the right. Clicking the close image clears the layout and
 * rebuilds the banner one second later. The other ad callbacks do nothing.
 */
package auer.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import com.fenvinix.Live_in_Lover.zhtw.normal.R;

public class ADView extends RelativeLayout implements AdListener,OnClickListener  {
	
	private AdView adView;
	private LayoutParams params; 
	private ImageView imageClose;
	private Activity activity;

	public ADView(Context context) {
		super(context);
	
	}
	
	public ADView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}
	
	public void setActivity(Activity activity){
		this.activity = activity;
		
	}
	
	public void InitView(){ 
		
		imageClose = new ImageView(activity);
		imageClose.setImageResource(R.drawable.closebutton);
		imageClose.setScaleType(ImageView.ScaleType.MATRIX);
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		this.setGravity(Gravity.CENTER);

		// The ad unit id is read from the admob_key string resource, so the banner needs that
		// resource to be present.
		adView = new AdView(activity, AdSize.BANNER, activity.getResources().getString(
				R.string.admob_key));
		
		imageClose.setOnClickListener(this);
		
		AdRequest adRequest = new AdRequest();
	 
		adView.loadAd(adRequest);
		adView.setAdListener(this);
		this.addView(adView, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT)); 
	}
	
	@Override
	public void onDismissScreen(Ad arg0) {
		
		
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		
		
	
		
	}

	@Override
	public void onLeaveApplication(Ad arg0) {

	}

	@Override
	public void onPresentScreen(Ad arg0) {

	}

	@Override
	public void onReceiveAd(Ad arg0) {
		
		try {
			// A second received ad tries to add the same close image again; addView throws because
			// it already has a parent, and the exception is only logged.
			this.addView(imageClose,
					params);
		
		} catch (Exception e) {
			Log.d("Ads", "onReceiveAd the adView is Add Layout Before ");		
			e.printStackTrace();			
		}
	}

	@Override
	public void onClick(View v) {
		// Drops the banner and close image without asking for a new layout; the delayed InitView
		// then creates a fresh AdView and close image and sends a new request after 1000 ms.
		this.removeAllViewsInLayout();
		this.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				ADView.this.InitView();
			}
		}, 1000);
		
	}
	
}
