/*
 * Draws one timeline row for an Events entry, in one of three layouts chosen by the event's type.
 * init inflates a container and then, once, a child view for each of the three layouts and keeps
 * references to their widgets. reuse must only be called after init. It first empties the
 * container with cleanView and then fills in and attaches the child view that fits the event.
 * Colours come from the event's TemperatureColor values and are turned into Android colours by
 * temperatureColor2ResourceColor. Rounded bars are drawn by makeRoundCorner. Event dates are
 * parsed with dateFormat and shown as local hours with hourFormat.
 */
package com.zaldelin.tucky.cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.Events;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.utils.IconHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EventCell extends RelativeLayout {

    private TextView ui_txt_temperature = null;
    private TextView ui_txt_hour = null;
    private View ui_view_topbar_two = null;
    private View ui_view_bottomba_two = null;
    private View ui_view_topbar_one = null;
    private View ui_view_bottomba_one = null;
    private View ui_view_center_one = null;
    private TextView ui_txt_label_left_one = null;
    private TextView ui_txt_label_right_one = null;
    private View ui_view_topbar = null;
    private View ui_view_bottombar = null;
    private View ui_view_topbar_third = null;
    private View ui_view_bottombar_third = null;
    private ImageView ui_logo_event_third = null;
    private TextView ui_txt_hour_event_third = null;
    private TextView ui_txt_title_event_third = null;
    private TextView ui_txt_desc_event_third = null;
    private RelativeLayout rl_container_info_event_third_right = null;
    private RelativeLayout rl_container_info_event_third = null;
    private TextView ui_txt_hour_event_third_right = null;
    private TextView ui_txt_title_event_third_right = null;
    private TextView ui_txt_desc_event_third_right = null;
    private RelativeLayout ui_rl_container_label_left = null;
    private RelativeLayout ui_rl_container_label_right = null;
    private LayoutInflater layoutInflater = null;
    private LayoutInflater layoutInflaterFirstView = null;
    private LayoutInflater layoutInflaterSecondView = null;
    private LayoutInflater layoutInflaterThirdView = null;
    private View firstView = null;
    private View secondView = null;
    private View thirdView = null;
    private View rowView = null;
    private RelativeLayout rl_container = null;
    private Context m_context = null;
    /**
     * Parses timestamps such as "2020-01-05T14:30:00Z", with T and Z matched as literal
     * characters. The constructor sets its time zone.
     */
    private SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Has no time zone of its own, so it formats in the device's default zone.
     */
    private SimpleDateFormat hourFormat  = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public EventCell(Context context) {
        super(context);
        m_context = context;

        // Used by init to inflate the outer container into this view.
        layoutInflater = LayoutInflater.from(context);

        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so stored dates
        // are read as GMT and then shown by hourFormat in local time.
        dateFormat.setTimeZone(TimeZone.getTimeZone("+0000"));
    }

    /**
     * Inflates everything once per cell. The three child layouts are inflated with attach set to
     * false against rl_container, so they get its layout params but stay detached until reuse adds
     * one. Returns this so the adapter can create and set up a cell in one expression.
     */
    public View init() {
        rowView = layoutInflater.inflate(R.layout.cell_event_container, this);
        rl_container = rowView.findViewById(R.id.rl_container);
        layoutInflaterFirstView = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflaterSecondView = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflaterThirdView = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Cell type one init
        firstView = layoutInflaterFirstView.inflate(R.layout.cell_event_child_type_one, rl_container, false);
        //DataBinding Type One
        ui_view_topbar_one = firstView.findViewById(R.id.ui_view_topbar_one);
        ui_view_bottomba_one = firstView.findViewById(R.id.ui_view_bottombar_one);
        ui_view_center_one = firstView.findViewById(R.id.ui_view_center_one);

        ui_rl_container_label_right = firstView.findViewById(R.id.ui_rl_container_label_right);
        ui_rl_container_label_left = firstView.findViewById(R.id.ui_rl_container_label_left);

        ui_txt_label_left_one = firstView.findViewById(R.id.ui_txt_label_left_one);
        ui_txt_label_right_one = firstView.findViewById(R.id.ui_txt_label_right_one);

        //Cell type View Two init
        secondView = layoutInflaterSecondView.inflate(R.layout.cell_event_child_type_two, rl_container, false);
        //DataBinding Type View Two
        ui_txt_temperature = secondView.findViewById(R.id.ui_txt_temperature);
        ui_txt_hour = secondView.findViewById(R.id.ui_txt_hour);
        ui_view_topbar = secondView.findViewById(R.id.ui_view_topbar);
        ui_view_bottombar = secondView.findViewById(R.id.ui_view_bottombar);

        //Cell type View third init
        thirdView = layoutInflaterThirdView.inflate(R.layout.cell_event_child_type_third, rl_container, false);
        //DataBinding Type View third init
        ui_view_topbar_third =  thirdView.findViewById(R.id.ui_view_topbar_third);
        ui_view_bottombar_third =  thirdView.findViewById(R.id.ui_view_bottombar_third);
        ui_logo_event_third =  thirdView.findViewById(R.id.ui_logo_event_third);
        ui_txt_hour_event_third =  thirdView.findViewById(R.id.ui_txt_hour_event_third);
        ui_txt_title_event_third =  thirdView.findViewById(R.id.ui_txt_title_event_third);
        ui_txt_desc_event_third =  thirdView.findViewById(R.id.ui_txt_desc_event_third);

        //DataBinding Type View third right align
        ui_txt_hour_event_third_right =  thirdView.findViewById(R.id.ui_txt_hour_event_third_right);
        ui_txt_title_event_third_right =  thirdView.findViewById(R.id.ui_txt_title_event_third_right);
        ui_txt_desc_event_third_right =  thirdView.findViewById(R.id.ui_txt_desc_event_third_right);

        rl_container_info_event_third_right = thirdView.findViewById(R.id.rl_container_info_event_third_right);
        rl_container_info_event_third = thirdView.findViewById(R.id.rl_container_info_event_third);

        return this;
    }

    public void reuse(final Events events, final Events before) {
        // Each child view is a single instance that can have only one parent. Removing everything
        // first keeps an earlier layout from staying on screen, and avoids the
        // IllegalStateException that addView throws for a view that is already attached.
        cleanView();


        // Types 3, 2 and 1 each pick one layout. Any other type leaves the container empty after
        // cleanView. The before argument is not read in any branch.
        if(events.getType()==3){
            //View third "Comment type"
            CommentType id = CommentType.fromInt(Integer.parseInt(events.getTitle()));
            TemperatureColor iconColor = events.eColor;


            // The bar below the icon takes the previous colour and the bar above takes the next
            // one. The events themselves carry these colours, so neighbouring rows join up without
            // looking at before.
            int previousColor = temperatureColor2ResourceColor(events.ePreviousColor);
            int nextColor =  temperatureColor2ResourceColor(events.eNextColor);


            String theTitle = "";

            switch (id) {
                case NOTES:
                    theTitle = getResources().getString(R.string.comment_note);
                    break;
                case BED:
                    theTitle = getResources().getString(R.string.comment_bed);
                    break;
                case CRY:
                    theTitle = getResources().getString(R.string.comment_cry);
                    break;
                case EAT:
                    theTitle = getResources().getString(R.string.comment_eat);
                    break;
                case MEDICINE:
                    theTitle = getResources().getString(R.string.comment_medicine);
                    break;
                // A kind with no matching case shows an empty title but still gets an icon from
                // IconHelper.
                default:
                    theTitle = "";
                    break;
            }

            // Stays empty when the event has no date or the date does not parse, so the hour text
            // is blanked rather than left over from an earlier binding.
            String hour = "";
            if (events.getDate() != null) {
                try {
                    Date mDate = dateFormat.parse(events.getDate());
                    hour = hourFormat.format(mDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Position 1 shows the text block on the right side and hides the left one. Any other
            // value does the opposite. Both are set every time because the cell may be reused.
            if(events.getPos()==1){
                rl_container_info_event_third_right.setVisibility(VISIBLE);
                ui_txt_title_event_third_right.setText(theTitle);
                ui_txt_desc_event_third_right.setText(events.getDesc());
                ui_txt_hour_event_third_right.setText(hour);

                rl_container_info_event_third.setVisibility(GONE);
            } else {
                rl_container_info_event_third.setVisibility(VISIBLE);
                ui_txt_title_event_third.setText(theTitle);
                ui_txt_desc_event_third.setText(events.getDesc());
                ui_txt_hour_event_third.setText(hour);

                rl_container_info_event_third_right.setVisibility(GONE);
            }

            ui_view_topbar_third.setBackgroundColor(nextColor);
            ui_view_bottombar_third.setBackgroundColor(previousColor);


            ui_logo_event_third.setImageResource(IconHelper.eventIcon(id, iconColor));
            rl_container.addView(thirdView);
        }
        else if(events.getType()==2){
            //View one "Event type"
            int previousColor = temperatureColor2ResourceColor(events.ePreviousColor);
            int diamandColor = temperatureColor2ResourceColor(events.eColor);
            int nextColor =  temperatureColor2ResourceColor(events.eNextColor);

            String text = events.getTitle();

            // An empty title hides both labels, so only the three coloured shapes show.
            if(text.equals("")){
                ui_rl_container_label_left.setVisibility(GONE);
                ui_rl_container_label_right.setVisibility(GONE);
            }else{
                // Unlike comment rows, position 1 puts the label on the left here.
                if(events.getPos()==1){
                    ui_rl_container_label_left.setVisibility(VISIBLE);
                    ui_txt_label_left_one.setText(text);
                    ui_txt_label_left_one.setTextColor(diamandColor);

                    ui_rl_container_label_right.setVisibility(GONE);
                }else{
                    ui_rl_container_label_right.setVisibility(VISIBLE);
                    ui_txt_label_right_one.setText(text);
                    ui_txt_label_right_one.setTextColor(diamandColor);

                    ui_rl_container_label_left.setVisibility(GONE);
                }
            }


            // Radius 10 pixels, with a stroke of width 0 in the fill colour, so each shape is a
            // plain rounded block. Top takes the next colour, the centre takes the event's own
            // colour and the bottom takes the previous colour.
            makeRoundCorner(nextColor, 10, ui_view_topbar_one, 0, nextColor);
            makeRoundCorner(diamandColor, 10, ui_view_center_one, 0, diamandColor);
            makeRoundCorner(previousColor, 10, ui_view_bottomba_one, 0, previousColor);

            rl_container.addView(firstView);

            ui_txt_label_right_one = firstView.findViewById(R.id.ui_txt_label_right_one);

        }
        else if(events.getType()==1){

            //View Two "Temperature type"
            int diamandColor = temperatureColor2ResourceColor(events.eColor);

            // A value of exactly 0 counts as no reading. Text and bars get Color.TRANSPARENT, so
            // the row keeps its height but shows nothing. A reading gives the hour its grey back,
            // since the cell may be reused.
            if (events.getValue() != 0) {
                ui_txt_temperature.setText(String.format(Locale.getDefault(), "%.1f°C", events.getValue()));
                ui_txt_temperature.setTextColor(diamandColor);
                ui_txt_hour.setTextColor(getResources().getColor(R.color.colorGrey));

                makeRoundCorner(diamandColor, 10, ui_view_topbar, 0, diamandColor);
                makeRoundCorner(diamandColor, 10, ui_view_bottombar, 0, diamandColor);
            } else {
                ui_txt_temperature.setTextColor(Color.TRANSPARENT);
                ui_txt_hour.setTextColor(Color.TRANSPARENT);

                ui_view_topbar.setBackgroundColor(Color.TRANSPARENT);
                ui_view_bottombar.setBackgroundColor(Color.TRANSPARENT);
            }

            // Unlike comment rows, there is no null check on the date here. A parse failure only
            // logs and leaves the hour text from an earlier binding, because cleanView does not
            // clear ui_txt_hour.
            try {
                Date mDate = dateFormat.parse(events.getDate());
                String hour = hourFormat.format(mDate);
                ui_txt_hour.setText(hour);
            } catch (ParseException e) {
                e.printStackTrace();
            }


            // Attached last, after all of its widgets are filled.
            rl_container.addView(secondView);

        }

    }

    /**
     * Only the temperature text is blanked here. The other widgets are reset by the branch of
     * reuse that shows them.
     */
    public void cleanView(){
        ui_txt_temperature.setText("");

        rl_container.removeAllViews();
    }

    /**
     * resolveId is an ARGB colour value, not a resource ID. It is used as a solid fill and
     * replaces any earlier background of view. For example, makeRoundCorner(red, 10, v, 0, red)
     * gives v a red block with 10-pixel rounded corners and no visible border.
     */
    public static void makeRoundCorner(int resolveId, int cornerSize, View view, int strokeSize, int strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(resolveId); // Changes this drawbale to use a single color instead of a gradient
        gradientDrawable.setCornerRadius(cornerSize);
        gradientDrawable.setStroke(strokeSize, strokeColor);
        view.setBackgroundDrawable(gradientDrawable);
    }

    /**
     * color must be non-null, because switching on a null enum throws NullPointerException.
     * Unlisted colors map to Color.TRANSPARENT.
     */
    private int temperatureColor2ResourceColor(TemperatureColor color){

        // UNSTABLE maps to the same grey that HomeCell uses for the hour text.
        int result;
        switch (color){
            case UNSTABLE:
                result = getResources().getColor(R.color.colorGrey);
                break;
            case GREEN:
                result = getResources().getColor(R.color.colorGreen);
                break;
            case RED:
                result = getResources().getColor(R.color.colorRed);
                break;
            case ORANGE:
                result = getResources().getColor(R.color.colorOrange);
                break;
            default:
                result = Color.TRANSPARENT;
                break;
        }

        return result;
    }

}
