/*
 * Loads one child record, looked up by the id in the "child" intent extra, into an edit form and
 * writes the changes back through the same DAO. Gender comes from a single-choice dialog, birth
 * date from a date picker, and the photo from a gallery pick with crop extras, written to a cache
 * file. The pending edits are held in mGender, mBirthDate, mPicture and calendar. initEditTexts
 * seeds them, the dialogs and onActivityResult replace them, and the validate handler copies them
 * into the record before saving. Guest users get a restriction popup instead of a save.
 */
package com.zaldelin.tucky.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.models.dao.ChildInformationDao;
import com.zaldelin.tucky.models.enums.Gender;
import com.zaldelin.tucky.utils.GaTracker;
import com.zaldelin.tucky.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UpdateChildActivity extends AppCompatActivity {
    private static final String EXTRA_CHILD_ID = "com.zaldelin.tucky.EXTRA_CHILD_ID";
    private static final String BROADCAST_UPDATE_CHILD = "com.zaldelin.tucky.BROADCAST_UPDATE_CHILD";
    /**
     * The picked and cropped image is written to a file with this name in the external cache
     * directory, and the same file is reused for each pick.
     */
    private static final String TEMPORARY_IMAGE_FILENAME = "temporary_image.jpeg";

    /**
     * Base64 JPEG of the child's photo, with an empty string meaning no photo. It keeps the stored
     * value until a pick decodes successfully.
     */
    private String mPicture;
    private Date mBirthDate;
    private Gender mGender;
    private ChildInformation mChildInformation;
    private EditText ui_edit_child_firstname = null;
    private EditText ui_edit_child_lastname = null;
    private EditText ui_edit_child_civility = null;
    private EditText ui_edit_child_dateofbirth = null;
    private EditText ui_edit_child_weight = null;
    private EditText ui_edit_child_size = null;
    private EditText ui_edit_child_feveralert = null;
    private Button ui_btn_edit_validate = null;
    private ImageView ui_img_new_child = null;
    /**
     * Row index chosen in the gender dialog, where 0 is boy and 1 is girl. choiceMF resets it to
     * -1 each time the dialog opens.
     */
    private int chosenGender = 1;
    private ChildInformationDao mChildInformationDao;
    private DateFormat mediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Seeded with the stored birth date so the date picker opens on it. It then keeps the last
     * picked date, including its time of day.
     */
    private Calendar calendar = Calendar.getInstance();
    private static final int PICK_PHOTO_FOR_AVATAR = 0;
    private File mTemporaryFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newchild);

        mTemporaryFile = new File(getExternalCacheDir(), TEMPORARY_IMAGE_FILENAME);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GaTracker.getInstance().setScreen("edit_child");
    }

    public void initView() {
        //Get the Extra Info from parent activity
        String childId = getIntent().getStringExtra("child");
        // The DAO is kept in a field because the validate handler saves through the same instance
        // that loaded the record.
        mChildInformationDao = AppDatabase.getInstance(getApplicationContext())
                .childInformationDao();
        mChildInformation = mChildInformationDao.get(childId);

        // Initialise toolbar
        Tools tools = new Tools();
        tools.setupActrionBar(this, getResources()
                .getString(R.string.edit_child_title) + " " + mChildInformation.getFirstName(), true);

        ui_edit_child_firstname = (EditText) findViewById(R.id.ui_edit_child_firstname);
        ui_edit_child_lastname = (EditText) findViewById(R.id.ui_edit_child_lastname);
        ui_edit_child_civility = (EditText) findViewById(R.id.ui_edit_child_civility);
        // TYPE_NULL keeps the soft keyboard away, so this field changes only through the gender
        // dialog opened on focus.
        ui_edit_child_civility.setInputType(InputType.TYPE_NULL);
        ui_edit_child_dateofbirth = (EditText) findViewById(R.id.ui_edit_child_dateofbirth);
        ui_edit_child_dateofbirth.setInputType(InputType.TYPE_NULL);
        ui_edit_child_weight = (EditText) findViewById(R.id.ui_edit_child_weight);
        ui_edit_child_size = (EditText) findViewById(R.id.ui_edit_child_size);
        ui_edit_child_feveralert = (EditText) findViewById(R.id.ui_edit_child_feveralert);
        ui_btn_edit_validate = (Button) findViewById(R.id.ui_btn_edit_validate);
        ui_img_new_child = (ImageView) findViewById(R.id.ui_img_new_child);

        // Must run after the findViewById calls because it writes into those views. It also sets
        // mGender, mBirthDate, mPicture and calendar, which the save handler and the date picker
        // read.
        initEditTexts(mChildInformation);

        ui_edit_child_civility.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus only triggers the dialog on a gain, and both dialog exits clear the focus,
                // so tapping the field again reopens it.
                if (hasFocus) {
                    choiceMF();
                }
            }
        });

        ui_edit_child_dateofbirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    datePicker();
                }
            }
        });

        ui_img_new_child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });

        ui_btn_edit_validate.setText(getResources().getString(R.string.edit_child_edit));
        ui_btn_edit_validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guest check comes before any field is read, so guests never reach the save.
                if(User.getInstance().isGuest()) {
                    showDemoModeRestrictionPopup();
                } else {
                    String firstname = ui_edit_child_firstname.getText().toString();
                    String lastname = ui_edit_child_lastname.getText().toString();
                    // Blank or non-numeric weight and size fall back to 0, which initEditTexts
                    // shows as an empty field. Float.valueOf only accepts "." as the decimal mark,
                    // so "3,5" is saved as 0.
                    float weight = 0;
                    try {
                        weight = Float.valueOf(ui_edit_child_weight.getText().toString());
                    } catch (NumberFormatException ignored) {
                    }

                    int size = 0;
                    try {
                        size = Integer.valueOf(ui_edit_child_size.getText().toString());
                    } catch (NumberFormatException ignored) {
                    }

                    // The fever alert falls back to 38.4 when the field is blank or can't be
                    // parsed.
                    float alertTemperature = 38.4F;
                    try {
                        alertTemperature = Float.valueOf(ui_edit_child_feveralert.getText().toString());
                    } catch (NumberFormatException ignored) {
                    }

                    // The first name is the only required field, and an empty last name is saved
                    // as is.
                    if (firstname.equals("")) {
                        showPopup(getString(R.string.create_child_error_message));
                    } else {
                        mChildInformation.setFirstName(firstname);
                        mChildInformation.setLastName(lastname);
                        mChildInformation.setGender(mGender);
                        mChildInformation.setBirthDate(mBirthDate);
                        mChildInformation.setWeight(weight);
                        mChildInformation.setSize(size);
                        mChildInformation.setFeverAlertTemperature(alertTemperature);
                        mChildInformation.setPicture(mPicture);
                        // The sent flag is reset and the record's date is set to now on every
                        // save, even if nothing changed.
                        mChildInformation.setSent(false);
                        mChildInformation.setDate(new Date());

                        // Save it in DB
                        mChildInformationDao.save(mChildInformation);
                        // After the save, the child id is passed to the controller and
                        // onBackPressed closes the screen.
                        AppController.getInstance().signalDataUpdateFor(childId);

                        onBackPressed();
                    }
                }
            }
        });

        // Hide keyboard when touch something else
        findViewById(R.id.ui_view_touchInterceptor).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                // Returning false leaves the touch unconsumed, so views under the interceptor
                // still receive it.
                return false;
            }
        });
    }

    public void initEditTexts(ChildInformation childInformation) {
        // Init firstname
        ui_edit_child_firstname.setText(childInformation.getFirstName());

        // Init lastname
        ui_edit_child_lastname.setText(childInformation.getLastName());

        // Init gender
        mGender = childInformation.getGender();
        // A gender other than BOY or GIRL leaves the field with whatever the layout gives it.
        if (mGender == Gender.BOY)
            ui_edit_child_civility.setText(getResources().getString(R.string.create_child_boy));
        else if (mGender == Gender.GIRL)
            ui_edit_child_civility.setText(getResources().getString(R.string.create_child_girl));

        // Init birth date
        mBirthDate = childInformation.getBirthDate();
        ui_edit_child_dateofbirth.setText(mediumDateFormat.format(mBirthDate));
        // The calendar is seeded here so the first date picker starts on the stored birth date.
        calendar.setTime(mBirthDate);

        // Init size
        int size = childInformation.getSize();
        // A size of 0 counts as unset and leaves the field empty.
        if (size != 0)
            ui_edit_child_size.setText(String.format(Locale.getDefault(), "%d", size));

        // Init weight
        float weight = childInformation.getWeight();
        // Locale.UK forces a "." decimal mark so the text parses back with Float.valueOf. For
        // example, 3.24 shows as "3.2", and saving without editing stores 3.2.
        if (weight != 0)
            ui_edit_child_weight.setText(String.format(Locale.UK, "%.1f", weight));

        // Init alert temperature for fever
        ui_edit_child_feveralert.setText(String.format(Locale.UK, "%.1f", childInformation.getFeverAlertTemperature()));

        // Init picture
        mPicture = childInformation.getPicture();
        // The stored picture is base64 and is decoded into a bitmap only for the preview. mPicture
        // itself stays a string.
        if (!mPicture.equals("")) {
            byte[] decoded = Base64.decode(mPicture, Base64.NO_WRAP);
            Bitmap picture = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
            ui_img_new_child.setImageBitmap(picture);
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from.
        if (v == null) {
            return;
        }
        // Clearing focus first means the civility and date fields fire their focus listeners again
        // on the next tap.
        v.clearFocus();
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void choiceMF() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.create_child_gender));
        final CharSequence[] genders = new CharSequence[]
                {
                        getResources().getString(R.string.create_child_boy),
                        getResources().getString(R.string.create_child_girl)
                };
        // Resetting to -1 means pressing OK without choosing a row matches neither case, so the
        // current gender is kept.
        chosenGender = -1;
        // which follows the array order, so 0 is boy and 1 is girl, matching the switch below.
        builder.setSingleChoiceItems(genders, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chosenGender = which;
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (chosenGender) {
                    case 0:
                        mGender = Gender.BOY;
                        ui_edit_child_civility.setText(getResources().getString(R.string.create_child_boy));
                        break;
                    case 1:
                        mGender = Gender.GIRL;
                        ui_edit_child_civility.setText(getResources().getString(R.string.create_child_girl));
                        break;
                }
                ui_edit_child_civility.clearFocus();
            }
        });
        // Dismissing by back or an outside tap changes nothing except clearing focus.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ui_edit_child_civility.clearFocus();
            }
        });

        builder.show();
    }

    public void datePicker() {
        // The picker starts from calendar, which holds the stored birth date at first and the last
        // picked date after that.
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);


        DatePickerDialog datepick = new DatePickerDialog(this, 0, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // month is zero-based, so March arrives as 2. set() leaves the hour and minute
                // fields as they were.
                calendar.set(year, month, day);
                mBirthDate = calendar.getTime();
                ui_edit_child_dateofbirth.setText(mediumDateFormat.format(calendar.getTime()));
                ui_edit_child_dateofbirth.clearFocus();
            }
        }, mYear, mMonth, mDay);
        // A cancelled picker clears the focus too, so a later tap opens it again.
        datepick.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ui_edit_child_dateofbirth.clearFocus();
            }
        });

        datepick.show();

    }

    /* Convert a Bitmap image to base64 string */
    public String convertToBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is stored as JPEG at quality 40. Base64.DEFAULT inserts line breaks, unlike
        // the NO_WRAP flag used when decoding.
        image.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Open a dialog to choose an image from the Android image gallery.
     */
    public void pickImage() {
        try {
            // createNewFile returns false when the file already exists. An IOException is only
            // printed and the picker is launched anyway.
            mTemporaryFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");

        // These extras ask the picking app for a square 200x200 crop written as JPEG to the temp
        // file's Uri. Only apps that read these extras apply them.
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);

        intent.putExtra("output", Uri.fromFile(mTemporaryFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        startActivityForResult(intent, PICK_PHOTO_FOR_AVATAR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any other result, such as a cancel, leaves the photo and the preview unchanged.
        if (requestCode == PICK_PHOTO_FOR_AVATAR && resultCode == Activity.RESULT_OK) {
            // The image is read from the temp file, not from the returned intent, and the file is
            // deleted right after. If nothing decodes, the result is null and the old photo stays.
            Bitmap cropedImage = BitmapFactory.decodeFile(mTemporaryFile.getAbsolutePath());
            mTemporaryFile.delete();

            if (cropedImage != null) {
                ui_img_new_child.setImageBitmap(cropedImage);
                // The preview shows the uncompressed bitmap, while mPicture holds the quality-40
                // JPEG that is saved.
                mPicture = convertToBase64(cropedImage);
            }
        }
    }

    private void showPopup(String msg) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        // The only button just dismisses the dialog, and the caller keeps the form as it was.
        alertbox.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertbox.setMessage(msg);
        AlertDialog dialog = alertbox.create();
        dialog.show();
    }

    private void showDemoModeRestrictionPopup() {
        // The negative button has no listener, so it only dismisses the dialog. The positive
        // button logs the user out through the app controller.
        new AlertDialog.Builder(this)
                .setTitle(R.string.demo_mode_restriction_title)
                .setMessage(R.string.demo_mode_restriction_child_edition)
                .setNegativeButton(R.string.demo_mode_restriction_back, null)
                .setPositiveButton(R.string.demo_mode_restriction_logout, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppController.getInstance().logOut();
                    }
                })
                .create()
                .show();
    }
}
