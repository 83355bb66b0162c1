/*
 * Maps model enums to drawable resource ids for display. getPositionIcon covers body positions,
 * and eventIcon covers comment events tinted by temperature color. Neither method keeps state, and
 * eventIcon is static, so it can be called without an instance.
 */
package com.zaldelin.tucky.utils;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.enums.Position;
import com.zaldelin.tucky.models.enums.TemperatureColor;

public class IconHelper {
        /**
         * Returns 0, which names no drawable, for any position not listed below, such as
         * Position.UNDEFINE.
         */
        public int getPositionIcon(Position position) {
            int idRes = 0;
            switch (position) {
                case BACK:
                    idRes = R.drawable.body_position_back;
                    break;
                case BELLY:
                    idRes = R.drawable.body_position_belly;
                    break;
                // Right and left fall through to one shared side-lying icon.
                case RIGHT:
                case LEFT:
                    idRes = R.drawable.body_position_side;
                    break;
                case STAND:
                    idRes = R.drawable.body_position_standing;
                    break;
            }
            // The result depends only on the argument; the same position always gives the same id.
            return idRes;
        }

        /**
         * First picks an icon family from the comment type, then picks its tint from the color.
         * Blue is set first and replaced only for GREEN, ORANGE or RED, so any other color, such
         * as UNSTABLE or UNDEFINE, keeps blue. For example, (CRY, ORANGE) gives event_cry_orange
         * and (BED, UNSTABLE) gives event_bed_blue.
         */
        public static int eventIcon(CommentType pCommentType, TemperatureColor pColor) {
            int value = 0;
            switch (pCommentType) {
                case BED:
                    value = R.drawable.event_bed_blue;
                    // This inner switch has no default, so an unmatched color leaves the blue id
                    // set on the line above; every type below follows the same pattern.
                    switch (pColor) {
                        case GREEN:
                            value = R.drawable.event_bed_green;
                            break;
                        case ORANGE:
                            value = R.drawable.event_bed_orange;
                            break;
                        case RED:
                            value = R.drawable.event_bed_red;
                            break;
                    }
                    break;
                case NOTES:
                    value = R.drawable.event_note_blue;
                    switch (pColor) {
                        case GREEN:
                            value = R.drawable.event_note_green;
                            break;
                        case ORANGE:
                            value = R.drawable.event_note_orange;
                            break;
                        case RED:
                            value = R.drawable.event_note_red;
                            break;
                    }
                    break;
                case EAT:
                    value = R.drawable.event_eat_blue;
                    switch (pColor) {
                        case GREEN:
                            value = R.drawable.event_eat_green;
                            break;
                        case ORANGE:
                            value = R.drawable.event_eat_orange;
                            break;
                        case RED:
                            value = R.drawable.event_eat_red;
                            break;
                    }
                    break;
                case MEDICINE:
                    value = R.drawable.event_medcine_blue;
                    switch (pColor) {
                        case GREEN:
                            value = R.drawable.event_medcine_green;
                            break;
                        case ORANGE:
                            value = R.drawable.event_medcine_orange;
                            break;
                        case RED:
                            value = R.drawable.event_medcine_red;
                            break;
                    }
                    break;
                case CRY:
                    value = R.drawable.event_cry_blue;
                    switch (pColor) {
                        case GREEN:
                            value = R.drawable.event_cry_green;
                            break;
                        case ORANGE:
                            value = R.drawable.event_cry_orange;
                            break;
                        case RED:
                            value = R.drawable.event_cry_red;
                            break;
                    }
                    break;
                // Any comment type not listed above falls back to the note icons and gives the
                // same result as NOTES.
                default:
                    value = R.drawable.event_note_blue;
                    switch (pColor) {
                        case GREEN:
                            value = R.drawable.event_note_green;
                            break;
                        case ORANGE:
                            value = R.drawable.event_note_orange;
                            break;
                        case RED:
                            value = R.drawable.event_note_red;
                            break;
                    }
                    break;
            }
            // Never 0: every type branch sets a blue id before its color switch.
            return  value;
        }
}
