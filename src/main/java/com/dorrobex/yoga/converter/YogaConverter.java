/*
 * Maps integer style codes to Yoga layout enums and parses style strings into YogaValue. Each
 * int-taking to* method is a switch in which unlisted codes fall back to a fixed default, so no
 * int input throws. positionTypeToInt runs the reverse of toPositionType. The codes differ per
 * method: 3 means BASELINE in toAlignItems but SPACE_BETWEEN in toAlignContent.
 */
package com.dorrobex.yoga.converter;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.YogaValue;
import com.facebook.yoga.YogaWrap;

public class YogaConverter {

    /**
     * Keeps only the number of the parsed value and drops its unit, so "50%" and "50" both give
     * 50.
     */
    public static float parseNumber(String style) {
        YogaValue value = parseValue(style);
        return value.value;
    }

    public static YogaValue parseValue(String style) {
        return YogaValue.parse(style);
    }

    /**
     * Codes 0–7 map to the named edges; 8 and any unknown code, such as -1, give ALL.
     */
    public static YogaEdge toEdge(int edge) {
        switch (edge) {
            case 0:
                return YogaEdge.LEFT;
            case 1:
                return YogaEdge.TOP;
            case 2:
                return YogaEdge.RIGHT;
            case 3:
                return YogaEdge.BOTTOM;
            case 4:
                return YogaEdge.START;
            case 5:
                return YogaEdge.END;
            case 6:
                return YogaEdge.HORIZONTAL;
            case 7:
                return YogaEdge.VERTICAL;
            case 8:
            default:
                return YogaEdge.ALL;
        }
    }

    /**
     * Starts from NO_WRAP, which 0 and every unlisted code leave in place; only 1 and 2 change it.
     */
    public static YogaWrap toWrap(int wrap) {

        YogaWrap w = YogaWrap.NO_WRAP;

        switch (wrap) {
            case 0:
                break;
            case 1:
                w = YogaWrap.WRAP;
                break;
            case 2:
                w = YogaWrap.WRAP_REVERSE;
                break;
            default:
                break;
        }
        return w;
    }

    /**
     * STATIC, RELATIVE and ABSOLUTE give 0, 1 and 2, and any other constant keeps the starting
     * value 1. A null argument throws NullPointerException at the switch.
     */
    public static final int positionTypeToInt(YogaPositionType positionType) {
        int flag = 1;

        switch (positionType) {
            case STATIC:
                flag = 0;
                break;
            case RELATIVE:
                flag = 1;
                break;
            case ABSOLUTE:
                flag = 2;
                break;
            default:
                break;
        }
        return flag;
    }

    /**
     * Code 2 has no case of its own, so it shares the default COLUMN with unknown codes; 0, 1 and
     * 3 give ROW, ROW_REVERSE and COLUMN_REVERSE.
     */
    public static YogaFlexDirection toFlexDirection(int direction) {
        switch (direction) {
            case 0:
                return YogaFlexDirection.ROW;
            case 1:
                return YogaFlexDirection.ROW_REVERSE;
            case 3:
                return YogaFlexDirection.COLUMN_REVERSE;
            default:
                return YogaFlexDirection.COLUMN;
        }
    }

    /**
     * Unknown codes give RELATIVE, which matches the 1 that positionTypeToInt returns for
     * unmatched constants, so a round trip through both stays stable.
     */
    public static final YogaPositionType toPositionType(int type) {
        switch (type) {
            case 0:
                return YogaPositionType.STATIC;
            case 1:
                return YogaPositionType.RELATIVE;
            case 2:
                return YogaPositionType.ABSOLUTE;
            default:
                return YogaPositionType.RELATIVE;
        }
    }

    /**
     * Only 1 and 2 change the result; 0 and unknown codes both mean VISIBLE.
     */
    public static final YogaOverflow toOverflow(int overflow) {
        switch (overflow) {
            case 0:
                return YogaOverflow.VISIBLE;
            case 1:
                return YogaOverflow.HIDDEN;
            case 2:
                return YogaOverflow.SCROLL;
            default:
                return YogaOverflow.VISIBLE;
        }
    }

    /**
     * Only 1 hides the node with NONE; every other code gives FLEX.
     */
    public static final YogaDisplay toDisplay(int display) {
        switch (display) {
            case 0:
                return YogaDisplay.FLEX;
            case 1:
                return YogaDisplay.NONE;
            default:
                return YogaDisplay.FLEX;
        }
    }

    /**
     * Accepts -1 for AUTO, and 3 shares the default label to give FLEX_START. Case 4, though
     * written after default, still gives STRETCH, because Java matches labels by value, not by
     * order.
     */
    public static final YogaAlign toAlignSelf(int align) {
        switch (align) {
            case -1:
                return YogaAlign.AUTO;
            case 0:
                return YogaAlign.FLEX_START;
            case 1:
                return YogaAlign.FLEX_END;
            case 2:
                return YogaAlign.CENTER;
            case 3:
            default:
                return YogaAlign.FLEX_START;
            case 4:
                return YogaAlign.STRETCH;
        }
    }

    /**
     * Here 3 is BASELINE and 5 is AUTO, and unknown codes give FLEX_START.
     */
    public static YogaAlign toAlignItems(int align) {
        switch (align) {
            case 0:
                return YogaAlign.FLEX_START;
            case 1:
                return YogaAlign.FLEX_END;
            case 2:
                return YogaAlign.CENTER;
            case 3:
                return YogaAlign.BASELINE;
            case 4:
                return YogaAlign.STRETCH;
            case 5:
                return YogaAlign.AUTO;
            default:
                return YogaAlign.FLEX_START;
        }
    }

    /**
     * The numbering differs from toAlignItems: 3 and 4 are SPACE_BETWEEN and SPACE_AROUND, STRETCH
     * moves to 5 and AUTO to 6.
     */
    public static YogaAlign toAlignContent(int align) {
        switch (align) {
            case 0:
                return YogaAlign.FLEX_START;
            case 1:
                return YogaAlign.FLEX_END;
            case 2:
                return YogaAlign.CENTER;
            case 3:
                return YogaAlign.SPACE_BETWEEN;
            case 4:
                return YogaAlign.SPACE_AROUND;
            case 5:
                return YogaAlign.STRETCH;
            case 6:
                return YogaAlign.AUTO;
            default:
                return YogaAlign.FLEX_START;
        }
    }

    /**
     * Codes 0–5 run from FLEX_START to SPACE_EVENLY, and any other code falls back to FLEX_START.
     */
    public static YogaJustify toJustify(int justify) {
        switch (justify) {
            case 0:
                return YogaJustify.FLEX_START;
            case 1:
                return YogaJustify.FLEX_END;
            case 2:
                return YogaJustify.CENTER;
            case 3:
                return YogaJustify.SPACE_BETWEEN;
            case 4:
                return YogaJustify.SPACE_AROUND;
            case 5:
                return YogaJustify.SPACE_EVENLY;
            default:
                return YogaJustify.FLEX_START;
        }
    }

}
