/*
 * Builds AlertDialogs in the HNTheme_Dialog style for messages, confirmations and one-field text
 * input. Overloads that return the builder leave buttons and showing to the caller, while void
 * overloads create and show the dialog themselves. The public view field holds the inflated body
 * layout so callbacks can read its widgets. Validating variants replace the positive button's
 * click listener once the dialog is shown, so the dialog closes only when the validate callback
 * returns true. The overridden create lets every dialog take keyboard focus and asks for the soft
 * keyboard.
 */
package miveren.hlibs.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.java.A;
import miveren.hlibs.java.F1;

public class InputDialog extends AlertDialog.Builder {
    /**
     * Inflated custom layout, or null when no layout was given; the same object is passed to the
     * validate and post callbacks.
     */
    public View view;

    public InputDialog(Context context) {
        super(context, R.style.HNTheme_Dialog);
    }

    public static InputDialog Build(Context context, int layout) {
        InputDialog builder = new InputDialog(context);

        // A layout of 0 means no custom view, and the builder is returned bare.
        if (layout != 0) {
            builder.view = LayoutInflater.from(context).inflate(layout, null);
            builder.setView(builder.view);
        }

        return builder;
    }

    public static InputDialog Build(Context context, int title, int message) {
        InputDialog builder = new InputDialog(context);

        // Title and message are each skipped when their resource id is 0.
        if (title != 0) {
            builder.setTitle(context.getString(title));
        }

        if (message != 0) {
            builder.setMessage(context.getString(message));
        }

        return builder;
    }

    public static InputDialog Build(Context context, int title, int message, int body) {
        InputDialog builder = new InputDialog(context);

        builder.setTitle(context.getString(title));
        if (body != 0) {
            builder.view = LayoutInflater.from(context).inflate(body, null);
            builder.setView(builder.view);

            // The message is only used when a body is given: it goes into the body's R.id.textView
            // if the layout has one, and otherwise becomes the dialog's own message.
            if (message != 0) {
                TextView tvMsg = builder.view.findViewById(R.id.textView);
                if (tvMsg != null) {
                    tvMsg.setText(message);
                } else {
                    builder.setMessage(context.getString(message));
                }
            }
        }

        return builder;
    }

    public static InputDialog Build(Context context, String title, String message, int body) {
        InputDialog builder = new InputDialog(context);

        builder.setTitle(title);
        builder.setMessage(message);
        if (body != 0) {
            builder.view = LayoutInflater.from(context).inflate(body, null);
            builder.setView(builder.view);
        }

        // Cancel only dismisses; no positive button is added here, so the caller adds one.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        });

        return builder;
    }

