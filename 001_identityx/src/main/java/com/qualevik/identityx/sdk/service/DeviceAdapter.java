/*
 * Feeds a ListView with one row per IXDevice, and inflates list_item_device only when no row is
 * available for reuse. Each row shows an icon, the device description, its activation and
 * last-used dates, and whether it is blocked. The name of the device this code runs on is shown in
 * bold.
 */
package com.qualevik.identityx.sdk.service;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualevik.identityx.api.IXDevice;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.sdk.DateTime;
import com.qualevik.identityx.sdk.R;

import java.util.Date;
import java.util.List;

public class DeviceAdapter extends BaseAdapter {
        
    private Context context;
    private List<IXDevice> items;

    public DeviceAdapter(Context context, List<IXDevice> data) {
        this.context = context;
        this.items = data;
    }
    
    @Override
    public View getView(int pos, View cv, ViewGroup parent) {
    	// cv is a recycled row from the ListView; it is cast to LinearLayout, so the row layout's
    	// root must be one.
    	LinearLayout result = (LinearLayout)cv;

    	if(result == null) {
            result = (LinearLayout)LayoutInflater.from(
                context).inflate(R.layout.list_item_device, parent, false);
    	}
        
        IXDevice entry = (IXDevice)this.getItem(pos);
        if(entry != null) {
        	ImageView iv = (ImageView)result.findViewById(R.id.icon);
	        TextView nameTv = (TextView)result.findViewById(R.id.name);
	        TextView stateTv = (TextView)result.findViewById(R.id.state);
	        TextView infoTv = (TextView)result.findViewById(R.id.info);

	        if(iv != null) {
        		iv.setImageResource(R.drawable.ic_device_mobile);
	        }
	        if(nameTv != null) {
	        	// The current device is found by a case-insensitive match of its identifier with
	        	// IXService.getUniqueID; the else branch resets the typeface because a reused row
	        	// may still be bold.
	        	if (entry.getIdentifier().equalsIgnoreCase(IXService.getUniqueID())) {
	        		nameTv.setTypeface(null,Typeface.BOLD);
	        	} else {
	        		nameTv.setTypeface(null,Typeface.NORMAL);
	        	}
	            nameTv.setText(entry.getDescription());
	        }
	        if(infoTv != null) {
	        	String activated, used;
	        	
	        	// Each date falls back to the NA string when it is missing, so a device that was
	        	// never used shows NA in the last-used slot.
	        	activated = context.getResources().getString(R.string.NA);
	        	used = context.getResources().getString(R.string.NA);
	        	
	        	Date aDate = entry.getActivationDate();
	        	if(aDate != null)
	        		activated = DateTime.getFormattedTimeAndDate(aDate);
	        	
	        	Date lDate = entry.getLastUsedDate();
	        	if(lDate != null) 
	        		used = DateTime.getFormattedTimeAndDate(lDate);
	        	
	        	String text = context.getResources().getString(R.string.device_info, activated, used);
	        	infoTv.setText(text);
	        }
	        if(stateTv != null) {
	        	int rid = (entry.isBlocked() ? R.string.device_blocked : R.string.device_active);
	        	stateTv.setText(rid);
	        }
        }

        return result;
    }
        
    @Override
    public int getCount() {
        // A null list is shown as empty rather than failing.
        return (items == null ? 0 : items.size());
    }
    
    @Override
    public Object getItem(int position) {
    	if(items != null) {
    		return items.get(position);
    	}
        return null;
    }
    
    @Override
    public long getItemId(int pos) {
	    // Every row reports id 0, so items are identified by position instead.
	    return 0;
    }

}
