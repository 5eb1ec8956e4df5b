/*
 * Draws the seat map of one wagon as rows of inflated cells and lets the user pick seats, keeping
 * the picks in the hosting ChangeSeatActivity's selected-seat list. The host must be a
 * ChangeSeatActivity, since the fragment casts it and calls its selection methods. Row 0 is a
 * header of column labels, rows 1 to maxrow hold seats, and the first and last cell of each seat
 * row show the row number. A tap may add a seat only if its status is not "1", the wagon matches
 * every seat already picked and fewer than currentPage + 1 seats are picked.
 */
package com.ralmeto.keretaapi;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmeto.keretaapi.data.DataSeatDetail;
import com.ralmeto.keretaapi.data.DataSeatSelected;
import com.ralmeto.keretaapi.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeatFragment extends Fragment {

	private ScrollView scrollView;
	private List<DataSeatDetail> seats;
	private LinearLayout seatContainer;
	private ChangeSeatActivity activity;
	private String wagonName, wagonNumber;
	/**
	 * Read only while the grid is built, so it must be set before onActivityCreated; cells already
	 * drawn keep or lack their listeners regardless of later calls.
	 */
	private boolean selectable = true;

	public static SeatFragment newInstance(ArrayList<DataSeatDetail> wagonDetail, String wagonName,
			String wagonNumber) {

		SeatFragment fragment = new SeatFragment();
		Bundle args = new Bundle(1);
		args.putParcelableArrayList("wagon_detail", wagonDetail);
		args.putString("wagon_name", wagonName);
		args.putString("wagon_number", wagonNumber);
		fragment.setArguments(args);
		return fragment;

	}

	/**
	 * Whether a tap on a seat selects it.
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_seat_fragment, container, false);
		bindViews(view);

		return view;
	}

	private void bindViews(View view) {
		seatContainer = (LinearLayout) view.findViewById(R.id.linearLayout1);
		scrollView = (ScrollView) view.findViewById(R.id.scroll);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ChangeSeatActivity) getActivity();

		seats = getArguments().getParcelableArrayList("wagon_detail");
		wagonName = getArguments().getString("wagon_name");
		wagonNumber = getArguments().getString("wagon_number");
		// Both bounds come from parsing strings, so a non-numeric kolom or seat_row throws
		// NumberFormatException; an empty list gives -1, so no rows are drawn.
		final int maxcolumn = getMaxColumn(seats);
		int maxrow = getMaxRow(seats);
		Map<String, DataSeatDetail> seatMap = new HashMap<String, DataSeatDetail>();
		Map<String,String> columns = new HashMap<String,String>();
		for (DataSeatDetail data : seats) {
			// Keys join two strings, e.g. baris "3" and kolom "2" give "3,2". The lookup while
			// drawing builds keys from ints, so a value such as "03" is never found.
			seatMap.put(data.baris + "," + data.kolom, data);
			// Only the first seat_column seen for each kolom becomes the header label; later seats
			// in that column do not change it.
			if(!columns.containsKey(data.kolom))
				columns.put(data.kolom, data.seat_column);
		}
		// column index without a label in the header row, drawn as a narrow aisle
		int space_column = -1;
		// Header row 0 is drawn first, so space_column is known before any seat row uses it; when
		// several columns lack a label, it holds the last of them.
		for (int i = 0; i <= maxrow; i++) {
			LinearLayout rowContainer = new LinearLayout(getActivity());
			rowContainer.setLayoutParams(new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.WRAP_CONTENT,
	                LinearLayout.LayoutParams.WRAP_CONTENT));
			rowContainer.setOrientation(LinearLayout.HORIZONTAL);
			// The range is inclusive of both edges: with maxcolumn 4, u runs 0 to 5, giving a
			// row-number cell, columns 1 to 4 and a second row-number cell.
			for (int u = 0; u <= maxcolumn+1; u++) 
			{
				LayoutInflater inflator = getActivity().getLayoutInflater();
				final View v = inflator.inflate(R.layout.seat_ui, null);
				final TextView t = (TextView) v.findViewById(R.id.textView1);
				if(i==0)
				{
					// Header keys are matched as strings built from u, so the label appears only
					// where kolom is the plain decimal form of the column index.
					if(columns.containsKey(""+u))
					{
						t.setText(columns.get(""+u));
						AppUtils.setViewSizeAndMargin(t,getActivity(),40,5);
					}
					else if(u==0 || u==maxcolumn+1)
					{
						AppUtils.setViewSizeAndMargin(t,getActivity(),20,5);
					}
					else
					{
						t.setText("");
						AppUtils.setViewSizeAndMargin(t,getActivity(),10,0);
						space_column = u;
					}
					v.setVisibility(View.VISIBLE);
					t.setBackgroundColor(Color.TRANSPARENT);
					t.setTextColor(Color.BLACK);
					// The edge header cells are made INVISIBLE rather than GONE, so they still
					// take up their width and the header stays aligned with the row-number cells
					// below.
					if(u==0 || u==maxcolumn+1)
					{
						t.setText("");
						t.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					if((u==0 || u==maxcolumn+1))
					{
						t.setText(""+i);
						t.setVisibility(View.VISIBLE);
						t.setBackgroundColor(Color.TRANSPARENT);
						t.setTextColor(Color.BLACK);
						AppUtils.setViewSizeAndMargin(t,getActivity(),20,5);
					}
					else
					{
						// Aisle cells use the narrow size in every row, matching the empty header
						// cell above them, so seats stay in their columns.
						if(u!=space_column)
							AppUtils.setViewSizeAndMargin(t,getActivity(),40,5);
						else
							AppUtils.setViewSizeAndMargin(t,getActivity(),10,0);
						if(seatMap.containsKey(i+","+u))
						{
							final DataSeatDetail seat = seatMap.get(i+","+u);
							t.setText(seat.seat_row+seat.seat_column);
							v.setVisibility(View.VISIBLE);
							// The selection record is built from the wagon name and number plus
							// the seat label. isSelected compares Gerbong and Seat, so a seat
							// picked earlier is shown as selected again when the fragment is
							// rebuilt.
							final DataSeatSelected selected = new DataSeatSelected();
							selected.Gerbong = wagonName+" "+wagonNumber;
							selected.Seat = seat.seat_row + seat.seat_column;
							selected.kode_wagon = this.wagonName;
							selected.nomor_wagon = this.wagonNumber;
							if (isSelected(selected)) {
								t.setBackgroundResource(R.drawable.seat_background_selected);
								// Posted so the scroll runs after layout, when getBottom returns a
								// real position. The row's bottom is measured in the scrolled
								// container, the seat's only in its own cell.
								new Handler().post(new Runnable() {
							        @Override
							        public void run() {
										scrollView.smoothScrollTo(0, rowContainer.getBottom());
							        }
							    });
							} else {
								// Status "1" marks a seat as taken: it is drawn unavailable, and a
								// tap on it only shows a toast.
								if (seat.status.equals("1")) {
									t.setBackgroundResource(R.drawable.seat_background_unavailable);
								} else {
									t.setBackgroundResource(R.drawable.seat_background_available);
								}
							}
							t.setText(seat.seat_row + seat.seat_column);
							if (selectable) v.setOnClickListener(new View.OnClickListener() {
	
								@Override
								public void onClick(View v) {
									// A tap toggles the seat. Deselecting removes the record from
									// the host, restores the background from the seat's status and
									// disables the host's select action, so a taken seat that was
									// somehow selected can still be released.
									if (isSelected(selected)) {
										activity.removeSelectedSeat(selected);
										if (seat.status.equals("1")) {
											t.setBackgroundResource(R.drawable.seat_background_unavailable);
										} else {
											t.setBackgroundResource(R.drawable.seat_background_available);
										}
										activity.setSelectEnabled(false);
									} else {
										if (seat.status.equals("1")) {
											Toast.makeText(getActivity(),
													getString(R.string.pilih_seat_telah_diambil),
															Toast.LENGTH_SHORT).show();
										} else {
											// size - 1 < currentPage means at most currentPage
											// seats are already picked. Example: with currentPage
											// 1, a tap adds a seat when 0 or 1 are picked; at 2
											// the pilih_seat_penuh toast appears instead.
											if ((activity.getSelectedSeats().size() - 1) < activity.currentPage) {
												if (isSameWagon(selected)) {
													activity.getSelectedSeats().add(
															selected);
													t.setBackgroundResource(R.drawable.seat_background_selected);
													// Select is enabled only when this addition reaches
													// exactly currentPage + 1 seats; with fewer it stays
													// disabled.
													if ((activity.getSelectedSeats().size() - 1) == activity.currentPage)
														activity.setSelectEnabled(true);
													else
														activity.setSelectEnabled(false);
										
												} else {
													Toast.makeText(
															getActivity(),
															getString(R.string.pilih_seat_gerbong_beda_error),
																	Toast.LENGTH_SHORT).show();
												}
											} else {
												Toast.makeText(getActivity(),
														getString(R.string.pilih_seat_penuh),
																Toast.LENGTH_SHORT).show();
											}
										}
									}
								}
							});
						}
						else
						{
							// Grid positions with no seat become INVISIBLE, keeping their space so
							// the seats around them stay aligned.
							v.setVisibility(View.INVISIBLE);
						}
	
					}
				}
				rowContainer.addView(v);
			}
			seatContainer.addView(rowContainer);
		}	
	}

	/**
	 * Returns true for an empty list, so the first seat may come from any wagon; it returns false
	 * as soon as one picked seat has a different Gerbong.
	 */
	protected boolean isSameWagon(DataSeatSelected selected) {
		for (DataSeatSelected seat : activity.getSelectedSeats()) {
			if (!selected.Gerbong.equals(seat.Gerbong)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Linear scan of the host's list; a seat counts as selected only when both Gerbong and Seat
	 * strings are equal.
	 */
	private boolean isSelected(DataSeatSelected selected) {
		for (DataSeatSelected seat : activity.getSelectedSeats()) {
			if (selected.Gerbong.equals(seat.Gerbong) && selected.Seat.equals(seat.Seat))
				return true;
		}
		return false;
	}

	/**
	 * Starts at -1 so an empty list yields -1; each kolom is parsed as a decimal int.
	 */
	private int getMaxColumn(List<DataSeatDetail> seats) {
		int column = -1;
		for (DataSeatDetail seat : seats) {
			column = Integer.parseInt(seat.kolom) > column ? Integer.parseInt(seat.kolom)
					: column;
		}
		return column;
	}

	/**
	 * Uses seat_row, parsed as an int, as the row bound; -1 for an empty list.
	 */
	private int getMaxRow(List<DataSeatDetail> seats) {
		int row = -1;
		for (DataSeatDetail seat : seats) {
			row = Integer.parseInt(seat.seat_row) > row ? Integer.parseInt(seat.seat_row)
					: row;
		}
		return row;
	}

};
