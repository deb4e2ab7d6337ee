/*
 * Keeps the shown folder in dir so that each tapped row name can be resolved against it.
 * showFolder rebuilds the whole adapter for each folder, and onListItemClick either calls it again
 * or hands a path to the host activity, which must be a FileSelect.
 */
package app.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.pelrizo.activities.FileSelect;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FileSelect's file tab: lists a folder, starting at FileSelect's initial path. A tap on ".."
 * or a folder opens it, and a tap on a file hands it to FileSelect.loadFile.
 */
public class FileSelectionFragment extends ListFragment {
    private File dir;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showFolder(new File(((FileSelect) getActivity()).getInitialPath()));
    }

    private void showFolder(File folder) {
        dir = folder;
        List<String> names = new ArrayList<>();
        // The ".." row is offered only when the folder has a parent, so at the root the list holds
        // just its entries.
        if (folder.getParentFile() != null)
            names.add("..");
        // list() gives null when the folder can't be read or isn't a directory, and then only ".."
        // is shown.
        String[] files = folder.list();
        if (files != null) {
            Arrays.sort(files);
            names.addAll(Arrays.asList(files));
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        String name = (String) l.getItemAtPosition(position);
        File chosen = new File(dir, name);
        // The ".." row is tested first so that dir becomes the real parent, not a path ending in
        // "..".
        if (name.equals(".."))
            showFolder(dir.getParentFile());
        else if (chosen.isDirectory())
            showFolder(chosen);
        else
            ((FileSelect) getActivity()).loadFile(chosen.getPath());
    }
}
