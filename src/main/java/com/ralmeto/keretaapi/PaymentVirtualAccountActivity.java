/*
 * Lists the payment groups from the "data" extra in an auto-fit recycler view. A tapped item opens
 * PaymentVirtualAccountDetailActivity with its URL, its title and the order from the "myorder"
 * extra.
 */
package com.ralmeto.keretaapi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.ralmeto.keretaapi.adapter.PaymentAdapter;
import com.ralmeto.keretaapi.gson.gSonAvailablePayments;
import com.ralmeto.keretaapi.gson.gSonMyOrder;
import com.ralmeto.keretaapi.util.CustomAutoFitRecyclerView;

public class PaymentVirtualAccountActivity extends BaseActivity {

	private gSonAvailablePayments availablePayments;
	private gSonMyOrder myOrder;
	private CustomAutoFitRecyclerView recyclerView;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_virtual_account);

		setupPaymentList();

	}

	/** Setting payment data to the recyclerview */
	private void setupPaymentList() {
		availablePayments = getIntent().getParcelableExtra("data");
		setActionBarTitle(getIntent().getStringExtra("title"));
		recyclerView = (CustomAutoFitRecyclerView) findViewById(R.id.recyclerview_virtual_account_list);
		myOrder = getIntent().getParcelableExtra("myorder");
		// A missing extra or an empty group list leaves the list without an adapter, so the screen
		// stays empty.
		if(availablePayments!=null) {
			if(availablePayments.payment_group!=null && availablePayments.payment_group.size()>0) {
				PaymentAdapter mAdapter = new PaymentAdapter(this,availablePayments.payment_group,
						new PaymentAdapter.ItemClickListener() {
							@Override
							public void onItemClick(String title,String url) {
								// An item whose URL is "#" opens nothing.
								if(!url.equals("#")) {
									Intent intent = new Intent(PaymentVirtualAccountActivity.this,PaymentVirtualAccountDetailActivity.class);
									intent.putExtra("url", url);
									intent.putExtra(PaymentAllKlikActivity.EXTRA_TOOLBAR, title);
									intent.putExtra("myorder",myOrder);
									startActivity(intent);
								}
							}
						});
				recyclerView.setAdapter(mAdapter);
			}
		}
	}

}
