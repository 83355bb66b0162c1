/*
 * Static and instance helpers for Android screens: toolbar setup, keyboard hiding and a calendar
 * height rule, plus age, duration and day arithmetic, SHA-256 and MD5 hex digests, and lookups
 * over the device list read through ManageDevicePreference. Most methods stand alone and read only
 * their arguments. The instance methods share one parser for "yyyy-MM-dd'T'HH:mm:ss" timestamps,
 * used by the string form of minutesDiff. Keyboard hiding works in two steps: setupUIkeyboard
 * attaches touch listeners down a view tree, and each touch calls hideSoftKeyboard.
 */
package com.zaldelin.tucky.utils;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.Device;
import com.zaldelin.tucky.models.event.Temperature;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Tools {

    public static final String TAG = "Tools";
    /**
     * Parser for the timestamp strings given to the string overload of minutesDiff.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public void setupActrionBar(final Activity activity, String title, Boolean button) {
        // Set Top Bar
        Toolbar tBar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (button && tBar != null) {

            // The back icon and zero content insets are applied only when a button is requested
            // and the toolbar was found.
            tBar.setNavigationIcon(activity.getResources().getDrawable(R.drawable.back_btn2));
            tBar.setContentInsetsAbsolute(0, 0);
        }
        ((AppCompatActivity) activity).setSupportActionBar(tBar);

        // The title goes into a TextView inside the toolbar, so the action bar's own title is
        // switched off further down.
        TextView tTitle = ((TextView)tBar.findViewById(R.id.toolbar_title));
        tTitle.setText(title);

        // Tapping the navigation icon behaves like the system back key.
        tBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) activity).onBackPressed();
            }
        });

        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        bar.setDisplayShowTitleEnabled(false);

        // Both the up arrow and home-button clicks follow the flag, so passing false removes any
        // arrow a previous call turned on.
        if (button) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        } else {
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setHomeButtonEnabled(false);
        }
    }

    /**
     * Age in 30-day months.
     */
    public static int calculateAge(Date birthDate) {
        Date now = new Date();
        // Integer division truncates, so a gap of 45 days returns 1 and a gap of 29 days returns
        // 0.
        long time =  (now.getTime()-birthDate.getTime())/(((1000L * 60 * 60) * 24) * 30);
        return (int) time;
    }

    public String getAge(String bDate){

        Integer ageInt = 0;

        try {

            Date birthDate = new SimpleDateFormat("yyyy-MM-dd", Locale.FRENCH).parse(bDate);
            Calendar dob = Calendar.getInstance();
            Calendar today = Calendar.getInstance();
            // Date.getYear counts from 1900, so 1900 is added back before the year goes into the
            // Calendar.
            dob.set(birthDate.getYear() + 1900, birthDate.getMonth(), birthDate.getDate());

            Integer year = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
            Integer month = today.get(Calendar.MONTH) - dob.get(Calendar.MONTH);
            Integer day = today.get(Calendar.DAY_OF_YEAR);

            // If this year's birthday has not come yet, a year is taken off and the month gap is
            // wrapped into 0 to 11. Born 2020-09-10 with today 2024-03-05: year 4, month 2 - 8 =
            // -6, and day 65 is before day 254, so the result is "3 ans 6 mois ".
            if (day < dob.get(Calendar.DAY_OF_YEAR)) {

                year--;
                month = (month + 12) % 12;
            }
            ageInt = year;
            return ageInt.toString() + " ans " + month + " mois ";

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A date that does not parse as yyyy-MM-dd yields an empty string.
        return "";
    }

    public static String sha256(String s){
        try{
            byte[] data  = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            // Each byte is masked to 0 to 255 and padded to two hex digits, so 0x0A becomes "0a"
            // and the result is always 64 lowercase characters.
            for(int i=0;i<data.length;i++)
            {
                String hex=Integer.toHexString(data[i] & 0xff);
                if(hex.length()==1)
                {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        }
        catch(Exception e){
            // Checked failures, such as an unknown algorithm or encoding, come out as unchecked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            // The string is encoded with the platform's default charset, unlike sha256, which uses
            // UTF-8.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Signum 1 reads the bytes as a positive number; toString(16) drops leading zeros, so
            // the loop below pads back to 32 digits.
            BigInteger number = new BigInteger(1, messageDigest);
            String md5 = number.toString(16);

            while (md5.length() < 32)
                md5 = "0" + md5;
            return md5;
        } catch (NoSuchAlgorithmException e) {
            // Null is returned if MD5 is not available.
            return null;
        }
    }

    public Boolean checkIfCurrentChild(Activity a, BluetoothDevice device, String user) {
        ManageDevicePreference devices = new ManageDevicePreference();
        ArrayList<Device> mDeviceArrayList = new ArrayList<>();
        mDeviceArrayList.addAll(devices.getDevices(a));
        Boolean find = false;
        for (int i = 0; i < mDeviceArrayList.size(); i++) {
            // A match needs both the Bluetooth address and the user id; the scan goes on after a
            // hit, but the result stays true.
            if ((mDeviceArrayList.get(i).getIdentifier().equals(device.getAddress())) &&
                    (mDeviceArrayList.get(i).getUserId().equals(user))) {
                find = true;
            }
        }

        return find;
    }

    public int getCurrentDeviceStatus(Activity a, String user) {
        ManageDevicePreference devices = new ManageDevicePreference();
        int status = 0;
        for (int i = 0 ; i < devices.getDevices(a).size(); i++) {
            // When several devices belong to the user, the status of the last one in the list is
            // returned; with no match it stays 0.
            if(devices.getDevices(a).get(i).getUserId().equals(user)) {
               status = devices.getDevices(a).get(i).getStatus();
            }
        }

        return status;
    }

    public float getLastMaxTemperature(List<Temperature> temperatureList) {
        // Starting at 0 means an empty list, or one with only negative values, returns 0.
        float max = 0;
        if (temperatureList.size() > 0) {
            for (Temperature temp : temperatureList) {
                max = Math.max(max, temp.getValue());
            }
        }
        return max;
    }

    public static void setupUIkeyboard(View view, final Activity activity) {
        // Edit fields get no listener, so touching one still opens the keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Tools.hideSoftKeyboard(activity);
                    // Returning false leaves the touch unconsumed, so the view's usual handling
                    // still runs.
                    return false;
                }

            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                // The recursion reaches every descendant of a ViewGroup, so calling this on a root
                // view covers the whole screen.
                setupUIkeyboard(innerView, activity);
            }
        }
    }
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        // The window token comes from the focused view; with nothing focused the keyboard is left
        // alone.
        if (focus != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    focus.getWindowToken(), 0);
        }
    }

    public static void setupHeightCalandar(LinearLayout calendar) {
        // The cast requires the calendar's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) calendar.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            // Below API 23 the height is a fixed 650 pixels rather than wrap-content.
            params.height = 650;
        }
        calendar.setLayoutParams(params);
    }

    public int minutesDiff(String startTime, String endTime) {

        Date start = null;
        Date end = null;

        try {

            end = dateFormat.parse(endTime);
            start = dateFormat.parse(startTime);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        long difference = end.getTime() - start.getTime();

        return  (int) (difference / 60000);
    }

    public boolean isSameDay(Date d1, Date d2) {
        Calendar calendar1 = Calendar.getInstance(TimeZone.getTimeZone("+0000"));
        Calendar calendar2 = Calendar.getInstance(TimeZone.getTimeZone("+0000"));

        calendar1.setTime(d1);
        calendar2.setTime(d2);

        // Two dates count as the same day when their year and day-of-year match in the calendar
        // zone used here.
        return calendar1.get(Calendar.YEAR) == calendar2.get(calendar1.YEAR) &&
                calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    public static int minutesDiff(Date d1, Date d2) {
        // Argument order does not matter because the gap is taken as an absolute value. The result
        // is whole minutes rounded down, so 119,999 ms gives 1.
        return  (int) (Math.abs(d1.getTime() - d2.getTime()) / (60*1000));
    }

    public static int secondsDiff(Date d1, Date d2) {
        // The gap is absolute and truncated to whole seconds, so 1,999 ms gives 1.
        return (int) (Math.abs(d1.getTime() - d2.getTime()) / 1000);
    }
}
