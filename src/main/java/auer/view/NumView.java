/*
 * Numeric key pad. InitView gathers twelve key images from this view's inflated children, numView0
 * to numView10 and then numView12, before the base setup runs. Each image's content description
 * must parse as an integer, which becomes the key code sent for that image.
 */
package auer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenvinix.Live_in_Lover.zhtw.normal.R;

public class NumView extends KeyViewAbstract {
	
	
	public NumView(Context context){
		super(context);
	}
	public NumView(Context context, AttributeSet attr){
		super(context,attr);
	}
	@Override
	public void InitView() {
		imageView = new ImageView[12];
		int i = 0 ;
		imageView[i++] = (ImageView) findViewById(R.id.numView0);
		imageView[i++] = (ImageView)findViewById(R.id.numView1);
		imageView[i++] = (ImageView)findViewById(R.id.numView2);
		imageView[i++] = (ImageView)findViewById(R.id.numView3);
		imageView[i++] = (ImageView)findViewById(R.id.numView4);
		imageView[i++] = (ImageView)findViewById(R.id.numView5);
		imageView[i++] = (ImageView)findViewById(R.id.numView6);
		imageView[i++] = (ImageView)findViewById(R.id.numView7);
		imageView[i++] = (ImageView)findViewById(R.id.numView8);
		imageView[i++] = (ImageView)findViewById(R.id.numView9);
		imageView[i++] = (ImageView)findViewById(R.id.numView10);
		imageView[i++] = (ImageView)findViewById(R.id.numView12);
		// The base InitView runs last because it only sets up the touch state; onTouchEvent
		// iterates imageView, which must be filled by then.
		super.InitView();
	}

}
