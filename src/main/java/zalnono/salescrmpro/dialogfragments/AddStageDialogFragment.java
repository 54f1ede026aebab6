/*
 * Shows a dialog for adding or editing a sales stage, with a name field and won/archive
 * checkboxes, then saves it through CRMDatabaseAdapter and passes the resulting Stage to the host.
 * onAttach binds the host as the listener. onCreateDialog builds the view and, when the arguments
 * set started_for_update, preloads the id, name and flags and switches the title to edit mode.
 * onStart then replaces the Save button's handler so that a blank name or a failed write leaves
 * the dialog open. After a successful write the handler calls changeStageSequence twice, dismisses
 * the dialog and notifies the listener.
 */
package zalnono.salescrmpro.dialogfragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import zalnono.salescrmpro.R;
import zalnono.salescrmpro.adapters.CRMDatabaseAdapter;
import zalnono.salescrmpro.adapters.Stage;

public class AddStageDialogFragment extends DialogFragment {

    /**
     * Set in onAttach from the host context and called only after a successful save.
     */
    public AddStageListener addStageListener;

    private EditText mStageNameField;
    private CheckBox mIsWonCheckBox,mIsArchieveCheckBox;
    private boolean mIsStartedForUpdate;
    private long mStageId = 0;
    /**
     * The original flag values from the arguments; mIsWon is kept so that re-saving a won stage
     * preserves its stored value instead of resetting it to 1.
     */
    private int mIsArchieve = 0,mIsWon=  0;
    private AlertDialog mMainDialog;

    public interface AddStageListener
    {
        void onStageResponse(Stage stage);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement AddStageListener; otherwise the cast fails and is rethrown
            // with the context's name in the message.
            addStageListener = (AddStageListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement AddStageListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null parent is passed because the AlertDialog provides the container once setView is
        // called.
        View contentView = inflater.inflate(R.layout.add_stage_layout,null);

        mStageNameField = (EditText)contentView.findViewById(R.id.edittext_stage);
        mIsWonCheckBox = (CheckBox)contentView.findViewById(R.id.checkbox_won);
        mIsArchieveCheckBox = (CheckBox)contentView.findViewById(R.id.checkbox_archive);

        //uncheck is_archieve if user clicks on is_won checkbox and viceversa
        mIsWonCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only checking a box clears the other one; unchecking leaves both unchecked, so
                // the stage can be neither won nor archived.
                if(mIsWonCheckBox.isChecked())
                {
                    mIsArchieveCheckBox.setChecked(false);
                }
            }
        });

        mIsArchieveCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsArchieveCheckBox.isChecked())
                {
                    mIsWonCheckBox.setChecked(false);
                }
            }
        });
        builder.setView(contentView);

        //We will override save button after creating dialog
        builder.setPositiveButton("Save",null);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //cancel dialog, do nothing here
            }
        });

        Bundle args = getArguments();
        if(args!=null) {
            // With no arguments, or with the flag false, the dialog runs in add mode and mStageId
            // stays 0.
            mIsStartedForUpdate = args.getBoolean("started_for_update",false);
            if (mIsStartedForUpdate) {
                mStageId = args.getLong("stageID", 0);
                mIsArchieve = args.getInt("stageIsArchieve",0);
                mIsWon = args.getInt("stageIsWon",0);

                mStageNameField.setText(args.getString("stageName", ""));

                // Any positive stored value counts as won or archived when the boxes are
                // preloaded.
                if (mIsWon > 0) {
                    mIsWonCheckBox.setChecked(true);
                }

                if(mIsArchieve >0)
                {
                    mIsArchieveCheckBox.setChecked(true);
                }

                builder.setTitle("Edit Stage");
            }
            else {
                builder.setTitle("Add Stage");
            }
        }
        else
            builder.setTitle("Add Stage");

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Override save button functionality here
        mMainDialog = (AlertDialog)getDialog();
        // super.onStart() has already shown the dialog, so the positive button exists. A listener
        // set directly on it replaces the builder's auto-dismiss, which lets a blank name show a
        // toast while the dialog stays open.
        Button saveBtn = mMainDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The name is trimmed before the check, so a name made only of spaces is rejected.
                if(mStageNameField.getText().toString().trim().length()==0)
                {
                    Toast.makeText(getActivity(),"stage name can not be blank!",Toast.LENGTH_LONG).show();
                }
                else {
                    Stage newStage = new Stage();
                    newStage.stageName = mStageNameField.getText().toString().trim();
                    newStage.isWon = 0;
                    if (mIsWonCheckBox.isChecked())
                        newStage.isWon = (mIsWon > 0) ? mIsWon : 1;

                    newStage.isArchieve =0;
                    if(mIsArchieveCheckBox.isChecked())
                        newStage.isArchieve = 1;

                    long stageId;
                    CRMDatabaseAdapter crmDatabaseAdapter = new CRMDatabaseAdapter(getActivity());

                    if (mIsStartedForUpdate) {
                        newStage.stageId = mStageId;
                        crmDatabaseAdapter.open();
                        stageId = crmDatabaseAdapter.updateStage(newStage);
                        crmDatabaseAdapter.close();
                    } else {
                        newStage.stageId = 0;
                        //assign a sequence No.
                        crmDatabaseAdapter.open();
                        // The new stage's sequence is the total count minus 1; for example, with 7
                        // stages in the table, sequenceNo becomes 6.
                        int totalStagesCount = crmDatabaseAdapter.getTotalStagesCount() - 2;
                        newStage.sequenceNo = totalStagesCount + 1; //add at end
                        crmDatabaseAdapter.close();

                        // The count and the insert each open and close the adapter separately.
                        crmDatabaseAdapter.open();
                        stageId = crmDatabaseAdapter.addStage(newStage);
                        crmDatabaseAdapter.close();
                    }

                    // A positive id means success; -2 from the adapter is reported as a duplicate
                    // name, and any other value as a generic failure.
                    if (stageId > 0) {
                        //shift the stage's sequence forward twice
                        int openLeadStageSequence = newStage.sequenceNo;
                        int wonStageSequence = newStage.sequenceNo + 1;

                        crmDatabaseAdapter.open();
                        // Example: with sequenceNo 6 the calls are (6, 7, id) and then (7, 8, id).
                        for (int i = 0; i < 2; i++) {
                            crmDatabaseAdapter.changeStageSequence(openLeadStageSequence, wonStageSequence, stageId);
                            openLeadStageSequence++;
                            wonStageSequence++;
                        }
                        crmDatabaseAdapter.close();

                        // The dialog is dismissed before the listener runs; the listener receives
                        // newStage as built here.
                        mMainDialog.dismiss();
                        addStageListener.onStageResponse(newStage);

                    } else if (stageId == -2)
                        Toast.makeText(getActivity(), "Duplicate stage found, try another name!!", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getActivity(), "Failed, try again!!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
