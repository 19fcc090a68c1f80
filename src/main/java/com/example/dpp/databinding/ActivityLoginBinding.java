/*
 * Binds the login screen's layout, whose root is a ScrollView, to typed fields for its five child
 * views: two text inputs, their two layouts and a button. Both inflate overloads inflate the
 * layout and hand the root to bind. bind looks up each child by id in a fixed order and either
 * builds the instance or throws, naming the first id it could not find. Callers then use getRoot
 * for the content view and the public fields for the children.
 */
package com.example.dpp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.dpp.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityLoginBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextInputEditText nameInput;

    @NonNull
    public final TextInputLayout nameLayout;

    @NonNull
    public final MaterialButton nextButton;

    @NonNull
    public final TextInputEditText phoneInput;

    @NonNull
    public final TextInputLayout phoneLayout;

    /**
     * Private, so instances come only from bind, and only after every child has been found
     * non-null.
     */
    private ActivityLoginBinding(
            @NonNull ScrollView rootView,
            @NonNull TextInputEditText nameInput,
            @NonNull TextInputLayout nameLayout,
            @NonNull MaterialButton nextButton,
            @NonNull TextInputEditText phoneInput,
            @NonNull TextInputLayout phoneLayout) {
        this.rootView = rootView;
        this.nameInput = nameInput;
        this.nameLayout = nameLayout;
        this.nextButton = nextButton;
        this.phoneInput = phoneInput;
        this.phoneLayout = phoneLayout;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root is inflated without a parent's layout parameters and is
        // left unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater never attaches here; the parent only supplies layout parameters, and the
        // root is added below only when asked. With attachToParent true, parent must be non-null
        // or addView throws.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        // Holds the id being checked, so after a break it still names the view that was missing.
        int id;
        // Any failed lookup breaks out of this block to the throw below; only a run through all
        // five lookups reaches the return.
        missingId:
        {
            id = R.id.nameInput;
            TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
            if (nameInput == null) {
                break missingId;
            }

            id = R.id.nameLayout;
            TextInputLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
            if (nameLayout == null) {
                break missingId;
            }

            id = R.id.nextButton;
            MaterialButton nextButton = ViewBindings.findChildViewById(rootView, id);
            if (nextButton == null) {
                break missingId;
            }

            id = R.id.phoneInput;
            TextInputEditText phoneInput = ViewBindings.findChildViewById(rootView, id);
            if (phoneInput == null) {
                break missingId;
            }

            id = R.id.phoneLayout;
            TextInputLayout phoneLayout = ViewBindings.findChildViewById(rootView, id);
            if (phoneLayout == null) {
                break missingId;
            }

            // Reached only when all five lookups succeed; the cast throws ClassCastException if
            // the layout's root is not a ScrollView.
            return new ActivityLoginBinding((ScrollView) rootView, nameInput, nameLayout, nextButton,
                    phoneInput, phoneLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
