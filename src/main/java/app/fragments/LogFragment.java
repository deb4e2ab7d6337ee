/*
 * Declares no members, so only Fragment's inherited behaviour applies here.
 */
package app.fragments;

import androidx.fragment.app.Fragment;

public class LogFragment extends Fragment {}
