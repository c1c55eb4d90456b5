/*
 * Shows a full-screen firmware-update tutorial with one image per page. The image depends on the
 * static model flag, the static page index and the locale string from Tools. The selection dialog
 * sets _FW_Model, resets _PageIndex to 0 and stores itself in selectDevice_dialog before it starts
 * this activity, so those statics must be set first. onCreate binds the views and calls RefreshUI;
 * after that, every page change goes through onClick or onKeyDown, which change _PageIndex and
 * call RefreshUI again. Going back from the first page only finishes the activity, while going
 * forward from the last page also dismisses the stored dialog.
 */
package com.jaldemex.mycamview;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.Tools;

/**
 * Acts as the click listener for both the back image button and the Next button, and onClick tells
 * the two apart by view ID.
 */
public class FWUpdateTutorialActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * View references stay null until InitialAllElement binds them, so RefreshUI has to run after
     * that binding.
     */
    private TextView  tV_Title             = null;
    private ImageButton imageButton_Back   = null;
    private ImageView imageView_Content    = null;
    private Button btn_Next                = null;

    /**
     * Zero-based page being shown. It is static so the dialog can reset it before launch, and its
     * value outlives any one activity instance. Valid pages are 0 to 3 for model 0 and 0 to 4 for
     * any other model.
     */
    public static int _PageIndex = 0;
    /**
     * Only the value 0 is ever tested here, so every other value follows the 028 branches.
     */
    public static int _FW_Model = 0;    //0:903, 1:028
    /**
     * Lint is silenced because a static field holding a dialog keeps that dialog's Context
     * reachable. The dialog sets this field right before it starts this activity, and it is
     * dismissed when the last page is finished.
     */
    @SuppressLint("StaticFieldLeak")
    public static FWUpdate_SelectDevice_Dialog selectDevice_dialog;


    /**
     * Everything, including super.onCreate, sits inside the try, so a failure goes to
     * Tools.ExceptionMsgPrintOut instead of propagating, and whatever part of the UI was already
     * set up stays as it is.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            // The no-title feature must be requested before setContentView, because Android
            // rejects window feature requests once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Fullscreen hides the status bar for the tutorial pages.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Keeps the display from sleeping while the user reads the steps.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.fwupdate_tutorial_activity);
            InitialAllElement();
        }
        catch(Exception ex)
        {
            // The anonymous class is declared inside this method, so its Class object has onCreate
            // as its enclosing method, which identifies this catch site to the helper.
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Looks up the four views, wires both buttons to this activity's onClick, then draws the page
     * for the current statics. If an ID is missing from the layout, findViewById returns null and
     * the listener call throws into the catch, so nothing is drawn.
     */
    private void InitialAllElement()
    {
        try
        {
            tV_Title = findViewById(R.id.textView_FWUpdate_Tutorial_Title);
            imageButton_Back = findViewById(R.id.imgButton_back);
            imageView_Content = findViewById(R.id.imgView_FWUpdate_Tutorial_Content);
            btn_Next = findViewById(R.id.button_FWUpdate_Tutorial_Next);
            imageButton_Back.setOnClickListener(this);
            btn_Next.setOnClickListener(this);

            // Draws the starting state at once, which is page 0 when the dialog has reset
            // _PageIndex before launch.
            RefreshUI();
        }
        catch(Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Picks the content image by model, then by locale string, then by page index, and sets the
     * Next button caption. Page n shows the drawable numbered n + 1; for example, model 0 with
     * locale de-DE on page 2 gives fw_update_tutorial_903_3_de. The inner switches have no
     * default, so an index with no matching case leaves the previous background in place.
     */
    private void RefreshUI()
    {
        try
        {
            // Compared as exact strings such as en-US, and any value not listed takes the default
            // branch.
            String localeString = Tools.GetLocaleLanguage();
            if(_FW_Model == 0)  //903 Series
            {
                switch(localeString)
                {
                    case "en-US":
                        switch(_PageIndex)
                        {
                            case 0:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_1_en));
                                break;
                            case 1:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_2_en));
                                break;
                            case 2:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_3_en));
                                break;
                            case 3:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_4_en));
                                break;
                        }
                        break;
                    case "ja-JP":
                        // Only the Japanese and German branches shrink the title to 18 sp; every
                        // other locale keeps the size set by the layout.
                        tV_Title.setTextSize(18);
                        switch(_PageIndex)
                        {
                            case 0:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_1_jp));
                                break;
                            case 1:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_2_jp));
                                break;
                            case 2:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_3_jp));
                                break;
                            case 3:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_4_jp));
                                break;
                        }
                        break;
                    case "de-DE":
                        tV_Title.setTextSize(18);
                        switch(_PageIndex)
                        {
                            case 0:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_1_de));
                                break;
                            case 1:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_2_de));
                                break;
                            case 2:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_3_de));
                                break;
                            case 3:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_4_de));
                                break;
                        }
                        break;
                    case "fr-FR":
                        switch(_PageIndex)
                        {
                            case 0:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_1_fr));
                                break;
                            case 1:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_2_fr));
                                break;
                            case 2:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_3_fr));
                                break;
                            case 3:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_4_fr));
                                break;
                        }
                        break;
                    case "it-IT":
                        switch(_PageIndex)
                        {
                            case 0:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_1_it));
                                break;
                            case 1:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_2_it));
                                break;
                            case 2:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_3_it));
                                break;
                            case 3:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_4_it));
                                break;
                        }
                        break;
                    // Both Chinese locales share the tw image set.
                    case "zh-CN":
                    case "zh-TW":
                        switch(_PageIndex)
                        {
                            case 0:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_1_tw));
                                break;
                            case 1:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_2_tw));
                                break;
                            case 2:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_3_tw));
                                break;
                            case 3:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_4_tw));
                                break;
                        }
                        break;
                    // Spanish has no images of its own and, like any unlisted locale, falls
                    // through to the English set.
                    case "es-ES":
                    default:
                        switch(_PageIndex)
                        {
                            case 0:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_1_en));
                                break;
                            case 1:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_2_en));
                                break;
                            case 2:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_3_en));
                                break;
                            case 3:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_903_4_en));
                                break;
                        }
                        break;
                }

                // Page 3 is the last of the four model-0 pages, so the button reads Finish there,
                // and onClick uses the same index to end the tutorial.
                if(_PageIndex == 3)
                    btn_Next.setText(getString(R.string.btn_FWUpdate_Finish));
                else
                    btn_Next.setText(getString(R.string.btn_FWUpdate_Next));
            }
            else  //028 Series
            {
                // Uses the same locale mapping as model 0, but each image set here has a fifth
                // page at index 4.
                switch(localeString)
                {
                    case "en-US":
                        switch(_PageIndex)
                        {
                            case 0:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_1_en));
                                break;
                            case 1:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_2_en));
                                break;
                            case 2:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_3_en));
                                break;
                            case 3:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_4_en));
                                break;
                            case 4:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_5_en));
                                break;
                        }
                        break;
                    case "ja-JP":
                        // Shrinks the title the same way as for model 0.
                        tV_Title.setTextSize(18);
                        switch(_PageIndex)
                        {
                            case 0:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_1_jp));
                                break;
                            case 1:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_2_jp));
                                break;
                            case 2:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_3_jp));
                                break;
                            case 3:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_4_jp));
                                break;
                            case 4:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_5_jp));
                                break;
                        }
                        break;
                    case "de-DE":
                        tV_Title.setTextSize(18);
                        switch(_PageIndex)
                        {
                            case 0:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_1_de));
                                break;
                            case 1:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_2_de));
                                break;
                            case 2:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_3_de));
                                break;
                            case 3:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_4_de));
                                break;
                            case 4:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_5_de));
                                break;
                        }
                        break;
                    case "fr-FR":
                        switch(_PageIndex)
                        {
                            case 0:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_1_fr));
                                break;
                            case 1:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_2_fr));
                                break;
                            case 2:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_3_fr));
                                break;
                            case 3:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_4_fr));
                                break;
                            case 4:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_5_fr));
                                break;
                        }
                        break;
                    case "it-IT":
                        switch(_PageIndex)
                        {
                            case 0:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_1_it));
                                break;
                            case 1:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_2_it));
                                break;
                            case 2:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_3_it));
                                break;
                            case 3:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_4_it));
                                break;
                            case 4:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_5_it));
                                break;
                        }
                        break;
                    case "zh-CN":
                    case "zh-TW":
                        switch(_PageIndex)
                        {
                            case 0:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_1_tw));
                                break;
                            case 1:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_2_tw));
                                break;
                            case 2:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_3_tw));
                                break;
                            case 3:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_4_tw));
                                break;
                            case 4:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_5_tw));
                                break;
                        }
                        break;
                    // Spanish and unlisted locales again use the English images.
                    case "es-ES":
                    default:
                        switch(_PageIndex)
                        {
                            case 0:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_1_en));
                                break;
                            case 1:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_2_en));
                                break;
                            case 2:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_3_en));
                                break;
                            case 3:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_4_en));
                                break;
                            case 4:
                                imageView_Content.setBackground(getDrawable(R.drawable.fw_update_tutorial_028_5_en));
                                break;
                        }
                        break;
                }

                // Index 4 is the last of five pages here, matching the finish test in onClick.
                if(_PageIndex == 4)
                    btn_Next.setText(getString(R.string.btn_FWUpdate_Finish));
                else
                    btn_Next.setText(getString(R.string.btn_FWUpdate_Next));
            }
        }
        catch(Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Any view other than the back button is treated as Next, since only these two views have this
     * listener. Back steps down one page or closes at page 0. Next steps up one page or, on the
     * model's last page, closes this activity and dismisses the selection dialog. For example,
     * with model 1 on page 3, Next moves to page 4 and shows Finish, and a second Next finishes.
     */
    @Override
    public void onClick(View view)
    {
        try
        {
            if(view.getId() == R.id.imgButton_back)
            {
                // At page 0 there is no earlier page, so back leaves the tutorial without
                // dismissing the selection dialog.
                if(_PageIndex > 0)
                {
                    // The index changes before RefreshUI so that the redraw uses the new page.
                    _PageIndex--;
                    RefreshUI();
                }
                else
                    finish();
            }
            else    //should be button next
            {
                if(_FW_Model == 0) //903 model
                {
                    if(_PageIndex == 3)
                    {
                        // After finishing, the dialog that launched this tutorial is dismissed as
                        // well, closing the device picker.
                        finish();
                        selectDevice_dialog.dismiss();
                    }
                    else
                    {
                        // Cannot pass 3 here, because index 3 takes the finish branch above.
                        _PageIndex++;
                        RefreshUI();
                    }
                }
                else    //028 model
                {
                    // Model 1's last page is index 4, one more than model 0's last page.
                    if(_PageIndex == 4)
                    {
                        finish();
                        selectDevice_dialog.dismiss();
                    }
                    else
                    {
                        _PageIndex++;
                        RefreshUI();
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Handles the hardware back key the same way as the back image button. Above page 0 it steps
     * back and returns true, so the system does not also handle the key. At page 0 it calls finish
     * and then still passes the key to super.onKeyDown. Other keys, and a back key whose handling
     * throws, go straight to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            try
            {
                if(_PageIndex != 0)
                {
                    _PageIndex--;
                    RefreshUI();
                    // Consuming the event keeps the default back handling from closing the
                    // activity partway through the tutorial.
                    return true;
                }
                else
                    finish();
            }
            catch(Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
