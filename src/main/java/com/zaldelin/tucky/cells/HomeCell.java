/*
 * Shows one child on the home list as a swipeable row with a name, a picture and live sensor
 * indicators. init inflates the layout and caches its widgets. reuse, which needs init first,
 * resets the row with cleanView, sets up the swipe layout, reads the child's latest temperature,
 * connection, battery, position and profile rows from AppDatabase, and binds them. The network
 * icon depends on the connection status. Temperature, battery and body position are shown only
 * when the row was recorded at or after the latest connection date. The delete button opens a
 * confirmation dialog that dissociates the child and removes or flags it in the database.
 */
package com.zaldelin.tucky.cells;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.daimajia.swipe.SwipeLayout;
import com.zaldelin.tucky.R;
import com.zaldelin.tucky.activities.ChildActivity;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;
import com.zaldelin.tucky.services.BluetoothService;
import com.zaldelin.tucky.utils.CustomImageView;
import com.zaldelin.tucky.utils.IconHelper;
import com.zaldelin.tucky.utils.ManageDevicePreference;

import java.util.Locale;

public class HomeCell extends RelativeLayout {

    private static final String BROADCAST_DELETE_CHILD = "com.zaldelin.tucky.BROADCAST_DELETE_CHILD";
    private static final String EXTRA_CHILD_ID = "com.zaldelin.tucky.EXTRA_CHILD_ID";

    private TextView ui_txt_name_child = null;
    private TextView ui_txt_delete = null;
    private CustomImageView ui_img_child = null;
    private SwipeLayout swipeLayout = null;
    private ImageLoader imageLoader = null;
    private ImageView ui_network_level = null;
    private ImageView ui_battery_level = null;
    private ImageView ui_body_position = null;
    private RelativeLayout ui_rl_temperature_value = null;
    private TextView ui_last_event_value = null;
    private ImageView ui_img_bg_last_event_value = null;
    private ManageDevicePreference devicePreference = null;
    private IconHelper iconHelper = null;
    private int cellPosition = 0;
    private LayoutInflater layoutInflater = null;
    /**
     * Kept as an Activity because the delete dialog in showPopup is built on it.
     */
    private Activity context = null;
    private LinearLayout top_wrapper = null;


    public HomeCell(Activity con) {
        super(con);
        context = con;

        layoutInflater = LayoutInflater.from(context);

    }

    /**
     * Returns this so the adapter can create and set up a cell in one expression. IconHelper and
     * ManageDevicePreference are created per cell.
     */
    public View init() {

        View view = layoutInflater.inflate(R.layout.cell_home_child, this);
        ui_txt_name_child = view.findViewById(R.id.ui_txt_name_child);
        ui_txt_delete = view.findViewById(R.id.ui_txt_delete);
        ui_img_child = view.findViewById(R.id.ui_img_child);
        swipeLayout = view.findViewById(R.id.ui_swipelayout);
        top_wrapper =  view.findViewById(R.id.top_wrapper);
        ui_network_level = view.findViewById(R.id.ui_network_level);
        ui_battery_level = view.findViewById(R.id.ui_battery_level);
        ui_body_position = view.findViewById(R.id.ui_body_position);
        ui_last_event_value = view.findViewById(R.id.ui_last_event_value);
        ui_img_bg_last_event_value = view.findViewById(R.id.ui_img_bg_last_event_value);
        ui_rl_temperature_value = view.findViewById(R.id.ui_rl_temperature_value);

        iconHelper = new IconHelper();
        devicePreference = new ManageDevicePreference();
        return this;
    }



