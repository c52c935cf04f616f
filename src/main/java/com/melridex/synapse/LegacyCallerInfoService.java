/*
 * Shows a draggable caller or callee card as an overlay window, driven by start intents. Each
 * onStartCommand reads name, division, number, photo, direction and an optional Person from the
 * extras. showPopup then inflates the card on first use, fills or updates its fields, and attaches
 * it to the WindowManager at a position restored from the contacts settings. The view and the last
 * Person stay in fields between starts, so later intents can add a photo or number to a card
 * already inflated. The close button or onDestroy detach the card.
 */
package com.melridex.synapse;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Utilities.ImageUtils;

import app.audio.SnailPhoneManager;

public class LegacyCallerInfoService extends Service {
    public final static String LOGTAG = "LegacyCallerInfoService";

    /**
     * Set in onCreate, which runs before any onStartCommand, so showPopup and removePopup can rely
     * on it.
     */
    private WindowManager windowManager;
    /**
     * Non-null while a card is inflated; the close button resets it, so the next start inflates a
     * fresh card.
     */
    private View mPopupView = null;
    /**
     * Last Person received; intents without one keep it, and it gates the partial updates in
     * showPopup and the info button.
     */
    private Person mPerson = null;

    /**
     * Detaches only a card that is still attached; the field is cleared only when removal
     * succeeds, and a failure is just printed.
     */
    private void removePopup() {
        if(mPopupView != null && mPopupView.isAttachedToWindow()) {
            try {
                windowManager.removeView(mPopupView);
                mPopupView = null;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns START_NOT_STICKY on every path. With a name it fills every field and goes on to the
     * window setup; without one it only edits the card that exists at that point, and goes on to
     * attach it only when no Person is known.
     */
    private int showPopup(String caller_name, String caller_div_name, String caller_phone_number, byte[] smallImage, boolean is_incoming_call) {
        // An incoming call with no name never creates a card; an outgoing one does, with only its
        // title set so far.
        if(mPopupView == null && (caller_name != null || !is_incoming_call)) {
            mPopupView = LayoutInflater.from(this).inflate(R.layout.legacy_caller_info_popup, null);
            if (mPopupView != null) {
                TextView tvTitle = (TextView) mPopupView.findViewById(R.id.legacy_caller_tvTitle);
                if (is_incoming_call) {
                    tvTitle.setText(getString(R.string.alert_title_caller_info_popup));
                } else {
                    tvTitle.setText(getString(R.string.alert_title_callee_info_popup));
                }

                tvTitle.setVisibility(View.VISIBLE);

                // From Android 15 (API 35) the card is drawn with a software layer rather than
                // hardware acceleration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    mPopupView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
        }

        if (caller_name != null) {
            ((TextView) mPopupView.findViewById(R.id.legacy_caller_name)).setText(caller_name);

            if (caller_div_name != null) {
                TextView tvDivName = (TextView) mPopupView.findViewById(R.id.legacy_caller_divname);
                tvDivName.setText(caller_div_name);
                tvDivName.setVisibility(View.VISIBLE);
            }

            if (caller_phone_number != null) {
                TextView tvPhoneNum = (TextView) mPopupView.findViewById(R.id.legacy_caller_phonenumber);
                tvPhoneNum.setText(caller_phone_number);
                tvPhoneNum.setVisibility(View.VISIBLE);
            }

            // Falls back to the thumb_profile drawable when no photo bytes came, then rounds the
            // corners with a 24 dp radius converted to pixels.
            Bitmap bitmap = (smallImage == null) ? ImageUtils.decodeResource(getResources(), R.drawable.thumb_profile) :
                    ImageUtils.decodeByteArray(smallImage);
            bitmap = ImageUtils.createRoundedCornerBitmap(bitmap, ImageUtils.dpToPx(getResources(), 24.0f), 1);
            ImageView smallPic = mPopupView.findViewById(R.id.legacy_caller_ivSmallImage);
            smallPic.setImageBitmap(bitmap);
            smallPic.setVisibility(View.VISIBLE);

            if (caller_phone_number != null) {
                TextView tvPhoneNum = (TextView) mPopupView.findViewById(R.id.legacy_caller_phonenumber);
                tvPhoneNum.setText(caller_phone_number);
                tvPhoneNum.setVisibility(View.VISIBLE);
            }
        }
        else {
            // No name: only update the image or the number of the popup already shown
            if (mPopupView == null)
                return START_NOT_STICKY;

            // With a known Person a photo alone just swaps the image and returns without touching
            // the window.
            if (mPerson != null && smallImage != null) {
                Bitmap bitmap = ImageUtils.decodeByteArray(smallImage);
                bitmap = ImageUtils.createRoundedCornerBitmap(bitmap, ImageUtils.dpToPx(getResources(), 24.0f), 1);

                ImageView smallPic = mPopupView.findViewById(R.id.legacy_caller_ivSmallImage);
                smallPic.setImageBitmap(bitmap);
                smallPic.setVisibility(View.VISIBLE);

                return START_NOT_STICKY;
            }
            else {
                if (caller_phone_number == null)
                    return START_NOT_STICKY;

                TextView tvPhoneNum = (TextView) mPopupView.findViewById(R.id.legacy_caller_phonenumber);
                tvPhoneNum.setText(caller_phone_number);
                tvPhoneNum.setVisibility(View.VISIBLE);

                // Known Person: the number is updated in place; with none, execution continues to
                // attach the window.
                if (mPerson != null)
                    return START_NOT_STICKY;
            }
        }

        int layout_type;
        // Android 8.0 (API 26) and later require TYPE_APPLICATION_OVERLAY for app overlays;
        // earlier releases use TYPE_SYSTEM_ALERT.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            layout_type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            layout_type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        // Not focusable and not touch modal, so keys and touches outside the card reach whatever
        // is beneath; the lock-screen flags let it appear over the keyguard and turn the screen
        // on.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layout_type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        // The saved position is packed as (x << 16) + y
        String pos = SnailPhoneManager.getInstance().config.getAppSettingsParser().getString("contacts", "li_call_info_popup_pos");
        // Example: x=3, y=100 is stored as "196708" (3*65536+100). y reads back unchanged only
        // within -32768..32767.
        if(pos != null) {
            // Negative y survives too: x=2, y=-5 is stored as 131067; the short cast gives -5, and
            // (131067 + 5) >> 16 gives 2.
            int paire = Integer.parseInt(pos);

            params.y = (short) paire;
            params.x = (paire - params.y) >> 16;
        }
        else
            params.y = 1000;

        ImageButton btnClose = mPopupView.findViewById(R.id.legacy_caller_btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both fields means the next intent inflates a new card and must bring a
                // Person again for the info button.
                windowManager.removeView(mPopupView);

                mPopupView = null;
                mPerson = null;
            }
        });

        ImageButton btnCallerInfo = mPopupView.findViewById(R.id.legacy_caller_btnInfo);
        btnCallerInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOGTAG, ">> [LegacyCDallerInfoService showPopup] btnCallerInfo is clicked. >>>>>>>>>>>  SynapseApp.startContactInfoActivity");
                // Ignores the tap until some intent has supplied a Person.
                if(mPerson == null)
                    return;

                SynapseApp.startContactInfoActivity(MainActivity.getInstance(), mPerson, false, null);
            }
        });

        mPopupView.setOnTouchListener(new View.OnTouchListener() {
            // Window position and raw touch point captured at ACTION_DOWN; each move is measured
            // from them, not from the previous move.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        // Returning true on ACTION_DOWN keeps the following MOVE events coming to
                        // this listener.
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        // Example: start at x=0, y=1000 with the touch at (200, 500); a move to
                        // (230, 450) gives x=30, y=950, stored as 30*65536+950 = 1967030.
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        windowManager.updateViewLayout(v, params);

                        // Save the new position in the app settings
                        String value = Integer.toString((params.x << 16) + params.y);
                        // Written on every move event, not only when the drag ends.
                        SnailPhoneManager.getInstance().config.getAppSettingsWriter().setString("contacts", "li_call_info_popup_pos", value);

                        return true;

                    default:
                        return false;
                }
            }
        });

        try {
            // A failed addView is only printed; the card stays detached while mPopupView still
            // holds it.
            windowManager.addView(mPopupView, params);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Detaches the card first so the overlay does not outlive the service.
        removePopup();

        super.onDestroy();

        if(mPopupView != null && mPopupView.isAttachedToWindow())
            windowManager.removeView(mPopupView);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String caller_name = intent.getStringExtra("name");
        String caller_div_name = intent.getStringExtra("div_name");
        String caller_phone_number = intent.getStringExtra("phoneNumber");
        // A missing isIncomingCall extra counts as incoming.
        boolean is_incoming_call = intent.getBooleanExtra("isIncomingCall", true);

        Person person = (Person)intent.getSerializableExtra("person");
        if(person != null)
            mPerson = person;

        byte[] smallImage = intent.getByteArrayExtra("photo");
        Log.i(LOGTAG, "[LegacyCallerInfoService.onStartCommand] caller_name = " + caller_name + " caller_div_name = " + caller_div_name + " caller_phone_number = " + caller_phone_number + " is_incoming_call = " + is_incoming_call + (smallImage == null ? " smallImage=NULL" : ""));

        // Starts with nothing to show, such as an incoming number with no name, photo or known
        // Person, return without touching the card.
        if (smallImage != null || (mPerson != null && caller_phone_number != null) || caller_name != null || !is_incoming_call) {
            return showPopup(caller_name, caller_div_name, caller_phone_number, smallImage, is_incoming_call);
        }

        // START_NOT_STICKY: after the process is killed the system does not recreate the service
        // until another start arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
