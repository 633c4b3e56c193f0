/*
 * Directional pad with a fire key and two soft keys. InitView takes seven key images from this
 * view's inflated children and then runs the base setup. The key codes come from each image's
 * content description, not from the order used here.
 */
package auer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenvinix.Live_in_Lover.zhtw.normal.R;

public class VirtualKeyboardView extends KeyViewAbstract {	

	public VirtualKeyboardView(Context context) {
		super(context);
	}
	public VirtualKeyboardView(Context context, AttributeSet attr){
		super(context,attr);
	}

	@Override
	public void InitView (){

		int i = 0 ;
		imageView = new ImageView[7];
		imageView[i++] = (ImageView)findViewById(R.id.upImageView2);
		imageView[i++] = (ImageView)findViewById(R.id.downImageView8);
		imageView[i++] = (ImageView)findViewById(R.id.leftImageView4);
		imageView[i++] = (ImageView)findViewById(R.id.rightImageView6);
		imageView[i++] = (ImageView)findViewById(R.id.fireView);
		imageView[i++] = (ImageView)findViewById(R.id.left_SoftImageView10);
		imageView[i++] = (ImageView)findViewById(R.id.right_SoftImageView11);
		super.InitView();
	}
}