    /**
     * position is stored nowhere, so binding depends only on child. Listeners are replaced on
     * every call, so a recycled row acts on the child it now shows.
     */
    public void reuse(final Child child, int position) {
        cleanView();
        callBackSwipe();

        // Five database reads per bind. Any of them can be null when no row exists for this child,
        // and each use below checks for that, except temperature, which is only read when it is
        // non-null.
        final Temperature temperature = AppDatabase.getInstance(getContext()).temperatureDao().getLast(child.getId());
        final Connection connection = AppDatabase.getInstance(getContext()).connectionDao().getLast(child.getId());
        final ChildBattery childBattery = AppDatabase.getInstance(getContext()).childBatteryDao().get(child.getId());
        final ChildPosition childPosition = AppDatabase.getInstance(getContext()).childPositionDao().get(child.getId());
        final ChildInformation childInformation = AppDatabase.getInstance(getContext()).childInformationDao().get(child.getId());

        ui_txt_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(child);
            }
        });

        top_wrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ChildActivity.class);
                // ChildActivity receives the child's ID under the extra key "child", not the Child
                // object.
                intent.putExtra("child", child.getId());
                getContext().startActivity(intent);
                ((Activity) getContext()).overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
            }
        });

        // With no profile row, the name stays empty and the picture stays the placeholder set by
        // cleanView.
        ui_txt_name_child.setText(childInformation == null ? "" : childInformation.getFirstName());
        if (childInformation != null && !childInformation.getPicture().equals("")) {
            // The picture is stored as Base64 without line breaks, and is decoded to bytes and
            // then to a bitmap.
            byte[] decodedString = Base64.decode(childInformation.getPicture(), Base64.NO_WRAP);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            ui_img_child.setImageBitmap(decodedByte);
        }

        // A missing or DISSOCIATED connection leaves the network, temperature, battery and
        // position icons INVISIBLE, as cleanView left them.
        if (connection != null && connection.getStatus() != ConnectionStatus.DISSOCIATED) {
            ui_network_level.setVisibility(VISIBLE);
            // The full sensor display needs both a CONNECTED status and at least one temperature
            // row. A connected child with no temperature falls to the else branch and shows the
            // weak-signal icon.
            if (connection.getStatus() == ConnectionStatus.CONNECTED && temperature != null) {

                if (childInformation != null && !childInformation.getAssociateTuckyAddress().equals("")) { // a Tucky sensor is associated with this child
                    // The signal icon is shown when a sensor address is stored. A child with no
                    // sensor address is shown with the cloud icon instead.
                    ui_network_level.setImageResource(R.drawable.icon_network_three);
                } else {
                    ui_network_level.setImageResource(R.drawable.icon_cloud);
                }

                // A temperature recorded before the latest connection is treated as stale and
                // stays hidden. For example, a reading at 10:00 with a connection at 10:05 is not
                // shown, while a reading at 10:05 or later is.
                if (!temperature.getDate().before(connection.getDate())){
                    ui_rl_temperature_value.setVisibility(VISIBLE);
                    String value = String.format(Locale.getDefault(), "%.1f°C", temperature.getValue());
                    ui_last_event_value.setText(value);
                    switch (temperature.getColor()) {
                        case GREEN:
                            ui_img_bg_last_event_value.setImageResource(R.drawable.point_green);
                            break;
                        case RED:
                            ui_img_bg_last_event_value.setImageResource(R.drawable.point_red);
                            break;
                        case ORANGE:
                            ui_img_bg_last_event_value.setImageResource(R.drawable.point_orange);
                            break;
                        default:
                            // UNSTABLE and any other colour get the grey dot.
                            ui_img_bg_last_event_value.setImageResource(R.drawable.point_gris);
                            break;
                    }
                }

                if (childBattery != null && !childBattery.getDate().before(connection.getDate())) {
                    ui_battery_level.setVisibility(VISIBLE);
                    // The battery value is passed as the drawable level, so the image in the
                    // layout chooses the picture for that value.
                    ui_battery_level.setImageLevel(childBattery.getValue());

                }

                if (childPosition != null && !childPosition.getDate().before(connection.getDate())) {
                    ui_body_position.setVisibility(VISIBLE);
                    // The same freshness rule as temperature: a position older than the latest
                    // connection stays hidden.
                    ui_body_position.setImageResource(iconHelper.getPositionIcon(childPosition.getValue()));

                }

            } else {
                if (childInformation != null && !childInformation.getAssociateTuckyAddress().equals("")) { // a Tucky sensor is associated with this child
                    ui_network_level.setImageResource(R.drawable.icon_network_one);
                } else {
                    ui_network_level.setImageResource(R.drawable.icon_cloud);
                }
            }
        }



    }

    /**
     * Puts every indicator back to INVISIBLE rather than GONE, so a recycled row keeps its layout
     * while reuse decides again what to show.
     */
    public void cleanView(){
        ui_txt_name_child.setText("");
        // The placeholder picture is decoded from resources on every bind.
        Bitmap iconeReset = BitmapFactory.decodeResource(getResources(), R.drawable.test);
        ui_img_child.setImageBitmap(iconeReset);


        ui_rl_temperature_value.setVisibility(INVISIBLE);
        ui_network_level.setVisibility(INVISIBLE);
        ui_battery_level.setVisibility(INVISIBLE);
        ui_body_position.setVisibility(INVISIBLE);
    }

    /**
     * Called on every bind, so the show mode and drag edge are set again on recycled rows. LayDown
     * keeps the bottom_wrapper panel still underneath while the top slides over it.
     */
    public void callBackSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, findViewById(R.id.bottom_wrapper));
        swipeLayout.setLeftSwipeEnabled(false);

        swipeLayout.clearAnimation();

        // The listener of an earlier bind is dropped, so only one stays on a reused row.
        swipeLayout.removeAllSwipeListener();
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {

            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onClose(SwipeLayout layout) {
            }
        });
    }

    /**
     * Confirming calls dissociate on the BluetoothService, then removes the child locally and
     * signals AppController. Cancelling only closes the dialog.
     */
    public void showPopup(final Child child) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.child_cell_delete_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BluetoothService.getInstance().dissociate(child);
                // A child already sent is kept and marked deleted. One never sent is simply
                // removed from the database.
                if (child.isSent()) {
                    child.setDeleted(true);
                    AppDatabase.getInstance(getContext()).childDao().update(child);
                } else {
                    AppDatabase.getInstance(getContext()).childDao().delete(child);
                }
                // Runs after either branch, so any listener sees the database already changed.
                AppController.getInstance().signalChildUpdate();
            }
        });
        builder.setNegativeButton(R.string.child_cell_delete_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
            }
        });
        builder.setMessage(context.getResources().getString(R.string.child_cell_delete_question));
        builder.setTitle(context.getResources().getString(R.string.child_cell_delete_confirm));
        AlertDialog alert = builder.create();
        alert.show();
    }
}
