/*
 * Shows a dialog listing the order_finish_options array and reports the chosen row to a listener
 * as a 1-based option number.
 */
package com.selvilor.racingelements;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class OrderPrintOptionsFragment extends DialogFragment 
{
	
	public interface OrderPrintOptionsListener {
        public void onOrderPrintOptionSelect(int orderOption);
    }
	
	/**
	 * Must be set through setOrderPrintOptionsListener before the user picks, because the click
	 * handler calls it with no null check.
	 */
	OrderPrintOptionsListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(R.string.order_options_header)
	           .setItems(R.array.order_finish_options, new DialogInterface.OnClickListener() 
	           {
	               public void onClick(DialogInterface dialog, int which) 
	               {
	            	   // which is 0-based, so the first row is reported as 1 and the third as 3.
	            	   mListener.onOrderPrintOptionSelect(which+1);
	               }
	           });
	    // Create the AlertDialog object and return it
	    return builder.create();
	}
	
    public void setOrderPrintOptionsListener(OrderPrintOptionsListener listener) 
    {
        mListener = listener;
    }
}
