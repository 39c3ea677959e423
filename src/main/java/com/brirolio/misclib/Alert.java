/*
 * Shows modal dialogs on the activity stored by init, with one to three buttons and an optional
 * single-line text field. Each public entry point funnels into alertesaisie, which builds the
 * dialog, wires every button to close it and run the matching callback, then shows it. Custom
 * button labels set through initboutons sit in static fields and are consumed by the next dialog
 * built, after which the labels from resources return. init must run first, since the activity is
 * needed to build views, read resources and reach the keyboard service.
 */
package com.brirolio.misclib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Alert
{

    /**
     * Holds the most recently created dialog, so the text field's Done handler, which has no
     * dialog argument, can cancel it.
     */
    private static AlertDialog alertDialog = null;
    private static Activity activity;
    private static String txtbouton1;
    private static String txtbouton2;
    private static String txtbouton3;

    public static void init(Activity activity)
    {
        Alert.activity = activity;
    }

    public static void alertesimple(String titre, String message)
    {
        // One button, no text field and no callbacks, so the button only closes the dialog.
        Alert.alertesaisie(titre, message, 1, null, null, null, null, null);
    }

    public static void alerte(String titre, String message, int nbboutons, ParamRunnable fok, ParamRunnable fcancel)
    {
        // Passing a null saisie means no text field is added; nbboutons decides how many buttons
        // appear.
        Alert.alertesaisie(titre, message, nbboutons, null, null, fok, fcancel, null);
    }

    public static void initboutons(String bouton1, String bouton2, String bouton3)
    {
        // These labels apply to the next dialog only; a null keeps that button on its default
        // label.
        txtbouton1 = bouton1;
        txtbouton2 = bouton2;
        txtbouton3 = bouton3;
    }

    /**
     * A non-null saisie adds a text field prefilled with it and makes fok receive the typed text
     * as its param. nbboutons of 1 gives only the positive button, 2 adds the negative one and 3
     * or more adds the neutral one. fok, fcancel and fautre may each be null, in which case that
     * button just closes the dialog.
     */
    public static void alertesaisie(String titre, String message, int nbboutons, final String saisie, final String hint, final ParamRunnable fok, final ParamRunnable fcancel, final ParamRunnable fautre)
    {
        // Created even when no text field is shown, because the negative and neutral handlers read
        // its window token to hide the keyboard.
        final EditText input = new EditText(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // An empty title falls back to a fixed default title.
        if (titre.isEmpty())
            builder.setTitle("Randosmart");
        else
            builder.setTitle(titre);
        if (saisie != null)
        {
            builder.setMessage(message);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            if (hint != null)
                input.setHint(hint);
            input.setSingleLine(true);
            input.setMaxLines(1);
            input.setText(saisie);
            input.setTextColor(Color.DKGRAY);
            // Puts the cursor after the prefilled text, e.g. at index 5 for a five-character
            // value, so typing appends.
            input.setSelection(saisie.length());
            // Asks for a Done action key and keeps the keyboard out of full-screen extract mode,
            // so the dialog stays visible while typing.
            input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
            builder.setView(input);
            input.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Done acts like the positive button: the keyboard is hidden, the dialog
                    // cancelled and the text handed to fok. Any other action returns false so the
                    // system handles it.
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                        Alert.alertDialog.cancel();
                        if (fok != null)
                        {
                            fok.setparam(input.getText().toString());
                            fok.run();
                        }
                        return true;
                    } else
                        return false;
                }
            });
        } else
            builder.setMessage("\n" + message);

        // Back presses and outside touches do not close the dialog; only a button or the Done key
        // does.
        builder.setCancelable(false);

        // The positive button is always added; its label comes from initboutons or, failing that,
        // from a string resource.
        if (txtbouton1 != null)
            builder.setPositiveButton(txtbouton1, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();

                    if (fok != null)
                    {
                        // Only an input dialog sets the param, so without a text field fok runs
                        // with whatever param it already holds.
                        if (saisie != null)
                            fok.setparam(input.getText().toString());
                        fok.run();
                    }
                }
            });
        else
            builder.setPositiveButton(activity.getResources().getString(R.string.txt_gene1), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();

                    if (fok != null)
                    {
                        if (saisie != null)
                            fok.setparam(input.getText().toString());
                        fok.run();
                    }
                }
            });

        if (nbboutons >= 2)
            if (txtbouton2 != null)
                builder.setNegativeButton(txtbouton2, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Hides the keyboard before closing so it does not stay open over the
                        // activity once the dialog is gone.
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        dialog.cancel();

                        if (fcancel != null)
                            fcancel.run();
                    }
                });
            else
                builder.setNegativeButton(activity.getResources().getString(R.string.txt_gene0), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        dialog.cancel();

                        if (fcancel != null)
                            fcancel.run();
                    }
                });

        if (nbboutons >= 3)
            if (txtbouton3 != null)
                builder.setNeutralButton(txtbouton3, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        dialog.cancel();

                        if (fautre != null)
                            fautre.run();
                    }
                });
            else
                builder.setNeutralButton("GO!", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        dialog.cancel();

                        if (fautre != null)
                            fautre.run();
                    }
                });

        // Cleared before create so a later dialog does not reuse these labels unless initboutons
        // is called again.
        txtbouton1 = null;
        txtbouton2 = null;
        txtbouton3 = null;

        alertDialog = builder.create();

        // The window exists once create has run, so the background is set between create and show.
        alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bgalert);

        alertDialog.show();

        // Applied after show so the keyboard opens together with an input dialog.
        if (saisie != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
