/*
 * Button that shows an icon centred above its text in a smaller text size, and swaps background,
 * text colour, icon and text shadow between a normal and a pressed look. setParam resolves both
 * looks into fields, sizes the icon, text and top padding from AppPrefs values, and applies the
 * normal look. onTouchEvent switches to the pressed set on ACTION_DOWN and back on ACTION_UP or
 * ACTION_CANCEL, then hands the event to Button. Both icon ids must be valid, because setParam
 * loads them without any check.
 */
package ua.fenromex.taxi.Elements;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import ua.fenromex.taxi.Common.AppPrefs;

//---------------------------------------------------
//Кнопка с иконкой в центре кнопки и текстом под значком
//---------------------------------------------------
public class MyIconButton extends Button
{	
	Drawable IMG_NORMAL, IMG_PRESSED;
	
	ColorStateList TEXT_COLOR_NORMAL;
	ColorStateList TEXT_COLOR_PRESSED;
	
	int BACKGROUND_NORMAL, BACKGROUND_PRESSED;	
	
	/**
	 * Set in setParam from AppPrefs.ARROW_RIGHT_HEIGHT. Both icons get a square box of this size.
	 */
	int IMG_SIZE = 0;
	
	boolean shadow;  //показать немного тени у текста
	int img_align;	
	
	int padding_l = 0, padding_r = 0, padding_t = 0, padding_b = 0;

	public MyIconButton(Context context) 
	{
		super(context);		
	}
	
	public MyIconButton (Context context, AttributeSet attrs)
	{
		super(context, attrs);		
	}
	
	/**
	 * Unlike the text-only variant, this takes no size, alignment or padding arguments. All of
	 * those come from AppPrefs or fixed values, and the icon always sits on top.
	 */
	public void setParam(int IMG_NORMAL, int IMG_PRESSED, 
			int TEXT_COLOR_NORMAL, int TEXT_COLOR_PRESSED, 
			boolean shadow, 			 
			int BACKGROUND_NORMAL, int BACKGROUND_PRESSED)
	{
		this.shadow = shadow;	
				
		this.IMG_SIZE = AppPrefs.ARROW_RIGHT_HEIGHT;
		
		this.TEXT_COLOR_NORMAL = getResources().getColorStateList(TEXT_COLOR_NORMAL);
		this.TEXT_COLOR_PRESSED = getResources().getColorStateList(TEXT_COLOR_PRESSED);
		
		this.BACKGROUND_NORMAL = BACKGROUND_NORMAL;
		this.BACKGROUND_PRESSED = BACKGROUND_PRESSED;
		
				
		 this.IMG_NORMAL = this.getContext().getResources().getDrawable(IMG_NORMAL);
		 this.IMG_NORMAL.setBounds(0,0, this.IMG_SIZE, this.IMG_SIZE);		 	
		 this.IMG_PRESSED = this.getContext().getResources().getDrawable(IMG_PRESSED);
		 this.IMG_PRESSED.setBounds(0,0, this.IMG_SIZE, this.IMG_SIZE);		 	
		 
		 this.setBackgroundResource(this.BACKGROUND_NORMAL); //устанавливаем фоновую картинку для кнопки		 
		 this.setTextColor(this.TEXT_COLOR_NORMAL); //устанавливаем цвет текста	 
		 this.setTransformationMethod(null);
		 
		 //устанавливаем иконку в кнопочку
		 this.setCompoundDrawables(null, this.IMG_NORMAL, null, null);//картинка сверху кнопки			 
		 // The text is shrunk to 70% of the shared button text size and rounded, e.g.
		 // BUTTON_TEXT_SIZE 20 gives 14.
		 this.setTextSize((int)Math.round(AppPrefs.BUTTON_TEXT_SIZE * 0.7));		
		 // A negative gap of 10 px pulls the text up, closer to the icon above it.
		 this.setCompoundDrawablePadding(-10);			
		 
		 // Only top padding is used, at 70% of AppPrefs.BUTTON_PADDING and rounded, e.g. 30 gives
		 // 21. The sides and bottom are 0.
		 this.setPadding(0, (int)Math.round(AppPrefs.BUTTON_PADDING * 0.7), 0, 0);
	}
	
	//меняет иконки и цвет в зависимости от указанных настроек
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		switch (event.getAction()) 
		{
			case MotionEvent.ACTION_DOWN:
				// The pressed look repeats the setup steps. The gap and padding are set again
				// because the new background can replace the view's padding.
				this.setBackgroundResource(this.BACKGROUND_PRESSED);				
				this.setTextColor(this.TEXT_COLOR_PRESSED);						 		
		 		this.setCompoundDrawables(null, this.IMG_PRESSED, null, null);
		 		this.setCompoundDrawablePadding(-10);
		 		this.setPadding(0, (int)Math.round(AppPrefs.BUTTON_PADDING * 0.7), 0, 0);
		 		
		 		// The shadow offset flips from (1, -1) to (-1, 1) while pressed, and flips back on
		 		// release.
		 		if (this.shadow) this.setShadowLayer(1, -1, 1, Color.BLACK); //рисуем тень у текста		 		
		    break;
	    
	    
		    case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				this.setBackgroundResource(this.BACKGROUND_NORMAL);				
				this.setTextColor(this.TEXT_COLOR_NORMAL);						 		
		 		this.setCompoundDrawables(null, this.IMG_NORMAL, null, null);
		 		this.setCompoundDrawablePadding(-10);
		 		this.setPadding(0, (int)Math.round(AppPrefs.BUTTON_PADDING * 0.7), 0, 0);
		 		
		 		if (this.shadow) this.setShadowLayer(1, 1, -1, Color.BLACK); //рисуем тень у текста		 		
			break;
		}		 
		
		// The event is passed on to Button so click handling still runs.
		return super.onTouchEvent (event);
	}
}
