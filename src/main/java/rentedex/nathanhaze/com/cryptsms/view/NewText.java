/*
 * Screen where the user types a phone number and opens that number's conversation. Blank input
 * gets a field error. Otherwise SingleThread starts with only the number extra, so its title falls
 * back to the number.
 */
package rentedex.nathanhaze.com.cryptsms.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import rentedex.nathanhaze.com.cryptsms.R;

public class NewText extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_text);
        final EditText number = findViewById(R.id.et_number);
        findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim makes input of only spaces count as empty, and strips spaces around the
                // number before it is passed on.
                String text = number.getText().toString().trim();
                if (text.isEmpty()) {
                    number.setError("Enter a number");
                    return;
                }
                Intent intent = new Intent(NewText.this, SingleThread.class);
                intent.putExtra("number", text);
                startActivity(intent);
            }
        });
    }
}
