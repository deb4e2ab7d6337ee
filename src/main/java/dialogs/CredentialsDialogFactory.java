/*
 * Builds a dialog fragment that asks for the user name and password of the profile named in an
 * intent, stores them in that profile and launches it through LaunchVPN. create puts the uuid and
 * the finish flag into fragment arguments rather than fields, so both survive the fragment being
 * recreated. onCreateDialog loads the profile from that uuid each time it builds the dialog. Any
 * dismissal can then finish the host activity.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.profile.VpnProfile;

import com.pelrizo.LaunchVPN;
import com.pelrizo.R;
import com.pelrizo.core.OpenVPNService;
import com.pelrizo.core.ProfileManager;

/**
 * Builds the dialog that asks the user name and password of the profile named in an intent
 * (OpenVPNService.EXTRA_PROFILE_UUID), saves them into the profile and starts it.
 */
public final class CredentialsDialogFactory {
    /**
     * The factory has no fields, so one shared instance serves every caller.
     */
    public static final CredentialsDialogFactory INSTANCE = new CredentialsDialogFactory();

    /** Null when the intent names no profile; finishActivity closes the host when the dialog does. */
    public DialogFragment create(Intent intent, boolean finishActivity) {
        String uuid = intent.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID);
        if (uuid == null)
            return null;
        Bundle args = new Bundle();
        args.putString(OpenVPNService.EXTRA_PROFILE_UUID, uuid);
        args.putBoolean("finishActivity", finishActivity);
        CredentialsDialog dialog = new CredentialsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static class CredentialsDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            VpnProfile profile = ProfileManager.getProfile(requireContext(), requireArguments().getString(OpenVPNService.EXTRA_PROFILE_UUID));
            EditText username = new EditText(requireContext());
            username.setHint(R.string.username);
            // Only the user name is pre-filled. The password field starts empty, so confirming
            // saves whatever was typed, even an empty string, as the new password.
            username.setText(profile.username);
            EditText password = new EditText(requireContext());
            password.setHint(R.string.password);
            // The password variation needs TYPE_CLASS_TEXT alongside it for the input to be
            // masked.
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            LinearLayout fields = new LinearLayout(requireContext());
            fields.setOrientation(LinearLayout.VERTICAL);
            fields.addView(username);
            fields.addView(password);
            return new AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.credentials_title, profile.getName()))
                    .setView(fields)
                    .setPositiveButton(R.string.connect, (dialog, which) -> {
                        // Both fields are written into the profile before it is saved and before
                        // LaunchVPN starts, so the stored profile already holds the new
                        // credentials when the launch begins.
                        profile.username = username.getText().toString();
                        profile.password = password.getText().toString();
                        ProfileManager.getInstance(requireContext()).save(requireContext(), profile);
                        // LaunchVPN gets the profile's uuid under the literal key
                        // "com.pelrizo.shortcutProfileUUID" with ACTION_MAIN; this key must match
                        // the one LaunchVPN reads.
                        startActivity(new Intent(requireContext(), LaunchVPN.class).setAction(Intent.ACTION_MAIN)
                                .putExtra("com.pelrizo.shortcutProfileUUID", profile.getUUID().toString()));
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // onDismiss runs after Connect, after Cancel and after any other dismissal, so with
            // finishActivity set the host closes in every case. The null check covers a fragment
            // no longer attached to an activity.
            if (requireArguments().getBoolean("finishActivity") && getActivity() != null)
                getActivity().finish();
        }
    }
}
