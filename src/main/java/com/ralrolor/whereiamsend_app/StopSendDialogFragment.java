/*
 * Yes/no dialog that LoginActivity shows on back press. "Nein" only closes it, while "Ja" calls
 * stopApp on the hosting activity, which must therefore be a LoginActivity.
 */
package com.ralrolor.whereiamsend_app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class StopSendDialogFragment extends DialogFragment {
	
	public static StopSendDialogFragment newInstance() {
		
		return new StopSendDialogFragment();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage("Sollen die App wirklich geschlossen und alle Dienste beendet werden, wirklich?")
				.setCancelable(false)
				.setNegativeButton("Nein", new DialogInterface.OnClickListener() {

					// Empty handler: the dialog just closes and sending goes on.
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.setPositiveButton("Ja", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						((LoginActivity)getActivity()).stopApp();
					}
				})
				.create();
	}
}
