/*
 * Shows a dialog listing the order_size_options array and reports the chosen row to a listener as
 * a size code from 10 to 13.
 */
package com.selvilor.racingelements;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class OrderPrintSizeFragment extends DialogFragment 
{
	public interface OrderPrintSizeListener {
        public void onOrderPrintSizeSelect(int orderOption);
    }
	
	/**
	 * Must be set through setOrderPrintSizeListener before the user picks, because the click
	 * handler calls it with no null check.
	 */
	OrderPrintSizeListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	    
	    builder.setTitle(R.string.order_size_header)
	           .setItems(R.array.order_size_options, new DialogInterface.OnClickListener() 
	           {
	               public void onClick(DialogInterface dialog, int which) 
	               {
	            	   // Rows 0 to 3 map to codes 10 to 13, so the third row reports 12; any other
	            	   // row reports nothing.
	            	   switch(which)
	            	   {
	            	   		case 0:
		            		   mListener.onOrderPrintSizeSelect(10);
		            		   break;
	            	   		case 1:
		            		   mListener.onOrderPrintSizeSelect(11);
		            		   break;
	            	   		case 2:
		            		   mListener.onOrderPrintSizeSelect(12);
		            		   break;
	            	   		case 3:
		            		   mListener.onOrderPrintSizeSelect(13);
		            	   // Case 3 falls through to here, but default only breaks, so each row
		            	   // still reports one code.
		            	   default:
		            		   break;
	            	   }
	               }
	           });
	    // Create the AlertDialog object and return it
	    return builder.create();
	}
	
    public void setOrderPrintSizeListener(OrderPrintSizeListener listener) 
    {
        mListener = listener;
    }
}
