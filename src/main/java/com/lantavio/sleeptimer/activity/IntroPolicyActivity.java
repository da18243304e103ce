/*
 * Shows the intro policy text with two phrases turned into links to the privacy policy and terms
 * of service URLs, plus an accept button. applyLinkSpan sets the shared spanFailed flag when a
 * phrase can't be placed; onCreate then swaps in a fixed English sentence and button label and
 * links the phrases inside it with applyLinkSpanToText.
 */
package com.lantavio.sleeptimer.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.lantavio.sleeptimer.R;

import listeners.ButtonClickListener;

import ui.IntroBackCallback;
import ui.LinkClickSpan;

/**
 * The Activity for presenting the introduction policy.
 */
public class IntroPolicyActivity extends BaseActivity {

    /**
     * Set by applyLinkSpan and never cleared, so one failed phrase is enough to switch onCreate to
     * the fallback text.
     */
    public boolean spanFailed = false;

    public final void applyLinkSpan(SpannableString spannableString, int textResId, int urlResId) {
        String spanText = getString(textResId);
        // A missing phrase gives -1 here; with a 14-character phrase the range becomes -1 to 13,
        // and setSpan throws IndexOutOfBoundsException, caught below.
        int spanStart = spannableString.toString().indexOf(spanText);
        int spanEnd = spanStart + spanText.length();

        LinkClickSpan spanLink = new LinkClickSpan(this, urlResId, 0);
        try {
            // The link span and the colour span cover the same range, so the linked phrase is
            // drawn in the textColorSecondary colour.
            spannableString.setSpan(spanLink, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            int spanForegroundColor = ContextCompat.getColor(this, R.color.textColorSecondary);
            spannableString.setSpan(new ForegroundColorSpan(spanForegroundColor),
                    spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } catch (IndexOutOfBoundsException e) {
            spanFailed = true;
        }
    }

    public final void applyLinkSpanToText(SpannableString spannableString, String text, int urlResId) {
        int spanStart = spannableString.toString().indexOf(text);
        int spanEnd = spanStart + text.length();

        LinkClickSpan spanLink = new LinkClickSpan(this, urlResId, 1);
        try {
            spannableString.setSpan(spanLink, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            int spanForegroundColor = ContextCompat.getColor(this, R.color.textColorSecondary);
            spannableString.setSpan(new ForegroundColorSpan(spanForegroundColor),
                    spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } catch (IndexOutOfBoundsException e) {
            // The text stays without a link.
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro_policy);
        OnBackPressedCallback callback = new IntroBackCallback(true);
        getOnBackPressedDispatcher().addCallback(this, callback);

        Button acceptButton = findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new ButtonClickListener(this, 12));

        TextView privacyPolicyTextView = findViewById(R.id.privacy_policy_textview);
        String rawText = getString(R.string.intro_policy_title);
        SpannableString spannableString = new SpannableString(rawText);
        // Both calls run even if the first fails; the partly linked text is still set before the
        // fallback check replaces it.
        applyLinkSpan(spannableString, R.string.privacy_policy_title, R.string.privacy_policy_url);
        applyLinkSpan(spannableString, R.string.terms_of_service_title, R.string.terms_of_service_url);
        privacyPolicyTextView.setText(spannableString);

        if (spanFailed) {
            rawText = "Please read our Privacy Policy. " +
                    "Tap \"Agree and continue\" to agree to the Terms of Service.";
            // The fallback sentence contains both phrases, so the spans placed by
            // applyLinkSpanToText fall inside it.
            spannableString = new SpannableString(rawText);
            applyLinkSpanToText(spannableString, "Privacy Policy", R.string.privacy_policy_url);
            applyLinkSpanToText(spannableString, "Terms of Service", R.string.terms_of_service_url);
            acceptButton.setText("Agree and continue");
            privacyPolicyTextView.setText(spannableString);
        }
        // LinkMovementMethod lets the text view pass taps on the spans to them; without it the
        // links can't be clicked.
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
