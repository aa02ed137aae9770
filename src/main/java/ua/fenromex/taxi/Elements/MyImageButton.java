/*
 * Image-only button that swaps its image and background between a normal and a pressed pair on
 * touch. setParam loads both images, shows the normal one scaled to fit, and applies a uniform
 * padding. onTouchEvent switches to the pressed pair on ACTION_DOWN and back on ACTION_UP or
 * ACTION_CANCEL, then lets ImageButton handle the event.
 */
package ua.fenromex.taxi.Elements;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;

import ua.fenromex.taxi.Common.AppPrefs;

public class MyImageButton extends ImageButton
{
	Drawable IMG_NORMAL;
	Drawable IMG_PRESSED;
	
	int BACKGROUND_NORMAL;
	int BACKGROUND_PRESSED;		

	/**
	 * Computed once for each instance when it is created, as 2% of AppPrefs.DISPLAY_HEIGHT
	 * rounded, e.g. 1280 gives 26. DISPLAY_HEIGHT therefore needs its value before any of these
	 * buttons is built.
	 */
	int padding = (int) Math.round(AppPrefs.DISPLAY_HEIGHT * 0.02); //паддинг
	
	public MyImageButton(Context context) 
	{
		super(context);		
	}
	
	public MyImageButton (Context context, AttributeSet attrs)
	{
		super(context, attrs);		
	}
	
	public void setParam(int IMG_NORMAL, int IMG_PRESSED, int BACKGROUND_NORMAL, int BACKGROUND_PRESSED)
	{
		this.BACKGROUND_NORMAL = BACKGROUND_NORMAL;
		this.BACKGROUND_PRESSED = BACKGROUND_PRESSED;
		this.IMG_NORMAL = this.getContext().getResources().getDrawable(IMG_NORMAL);
		this.IMG_PRESSED = this.getContext().getResources().getDrawable(IMG_PRESSED);

		this.setImageDrawable(this.IMG_NORMAL);
		// FIT_CENTER scales the image to fit inside the padded area, keeps its aspect ratio and
		// centres it.
		this.setScaleType(ImageView.ScaleType.FIT_CENTER);	
		this.setBackgroundResource(BACKGROUND_NORMAL);
		this.setPadding(this.padding, this.padding, this.padding, this.padding); //padding
	}
	
	//меняет иконки и цвет в зависимости от указанных настроек
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		switch (event.getAction()) 
		{
			case MotionEvent.ACTION_DOWN:
				// Padding is set again after the background change, since a new background
				// resource can replace the view's padding.
				this.setBackgroundResource(this.BACKGROUND_PRESSED);
				this.setImageDrawable(this.IMG_PRESSED);
				this.setScaleType(ImageView.ScaleType.FIT_CENTER);
		 		this.setBackgroundResource(BACKGROUND_PRESSED);	
		 		this.setPadding(this.padding, this.padding, this.padding, this.padding); //padding		 		
		    break;
	    
	    
		    case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				this.setBackgroundResource(this.BACKGROUND_NORMAL);
				this.setImageDrawable(this.IMG_NORMAL);
				this.setScaleType(ImageView.ScaleType.FIT_CENTER);
		 		this.setBackgroundResource(BACKGROUND_NORMAL);
		 		this.setPadding(this.padding, this.padding, this.padding, this.padding); //padding		 		
			break;
		}		 
		
		// ImageButton still receives the event, so clicks fire as usual.
		return super.onTouchEvent (event);
	}
}
