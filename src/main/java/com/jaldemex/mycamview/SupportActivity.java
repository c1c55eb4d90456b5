/*
 * Shows the support screen and routes taps on it. The FAQ and email entries, each reachable from
 * an icon or a text view, open in-app activities, while the website entry opens a web page in an
 * external app.
 */
package com.jaldemex.mycamview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class SupportActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_viewer);

    }

    /**
     * A shared click handler dispatched by view id; ids other than the six handled fall through
     * and do nothing.
     */
    public void onSupportButtonClicked(View button) {
        Intent intent = new Intent();
        Uri uri = Uri.parse("http://www.camera-vendor.example");
        Intent website_Intent = new Intent(Intent.ACTION_VIEW).setData(uri);
        try {
            switch(button.getId()) {
                case R.id.iconfaqs:
                case R.id.txtfaqs:
                    intent.setClass(SupportActivity.this, FAQActivity.class);
                    startActivity(intent);
                    break;
                case R.id.iconemail:
                case R.id.txtemail:
                    intent.setClass(SupportActivity.this, SendmailActivity.class);
                    startActivity(intent);
                    break;
                case R.id.iconwebsite:
                case R.id.txtwebsite:
                    // The inner catch swallows failures such as no app being able to open the
                    // link, so the tap simply does nothing.
                    try{
                        startActivity(website_Intent);
                    } catch (Exception ex) {

                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {

        }
    }

}
