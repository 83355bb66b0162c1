/*
 * Slide-in form for recording one event of a given CommentType with a free-text comment, a date
 * and a time. The host activity, which must implement OnCreateEventFragmentListener, calls
 * show(type) to reset the form to the current time and animate it in. The date and time fields
 * open pickers that both write into the single mCalendar, so the chosen day and clock time combine
 * into one instant. Validate hands the type, text and that instant to the host, cancel only tells
 * the host the form was dismissed, and both hide it. show must run before either picker or
 * validate, because it creates mCalendar.
 */
package com.zaldelin.tucky.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.enums.CommentType;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CreateEventFragment extends Fragment
{
    private static final String TAG = CreateEventFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach; the validate and cancel paths dereference it, so
     * they only work while the fragment is attached.
     */
    private OnCreateEventFragmentListener mListener;

    /**
     * Same object as the listener, set with it in onAttach but kept after onDetach; used for
     * strings, animations and dialogs.
     */
    private Context mContext;

    private View mView;

    private ImageView mTypeImageView;
    private TextView mTypeTextView;
    private EditText mCommentView;
    private TextView mDateView;
    private TextView mTimeView;

    /**
     * True between show and hide; hosts read it through isShow.
     */
    private Boolean mIsShow = false;

    private CommentType mCommentType;

    /**
     * Null until the first show; each show replaces it with the current time, discarding earlier
     * picks.
     */
    private Calendar mCalendar;
    /**
     * Medium date and short time in the device locale, applied both in show and after each pick.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    public CreateEventFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        this.mView = inflater.inflate(R.layout.fragment_create_event, container, false);
        // Starts invisible so the form stays hidden until show animates it in.
        this.mView.setVisibility(View.INVISIBLE);

        //Init view
        {
            this.mTypeImageView = (ImageView) this.mView.findViewById(R.id.create_event_type_icon);
            this.mTypeTextView = (TextView) this.mView.findViewById(R.id.create_event_type_text);
            this.mCommentView = (EditText) this.mView.findViewById(R.id.create_event_content);
            this.mDateView = (TextView) this.mView.findViewById(R.id.create_event_date);
            this.mDateView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener()
                    {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth)
                        {
                            // DatePicker months are zero-based like Calendar's, so monthOfYear
                            // goes in unchanged; the hour and minute already in the calendar are
                            // kept.
                            CreateEventFragment.this.mCalendar.set(year, monthOfYear, dayOfMonth);
                            CreateEventFragment.this.mDateView.setText(CreateEventFragment.this.dateFormat.format(CreateEventFragment.this.mCalendar.getTime()));
                        }
                    };

                    // The dialog opens on the calendar's current day, so a second pick starts from
                    // the first one.
                    new DatePickerDialog(CreateEventFragment.this.mContext, R.style.DialogTheme, date, CreateEventFragment.this.mCalendar.get(Calendar.YEAR), CreateEventFragment.this.mCalendar.get(Calendar.MONTH), CreateEventFragment.this.mCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            });
            this.mTimeView = (TextView) this.mView.findViewById(R.id.create_event_time);
            this.mTimeView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener()
                    {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute)
                        {
                            // Only hour and minute change; seconds and milliseconds stay as
                            // captured when show created the calendar. Picking 14:05 sets
                            // HOUR_OF_DAY to 14 and MINUTE to 5.
                            CreateEventFragment.this.mCalendar.set(Calendar.HOUR_OF_DAY, hour);
                            CreateEventFragment.this.mCalendar.set(Calendar.MINUTE, minute);
                            CreateEventFragment.this.mTimeView.setText(CreateEventFragment.this.timeFormat.format(CreateEventFragment.this.mCalendar.getTime()));
                        }
                    };

                    // The final true shows a 24-hour clock.
                    new TimePickerDialog(CreateEventFragment.this.mContext, R.style.DialogTheme, time, CreateEventFragment.this.mCalendar.get(Calendar.HOUR_OF_DAY), CreateEventFragment.this.mCalendar.get(Calendar.MINUTE), true).show();
                }
            });
            this.mView.findViewById(R.id.create_event_validate).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CreateEventFragment.this.validate();
                }
            });
            this.mView.findViewById(R.id.create_event_cancel).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Hides before notifying, so the host sees isShow false inside
                    // onCreateEventCancel.
                    CreateEventFragment.this.hide();
                    CreateEventFragment.this.mListener.onCreateEventCancel();
                }
            });
        }
        return this.mView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time rather than on the
        // first click.
        if(context instanceof OnCreateEventFragmentListener)
        {
            this.mListener = (OnCreateEventFragmentListener) context;
            this.mContext = context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.mListener = null;
    }

    public void show(CommentType type)
    {
        this.mCommentType = type;

        // Each show starts from an empty comment, whatever was typed last time.
        this.mCommentView.setText("");

        this.mCalendar = Calendar.getInstance();
        this.mDateView.setText(this.dateFormat.format(this.mCalendar.getTime()));
        this.mTimeView.setText(this.timeFormat.format(this.mCalendar.getTime()));

        // type must not be null, as switching on a null enum throws NullPointerException. NOTES,
        // and any type without its own case, gets the note icon and label.
        switch(this.mCommentType)
        {
            case BED:
                this.mTypeImageView.setImageResource(R.drawable.event_bed_red);
                this.mTypeTextView.setText(this.mContext.getString(R.string.comment_bed));
                break;

            case CRY:
                this.mTypeImageView.setImageResource(R.drawable.event_cry_red);
                this.mTypeTextView.setText(this.mContext.getString(R.string.comment_cry));
                break;

            case EAT:
                this.mTypeImageView.setImageResource(R.drawable.event_eat_red);
                this.mTypeTextView.setText(this.mContext.getString(R.string.comment_eat));
                break;

            case MEDICINE:
                this.mTypeImageView.setImageResource(R.drawable.event_medcine_red);
                this.mTypeTextView.setText(this.mContext.getString(R.string.comment_medicine));
                break;

            default:
                this.mTypeImageView.setImageResource(R.drawable.event_note_red);
                this.mTypeTextView.setText(this.mContext.getString(R.string.comment_note));
                break;
        }

        Animation slideInAnimation = AnimationUtils.loadAnimation(this.mContext, R.anim.slide_in_bottom);
        // Made visible before the animation starts so the slide-in is drawn.
        this.mView.setVisibility(View.VISIBLE);
        this.mView.startAnimation(slideInAnimation);

        this.mIsShow = true;
    }

    public void validate()
    {
        String comment = this.mCommentView.getText().toString();
        // The comment is passed as typed, an empty string if nothing was entered; the host is
        // notified before the form hides, so isShow is still true during the callback.
        this.mListener.onCreateEventValidate(this.mCommentType, comment, this.mCalendar.getTime());
        this.hide();
    }

    public void hide()
    {
        // Does not notify the listener; validate and the cancel button report to the host
        // themselves.
        Animation slideInAnimation = AnimationUtils.loadAnimation(this.mContext, R.anim.slide_out_bottom);
        this.mView.startAnimation(slideInAnimation);
        this.mView.setVisibility(View.INVISIBLE);

        this.mIsShow = false;
    }

    public Boolean isShow()
    {
        return this.mIsShow;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnCreateEventFragmentListener
    {
        /**
         * date is mCalendar's time at validation, combining the picked day, hour and minute.
         */
        void onCreateEventValidate(CommentType type, String comment, Date date);
        void onCreateEventCancel();
    }
}
