/*
 * Binds the main screen's layout, whose root is a ScrollView, to eleven typed child-view fields:
 * buttons, text inputs and their layouts, a LinearLayout, a card and two TextViews. Every
 * inflation ends in bind, which looks up each child by id in a fixed order. It either returns an
 * instance holding them all or throws a NullPointerException naming the first id not found. The
 * fields are final and set once, so code holding the binding reaches each view without further
 * lookups, and getRoot gives the view to show.
 */
package com.example.dpp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dpp.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton bleButton;

    @NonNull
    public final MaterialButton manualProvisionButton;

    @NonNull
    public final LinearLayout manualSection;

    @NonNull
    public final TextInputEditText passwordInput;

    @NonNull
    public final TextInputLayout passwordLayout;

    @NonNull
    public final MaterialCardView resultCard;

    @NonNull
    public final TextView resultText;

    @NonNull
    public final MaterialButton scanButton;

    /**
     * Declared as AutoCompleteTextView, so callers get that class's methods, such as setAdapter,
     * which the TextInputEditText fields lack.
     */
    @NonNull
    public final AutoCompleteTextView ssidInput;

    @NonNull
    public final TextInputLayout ssidLayout;

    @NonNull
    public final TextView titleText;

    private ActivityMainBinding(
            @NonNull ScrollView rootView,
            @NonNull MaterialButton bleButton,
            @NonNull MaterialButton manualProvisionButton,
            @NonNull LinearLayout manualSection,
            @NonNull TextInputEditText passwordInput,
            @NonNull TextInputLayout passwordLayout,
            @NonNull MaterialCardView resultCard,
            @NonNull TextView resultText,
            @NonNull MaterialButton scanButton,
            @NonNull AutoCompleteTextView ssidInput,
            @NonNull TextInputLayout ssidLayout,
            @NonNull TextView titleText) {
        this.rootView = rootView;
        this.bleButton = bleButton;
        this.manualProvisionButton = manualProvisionButton;
        this.manualSection = manualSection;
        this.passwordInput = passwordInput;
        this.passwordLayout = passwordLayout;
        this.resultCard = resultCard;
        this.resultText = resultText;
        this.scanButton = scanButton;
        this.ssidInput = ssidInput;
        this.ssidLayout = ssidLayout;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflating with no parent and no attach: the root gets no parent layout
        // parameters and is not added to any view.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflated unattached. When attachToParent is true, the root is added to parent
        // here, which must then be non-null, before bind checks the children.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    @SuppressWarnings("NullSafety")
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Updated before each lookup, so at the throw it still holds the id that failed.
        int id;
        missingId:
        {
            // Lookups run in field order and stop at the first miss. If both bleButton and
            // titleText are absent, the message names only bleButton.
            id = R.id.bleButton;
            MaterialButton bleButton = ViewBindings.findChildViewById(rootView, id);
            if (bleButton == null) {
                break missingId;
            }

            id = R.id.manualProvisionButton;
            MaterialButton manualProvisionButton = ViewBindings.findChildViewById(rootView, id);
            if (manualProvisionButton == null) {
                break missingId;
            }

            id = R.id.manualSection;
            LinearLayout manualSection = ViewBindings.findChildViewById(rootView, id);
            if (manualSection == null) {
                break missingId;
            }

            id = R.id.passwordInput;
            TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
            if (passwordInput == null) {
                break missingId;
            }

            id = R.id.passwordLayout;
            TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
            if (passwordLayout == null) {
                break missingId;
            }

            id = R.id.resultCard;
            MaterialCardView resultCard = ViewBindings.findChildViewById(rootView, id);
            if (resultCard == null) {
                break missingId;
            }

            id = R.id.resultText;
            TextView resultText = ViewBindings.findChildViewById(rootView, id);
            if (resultText == null) {
                break missingId;
            }

            id = R.id.scanButton;
            MaterialButton scanButton = ViewBindings.findChildViewById(rootView, id);
            if (scanButton == null) {
                break missingId;
            }

            // ssidInput is an AutoCompleteTextView, unlike the other text inputs, which are
            // TextInputEditText. If its type changes in the layout, this declaration must change
            // with it.
            id = R.id.ssidInput;
            AutoCompleteTextView ssidInput = ViewBindings.findChildViewById(rootView, id);
            if (ssidInput == null) {
                break missingId;
            }

            id = R.id.ssidLayout;
            TextInputLayout ssidLayout = ViewBindings.findChildViewById(rootView, id);
            if (ssidLayout == null) {
                break missingId;
            }

            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            // Reached only after all eleven lookups succeed; the cast requires the layout's root
            // to be a ScrollView.
            return new ActivityMainBinding((ScrollView) rootView, bleButton, manualProvisionButton,
                    manualSection, passwordInput, passwordLayout, resultCard, resultText, scanButton,
                    ssidInput, ssidLayout, titleText);
        }
        // getResourceName turns the numeric id into its resource name for the message. For
        // example, a missing ssidLayout yields a name ending in id/ssidLayout.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
