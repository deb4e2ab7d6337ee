package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.pelrizo.activities.FileSelect;

/**
 * FileSelect's inline tab: edits the inline data and returns it, or clears the selection when
 * FileSelect offers that. With no inline selection the text is returned as it is, without the
 * inline marker.
 */
public class InlineSelectionFragment extends Fragment {
    private boolean noInlineSelection;

    public void setNoInlineSelection() {
        noInlineSelection = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileSelect fileSelect = (FileSelect) getActivity();
        LinearLayout layout = new LinearLayout(fileSelect);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText data = new EditText(fileSelect);
        data.setText(fileSelect.getSubtitle());
        layout.addView(data);
        Button save = new Button(fileSelect);
        save.setText("Save");
        save.setOnClickListener(v -> {
            if (noInlineSelection)
                fileSelect.returnPath(data.getText().toString());
            else
                fileSelect.returnInlineResult(null, data.getText().toString());
        });
        layout.addView(save);
        if (fileSelect.isClearButtonVisible()) {
            Button clear = new Button(fileSelect);
            clear.setText("Clear");
            clear.setOnClickListener(v -> fileSelect.cancelSelection());
            layout.addView(clear);
        }
        return layout;
    }
}
