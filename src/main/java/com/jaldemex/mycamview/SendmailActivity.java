/*
 * Collects a product, an issue type and a free-text description from a form and hands them to the
 * user's email app. onCreate binds the views, fills both spinners from array resources and wires
 * the send button. The button calls sendEmail and then clears the two text fields. sendEmail
 * builds a send intent and opens a chooser; once the chooser starts, the whole form is hidden
 * behind a thank-you title. If no app can handle the intent, a toast reports it and the form stays
 * visible.
 */
package com.jaldemex.mycamview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SendmailActivity extends AppCompatActivity {
	/**
	 * Wrapper views around the spinners; they are hidden together with the spinners after a send.
	 */
	private View prodSpinner_view;
	private View issueSpinner_view;
	private Spinner prodspinner;
	private Spinner issuespinner;
	private Button sendBtn;

	private EditText description;
	private EditText emailaddr;
	private TextView emailaddr_text;
	private TextView descript_text;
	private TextView issue_text;
	private TextView product_text;


	private TextView page_title;
	private ImageView arrow_icon1;
	private ImageView arrow_icon2;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmail_viewer);
		description= (EditText) findViewById(R.id.description_edit_text);
		emailaddr = (EditText) findViewById(R.id.email_edit_text);
		prodspinner = (Spinner) findViewById(R.id.prodspinner);
		issuespinner = (Spinner) findViewById(R.id.issuespinner);
		page_title = (TextView) findViewById(R.id.page_title);
		emailaddr_text = (TextView) findViewById(R.id.emailaddr_text);
		descript_text = (TextView) findViewById(R.id.descript_text);
		issue_text = (TextView) findViewById(R.id.issue_text);
		product_text = (TextView) findViewById(R.id.product_text);
		prodSpinner_view = findViewById(R.id.prodviews);
		issueSpinner_view = findViewById(R.id.issueviews);



		// Def spinner adapter for prod
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.product_arrays, R.layout.spinner_item);
		// Each spinner shows the string array of its own resource, using one shared item layout.
		prodspinner.setAdapter(adapter);

		// Def spinner adapter for issue
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
				this, R.array.issue_arrays, R.layout.spinner_item);
		issuespinner.setAdapter(adapter2);
		
		sendBtn = (Button) findViewById(R.id.sendEmail);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The intent copies the text into string extras here, so clearing the fields
                // afterwards does not affect the message. Clearing first would send an empty
                // description.
                sendEmail();
                description.setText("");
                emailaddr.setText("");
			}	
		});
	}

    protected void sendEmail() {
		// The subject joins the two selections with a colon, e.g. product "Camera" and issue
		// "Crash" give "Camera:Crash". If nothing is selected, String.valueOf turns the null item
		// into the text "null".
		String subject=String.format("%s:%s",
				String.valueOf(prodspinner.getSelectedItem()),
				String.valueOf(issuespinner.getSelectedItem()));
		String[] to = {emailaddr.getText().toString()};
		Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));

		// The message/rfc822 type limits the chooser to apps that accept email-style content.
		emailIntent.setType("message/rfc822");
        // The recipient is a fixed address in the code.
        emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@vendor.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The body is the description text as typed, possibly empty.
		emailIntent.putExtra(Intent.EXTRA_TEXT, description.getText().toString());
		try {
			
			startActivity(Intent.createChooser(emailIntent, "Choose an email client from..."));
			// This line is reached only if startActivity did not throw. The form is then replaced
			// by the thank-you title so it cannot be sent twice from this screen.
			page_title.setText("Thanks you for sending your email, we will review it and replay soon.");
			prodspinner.setVisibility(View.GONE);
			issuespinner.setVisibility(View.GONE);
			emailaddr_text.setVisibility(View.INVISIBLE);
	        descript_text.setVisibility(View.INVISIBLE);
			description.setVisibility(View.INVISIBLE);
			emailaddr.setVisibility(View.INVISIBLE);
			sendBtn.setVisibility(View.INVISIBLE);
			issue_text.setVisibility(View.INVISIBLE);
			product_text.setVisibility(View.INVISIBLE);
			prodSpinner_view.setVisibility(View.INVISIBLE);
			issueSpinner_view.setVisibility(View.INVISIBLE);
        }catch (android.content.ActivityNotFoundException ex) {
			// The form stays visible and filled, so the user can retry after installing a mail
			// client.
			Toast.makeText(this, "Error:No email client installed.",
					Toast.LENGTH_LONG).show();
        }
    }
}
