/*
 * Floating tool button that opens into five event-type buttons. Collapsed, only the add button
 * shows; tapping it swaps in the close button plus the note, medicine, bed, eat and cry buttons
 * and tells the host. Close collapses and reports a cancel, while each type button collapses and
 * reports its CommentType. mIsExpanded mirrors which of the two visibility sets is on screen, and
 * the host, which must implement OnEventTypeSelectorFragmentListener, can restyle the add button
 * with setColor or collapse the selector directly.
 */
package com.zaldelin.tucky.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.enums.TemperatureColor;

public class EventTypeSelectorFragment extends Fragment
{

    /**
     * Set in onAttach and cleared in onDetach; each button callback calls it, so taps only work
     * while attached.
     */
    private OnEventTypeSelectorFragmentListener mListener;

    private ImageView mAddButton;
    private ImageView mCloseButton;
    private ImageView mNoteButton;
    private ImageView mMedicineButton;
    private ImageView mBedButton;
    private ImageView mEatButton;
    private ImageView mCryButton;

    /**
     * Changed only by expand and collapse; it starts false whatever visibility the layout gives
     * the buttons.
     */
    private Boolean mIsExpanded = false;

    public EventTypeSelectorFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_event_type_selector, container, false);

        mAddButton = (ImageView) view.findViewById(R.id.event_type_selector_btn_add);
        mCloseButton = (ImageView) view.findViewById(R.id.event_type_selector_btn_close);
        mNoteButton = (ImageView) view.findViewById(R.id.event_type_selector_btn_note);
        mMedicineButton = (ImageView) view.findViewById(R.id.event_type_selector_btn_medicine);
        mBedButton = (ImageView) view.findViewById(R.id.event_type_selector_btn_bed);
        mEatButton = (ImageView) view.findViewById(R.id.event_type_selector_btn_eat);
        mCryButton = (ImageView) view.findViewById(R.id.event_type_selector_btn_cry);

        //@formatter:off
        mAddButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventTypeSelectorFragment.this.expand();
                // Expands first, so isExpanded is already true when the host is notified.
                EventTypeSelectorFragment.this.mListener.onEventTypeSelectorExpand();
            }
        });
        mCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Collapses first, so isExpanded is false when the host hears of the cancel.
                EventTypeSelectorFragment.this.collapse();
                EventTypeSelectorFragment.this.mListener.onEventTypeSelectorCancel();
            }
        });
        mNoteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventTypeSelectorFragment.this.typeSelected(CommentType.NOTES);
            }
        });
        mMedicineButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventTypeSelectorFragment.this.typeSelected(CommentType.MEDICINE);
            }
        });
        mBedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventTypeSelectorFragment.this.typeSelected(CommentType.BED);
            }
        });
        mEatButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventTypeSelectorFragment.this.typeSelected(CommentType.EAT);
            }
        });
        mCryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventTypeSelectorFragment.this.typeSelected(CommentType.CRY);
            }
        });
        //@formatter:on
        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host without the listener fails at attach time instead of on the first tap.
        if(context instanceof OnEventTypeSelectorFragmentListener)
        {
            this.mListener = (OnEventTypeSelectorFragmentListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.mListener = null;
    }

    /**
     * Needs onCreateView to have run, since mAddButton is null before it. color must be non-null
     * because switching on null throws; any value besides GREEN, ORANGE and RED shows
     * btn_tools_gris.
     */
    public void setColor(@NonNull TemperatureColor color)
    {
        switch(color)
        {
            case GREEN:
                this.mAddButton.setImageResource(R.drawable.btn_tools_green);
                break;

            case ORANGE:
                this.mAddButton.setImageResource(R.drawable.btn_tool_orange);
                break;

            case RED:
                this.mAddButton.setImageResource(R.drawable.btn_tools);
                break;

            default:
                this.mAddButton.setImageResource(R.drawable.btn_tools_gris);
        }
    }

    /**
     * Public so the host can close the selector without any listener callback; expand sets every
     * visibility to the opposite value.
     */
    public void collapse()
    {
        this.mIsExpanded = false;

        this.mAddButton.setVisibility(View.VISIBLE);
        this.mCloseButton.setVisibility(View.INVISIBLE);
        this.mNoteButton.setVisibility(View.INVISIBLE);
        this.mMedicineButton.setVisibility(View.INVISIBLE);
        this.mBedButton.setVisibility(View.INVISIBLE);
        this.mEatButton.setVisibility(View.INVISIBLE);
        this.mCryButton.setVisibility(View.INVISIBLE);
    }

    public Boolean isExpanded()
    {
        return this.mIsExpanded;
    }

    private void expand()
    {
        this.mIsExpanded = true;

        this.mAddButton.setVisibility(View.INVISIBLE);
        this.mCloseButton.setVisibility(View.VISIBLE);
        this.mNoteButton.setVisibility(View.VISIBLE);
        this.mMedicineButton.setVisibility(View.VISIBLE);
        this.mBedButton.setVisibility(View.VISIBLE);
        this.mEatButton.setVisibility(View.VISIBLE);
        this.mCryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses before notifying, so the host sees isExpanded false inside onEventTypeSelected.
     */
    private void typeSelected(CommentType type)
    {
        this.collapse();
        this.mListener.onEventTypeSelected(type);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnEventTypeSelectorFragmentListener
    {
        /**
         * Sent after the type buttons have become visible.
         */
        void onEventTypeSelectorExpand();

        /**
         * Sent after collapse when the close button is tapped.
         */
        void onEventTypeSelectorCancel();

        /**
         * Sent after collapse with the tapped button's type.
         */
        void onEventTypeSelected(CommentType type);
    }
}
