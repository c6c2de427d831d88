/*
 * Shows a list dialog of action items added through add and reports the chosen item's id to the
 * hosting activity. Titles and ids are kept in two parallel lists, so the position the dialog
 * reports on a click indexes both. Items must be added before the dialog is created, because
 * onCreateDialog copies the titles at that point.
 */
package com.qualevik.identityx.sdk.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.qualevik.identityx.sdk.R;

import java.util.ArrayList;

public class ActionMenuDialogFragment extends DialogFragment {
	
	public interface ActionMenuDialogListener {
		public void onActionMenuItemSelected(int itemId);
	}
	
	private ArrayList<String> itemTitles=new ArrayList<String>();
	private ArrayList<Integer> itemIds=new ArrayList<Integer>();
	
	/**
	 * Set in onAttach from the hosting activity, which throws ClassCastException if the activity
	 * does not implement the interface.
	 */
	ActionMenuDialogListener listener;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
        	listener = (ActionMenuDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ActionMenuDialogListener");
        }
    }
	
	/**
	 * Returns the live list, so changes made through it bypass add and its pairing of titles with
	 * ids.
	 */
	public ArrayList<String> getItemTitles() {
		return itemTitles;
	}
	
	public ArrayList<Integer> getItemIds() {
		return itemIds;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        
	    builder.setTitle(R.string.action_menu);
	    builder.setIcon(R.drawable.ic_menu_moreoverflow);
	    	    
	    String itemTitleArray[]=new String[itemTitles.size()];
	    itemTitleArray=itemTitles.toArray(itemTitleArray);
	    builder.setItems(itemTitleArray, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	                   // The 'which' argument contains the index position
	            	   // of the selected item
	            	   int itemId=itemIds.get(which);
	            	   listener.onActionMenuItemSelected(itemId);
	               }
	    });
	    	    
	    // Create the AlertDialog object and return it;
		// touching outside the dialog closes it
	    AlertDialog alertDialog = builder.create();
	    alertDialog.setCanceledOnTouchOutside(true);
	    return alertDialog;
	}

	@Override
    public void onStart() {
        super.onStart();

        // Change the dialog title divider to match the
        // IdentityX accent color
        int titleId=getResources().getIdentifier("titleDivider", "id", "android");
        View divider = getDialog().findViewById(titleId);
        if (divider != null) {
        	divider.setBackgroundColor(getResources().getColor(R.color.identityx));
        }
    }
	
	
	public void add(int itemId,String itemTitle) {
		itemIds.add(itemId);
		itemTitles.add(itemTitle);
	}
	
	public boolean isEmpty() {
		// True only when no items have been added.
		return (itemIds.size()!=0?false:true);
	}

	public void show(FragmentManager fragmentManager) {
		show(fragmentManager,"dialog");
	}	
}
