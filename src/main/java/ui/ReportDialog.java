package ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.pelrizo.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user tick entries of the "reportList" preference (comma-separated) and describe the
 * problem, then sends both as a user report. A report with neither is refused, because
 * ReportSender takes one without keywords and description for the periodic log upload.
 */
public class ReportDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        List<CheckBox> boxes = new ArrayList<>();
        for (String entry : MainActivity.prefs.getString("reportList", "").split(",")) {
            if (!entry.isEmpty()) {
                CheckBox box = new CheckBox(getActivity());
                box.setText(entry);
                layout.addView(box);
                boxes.add(box);
            }
        }
        EditText description = new EditText(getActivity());
        description.setHint("Describe the problem");
        layout.addView(description);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Report a problem")
                .setView(layout)
                .setPositiveButton("Send", null)
                .setNegativeButton("Cancel", null)
                .create();
        // Set after showing, so that a refused report leaves the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            List<String> chosen = new ArrayList<>();
            for (CheckBox box : boxes) {
                if (box.isChecked()) {
                    chosen.add(box.getText().toString());
                }
            }
            String text = description.getText().toString();
            if (chosen.isEmpty() && text.isEmpty()) {
                Toast.makeText(getActivity(), "Choose a problem or describe it.", Toast.LENGTH_SHORT).show();
                return;
            }
            ((MainActivity) getActivity()).sendAnalyticsLog(false, chosen, text);
            dismiss();
        }));
        return dialog;
    }
}
