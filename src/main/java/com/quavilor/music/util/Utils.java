/*
 * Static helpers for the app's screens and device features: parsing a JSON reply, checking for a
 * running service, sharing text, formatting durations, a rotate-then-bounce animation, reading and
 * validating EditText input with red error text, unit conversions, picking a random index, reading
 * phone contacts, assigning ringtones through MediaStore, applying a theme and opening a Play
 * Store page. The methods stand apart from one another, except that isValidEmail backs
 * getValidEmail. The only shared state is the interpolators built once at class load, two of which
 * animateRotateScale reuses.
 */
package com.quavilor.music.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quavilor.music.R;
import com.quavilor.music.model.ItemRef;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    /**
     * A tension of 4 makes the scale swing further past its end value than the default of 2 before
     * settling.
     */
    private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4F);

    public static String extractData(String response) throws JSONException {
        // Malformed JSON throws JSONException here; a missing "data" key does not throw, since
        // optString then returns an empty string.
        JSONObject object = new JSONObject(response);
        return object.optString("data");
    }

    public static boolean isServiceRunning(Context context, String serviceName) {
        boolean serviceRunning = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for up to Integer.MAX_VALUE entries so the list is not cut short by the limit.
        List<ActivityManager.RunningServiceInfo> l = am.getRunningServices(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();

        while (i.hasNext()) {
            ActivityManager.RunningServiceInfo runningServiceInfo = i.next();

            // Compares the full class name ignoring case, so serviceName must be the fully
            // qualified name. The loop checks every entry and returns false when none match.
            if (runningServiceInfo.service.getClassName().equalsIgnoreCase(serviceName)) {
                serviceRunning = true;
            }
        }

        return serviceRunning;
    }

    public static void shareText(Context context, String shareSubject, String shareText) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
        // Wrapping the intent in a chooser titled "Share via" lets the user pick the target app
        // each time.
        context.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }


    /**
     * Hours appear only when non-zero, while minutes and seconds are always two digits. For
     * example, 3725 gives 1 hour, remainder 125, 2 minutes and 5 seconds, so "01:02:05"; 65 gives
     * "01:05"; 0 gives "00:00".
     */
    public static String formatTime(int secondsToFormat) {
        String strTime = "";
        int hours = secondsToFormat / 3600;
        int remainder = secondsToFormat % 3600;
        int minutes = remainder / 60;
        int seconds = remainder % 60;
        if (hours > 0) {
            strTime += (hours < 10 ? "0" + hours + ":" : hours + ":");
        }
        if (minutes > 0) {
            strTime += (minutes < 10 ? "0" + minutes + ":" : minutes + ":");
        } else {
            // Zero minutes still prints "00:", so the result always has a minutes field.
            strTime += "00:";
        }
        strTime += (seconds < 10 ? "0" + seconds : seconds + "");

        return strTime;
    }


    public static void animateRotateScale(View targetView) {
        AnimatorSet animatorSet = new AnimatorSet();
        //rotation
        ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(targetView, "rotation", 0f, 360f);
        rotationAnim.setDuration(300);
        rotationAnim.setInterpolator(accelerateInterpolator);
        //scaling
        ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(targetView, "scaleX", 0.2f, 1f);
        bounceAnimX.setDuration(300);
        bounceAnimX.setInterpolator(overshootInterpolator);
        ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(targetView, "scaleY", 0.2f, 1f);
        bounceAnimY.setDuration(300);
        bounceAnimY.setInterpolator(overshootInterpolator);
        bounceAnimY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        // The 300 ms rotation runs first, then the X and Y scales grow from 0.2 to 1 together for
        // another 300 ms, 600 ms in all.
        animatorSet.play(bounceAnimX).with(bounceAnimY).after(rotationAnim);
        animatorSet.start();
    }

    /**
     * Returns 0 for empty text and for anything Integer.parseInt rejects, such as "12a" or a value
     * above Integer.MAX_VALUE.
     */
    public static int parseIntText(EditText editText) {
        String value = editText.getText().toString();
        int parsedValue = 0;
        if (value != null && !value.equals("")) {
            try {
                parsedValue = Integer.parseInt(value);
            } catch (Exception e) {
            }
        }
        return parsedValue;
    }

    public static int dpToPx(Context c, int dp) {
        // Scales dp by the display density and rounds, so 16 dp at a density of 2.0 gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                c.getResources().getDisplayMetrics()));
    }

    public static int getScreenWidth(Activity activity) {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    public static float pxToDp(float px, Context context) {
        // Divides by densityDpi over 160, the baseline density; at 480 dpi the factor is 3, so 90
        // px gives 30 dp. The result is not rounded.
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static void hideKeyboard(Context context, SearchView searchView) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    /**
     * Draws from 0 to listSize - 1 until the draw differs from exceptValue; with listSize 3 and
     * exceptValue 2 it returns 0 or 1. Sizes of 0 or 1 return 0 at once, and an exceptValue
     * outside the range accepts the first draw.
     */
    public static int randomIndexExcluding(int exceptValue, int listSize) {
        if (listSize <= 1) {
            return 0;
        }
        int copyOfRandomIndexValue = -1;
        do {
            copyOfRandomIndexValue = new Random().nextInt(listSize);
        }
        while (copyOfRandomIndexValue == exceptValue);
        return copyOfRandomIndexValue;
    }

    public static String getRequiredText(Context context, EditText editText) throws NumberFormatException {
        String value = null;
        // Empty text sets a red error and returns null; any other text, whitespace included,
        // clears the error and is returned.
        if (editText.getText().toString().length() <= 0) {
            editText.setError(Html.fromHtml("<font color='red'>" + context.getString(R.string.can_not_be_null) + "</font>"));
        } else {
            editText.setError(null);
            value = editText.getText().toString();
        }
        return value;
    }

    /**
     * Unlike getRequiredText, empty input returns null without setting an error; non-empty input
     * clears any error.
     */
    public static String getNonEmptyText(Context context, EditText editText) throws NumberFormatException {
        String value = null;
        if (editText.getText().toString().length() > 0) {
            editText.setError(null);
            value = editText.getText().toString();
        }
        return value;
    }

    public static String getValidEmail(Context context, EditText editText) {
        String value = null;
        if (editText.getText().toString() != null) {
            // An invalid address gets a red error and returns null; a valid one clears the error
            // and is returned as typed.
            if (!isValidEmail(editText.getText().toString())) {
                editText.setError(Html.fromHtml("<font color='red'>" + context.getString(R.string.check_email) + "</font>"));
            } else {
                editText.setError(null);
                value = editText.getText().toString();
            }
        }
        return value;
    }

    static boolean isValidEmail(CharSequence target) {
        // The whole string must match, so surrounding spaces make it invalid.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static void showError(EditText editText, String message) {
        // The message is placed inside the font tag as is, so any markup in it is rendered as
        // HTML.
        editText.setError(Html.fromHtml("<font color='red'>" + message + "</font>"));
    }

    public static ArrayList<ItemRef> getContacts(Context context) {
        ArrayList<ItemRef> contactsList = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        // A null projection returns every column, and rows come sorted by display name.
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME);
        if (cursor != null) {
            // the cursor starts before the first row
            while (cursor.moveToNext()) {
                String name = "";
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                // Only contacts with HAS_PHONE_NUMBER equal to "1" are kept, and the _ID string is
                // parsed as an int for itemId.
                if (hasPhoneNumber != null && hasPhoneNumber.equals("1")) {
                    ItemRef contact = new ItemRef();
                    contact.itemId = Integer.parseInt(id);
                    contact.itemName = name;
                    contactsList.add(contact);
                }
            }
            // The cursor is closed once the loop ends; a null cursor yields an empty list.
            cursor.close();
        }
        return contactsList;
    }

    /**
     * Registers the audio file with MediaStore, then stores the new row's URI as the contact's
     * custom ringtone. Any exception, including a null URI back from insert, is printed and turns
     * the result into false.
     */
    public static boolean setContactRingtone(Context context, String audioPath, int contactId) {
        boolean successStatus = true;
        try {
            File newRingFile = new File(audioPath);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, newRingFile.getAbsolutePath());
            Uri ringtones = MediaStore.Audio.Media.getContentUriForPath(newRingFile.getAbsolutePath());
            Uri uri = context.getContentResolver().insert(ringtones, values);
            // Builds the contact's URI by appending contactId to the contacts table URI.
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            ContentValues contactValues = new ContentValues();
            contactValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString());
            context.getContentResolver().update(contactUri, contactValues, null, null);
        } catch (Exception e) {
            successStatus = false;
            e.printStackTrace();
        }
        return successStatus;
    }

    public static boolean setDefaultRingtone(Context context, String audioPath) {
        boolean successStatus = true;
        try {
            File mFile = new File(audioPath);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, mFile.getAbsolutePath());
            // Chooses the audio table to insert into from the file's path.
            Uri ringtones = MediaStore.Audio.Media.getContentUriForPath(mFile.getAbsolutePath());
            Uri newUri = context.getContentResolver().insert(ringtones, values);
            // The URI returned by insert becomes the default phone ringtone; any exception is
            // printed and returns false.
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
        } catch (Exception e) {
            successStatus = false;
            e.printStackTrace();
        }
        return successStatus;
    }

    public static void applyTheme(Context context, int themeSelected) {
        // Indices 0 to 9 map to AppTheme through AppTheme10, so 4 picks AppTheme5; any other value
        // falls back to AppTheme. setTheme only affects views inflated after the call.
        switch (themeSelected) {
            case 0:
                context.setTheme(R.style.AppTheme);
                break;
            case 1:
                context.setTheme(R.style.AppTheme2);
                break;
            case 2:
                context.setTheme(R.style.AppTheme3);
                break;
            case 3:
                context.setTheme(R.style.AppTheme4);
                break;
            case 4:
                context.setTheme(R.style.AppTheme5);
                break;
            case 5:
                context.setTheme(R.style.AppTheme6);
                break;
            case 6:
                context.setTheme(R.style.AppTheme7);
                break;
            case 7:
                context.setTheme(R.style.AppTheme8);
                break;
            case 8:
                context.setTheme(R.style.AppTheme9);
                break;
            case 9:
                context.setTheme(R.style.AppTheme10);
                break;

            default:
                context.setTheme(R.style.AppTheme);
                break;
        }

    }

    public static void openInPlayStore(Context context, String packageName) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + packageName));
            // NEW_TASK lets the intent start from a context that is not an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

        } catch (ActivityNotFoundException e) {
            // When no app handles the market scheme, the same package page opens as a web URL
            // instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
