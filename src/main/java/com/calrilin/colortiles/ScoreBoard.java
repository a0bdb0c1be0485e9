/*
 * Builds a score table from weighted LinearLayouts: a vertical container holds header, body and
 * footer, and the body holds left, center and right columns. The center column holds twelve rows
 * of three cells, each with a black centered TextView. Rows 0 to 9 show a page of rankings, row 10
 * is a status line and row 11 is the player's own entry. The constructor attaches the table to
 * root, hide detaches it, and showRanking and showResult only change text.
 */
package com.calrilin.colortiles;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ScoreBoard {
	/**
	 * This is reused as scratch. Each view keeps the params object it was given, so pointing this
	 * at a new object leaves earlier views unchanged.
	 */
	LinearLayout.LayoutParams scoreParams;
	BasicActivity activity;
	
	/**
	 * Indexed [row][column], with column 0 for rank, 1 for name and 2 for score, as showResult and
	 * showRanking use them.
	 */
	LinearLayout[][] cells;
	TextView[][] texts; 
	LinearLayout[] rows;
	LinearLayout container;
	LinearLayout headerRow;
	LinearLayout bodyRow;
	LinearLayout footerRow;	
	LinearLayout leftColumn;
	LinearLayout centerColumn;
	LinearLayout rightColumn;
	RelativeLayout root;
	public ScoreBoard(RelativeLayout root, BasicActivity activity)
	{
		this.root = root;
		this.activity = activity;
		if (container == null)
		{		
			container = new LinearLayout(this.activity);
			scoreParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setLayoutParams(scoreParams); 
			
			headerRow = new LinearLayout(this.activity);
			// With a height of 0 and a weight, the rows split the container height by weight: 1, 7
			// and 1.5 of 9.5 gives the header about 10.5%, the body about 73.7% and the footer
			// about 15.8%.
			scoreParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1);
			headerRow.setLayoutParams(scoreParams); 
			
			bodyRow = new LinearLayout(this.activity); 
			bodyRow.setOrientation(LinearLayout.HORIZONTAL);
			scoreParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 7);
			bodyRow.setLayoutParams(scoreParams);
			
			footerRow= new LinearLayout(this.activity);
			scoreParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1.5f);
			footerRow.setLayoutParams(scoreParams);
			
			container.addView(headerRow);
			container.addView(bodyRow);
			container.addView(footerRow);
					
			leftColumn = new LinearLayout(this.activity); 
			// The column weights 0.9, 8 and 1.8 total 10.7, so the center column gets about 74.8%
			// of the width.
			scoreParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, .9f);
			leftColumn.setLayoutParams(scoreParams);
			
			centerColumn = new LinearLayout(this.activity); 
			centerColumn.setOrientation(LinearLayout.VERTICAL);
			scoreParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 8);
			centerColumn.setLayoutParams(scoreParams);	
			
			rightColumn = new LinearLayout(this.activity); 
			scoreParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1.8f);
			rightColumn.setLayoutParams(scoreParams);	
			
			bodyRow.addView(leftColumn);
			bodyRow.addView(centerColumn);	
			bodyRow.addView(rightColumn);		
			
			rows = new LinearLayout[12];				
			cells = new LinearLayout[12][3];
			texts = new TextView[12][3];
			for (int i=0;i < 12;i++)
			{
				rows[i] = new LinearLayout(this.activity);
				// Row 10 weighs 30 and the other eleven weigh 50 each, for a total of 580. Row 10
				// therefore gets about 5.2% of the center height and each other row about 8.6%.
				if (i==10)
				{
					scoreParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 30);
				}
				else
				{
					scoreParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 50);
				}
				rows[i].setLayoutParams(scoreParams);
				rows[i].setOrientation(LinearLayout.HORIZONTAL);
				centerColumn.addView(rows[i]);
				
				// Status cells split 200:115:40. Other rows split 71:174:113, which gives the name
				// column about 48.6%.
				if (i==10) //status row
				{
					cells[i][0] = new LinearLayout(this.activity);
					scoreParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 200);
					cells[i][0].setLayoutParams(scoreParams); 
					
					cells[i][1] = new LinearLayout(this.activity);
					scoreParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 115);
					cells[i][1].setLayoutParams(scoreParams); 
					
					cells[i][2] = new LinearLayout(this.activity);
					scoreParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 40);
					cells[i][2].setLayoutParams(scoreParams); 
				}
				else
				{
					cells[i][0] = new LinearLayout(this.activity);
					scoreParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 71);
					cells[i][0].setLayoutParams(scoreParams); 
					
					cells[i][1] = new LinearLayout(this.activity);
					scoreParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 174);
					cells[i][1].setLayoutParams(scoreParams); 
					
					cells[i][2] = new LinearLayout(this.activity);
					scoreParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 113);
					cells[i][2].setLayoutParams(scoreParams); 
				}
				rows[i].addView(cells[i][0]);
				rows[i].addView(cells[i][1]);
				rows[i].addView(cells[i][2]);
				
				texts[i][0] = new TextView(this.activity);
				texts[i][0].setGravity(Gravity.CENTER);
				scoreParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				texts[i][0].setLayoutParams(scoreParams);
				texts[i][0].setTextColor(Color.BLACK);
				cells[i][0].addView(texts[i][0]);
				
				texts[i][1] = new TextView(this.activity);
				texts[i][1].setGravity(Gravity.CENTER);
				scoreParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				texts[i][1].setLayoutParams(scoreParams);
				texts[i][1].setTextColor(Color.BLACK);
				cells[i][1].addView(texts[i][1]);
				
				texts[i][2] = new TextView(this.activity);
				texts[i][2].setGravity(Gravity.CENTER);
				scoreParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				texts[i][2].setLayoutParams(scoreParams);
				texts[i][2].setTextColor(Color.BLACK);
				cells[i][2].addView(texts[i][2]);
			}
		}
		// Each construction adds the container to root. hide removes it again.
		root.addView(container);
	}
	
	public void hide()
	{
		if (container != null) {
			root.removeView(container);
		}
	}
	
	/**
	 * A rank of "0" means unranked: the own-entry row is cleared and the status shows "-/total".
	 * Otherwise the status shows, e.g., "5/100". rank must not be null.
	 */
	public void showResult(String name, String rank, String score, int total)
	{
		// compareTo is 0 only for exactly "0", so "00" counts as a rank and is shown.
		if (rank.compareTo("0") != 0)
		{
			texts[11][0].setText(rank);
			texts[11][1].setText(name);
			texts[11][2].setText(score);
			
			String rankText = rank + "/" + total;
			texts[10][1].setText(rankText);
		}
		else 
		{
			// Passing null to setText leaves the cell empty.
			texts[11][0].setText(null);
			texts[11][1].setText(null);
			texts[11][2].setText(null);
			
			texts[10][1].setText("-/"+total);		
		}
	}

	public void showRanking(List result) 
	{
		// Rows 0 to 9 are cleared first so that a shorter page keeps no names from the previous
		// one.
		for (int i=0; i < 10; i++)
		{			
			texts[i][0].setText(null);
			texts[i][1].setText(null);
			texts[i][2].setText(null);
		}
		
		int count = result.size();
		if (count >  0)
		{
			// Each element must be a Map with "name" and "score" keys, and at most ten entries fit
			// the ranking rows.
			for (int i=0;i < count; i++)
			{
				Map item = (Map)result.get(i);
				String name = item.get("name").toString();
				String score = item.get("score").toString();
				// The shown rank is pageIndex*10 + i + 1. With pageIndex 2, the first entry shows
				// 21.
				texts[i][0].setText("" + (GameState.getInstance().pageIndex*10+i+1));
				texts[i][1].setText(name);
				texts[i][2].setText(score);
			}
		}
	}
}
