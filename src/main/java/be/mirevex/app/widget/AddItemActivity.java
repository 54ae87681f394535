/*
 * Small dialog that sends one shopping-list label per submission from a background thread. It
 * reports a problem inline or success with a toast, and stays open afterwards so several items can
 * be added in a row.
 */
package be.mirevex.app.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import be.mirevex.app.R;

// Mini-fenêtre « Ajouter » à la liste de courses.
public class AddItemActivity extends Activity {

    private EditText name;
    private Button add;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a link, the linking screen replaces this dialog and onCreate returns before any
        // view is set up.
        if (!WidgetApi.isLinked(this)) {
            startActivity(new Intent(this, LinkStartActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.widget_add_item);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        name = findViewById(R.id.add_name);
        add = findViewById(R.id.add_button);
        error = findViewById(R.id.add_error);

        add.setOnClickListener(v -> submit());
        findViewById(R.id.add_close).setOnClickListener(v -> finish());
        // Done or Send on the keyboard submits like the button; other actions keep their default
        // handling.
        name.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_SEND) {
                submit();
                return true;
            }
            return false;
        });
        name.requestFocus();
    }

    private void submit() {
        final String label = name.getText().toString().trim();
        // Labels are trimmed first, so "  milk " is sent as "milk" and a blank entry is ignored
        // without any message.
        if (label.isEmpty()) return;
        // Stays disabled until the result is posted back, which blocks a second request while one
        // is pending.
        add.setEnabled(false);
        error.setVisibility(View.GONE);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String problem;
            try {
                problem = WidgetApi.addShoppingItem(this, label);
                // Widgets are redrawn only when no problem text came back.
                if (problem == null) MirevexWidget.refreshNow(this);
            } catch (WidgetApi.Unlinked u) {
                problem = "Ce widget n'est plus relié à votre compte.";
            } catch (Exception e) {
                problem = "Pas de connexion : réessayez dans un instant.";
            }
            final String showing = problem;
            // Views may only be touched on the main thread, so the outcome is posted there.
            main.post(() -> {
                add.setEnabled(true);
                if (showing != null) {
                    error.setText(showing);
                    error.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "« " + label + " » ajouté", Toast.LENGTH_SHORT).show();
                    name.setText("");
                }
            });
        }).start();
    }
}
