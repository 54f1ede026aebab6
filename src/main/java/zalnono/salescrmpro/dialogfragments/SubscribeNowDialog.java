/*
 * Shows a subscription prompt using the free_msg string; "Subscribe Now" calls the host's
 * SubscribeListener, and "Later" only closes the dialog.
 */
package zalnono.salescrmpro.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import zalnono.salescrmpro.R;

public class SubscribeNowDialog extends DialogFragment {
    public interface SubscribeListener
    {
        void onTapSubscribeNow();
    }

    public SubscribeListener subscribeListener;

    /**
     * Uses the Activity overload of onAttach, so the host must be an Activity implementing
     * SubscribeListener; otherwise the cast fails and is rethrown naming that Activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try
        {
            subscribeListener = (SubscribeListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement SubscribeListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Subscribe to Sales CRM Pro");
        // The trailing newline adds blank space below the message text.
        builder.setMessage(getString(R.string.free_msg)+"\n");
        builder.setPositiveButton("Subscribe Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The button's default dismissal still happens after this call, because the
                // listener is set through the builder.
                subscribeListener.onTapSubscribeNow();
            }
        });

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });

        return builder.create();
    }
}
