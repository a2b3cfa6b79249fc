/*
 * Shows and edits the hair-color record (product line, comment, oxygen rows and color rows) for
 * each hair-color treatment of one appointment. onCreate loads the appointment, keeps only
 * treatments the price list marks for hair color, and wires three lists. The first list picks the
 * treatment, and the other two show the oxygen and color rows of that treatment's HairColorData.
 * selectTreatment reloads that shared HairColorData from the database and refreshes every widget
 * from it. Edits, adds and deletes raise the changed flag through setChanged, which enables Save.
 * Switching treatment or closing while changed asks for confirmation first, and onSaveClick writes
 * the data back and clears the flag.
 */
package com.dordarel.nata.haircolor;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.ads.AdView;
import com.google.api.client.util.Lists;
import com.dordarel.nata.R;
import com.dordarel.nata.calendar.Appointment;
import com.dordarel.nata.calendar.AppointmentBase;
import com.dordarel.nata.calendar.Treatment;
import com.dordarel.nata.clients.Client;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataClickListenerAdapter;
import com.dordarel.nata.common.NataDialog;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataPermissions;
import com.dordarel.nata.common.NataRecyclerView;
import com.dordarel.nata.common.NataScreenUtils;
import com.dordarel.nata.common.NataSpinnerAdapter;
import com.dordarel.nata.pricelist.PriceListItem;

import java.util.Date;
import java.util.List;

public class HairColorActivity extends NataActivity {
	private static final String TAG = "HairColorActivity";
	/**
	 * Extra key under which the caller passes the appointment ID as a long; a missing extra reads
	 * as 0 and is rejected in onCreate.
	 */
	public static final String INTENT_APPOINTMENT_ID = "AppointmentID";
	/**
	 * Joins company and product line into one spinner entry; onSaveClick splits on the same text,
	 * so both sides must use this constant.
	 */
	private static final String COMPANY_AND_PRODUCT_LINE_DELIMITER = " - ";

	private Resources resources;
	/**
	 * Single HairColorData object reused for every treatment: hairColorDataGet fills it in place,
	 * and the oxygen and color adapters are built on its lists.
	 */
	private HairColorData hairColorData;
	private Treatment treatment;

	private HairColorTreatmentsRecyclerViewAdapter treatmentsRecyclerViewAdapter;
	private HairColorOxygenTableRecyclerViewAdapter oxygenTableRecyclerViewAdapter;
	private HairColorColorTableRecyclerViewAdapter colorTableRecyclerViewAdapter;

	private Spinner colorCompanySpinner;
	/**
	 * Stays null when no company/product line pairs exist; selectTreatment checks this before
	 * touching the spinner.
	 */
	private NataSpinnerAdapter<String> companyAndProductLineAdapter = null;
	private TextView colorCommentsEditText;
	private Button saveButton;

