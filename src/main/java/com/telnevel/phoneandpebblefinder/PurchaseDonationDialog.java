/*
 * Lets the user pick a purchase option from a list and reports the choice by broadcast. Two label
 * arrays and two SparseArray maps are index-aligned, so a list position determines both what is
 * shown and the product id sent. MainActivity.isPremium selects the donation-only set or the
 * premium set, both in onResume for the adapter and in the click handler for the id, so the flag
 * must not change between the two. A click sends FILTER_PURCHASE_SELECT with the id in the data
 * extra and finishes the activity.
 */
package com.telnevel.phoneandpebblefinder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telnevel.phoneandpebblefinder.util.Inventory;

public class PurchaseDonationDialog extends Activity{
	

	public static final String[] purchaseLabel_premium_donation ={"Premium","Premium + S$2 Donation","Premium + S$3 Donation","Premium + S$5 Donation","Premium + S$10 Donation","Premium + S$15 Donation","Premium + S$20 Donation","Premium + S$30 Donation","Premium + S$50 Donation"};
	public static SparseArray<String> purchaseMap_premium_donation = new SparseArray<String>();
	static {
		// Keys 0 to 8 match the indexes of purchaseLabel_premium_donation; for example, position 3
		// shows Premium + S$5 Donation and sends premium_and_donation_5.
		purchaseMap_premium_donation.put(0,"premium");
		purchaseMap_premium_donation.put(1,"premium_and_donation_2");
		purchaseMap_premium_donation.put(2,"premium_and_donation_3");
		purchaseMap_premium_donation.put(3,"premium_and_donation_5");
		purchaseMap_premium_donation.put(4,"premium_and_donation_10");
		purchaseMap_premium_donation.put(5,"premium_and_donation_15");
		purchaseMap_premium_donation.put(6,"premium_and_donation_20");
		purchaseMap_premium_donation.put(7,"premium_and_donation_30");
		purchaseMap_premium_donation.put(8,"premium_and_donation_50");
	}
	
	public static final String[] purchaseLabel_donation ={"$1 SGD Donation","$2 SGD Donation","$3 SGD Donation","$5 SGD Donation","$10 SGD Donation","$15 SGD Donation","$20 SGD Donation","$30 SGD Donation","$50 SGD Donation"};
	public static SparseArray<String> purchaseMap_donation = new SparseArray<String>();
	static {
		purchaseMap_donation.put(0,"donation_1");
		purchaseMap_donation.put(1,"donation_2");
		purchaseMap_donation.put(2,"donation_3");
		purchaseMap_donation.put(3,"donation_5");
		purchaseMap_donation.put(4,"donation_10");
		purchaseMap_donation.put(5,"donation_15");
		purchaseMap_donation.put(6,"donation_20");
		purchaseMap_donation.put(7,"donation_30");
		purchaseMap_donation.put(8,"donation_50");
	}
	
	ListView listView;

	public static String FILTER_PURCHASE_SELECT = "com.telnevel.phoneandpebblefinder.FILTER_PURCHASE_SELECT";
	
	 /**
	  * Returns true as soon as any of the nine premium ids is in the inventory. The donation-only
	  * ids are not checked, so a donation alone returns false.
	  */
	 public static boolean hasPurchsedPremiumOrDonated(Inventory inventory) {    	
	    	
	    	
	    	return inventory.hasPurchase("premium") || inventory.hasPurchase("premium_and_donation_2")||
	    			
	    			inventory.hasPurchase("premium_and_donation_3")||
	    			
	    			inventory.hasPurchase("premium_and_donation_5")||
	    			
	    			inventory.hasPurchase("premium_and_donation_10")||
	    			
	    			inventory.hasPurchase("premium_and_donation_15")||
	    			
	    			inventory.hasPurchase("premium_and_donation_20")||
	    			
	    			inventory.hasPurchase("premium_and_donation_30")||
	    			
	    			inventory.hasPurchase("premium_and_donation_50");
	    	
		}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_donation_dialog);
		listView = (ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				Intent intent = new Intent(FILTER_PURCHASE_SELECT);
				// get returns null for a position with no key; with nine labels and nine keys in
				// each set, every row has an id.
				intent.putExtra("data", MainActivity.isPremium? purchaseMap_donation.get(position):purchaseMap_premium_donation.get(position));
				sendBroadcast(intent);
				finish();	
			}
			
		});
		
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// Setting the adapter in onResume rebuilds the list each time the activity returns to the
		// front, picking up the current isPremium value.
		listView.setAdapter(new ArrayAdapter<String>(this,R.layout.list_selection_item, MainActivity.isPremium? purchaseLabel_donation :purchaseLabel_premium_donation));
		
	}

}
