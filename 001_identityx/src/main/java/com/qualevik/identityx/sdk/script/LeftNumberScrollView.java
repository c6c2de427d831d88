/*
 * Draws a horizontal strip of outlined boxes, one for each integer in the list given to setValues,
 * each with its number printed near the center. Sizes, colors and both paints are loaded from
 * resources in the constructor. onMeasure reports the width passed along with the values and the
 * box height.
 */
package com.qualevik.identityx.sdk.script;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.qualevik.identityx.sdk.R;

import java.util.List;

/**
 * Small view that draws a row of outlined boxes, each holding one number.
 */
public class LeftNumberScrollView extends View
{
	private static final String logTag = LeftNumberScrollView.class.getSimpleName();
	/**
	 * Width of a single number box.
	 */
	private float itemWidth;
	private float viewHeight;
	private float itemPadding;
	private float itemStep;

	private float textSize;
	private int textColor;
	private float layoutWidth;

	/**
	 * When this is null or empty, onDraw draws nothing.
	 */
	private List<Integer> values;

	private Paint linePaint;
	private TextPaint textPaint;

	@Override
	protected void onDraw(Canvas canvas)
	{
		if(values == null || values.size() < 1)
		{
			return;
		}
		int valcount = values.size();
    	float start = 0;
    	float end = 0;
    	float top_start = 0;
    	float top_end = top_start + viewHeight;
		// This baseline centers the text vertically. Because ascent is negative, with height 40,
		// ascent -12 and descent 4 the baseline is 20 - (-8 / 2) = 24.
		float textY = (int) ((viewHeight / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));
		for(int current = 0; current < valcount; current++)
		{
			// NumberView
			end = start + itemWidth;
			canvas.drawRect(start, top_start, end, top_end, linePaint);
			// Text
			canvas.drawText(Integer.toString(values.get(current)), start + (itemWidth/2) - (textSize/4), textY, textPaint);
			// Boxes advance by width plus padding: with a width of 30 and padding of 10, they
			// start at 0, 40 and 80.
			start += itemStep;
		}
	}

	/**
	 * requestLayout lets the new width take effect through onMeasure, and invalidate redraws the
	 * boxes.
	 */
	public void setValues(List<Integer> values, float layoutWidth)
	{
		this.values = values;
		this.layoutWidth = layoutWidth;
		this.requestLayout();
		this.invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measure specs are ignored. Until setValues runs, layoutWidth is 0, so the view
		// measures zero wide.
		setMeasuredDimension((int) layoutWidth, (int) viewHeight);
	}

	private void loadResources()
	{
		Resources r = getResources();
		itemWidth = r.getDimensionPixelSize(R.dimen.number_view_width);
		viewHeight = r.getDimensionPixelSize(R.dimen.number_view_height);
		itemPadding = r.getDimensionPixelSize(R.dimen.number_view_padding);
    	itemStep = itemWidth + itemPadding;
		textColor = r.getColor(R.color.text_prompt_text_disabled);
		textSize = r.getDimension(R.dimen.number_text_size);

		linePaint = new Paint();
		linePaint.setColor(r.getColor(R.color.scroll_number_color));
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(3);
		linePaint.setStyle(Paint.Style.STROKE);

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		textPaint.setColor(textColor);
	}

	public LeftNumberScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadResources();
	}
}
