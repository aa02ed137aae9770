/*
 * Text button that swaps its background, text colour, optional side icon and text shadow between a
 * normal and a pressed look. setParam stores both looks in fields and applies the normal one.
 * onTouchEvent then switches to the pressed set on ACTION_DOWN and back on ACTION_UP or
 * ACTION_CANCEL, then passes the event on to Button for ordinary click handling. setParam has to
 * run before the first touch, because the handler only reads the fields that it fills.
 */
package ua.fenromex.taxi.Elements;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class MyButton extends Button
{	
	/**
	 * Icons are kept as loaded Drawables with bounds already set, so the touch handler can swap
	 * them without reading resources again.
	 */
	Drawable IMG_NORMAL;
	Drawable IMG_PRESSED;
	
	ColorStateList TEXT_COLOR_NORMAL;
	ColorStateList TEXT_COLOR_PRESSED;
	
	/**
	 * Background resource ids, passed as they are to setBackgroundResource on each state change.
	 */
	int BACKGROUND_NORMAL;
	int BACKGROUND_PRESSED;	
	
	/**
	 * Icon edge length in pixels. When it is 0 the button has no icon, and every icon step is
	 * skipped.
	 */
	int IMG_SIZE = 0;
	
	boolean shadow;  //показать немного тени у текста
	/**
	 * When true the icon goes to the left of the text, otherwise to the right.
	 */
	boolean alignLeft;	
	
	/**
	 * Left and right padding, applied again after each background change.
	 */
	int padding_l = 0;
	int padding_r = 0;	

	public MyButton(Context context) 
	{
		super(context);		
	}
	
	public MyButton (Context context, AttributeSet attrs)
	{
		super(context, attrs);		
	}
	
	/**
	 * The colour arguments are resource ids of colour state lists and are resolved once here. The
	 * background ids are stored unresolved. The two icon ids are only read when IMG_SIZE is not 0.
	 */
	public void setParam(boolean alignLeft, int IMG_SIZE,
			int IMG_NORMAL, int IMG_PRESSED, 
			int TEXT_COLOR_NORMAL, int TEXT_COLOR_PRESSED, 
			boolean shadow, 			 
			int BACKGROUND_NORMAL, int BACKGROUND_PRESSED, 
			int padding_l, int padding_r)
	{
		this.shadow = shadow;
		this.alignLeft = alignLeft;	
		
		this.padding_l = padding_l;
		this.padding_r = padding_r;
		
		this.IMG_SIZE = IMG_SIZE;
		
		this.TEXT_COLOR_NORMAL = getResources().getColorStateList(TEXT_COLOR_NORMAL);
		this.TEXT_COLOR_PRESSED = getResources().getColorStateList(TEXT_COLOR_PRESSED);
		
		this.BACKGROUND_NORMAL = BACKGROUND_NORMAL;
		this.BACKGROUND_PRESSED = BACKGROUND_PRESSED;
						
		this.setBackgroundResource(BACKGROUND_NORMAL); //устанавливаем фоновую картинку для кнопки
		
		 this.setTextColor(this.TEXT_COLOR_NORMAL); //устанавливаем цвет текста		 
		 // Clears any text transformation, such as an all-caps one from the theme, so the text
		 // shows exactly as set.
		 this.setTransformationMethod(null);		 
		 // In the normal look the shadow sits 1 px right and 1 px up. The pressed look flips it to
		 // (-1, 1), so the shadow jumps to the other side while the finger is down.
		 if (this.shadow) this.setShadowLayer(1, 1, -1, Color.BLACK); //рисуем тень у текста
		 
		 //если определена иконка, то загружаем ее и устанавливаем в кнопочку
		 if (this.IMG_SIZE != 0) 
		 {
		 	this.IMG_NORMAL = this.getContext().getResources().getDrawable(IMG_NORMAL);
		 	// setCompoundDrawables draws with each drawable's own bounds, so both icons get a
		 	// square box, e.g. IMG_SIZE 48 gives 0,0 to 48,48.
		 	this.IMG_NORMAL.setBounds(0,0, this.IMG_SIZE, this.IMG_SIZE);		 	
		 	this.IMG_PRESSED = this.getContext().getResources().getDrawable(IMG_PRESSED);
		 	this.IMG_PRESSED.setBounds(0,0, this.IMG_SIZE, this.IMG_SIZE);
		 	
		 	if (this.alignLeft)
		 	{
		 		this.setCompoundDrawables(this.IMG_NORMAL, null, null, null); //картинка с левой стороны кнопки 
		 	}
		 	else
		 	{
		 		this.setCompoundDrawables(null, null, this.IMG_NORMAL, null); //картинка с правой стороны кнопки
		 	}			 
		 	// Fixed 25 px gap between the icon and the text.
		 	this.setCompoundDrawablePadding(25);
		 }
		 
		// Top and bottom padding are forced to 0, so only the horizontal values given by the
		// caller apply.
		this.setPadding(padding_l, 0, padding_r, 0); //левый и правый отступ
		this.setMinWidth(10); //минимальная ширина
	}
	
	//меняет иконки и цвет в зависимости от указанных настроек
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Only DOWN, UP and CANCEL change the look. Other actions, such as moves, leave the
		// current look in place.
		switch (event.getAction()) 
		{
			case MotionEvent.ACTION_DOWN:
				this.setBackgroundResource(this.BACKGROUND_PRESSED);				
				this.setTextColor(this.TEXT_COLOR_PRESSED);
							 		
		 		if (this.IMG_SIZE != 0) 
		 		{		  			
		 			if (this.alignLeft) this.setCompoundDrawables(this.IMG_PRESSED, null, null, null);
		 			else this.setCompoundDrawables(null, null, this.IMG_PRESSED, null);
		 		}
		 		
		 		if (this.shadow) this.setShadowLayer(1, -1, 1, Color.BLACK); //рисуем тень у текста
		 		
		 		// Padding is set again because changing the background resource can replace the
		 		// view's padding with the new drawable's own padding.
		 		this.setPadding(this.padding_l, 0, this.padding_r, 0); //левый и правый отступ
		 		
		    break;
	    
	    
		    case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				this.setBackgroundResource(this.BACKGROUND_NORMAL);				
				this.setTextColor(this.TEXT_COLOR_NORMAL);
							 		
		 		if (this.IMG_SIZE != 0)		  			
		 		{
		 			if (this.alignLeft) this.setCompoundDrawables(this.IMG_NORMAL, null, null, null);
		 			else this.setCompoundDrawables(null, null, this.IMG_NORMAL, null);
		 			this.setCompoundDrawablePadding(25);
		 		}
		 		
		 		if (this.shadow) this.setShadowLayer(1, 1, -1, Color.BLACK); //рисуем тень у текста
		 		
		 		this.setPadding(this.padding_l, 0, this.padding_r, 0); //левый и правый отступ
				
			break;
		}		 
		
		// The event still reaches Button, so clicks and listeners keep working, and its result is
		// returned unchanged.
		return super.onTouchEvent (event);
	}
}
