/*
 * Draws key labels itself with a themed Paint and replaces the built-in key preview with its own
 * popup. Each constructor calls init, which picks the typeface from GermanInputUtils.CurrentLang
 * and the text colour from colorData at GermanInputUtils.selectThemeNo. onDraw refreshes keys,
 * sets which keys repeat, and draws labels over what the superclass paints. onPressKey shows a
 * one-key preview from previewLayout for codes it does not list, using keys from the last draw.
 * popup holds at most one window, and dismissPreviewPopup clears it.
 */
package com.cynotec.germaninputkeyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

public class GermanInputKeyboardView extends KeyboardView
{
	public GermanInputKeyboardView(Context context)
	{
		super(context, null);
		this.context = context;
		// The built-in preview is turned off because showPreviewPopup provides its own.
		setPreviewEnabled(false);
		init();
	}
	public GermanInputKeyboardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		setPreviewEnabled(false);
		init();
	}
	public GermanInputKeyboardView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		setPreviewEnabled(false);
		init();
	}
	/**
	 * Indexed by GermanInputUtils.selectThemeNo in parallel with previewLayout. Both hold 14
	 * entries, so valid theme numbers are 0 to 13.
	 */
	String colorData[] = {
			"#FE768E",
			"#FFFFFFFF",
			"#676360",
			"#FFFFFFFF",
			"#FFFFFFFF",
			"#FFFFFFFF",
			"#FFFFFFFF",
			"#FFFFFFFF",
			"#FFFFFFFF",
			"#181F31",
			"#FFFFFF",
			"#FFFFFF",
			"#000000",
			"#FFFFFFFF"
	};
	/**
	 * Refreshed on every onDraw. onPressKey's default branch iterates it, so a press is handled
	 * only after the view has drawn at least once.
	 */
	List<Key> keys = null;
	List<Key> totalkey = null;
	int x = 0, y = 0;
	Typeface fontstyle = null;
	Paint newpaint = new Paint();
	PopupWindow popup = null;
	public void init()
	{
		if(GermanInputUtils.CurrentLang == 0)
		{
				// fontstyle is loaded only for language 0 and is used for the preview popup text.
				// The label paint keeps Typeface.DEFAULT.
				fontstyle = Typeface.createFromAsset(getContext().getAssets(), "fonts/"+GermanInputUtils.fontFileName);
			newpaint.setTypeface(Typeface.DEFAULT);
		}
		else
		{
			newpaint.setTypeface(Typeface.DEFAULT_BOLD);
		}	

		newpaint.setTextAlign(Paint.Align.CENTER);
		// parseColor accepts both the #RRGGBB and #AARRGGBB forms used in the table.
		newpaint.setColor(Color.parseColor(colorData[GermanInputUtils.selectThemeNo]));
		// FILL_AND_STROKE with a 0.3 stroke thickens the glyphs slightly.
		newpaint.setStrokeWidth(0.3f);
		newpaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas)
	{
		// Labels are drawn after super.onDraw so they sit above what it paints.
		super.onDraw(canvas);
		keys = getKeyboard().getKeys();
		totalkey = getKeyboard().getKeys();
		
		// Only keys that have a label are drawn here. Backspace (KEYCODE_DELETE) is the only repeatable key,
		// and special codes return before drawText, so those keys show only their own drawables.
		for (Key key : keys)
		{
			if(key.label != null)
			{	
				switch (key.codes[0])
				{					
				case -978903:
					key.repeatable = false;			
					break;
				case Keyboard.KEYCODE_DELETE:
					key.repeatable = true;
					break;
				case Keyboard.KEYCODE_DONE:
					key.repeatable = false;
					break;
				case Keyboard.KEYCODE_SHIFT:
	
					key.repeatable = false;
					break;
				case 32:
					key.repeatable = false;		
					break;
				default:
					key.repeatable = false;
					
					if(key.label.toString().equals("?123"))
					{
						newpaint.setTextSize((int)getResources().getDimension(R.dimen.key123_text_size));
					}
					else if(key.label.toString().equals("sym"))
					{
						newpaint.setTextSize((int)getResources().getDimension(R.dimen.keysym_text_size));
					}
					else
					{
						newpaint.setTextSize((int)getResources().getDimension(R.dimen.key_text_size));
					}
					
					// With centred alignment, x is the key's middle. For example, key.x 100 and
					// width 60 give 130. y is the vertical middle plus text_top_margin, used as
					// the baseline.
					canvas.drawText(key.label.toString(), key.x + key.width/2, key.y + key.height / 2 + (int)getResources().getDimension(R.dimen.text_top_margin), newpaint);
					break;
				}
				
			}
		}
	}

	Context context;

	
	public void onPressKey(int primaryCode)
	{		
		// Every press first closes any previous preview.
		dismissPreviewPopup();		
		switch (primaryCode)
		{		
		case Keyboard.KEYCODE_SHIFT:
			break;
		case Keyboard.KEYCODE_DELETE:
			break;
		case -978903:
			break;
		case Keyboard.KEYCODE_DONE:
			break;
		case 32:
			break;
		case -2830:
			break;
		case -2831:
			break;
		case -6002:
			break;
		case -6003:
			break;
		case -1762:
			break;
		case -1763:
			break;
		case -97890:
			break;
		case -9789001:
			break;
		case -972550:
			break;
		case -978901:
			break;
		case -978902:
			break;
		case -9789020:
			break;
		case -99255:
			break;
		case -97255:
			break;
		case -5000:
			break;
		default:
			// Only the first key whose primary code matches gets a preview.
			Iterator<Key> it = keys.iterator();
			while (it.hasNext())
			{
				Key k = it.next();
				if (k.codes[0] == primaryCode)
				{
					showPreviewPopup(primaryCode,k);
					break;
				}
			}
			break;
		}
	}

	int[] previewLayout = {
			R.layout.keypad_prev,
			R.layout.keypad_prev1,
			R.layout.keypad_prev2,
			R.layout.keypad_prev3,
			R.layout.keypad_prev4,
			R.layout.keypad_prev5,
			R.layout.keypad_prev6,
			R.layout.keypad_prev7,
			R.layout.keypad_prev8,
			R.layout.keypad_prev9,
			R.layout.keypad_prev10,
			R.layout.keypad_prev11,
			R.layout.keypad_prev12,
			R.layout.keypad_prev13
		};

	private void showPreviewPopup(int code,Key key)
	{
		dismissPreviewPopup();
		if(popup == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is chosen by theme number and its root must be a TextView.
            TextView tt = (TextView) inflater.inflate(previewLayout[GermanInputUtils.selectThemeNo], null,false);    		
    		tt.setText(key.label.toString());
    		if(GermanInputUtils.CurrentLang == 0)
    		{
    			tt.setTypeface(fontstyle);
    		}
    		else
    		{
    			tt.setTypeface(Typeface.DEFAULT_BOLD);
    		}
    		if(popup == null)
            popup = new PopupWindow(tt,
            	        (int)getResources().getDimension(R.dimen.show_preview_width),
            	        (int)getResources().getDimension(R.dimen.show_preview_height));
    		
    		// The position is the key's origin plus dimen offsets, placed with NO_GRAVITY relative
    		// to GermanInputUtils.commonView.
    		int popupPreviewX = key.x + (int)getResources().getDimension(R.dimen.show_preview_x);
    		int popupPreviewY = key.y + (int)getResources().getDimension(R.dimen.show_preview_y);
            popup.showAtLocation(GermanInputUtils.commonView,Gravity.NO_GRAVITY,popupPreviewX, popupPreviewY);
		}
		else
		{
			dismissPreviewPopup();
		}
	}
	
	public void dismissPreviewPopup()
	{
		// Calls made after popup is null do nothing.
		if(popup != null)
		{
			popup.dismiss();
			popup = null;
		}
	}
}