	/**
	 * True while the screen holds edits not yet saved; read by the treatment switch and Close to
	 * decide whether to ask before discarding.
	 */
	private boolean changed = false;
	private AdView adView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_hair_color);

		resources = getResources();

		// Get the intent and relevant appointment:
		Intent intent = getIntent();

		long appointmentID = intent.getLongExtra(INTENT_APPOINTMENT_ID, 0);
		// Zero or a negative ID means no usable appointment, so setup stops here with the layout
		// shown but nothing wired.
		if (appointmentID <= 0) {
			Log.e(TAG, "Invalid appointmentID: " + appointmentID + " !!! Skip.");
			return;
		}

		AppointmentBase appointmentBase = nataDB.appointmentGetByID(appointmentID);
		// isNataAppointment must pass before the cast below; otherwise setup stops.
		if (!Appointment.isNataAppointment(appointmentBase)) {
			Log.e(TAG, "Appointment NOT Found for appointmentID: " + appointmentID + " !!! Skip.");
			return;
		}

		Appointment appointment = (Appointment)appointmentBase;
		hairColorData = new HairColorData();

		// Create List of treatments with Hair color
		List<Treatment> treatments = appointment.getTreatments();
		List<Treatment> treatmentsWithHairColor = Lists.newArrayList();
		List<PriceListItem> priceListItems = nataDB.priceListGetAllItems();
		// A treatment is kept when isTreatmentHasHairColor says so, which includes names the price
		// list does not contain.
		for (Treatment treatment : treatments) {
			String treatmentName = treatment.getName();
			if (isTreatmentHasHairColor(priceListItems, treatmentName)) {
				treatmentsWithHairColor.add(treatment);
			}
		}

		int treatmentCount = treatmentsWithHairColor.size();
		if (treatmentCount == 0) {
			Log.e(TAG, "Appointment (appointmentID: " + appointmentID + ") Doesn't have Treatments !!! Skip.");
			return;
		}

		// By default, select the first treatment at the treatments list we are received from the appointment:
		treatment = treatmentsWithHairColor.get(0);
		// Filling hairColorData before the adapters are built gives them the lists of this
		// treatment.
		nataDB.hairColorDataGet(treatment.getID(), hairColorData);

		treatmentsRecyclerViewAdapter = new HairColorTreatmentsRecyclerViewAdapter(this, treatmentsWithHairColor, 0);
		NataRecyclerView treatmentsRecyclerView = findViewById(R.id.treatments_recycler_view);
		LinearLayoutManager treatmentsLayoutManager = new LinearLayoutManager(this);

		NataClickListenerAdapter treatmentsClickListenerAdapter = new NataClickListenerAdapter() {
			// Returns false without a dialog when the row is already selected or nothing is
			// unsaved. When edits exist, it shows a confirmation and returns true, and the
			// selection moves only if the user answers Yes. No keeps both the old row and the
			// unsaved edits.
			private boolean makeSelection(int selectedPosition) {
				int selectedPositionBefore = treatmentsRecyclerViewAdapter.getSelectedPosition();
				if (selectedPositionBefore == selectedPosition) {
					return false;
				}

				if (!changed) {
					treatmentsRecyclerViewAdapter.setSelectedPosition(selectedPosition);
					selectTreatment();
					Log.i(TAG, "Treatment at position " + selectedPosition + " Selected");
					return false;
				}

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HairColorActivity.this);
				alertDialogBuilder.setMessage(resources.getString(R.string.hair_color_changed_revert));
				alertDialogBuilder.setCancelable(false);

				// yes button:
				alertDialogBuilder.setPositiveButton(resources.getString(R.string.yes), (dialog, id) -> {
					treatmentsRecyclerViewAdapter.setSelectedPosition(selectedPosition);
					selectTreatment();
					Log.i(TAG, "Treatment at position " + selectedPosition + " Selected");
				});

				// No button:
				alertDialogBuilder.setNegativeButton(resources.getString(R.string.no), null);
				alertDialogBuilder.show();

				return true;
			}

			@Override
			public boolean onItemClick(int position, View view) {
				return makeSelection(position);
			}

			@Override
			public boolean onItemLongClick(int position, View view) {
				return makeSelection(position);
			}


			@Override
			public boolean onItemDoubleClick(int position, View view) {
				return makeSelection(position);
			}
		};

		treatmentsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		treatmentsRecyclerView.setLayoutManager(treatmentsLayoutManager);
		treatmentsRecyclerView.setAdapter(treatmentsRecyclerViewAdapter);
		treatmentsRecyclerView.setAutoUnSelect(false);
		treatmentsRecyclerView.setNataClickListener(treatmentsClickListenerAdapter);
		// Long press and double tap are turned off, so in practice only onItemClick reaches
		// makeSelection.
		treatmentsRecyclerView.setLongPressEnabled(false);
		treatmentsRecyclerView.setDoubleTapEnabled(false);

		final Button oxygenDeleteButton = findViewById(R.id.colorOxygenDeleteButton);
		NataRecyclerView oxygenRecyclerView = findViewById(R.id.colorOxygenTableRecyclerView);
		LinearLayoutManager oxygenLayoutManager = new LinearLayoutManager(this);

		// Enables the delete button on item selection and disables it on unselection:
		NataClickListenerAdapter oxygenClickListenerAdapter = new NataClickListenerAdapter() {
			@Override
			public boolean onItemClick(int position, View view) {
				oxygenDeleteButton.setEnabled(true);

				return false;
			}

			@Override
			public void onUnSelect() {
				oxygenDeleteButton.setEnabled(false);
			}
		};

		oxygenTableRecyclerViewAdapter = new HairColorOxygenTableRecyclerViewAdapter(this, hairColorData.getOxygenList());
		oxygenLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		oxygenRecyclerView.setLayoutManager(oxygenLayoutManager);
		oxygenRecyclerView.setAdapter(oxygenTableRecyclerViewAdapter);
		// Auto-unselect lets a second tap clear the selection, which fires onUnSelect and disables
		// delete again.
		oxygenRecyclerView.setAutoUnSelect(true);
		oxygenRecyclerView.setNataClickListener(oxygenClickListenerAdapter);
		oxygenDeleteButton.setEnabled(false);

		final Button colorDeleteButton = findViewById(R.id.colorColorsDeleteButton);
		NataRecyclerView colorsRecyclerView = findViewById(R.id.colorColorsTableRecyclerView);
		LinearLayoutManager colorsLayoutManager = new LinearLayoutManager(this);

		NataClickListenerAdapter colorsClickListenerAdapter = new NataClickListenerAdapter() {
			@Override
			public boolean onItemClick(int position, View view) {
				colorDeleteButton.setEnabled(true);

				return false;
			}

			@Override
			public void onUnSelect() {
				colorDeleteButton.setEnabled(false);
			}
		};

		colorTableRecyclerViewAdapter = new HairColorColorTableRecyclerViewAdapter(this, hairColorData.getColorsList());
		colorsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		colorsRecyclerView.setLayoutManager(colorsLayoutManager);
		colorsRecyclerView.setAdapter(colorTableRecyclerViewAdapter);
		colorsRecyclerView.setAutoUnSelect(true);
		colorsRecyclerView.setNataClickListener(colorsClickListenerAdapter);
		colorDeleteButton.setEnabled(false);

		long clientID = appointment.getClientID();

		// Loading the client depends on whether contacts may be read; with no client, setup stops
		// before the header, spinner, comment field and save button are wired.
		Client client = nataDB.clientsGetByID(this, NataPermissions.contactsIsReadPermitted(this), clientID);
		if (client == null) {
			Log.e(TAG, "Invalid client: NULL !!! (clientID: " + clientID + ")");
			return;
		}

		TextView mainTitleTextView = findViewById(R.id.hair_color_title);

		colorCompanySpinner = findViewById(R.id.colorCompanySpinner);
		colorCommentsEditText = findViewById(R.id.colorCommentsEditText);

		saveButton = findViewById(R.id.saveButton);

		TextView dateTextView = findViewById(R.id.dateTextView);
		TextView commentsTextView = findViewById(R.id.commentsTextView);

		// Appends the client's full name to the title text from the layout, for example "Hair
		// color - Dana Levi".
		mainTitleTextView.setText(mainTitleTextView.getText().toString() + " - " + client.getFullName());

		List<String> companyAndProductLineList = getCompanyAndProductLineList();
		// With no pairs at all, the whole header card is hidden and the adapter stays null.
		if (companyAndProductLineList.size() > 0) {
			companyAndProductLineAdapter = new NataSpinnerAdapter<>(colorCompanySpinner, companyAndProductLineList);
			companyAndProductLineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			colorCompanySpinner.setAdapter(companyAndProductLineAdapter);
			colorCompanySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Compares the spinner text with the stored pair. For example, stored "A - X"
					// and a pick of "B - Y" marks the screen changed. The same pair, including the
					// selection that selectTreatment sets itself, leaves the flag alone.
					String selectedStr = colorCompanySpinner.getSelectedItem().toString();

					String companyAndProductLineStr = getCompanyAndProductLine();

					// An empty stored pair means the treatment has no company yet, so picking an
					// entry is not counted as a change.
					if (companyAndProductLineStr.length() == 0) {
						return;
					}

					if (!companyAndProductLineStr.equals(selectedStr)) {
						setChanged(true);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					setChanged(true);
				}
			});
		} else {
			CardView hairColorDataHeaderCardView = findViewById(R.id.colorDataHeaderCardView);
			hairColorDataHeaderCardView.setVisibility(View.GONE);
		}

		Date date = new Date(appointment.getStartTimeMillis());
		String dateStr = NataGeneralParams.formatDate(this, date);

		String comments = appointment.getComments();
		// The appointment's own comment is shown read-only; a null or empty comment hides that
		// line.
		if (comments == null || comments.isEmpty()) {
			commentsTextView.setVisibility(View.GONE);
		} else {
			String labelAddComments = resources.getString(R.string.calendar_appointment_add_comments) + ": ";
			// Builds HTML with a bold label, for example "<b>Comments: </b>use gloves".
			commentsTextView.setText(NataScreenUtils.fromHtml("<b>" + labelAddComments + "</b>" + comments));
		}

		dateTextView.setText(dateStr);

		colorCommentsEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String comments = hairColorData.getComments();
				String newComments = s.toString();

				// Null and empty stored comments both equal an empty field, so clearing an already
				// blank field does not raise the flag.
				if ((comments == null || comments.length() == 0) && newComments.length() == 0) {
					return;
				}

				// This also runs when selectTreatment fills the field; since the text then equals
				// the stored comment, the flag stays as it was.
				if (!newComments.equals(comments)) {
					setChanged(true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Fills every widget from the selected treatment and clears the changed flag, so the
		// screen opens with Save disabled.
		selectTreatment();

		adView = findViewById(R.id.adView);
		if (adView != null) {
			// The banner starts hidden; onLicenseNotSubscribed hands it to initMobileAdBanner.
			adView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLicenseSubscribed() {
		Log.i(TAG, "Subscription Active - OK");
	}

	@Override
	public void onLicenseNotSubscribed() {
		initMobileAdBanner(adView);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Builds one "Company - Line" entry for each product line of each company. A company whose
	 * product line list is null adds nothing; for example, company A with lines X and Y gives "A -
	 * X" and "A - Y".
	 */
	private List<String> getCompanyAndProductLineList() {
		List<String> companyAndProductLineList = Lists.newArrayList();
		HairColorCompanyData hairColorCompanyData = nataDB.hairColorCompanyDataGet();
		List<String> companyNames = hairColorCompanyData.getCompanyList();

		for (String companyName : companyNames) {
			List<String> productLineList = hairColorCompanyData.getProductLineList(companyName);
			if (productLineList == null) {
				continue;
			}

			for (String productLine : productLineList) {
				companyAndProductLineList.add(getCompanyAndProductLine(companyName, productLine));
			}
		}

		return companyAndProductLineList;
	}

	/**
	 * Returns the stored pair in spinner format, or an empty string when either part is null,
	 * which callers treat as "no company chosen".
	 */
	private String getCompanyAndProductLine() {
		String companyName = hairColorData.getColorCompanyName();
		String productLine = hairColorData.getColorProductLine();
		if (companyName == null || productLine == null) {
			return "";
		}
		return getCompanyAndProductLine(companyName, productLine);
	}

	private String getCompanyAndProductLine(String companyName, String productLine) {
		return companyName + COMPANY_AND_PRODUCT_LINE_DELIMITER + productLine;
	}

	private void selectTreatment() {
		// The treatment always comes from the adapter's current selection, so callers must update
		// the selection first, as makeSelection does.
		treatment = treatmentsRecyclerViewAdapter.getSelectedTreatment();
		if (treatment == null) {
			Log.e(TAG, "selectTreatment: Treatment NOT Found - Skip !!!");
			return;
		}

		Log.i(TAG, "selectTreatment: Treatment " + treatment.getName() + " Selected.");

		// Get Hair Color Data:
		nataDB.hairColorDataGet(treatment.getID(), hairColorData);

		// Update the UI Elements:
		String companyAndProductLineStr = getCompanyAndProductLine();

		if (companyAndProductLineAdapter != null) {
			// A position below zero (the stored pair is not in the spinner list) leaves the
			// spinner on its current entry.
			int position = companyAndProductLineAdapter.getPosition(companyAndProductLineStr);
			if (position >= 0) {
				colorCompanySpinner.setSelection(position);
			}
			companyAndProductLineAdapter.notifyDataSetChanged();
		}

		// The text watcher fires here, but the text equals the stored comment.
		colorCommentsEditText.setText(hairColorData.getComments());

		// Update the Oxygen table
		oxygenTableRecyclerViewAdapter.notifyDataSetChanged();

		// Update the Colors table:
		colorTableRecyclerViewAdapter.notifyDataSetChanged();

		// Runs last, so refreshing the widgets never leaves the new treatment marked as unsaved.
		setChanged(false);
	}

	public void onOxygenAddClick(View v) {
		NataDialog nataDialog = new NataDialog(this, R.layout.layout_hair_color_get_oxygen_item);
		final TextView titleTextView = nataDialog.findViewById(R.id.titleTextView);
		final EditText oxygenEditText = nataDialog.findViewById(R.id.oxygenEditText);

		final EditText amountEditText = nataDialog.findViewById(R.id.amountEditText);

		// Add Item click handler:
		Button dialogButtonOK = nataDialog.findViewById(R.id.dialogButtonOK);
		dialogButtonOK.setOnClickListener(view -> {
			String titleStr = titleTextView.getText().toString();
			String oxygenStr = oxygenEditText.getText().toString();
			String amountStr = amountEditText.getText().toString();

			float oxygenVal;
			// Checks run in order (empty oxygen, empty amount, then each number), and only the
			// first failure is reported, leaving the dialog open.
			if (oxygenStr.length() == 0) {
				showErrorMessage(titleStr, R.string.hair_color_add_oxygen_oxygen_cannot_be_empty);
				return;
			}

			if (amountStr.length() == 0) {
				showErrorMessage(titleStr, R.string.hair_color_add_oxygen_amount_cannot_be_empty);
				return;
			}

			try {
				oxygenVal = Float.parseFloat(oxygenStr);
			} catch (NumberFormatException e) {
				showErrorMessage(titleStr, R.string.hair_color_add_oxygen_oxygen_is_not_a_number);
				return;
			}

			float amountVal;
			try {
				amountVal = Float.parseFloat(amountStr);
			} catch (NumberFormatException e) {
				showErrorMessage(titleStr, R.string.hair_color_add_oxygen_amount_is_not_a_number);
				return;
			}

			// Numbers are stored as the text of the parsed float, so an oxygen entry of "6" and
			// amount "30" become "6.0" and "30.0". The row is tied to the treatment and record
			// held in hairColorData.
			HairColorOxygenRow hairColorOxygenRow =
					new HairColorOxygenRow(hairColorData.getTreatment().getID(), hairColorData.getID(), String.valueOf(oxygenVal), String.valueOf(amountVal));

			// The row goes into hairColorData; the adapter is only told to redraw.
			hairColorData.addOxygenRow(hairColorOxygenRow);
			oxygenTableRecyclerViewAdapter.notifyDataSetChanged();
			nataDialog.dismiss();
			setChanged(true);
		});

		// Cancel click handler:
		Button dialogButtonCancel = nataDialog.findViewById(R.id.dialogButtonCancel);
		dialogButtonCancel.setOnClickListener(view -> nataDialog.dismiss());

		// Display the Add Item dialog:
		nataDialog.show();
	}

	public void onOxygenDeleteClick(View v) {
		// Removes the selected row through the adapter's list and clears the selection; with no
		// selection it does nothing, yet the screen is still marked changed.
		oxygenTableRecyclerViewAdapter.removeSelected();
		setChanged(true);
	}

	public void onColorsAddClick(View v) {
		NataDialog nataDialog = new NataDialog(this, R.layout.layout_hair_color_get_color_item);
		final TextView titleTextView = nataDialog.findViewById(R.id.titleTextView);
		final EditText colorEditText = nataDialog.findViewById(R.id.colorEditText);

		final EditText amountEditText = nataDialog.findViewById(R.id.amountEditText);

		final EditText commentEditText = nataDialog.findViewById(R.id.commentEditText);

		// Add Item click handler:
		Button dialogButtonOK = nataDialog.findViewById(R.id.dialogButtonOK);
		dialogButtonOK.setOnClickListener(view -> {
			String titleStr = titleTextView.getText().toString();

			// The color code is free text and only the amount must be numeric; the comment may be
			// empty.
			String colorStr = colorEditText.getText().toString();
			String amountStr = amountEditText.getText().toString();
			String commentStr = commentEditText.getText().toString();

			if (colorStr.length() == 0) {
				showErrorMessage(titleStr, R.string.hair_color_add_color_color_cannot_be_empty);
				return;
			}

			if (amountStr.length() == 0) {
				showErrorMessage(titleStr, R.string.hair_color_add_color_amount_cannot_be_empty);
				return;
			}

			float amount;
			try {
				amount = Float.parseFloat(amountStr);
			} catch (NumberFormatException e) {
				showErrorMessage(titleStr, R.string.hair_color_add_oxygen_amount_is_not_a_number);
				return;
			}

			// The amount is stored as float text, for example "20" becomes "20.0".
			HairColorRow hairColorRow =
				new HairColorRow(hairColorData.getTreatment().getID(), hairColorData.getID(), colorStr, String.valueOf(amount), commentStr);

			hairColorData.addColorRow(hairColorRow);
			colorTableRecyclerViewAdapter.notifyDataSetChanged();
			nataDialog.dismiss();
			setChanged(true);
		});

		// Cancel click handler:
		Button dialogButtonCancel = nataDialog.findViewById(R.id.dialogButtonCancel);
		dialogButtonCancel.setOnClickListener(view -> nataDialog.dismiss());

		// Display the Add Item dialog:
		nataDialog.show();
	}

	public void onColorsDeleteClick(View v) {
		colorTableRecyclerViewAdapter.removeSelected();
		setChanged(true);
	}

	public void onSaveClick(View v) {
		// A null selected item (empty spinner) keeps the stored company and product line.
		Object selectedObj = colorCompanySpinner.getSelectedItem();
		if (selectedObj != null) {
			String selectedCompanyAndLine = selectedObj.toString();
			String[] selectedCompanyAndLineArr = selectedCompanyAndLine.split(COMPANY_AND_PRODUCT_LINE_DELIMITER);
			// Only an exact two-part split is written back. "Acme - Gold" yields "Acme" and
			// "Gold", while a name that itself contains " - " splits into more parts and leaves
			// the stored pair unchanged.
			if (selectedCompanyAndLineArr.length == 2) {
				String selectedCompanyName = selectedCompanyAndLineArr[0];
				String selectedProductLine = selectedCompanyAndLineArr[1];

				hairColorData.setColorCompanyName(selectedCompanyName);
				hairColorData.setColorProductLine(selectedProductLine);
			}
		}

		// Comments are saved trimmed, so trailing spaces typed in the field do not reach the
		// stored record.
		String comments = colorCommentsEditText.getText().toString().trim();
		hairColorData.setComments(comments);

		// Writes the whole record, including oxygen and color rows already changed in
		// hairColorData, and then disables Save.
		nataDB.hairColorDataSave(this, hairColorData);
		setChanged(false);
	}

	public void onCloseClick(View v) {
		// Unsaved edits need a Yes before the screen closes; No keeps the screen open with the
		// edits.
		if (changed) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(resources.getString(R.string.hair_color_changed_revert));
			alertDialogBuilder.setCancelable(false);

			// yes button:
			alertDialogBuilder.setPositiveButton(resources.getString(R.string.yes), (dialog, id) -> finish());

			// No button:
			alertDialogBuilder.setNegativeButton(resources.getString(R.string.no), null);

			alertDialogBuilder.show();
		} else {
			finish();
		}
	}

	/**
	 * Keeps the flag and the Save button's enabled state in step; it needs saveButton to be
	 * assigned.
	 */
	private void setChanged(boolean changed) {
		this.changed = changed;
		saveButton.setEnabled(changed);
	}

	/**
	 * The first price-list item whose name equals the treatment name decides. A name not in the
	 * price list, or an empty list, counts as hair color. For example, "Cut" listed with the flag
	 * off returns false, and an unlisted "Toner" returns true.
	 */
	public static boolean isTreatmentHasHairColor(List<PriceListItem> priceListItems, String treatmentName) {
		for (PriceListItem priceListItem : priceListItems) {
			if (priceListItem.getItemName().equals(treatmentName)) {
				return priceListItem.isIncludeInHairColor();
			}
		}

		return true;
	}

	/**
	 * Closes right away without the unsaved-changes check that onCloseClick does.
	 */
	public void onBackClick(View v) {
		finish();
	}
}