    public static void Build(Context context, int title, int message, int body,
                             A<InputDialog> preDefineCallback, F1<Boolean, View> validateCallback, A<View> postCallback) {
        InputDialog builder = new InputDialog(context);

        builder.setTitle(context.getString(title));
        if (body != 0) {
            builder.view = LayoutInflater.from(context).inflate(body, null);
            builder.setView(builder.view);

            if (message != 0) {
                TextView tvMsg = builder.view.findViewById(R.id.textView);
                if (tvMsg != null) {
                    tvMsg.setText(message);
                } else {
                    builder.setMessage(context.getString(message));
                }
            }
        }

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        });

        // Runs before create so the caller can add buttons, a title or an icon. It must add the
        // positive button, because the show listener fetches it from the dialog and
        // AlertDialog.getButton gives null when none was set.
        preDefineCallback.a(builder);
        Dialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            Button button = ((AlertDialog) dialogInterface)
                    .getButton(AlertDialog.BUTTON_POSITIVE);
            // Replacing the listener after show stops AlertDialog's own handling, which would
            // close the dialog on every tap; here a tap closes it only when validateCallback
            // returns true for the body view.
            button.setOnClickListener(view -> {
                if (validateCallback.f(builder.view)) {
                    dialogInterface.dismiss();
                }
            });
        });
        // Runs on every dismissal, whether by Cancel or by a passed validation, with the body
        // view, which is null when no body was inflated.
        dialog.setOnDismissListener(dialogInterface -> {
            postCallback.a(builder.view);
        });
        dialog.show();
    }

    /**
     * Same flow as the overload above, with a raw layout in place of title, message and body.
     */
    public static void Build(Context context, int layout, A<InputDialog> preDefineCallback, F1<Boolean, View> validateCallback, A<View> postCallback) {
        InputDialog builder = new InputDialog(context);

        if (layout != 0) {
            builder.view = LayoutInflater.from(context).inflate(layout, null);
            builder.setView(builder.view);
        }

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        });

        preDefineCallback.a(builder);
        Dialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            Button button = ((AlertDialog) dialogInterface)
                    .getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                if (validateCallback.f(builder.view)) {
                    dialogInterface.dismiss();
                }
            });
        });
        dialog.setOnDismissListener(dialogInterface -> {
            postCallback.a(builder.view);
        });
        dialog.show();
    }

    public static void Build(Context context, String title, Runnable onAccept) {
        // The second argument is passed on as the message, with an empty dialog title and no icon.
        Build(context, "", title, onAccept, 0);
    }


    public static void Build(Context context, String title, int message, Runnable onAccept) {
        // A message id of 0 gives an empty message instead of a resource lookup.
        Build(context, title, message != 0 ? context.getString(message) : "", onAccept, 0);
    }

    public static void Build(Context context, String title, String message,
                             Runnable onAccept, int icon) {
        InputDialog builder = new InputDialog(context);
        builder.setTitle(title);
        if (icon != 0) {
            builder.setIcon(icon);
        }
        builder.setMessage(message);
        // Without onAccept only the Cancel button appears; the OK handler runs onAccept and
        // AlertDialog then closes the dialog itself.
        if (onAccept != null) {
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                onAccept.run();
            });
        }
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    @Deprecated
    public static void Build1(Context context, String inputLabel,
                              String title, F1<Boolean, String> validate) {
        // Passes icon 0, which adds no icon.
        Build1(context, inputLabel, title, validate, 0);
    }

    public static void Build1(Context context, String inputLabel,
                              String title, F1<Boolean, String> validate, int icon) {
        showGetStringInput(context, inputLabel, title, validate, icon);
    }

    public static void BuildConfirmDialog(Context context, String title,
                                          String message, Runnable onYes) {
        // A confirmation is the plain accept dialog with the info-details system icon.
        Build(context, title, message, onYes, android.R.drawable.ic_menu_info_details);
    }

    public static void ShowDialog(Context context, String message) {
        InputDialog dialog = new InputDialog(context);
        dialog.setMessage(message);
        // No title or buttons are set; it goes through the overridden create, so it also asks for
        // the soft keyboard.
        dialog.Show();
    }

    public static void showGetPasswordInput(Context context, String inputLabel,
                                            F1<Boolean, String> validate) {
        // Calls the full overload with an empty prefill and no icon.
        showGetPasswordInput(context, inputLabel, "", validate, 0);
    }

    public static void showGetPasswordInput(Context context, String inputLabel,
                                            String title, F1<Boolean, String> validate, int icon) {
        InputDialog builder = new InputDialog(context);
        // inputLabel becomes the dialog title, while the title parameter is the text put into the
        // field.
        builder.setTitle(inputLabel);
        builder.view = LayoutInflater.from(context).inflate(R.layout.hn_item_one_input_password, null);
        builder.setView(builder.view);
        EditText editText = builder.view.findViewById(R.id.editText);
        if (icon != 0) {
            builder.setIcon(icon);
        }
        // A null title leaves the field empty; otherwise the whole prefill is selected, e.g. home
        // selects 0 to 4, so typing replaces it.
        if (title != null) {
            editText.setText(title);
            editText.setSelection(0, title.length());
        }
        // A null listener still makes the OK button exist; its real listener is set in the show
        // listener below.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel,
                (dialog, which) -> {
                    dialog.dismiss();
                });
        Dialog adg = builder.create();
        adg.setOnShowListener(dialog -> {
            Button b = ((AlertDialog) dialog)
                    .getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {
                if (validate.f(editText.getText().toString())) {
                    dialog.dismiss();
                }
            });
        });
        // Back presses and outside touches cannot close it; only Cancel or a validated OK do.
        adg.setCancelable(false);
        adg.setCanceledOnTouchOutside(false);
        adg.show();

    }

    public static void showGetStringInput(Context context, String inputLabel,
                                          F1<Boolean, String> validate) {
        showGetStringInput(context, inputLabel, "", validate, 0);
    }

    public static void showGetStringInput(Context context, String inputLabel,
                                          String title, F1<Boolean, String> validate) {
        showGetStringInput(context, inputLabel, title, validate, 0);
    }

    public static void showGetStringInput(Context context, String inputLabel,
                                          String title, F1<Boolean, String> validate, int icon) {
        InputDialog builder = new InputDialog(context);
        builder.setTitle(inputLabel);
        builder.view = LayoutInflater.from(context).inflate(R.layout.hn_item_one_input, null);
        builder.setView(builder.view);
        EditText editText = builder.view.findViewById(R.id.editText);
        if (icon != 0) {
            builder.setIcon(icon);
        }
        // Same prefill and selection as the password variant; only the inflated layout differs.
        if (title != null) {
            editText.setText(title);
            editText.setSelection(0, title.length());
        }
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel,
                (dialog, which) -> {
                    dialog.dismiss();
                });
        Dialog adg = builder.create();
        adg.setOnShowListener(dialog -> {
            Button b = ((AlertDialog) dialog)
                    .getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {
                if (validate.f(editText.getText().toString())) {
                    dialog.dismiss();
                }
            });
        });
        adg.setCancelable(false);
        adg.setCanceledOnTouchOutside(false);
        adg.show();

    }

    public void Show() {
        create().show();
    }

    @Override
    public AlertDialog create() {
        AlertDialog ad = super.create();
        // Clearing these flags lets the dialog window take focus and input-method focus, so an
        // EditText inside can open the keyboard; SOFT_INPUT_STATE_VISIBLE then asks for it when
        // the window gains focus.
        ad.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        ad.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return ad;
    }
}
